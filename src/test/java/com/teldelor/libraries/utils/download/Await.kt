package com.teldelor.libraries.utils.download

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Idles the main looper, on which DatabaseDownloader works, until done() holds, for at most seconds.
 */
fun awaitMain(seconds: Long = 20, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Waits until downloadListener holds Finished or an error, and returns that state.
 */
fun DatabaseDownloader.awaitEnd(seconds: Long = 20): DatabaseDownloader.Progress {
    awaitMain(seconds) {
        downloadListener.value.let {
            it is DatabaseDownloader.Progress.Finished || it is DatabaseDownloader.Progress.Error ||
                it is DatabaseDownloader.Progress.DownloadError
        }
    }
    return downloadListener.value
}
