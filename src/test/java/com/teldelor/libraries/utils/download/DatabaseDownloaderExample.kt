/*
 * Runs a DatabaseDownloader against a live server named by system properties and prints each
 * stage: the entry getDbInfo picks, the downloadListener states, both timestamps and, on success,
 * the database path.
 */
package com.teldelor.libraries.utils.download

import android.os.Looper
import java.io.File
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The library's example, run by the README's example command under Robolectric, which stands for the
 * Android app that hosts the library. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseDownloaderExample {

    @Test
    fun run() {
        // Each setting is a -D system property, falling back to a local server, event 1, database
        // 1 and target/example.
        val apiUrl = System.getProperty("api", "http://localhost:8080/")
        val eventId = System.getProperty("event", "1").toLong()
        val dbVersion = System.getProperty("db", "1").toInt()
        val directory = File(System.getProperty("folder", "target/example"))
        // Without a credentials property this is null, and no Authorization header is sent.
        val credentials: String? = System.getProperty("credentials")

        runBlocking {
            DatabaseDownloader.getDbInfo(apiUrl, credentials, eventId, dbVersion,
                finish = { downloadUrl, version, timeCommon, timeAccounts, fileSize ->
                    println("getDbInfo: url=$downloadUrl version=$version timeCommon=$timeCommon " +
                        "timeAccounts=$timeAccounts size=$fileSize")
                },
                callback = { println("getDbInfo: $it") })
        }

        val downloader = DatabaseDownloader(eventId, dbVersion, apiUrl, directory, "database", credentials)
        // Collects in the downloader's own coroutine scope, so states print while it works.
        downloader.downloadListener.onEach { println("downloadListener: $it") }.launchIn(downloader)
        // Waits up to 600 seconds on the main looper for a finished or failed state.
        val end = downloader.awaitEnd(600)
        shadowOf(Looper.getMainLooper()).idle()
        println("commonTimestamp=${downloader.commonTimestamp} accountsTimestamp=${downloader.accountsTimestamp}")
        // Only Finished carries a file, so other end states print nothing more here.
        if (end is DatabaseDownloader.Progress.Finished) println("database: ${end.file.absolutePath}")
    }
}
