package com.solrito.yearprogress

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

/**
 * The start: does a home screen's part with Robolectric as the host. It places two widgets and writes the
 * bitmap that each shows to target/ as a PNG. Run: mvn test -Dtest=WidgetHostExample
 */
@RunWith(RobolectricTestRunner::class)
class WidgetHostExample {

    /**
     * Each widget gets its own id from the Robolectric host, so two runs write two separate files.
     */
    @Test
    fun placeTwoWidgets() {
        val host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        repeat(2) {
            val id = host.createWidget(YearProgressWidget::class.java, R.layout.year_progress_widget)
            val image = host.getViewFor(id).requireViewById<ImageView>(R.id.widget_blocks_image)
            val file = File("target/year-progress-widget-$id.png")
            // PNG is lossless, so the quality 100 is ignored. The cast assumes the widget put a
            // bitmap on the image view.
            file.outputStream().use { (image.drawable as BitmapDrawable).bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(file.absolutePath)
        }
    }
}
