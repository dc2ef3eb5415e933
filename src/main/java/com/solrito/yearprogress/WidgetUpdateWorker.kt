/*
 * Background job that makes the widget provider redraw every placed widget. It collects the ids
 * bound to YearProgressWidget and sends that provider an explicit update broadcast carrying them,
 * so the provider's onUpdate renders each one.
 */
package com.solrito.yearprogress

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * 周期性触发小组件刷新（每 30 分钟）。
 * 进度天然随时间推移，需要后台定时刷新小组件显示（如跨月/跨年后立即更新）。
 */
class WidgetUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val mgr = AppWidgetManager.getInstance(applicationContext)
        val ids = mgr.getAppWidgetIds(ComponentName(applicationContext, YearProgressWidget::class.java))
        // With no placed widgets no broadcast is sent, yet success is still returned.
        if (ids.isNotEmpty()) {
            // 直接发送 UPDATE 广播，触发 Provider 处理
            val intent = Intent(applicationContext, YearProgressWidget::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            applicationContext.sendBroadcast(intent)
        }
        return Result.success()
    }
}
