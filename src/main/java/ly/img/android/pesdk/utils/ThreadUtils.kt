package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadUtils {
    private val groups = HashMap<String, ExecutorService>()

    /** Runs [runnable] at once on the main thread, or posts it there from any other thread. */
    @JvmStatic
    fun runOnMainThread(runnable: MainThreadRunnable) {
        val looper = Looper.getMainLooper()
        if (looper.isCurrentThread) runnable.run() else Handler(looper).post(runnable)
    }

    interface MainThreadRunnable : Runnable

    /** A task that, each time it is invoked, runs off the UI thread, in order with the others of its [group]. */
    abstract class SequencedThreadRunnable(private val group: String) : Runnable {
        operator fun invoke() = synchronized(groups) {
            groups.getOrPut(group) { Executors.newSingleThreadExecutor { Thread(it, group).apply { isDaemon = true } } }
        }.execute(this)
    }
}
