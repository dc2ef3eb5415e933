/*
 * Drives YearProgressWidget through Robolectric's widget-host and main-looper shadows. Each test
 * places widgets and idles the looper so queued work runs. It then blanks their images, triggers a
 * click, a broadcast or a clock advance, and checks which images were redrawn and how many
 * ACTION_APPWIDGET_UPDATE broadcasts appeared. WorkManager posts its jobs to the main looper, so
 * idleFor advances periodic redraws too.
 */
package com.solrito.yearprogress

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class YearProgressWidgetTest {

    private val app = RuntimeEnvironment.getApplication()
    private val host = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * idle() runs tasks due now; idleFor() moves the fake clock forward and runs what comes due.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    private fun place() = host.createWidget(YearProgressWidget::class.java, R.layout.year_progress_widget)
    private fun image(id: Int) = host.getViewFor(id).requireViewById<ImageView>(R.id.widget_blocks_image)
    /**
     * A null drawable here means any later non-null drawable proves a fresh redraw.
     */
    private fun clear(ids: IntArray) = ids.forEach { image(it).setImageDrawable(null) }
    private fun drawn(id: Int) = image(id).drawable != null
    /**
     * Counts every update broadcast since the test began, so callers compare against a baseline.
     */
    private fun updates() = shadowOf(app).broadcastIntents.count { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }

    @Test
    fun placedWidgetShowsTodaysRenderedYear() {
        val id = place()
        looper.idle()
        val shown = (image(id).drawable as BitmapDrawable).bitmap
        // The expected bitmap is 320 dp wide in pixels and half as tall.
        val width = (320 * app.resources.displayMetrics.density).toInt()
        val expected = YearProgressRenderer.render(width, width / 2, YearProgressRenderer.computeYearProgress(Calendar.getInstance()))
        assertEquals(width / 2, shown.height)
        // sameAs compares pixel by pixel, so both renders must fall on the same date.
        assertTrue(expected.sameAs(shown))
    }

    @Test
    fun tapRedrawsOnlyThatWidget() {
        val ids = intArrayOf(place(), place())
        looper.idle()
        clear(ids)
        host.getViewFor(ids[0]).requireViewById<View>(R.id.widget_root).performClick()
        looper.idle()
        assertTrue(drawn(ids[0]))
        assertFalse(drawn(ids[1]))
    }

    @Test
    fun oneJobRedrawsEveryWidgetEveryThirtyMinutes() {
        val ids = intArrayOf(place(), place())
        looper.idle()
        clear(ids)
        // The baseline is taken after the first immediate run, so only the next periodic run
        // counts.
        val before = updates()
        looper.idleFor(30, TimeUnit.MINUTES)
        // One broadcast covers both widgets.
        assertEquals(before + 1, updates())
        assertTrue(ids.all(::drawn))
    }

    @Test
    fun nothingRunsAfterTheLastWidgetIsRemoved() {
        val ids = intArrayOf(place())
        looper.idle()
        // Sends the broadcast the provider gets once no widget remains.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, YearProgressWidget::class.java))
        looper.idle()
        clear(ids)
        val before = updates()
        looper.idleFor(2, TimeUnit.HOURS)
        assertEquals(before, updates())
        assertFalse(drawn(ids[0]))
    }

    @Test
    fun timeZoneAndDateChangesRedrawEveryWidgetAtOnce() {
        val ids = intArrayOf(place(), place())
        looper.idle()
        // Each action is checked from blank images; the action name serves as the failure message.
        for (action in listOf(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED)) {
            clear(ids)
            app.sendBroadcast(Intent(action))
            looper.idle()
            assertTrue(action, ids.all(::drawn))
        }
    }

    @Test
    fun workerWithNoWidgetSendsNothingAndSucceeds() {
        var result: CoroutineWorker.Result? = null
        // result is read immediately afterward, so this holds only if doWork finishes without
        // suspending.
        suspend { WidgetUpdateWorker(app, WorkerParameters()).doWork() }
            .startCoroutine(Continuation(EmptyCoroutineContext) { result = it.getOrThrow() })
        assertEquals(CoroutineWorker.Result.success(), result)
        // No widget was placed in this test, so not even the baseline broadcasts exist.
        assertEquals(0, updates())
    }
}
