package unnamed

import android.util.Log

/** Thread count for CPU-bound inference: about half the cores (the performance cluster), 2 to 8. */
object CpuThreads {
    @JvmStatic
    fun optimalCount(tag: String): Int {
        val cores = Runtime.getRuntime().availableProcessors()
        // Example: 8 cores give 4, 20 give 8, and 3 give 2. A single core gives 1, because the
        // floor is min(2, cores).
        val threads = (cores / 2).coerceIn(minOf(2, cores), 8)
        Log.d(tag, "optimal thread count: $threads of $cores cores")
        return threads
    }
}
