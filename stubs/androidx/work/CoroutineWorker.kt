// Stand-in for androidx.work, which no registry reached here serves: only what this project calls.
package androidx.work

import android.content.Context

/** A worker whose [doWork] suspends; [WorkManager] creates it by reflection from its class. */
abstract class CoroutineWorker(val applicationContext: Context, @Suppress("UNUSED_PARAMETER") params: WorkerParameters) {

    abstract suspend fun doWork(): Result

    /**
     * Unlike WorkManager, this stub has no failure or retry results.
     */
    sealed class Result {
        object Success : Result()

        companion object {
            fun success(): Result = Success
        }
    }
}
