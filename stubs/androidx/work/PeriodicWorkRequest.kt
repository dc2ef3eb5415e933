// Stand-in for androidx.work, which no registry reached here serves: only what this project calls.
package androidx.work

import java.util.concurrent.TimeUnit

/** Runs [workerClass] every [intervalMillis]. */
class PeriodicWorkRequest private constructor(
    val workerClass: Class<out CoroutineWorker>,
    val intervalMillis: Long
) {
    class Builder(private val workerClass: Class<out CoroutineWorker>, private val interval: Long, private val unit: TimeUnit) {
        /**
         * This stub has no 15-minute minimum, unlike WorkManager.
         */
        fun build() = PeriodicWorkRequest(workerClass, unit.toMillis(interval))
    }
}
