// Stand-in for androidx.work, which no registry reached here serves: only what this project calls.
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Holds unique periodic work by name and runs it on the main looper: at once when first enqueued,
 * then every interval, until cancelled. One instance per application.
 */
class WorkManager private constructor(private val context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private val work = HashMap<String, Job>()

    private inner class Job(var request: PeriodicWorkRequest) : Runnable {
        override fun run() {
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters())
            // The worker runs on the main looper here, while WorkManager runs it off the main
            // thread.
            suspend { worker.doWork() }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
            handler.postDelayed(this, request.intervalMillis)
        }
    }

    fun enqueueUniquePeriodicWork(name: String, @Suppress("UNUSED_PARAMETER") policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        val job = work[name]
        if (job != null) {
            job.request = request
        } else {
            work[name] = Job(request).also { handler.post(it) }
        }
    }

    fun cancelUniqueWork(name: String) {
        work.remove(name)?.let { handler.removeCallbacks(it) }
    }

    companion object {
        private var instance: WorkManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
