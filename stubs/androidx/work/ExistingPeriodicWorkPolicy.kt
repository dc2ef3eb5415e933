// Stand-in for androidx.work, which no registry reached here serves: only what this project calls.
package androidx.work

/** UPDATE: a name already enqueued keeps its one job and timing and takes the new request. */
enum class ExistingPeriodicWorkPolicy { UPDATE }
