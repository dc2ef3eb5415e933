// Stand-in for androidx.work, which no registry reached here serves: only what this project calls.
package androidx.work

/** What [WorkManager] hands each worker it creates; the project reads nothing from it. */
class WorkerParameters
