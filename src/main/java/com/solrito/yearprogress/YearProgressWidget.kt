/*
 * App-widget provider that draws the year-progress card for each placed widget and keeps it
 * current. Update broadcasts and time, timezone and date-change broadcasts all end in
 * updateWidget. It computes today's figures, renders a bitmap through YearProgressRenderer and
 * pushes it with a tap action that re-sends an update for that widget id. A unique 30-minute
 * periodic job supplies the timed refreshes; it is enqueued when the provider is enabled and on
 * every update, and cancelled when the provider is disabled.
 */
package com.solrito.yearprogress

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.widget.RemoteViews

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * 桌面小组件：显示 12 个月格子、年进度百分比与日期文案。
 *
 * 点击小组件：发送更新广播，刷新当前小组件。
 */
class YearProgressWidget : AppWidgetProvider() {

    companion object {
        /**
         * This single name is shared by scheduling and cancellation, so only one periodic job
         * exists.
         */
        const val WORK_NAME = "year_progress_widget_update"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (widgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
        // Runs on every update; the UPDATE policy updates the existing job under this name instead
        // of adding a second one.
        scheduleNextUpdate(context)
    }

    override fun onEnabled(context: Context) {
        scheduleNextUpdate(context)
    }

    override fun onDisabled(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass routes standard widget actions, such as update, to onUpdate before the
        // time checks run.
        super.onReceive(context, intent)
        // 系统时间/时区/日期变化时立即刷新
        if (intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_TIMEZONE_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED
        ) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, YearProgressWidget::class.java))
            // Redraws every placed widget without rescheduling the periodic job.
            for (id in ids) updateWidget(context, mgr, id)
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
        val data = YearProgressRenderer.computeYearProgress(Calendar.getInstance())

        // 按约 320dp x 160dp（宽高比 2:1）渲染
        val density = context.resources.displayMetrics.density
        // Fixed size: at a density of 2.75 the bitmap is 880 by 440 px, whatever the widget's
        // actual size.
        val widthPx = (320 * density).toInt()
        val heightPx = widthPx / 2

        val bitmap = YearProgressRenderer.render(widthPx, heightPx, data, isDark = isNightMode(context))

        val views = RemoteViews(context.packageName, R.layout.year_progress_widget)
        views.setImageViewBitmap(R.id.widget_blocks_image, bitmap)

        // 点击小组件：发送更新广播刷新当前小组件
        val refreshIntent = Intent(context, YearProgressWidget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The widget id as request code keeps one PendingIntent per widget, and
        // FLAG_UPDATE_CURRENT refreshes its extras on each redraw.
        val pi = PendingIntent.getBroadcast(context, widgetId, refreshIntent, flags)
        views.setOnClickPendingIntent(R.id.widget_root, pi)

        appWidgetManager.updateAppWidget(widgetId, views)
    }

    private fun isNightMode(context: Context): Boolean {
        val config = context.resources.configuration
        return (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    private fun scheduleNextUpdate(context: Context) {
        // Thirty minutes is above WorkManager's 15-minute minimum for periodic work.
        val workRequest = PeriodicWorkRequest.Builder(WidgetUpdateWorker::class.java, 30, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            workRequest
        )
    }
}
