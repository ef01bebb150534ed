/*
 * Tests DatabaseDownloader under Robolectric against a MockWebServer that answers calls in the
 * order responses are queued, the version list first and the zip second. entry builds a list
 * element with URL-encoded version JSON and a url back at the server; ZIP's text is what the
 * finished file must equal.
 */
package com.teldelor.libraries.utils.download

import com.teldelor.libraries.utils.download.DatabaseDownloader.Progress
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class DatabaseDownloaderTest {

    companion object {
        const val CONTENT = "the event database"
        /**
         * use closes the ZipOutputStream, writing the archive's directory, before toByteArray
         * reads the bytes.
         */
        val ZIP: ByteArray = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("events.db")); it.write(CONTENT.toByteArray()) }
        }.toByteArray()
    }

    /**
     * A fresh folder per test keeps partial zips from one test out of the next.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Defaults match the event 7 and db 3 the tests ask for, so only a changed argument makes an
     * entry mismatch.
     */
    private fun entry(counter: Long, timestamp: String, event: Long = 7, db: Int = 3): String {
        val version = """{"counter":$counter,"event":$event,"size":${CONTENT.length},"db":$db}"""
        return """{"version":"${URLEncoder.encode(version, "UTF-8")}","timestamp":"$timestamp",""" +
            """"url":"${server.url("/$counter.zip")}"}"""
    }

    private fun enqueueList(vararg entries: String) =
        server.enqueue(MockResponse().setBody(entries.joinToString(",", "[", "]")))

    private fun enqueueZip(bytes: ByteArray = ZIP, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(Buffer().write(bytes)))

    /**
     * Holds the five values finish reports, or the single value callback gets.
     */
    private fun dbInfo(): List<Any> {
        var answer = listOf<Any>()
        runBlocking {
            DatabaseDownloader.getDbInfo(server.url("/").toString(), null, 7, 3,
                finish = { url, version, timeCommon, timeAccounts, size ->
                    answer = listOf(url, version, timeCommon, timeAccounts, size)
                },
                callback = { answer = listOf(it) })
        }
        return answer
    }

    private fun download(zipFileName: String = "db", credentials: String? = null) =
        DatabaseDownloader(7, 3, server.url("/").toString(), folder.root, zipFileName, credentials)

    @Test
    fun getDbInfoChoosesTheNewestUsableEntry() {
        // The answer, counter 3 at 100,6, needs every row above it skipped or outranked: bad
        // version JSON, wrong event or db, counter 0 and a one-part timestamp drop out, then 100
        // beats 99, 6 beats 5 and 3 beats 2.
        enqueueList(
            """{"version":"not json","timestamp":"900,900","url":"x"}""",
            entry(1, "900,900", event = 8),
            entry(1, "900,900", db = 4),
            entry(0, "900,900"),
            entry(1, "900"),
            entry(9, "99,50"),
            entry(1, "100,5"),
            entry(3, "100,6"),
            entry(2, "100,6"),
        )
        // Order is url, counter, common and accounts timestamps, then size.
        assertEquals(listOf(server.url("/3.zip").toString(), 3L, 100L, 6L, CONTENT.length.toLong()), dbInfo())
        val request = server.takeRequest()
        assertEquals("/app/database?event_id=7&type=android&statkey=STATKEY_PLACEHOLDER", request.path)
        assertNull(request.getHeader("Authorization"))
    }

    @Test
    fun getDbInfoReportsNoUsableEntryAndHttpErrors() {
        enqueueList(entry(0, "100,5"))
        // With no usable entry finish still runs, with an empty url and zeros.
        assertEquals(listOf("", 0L, 0L, 0L, 0L), dbInfo())
        server.enqueue(MockResponse().setResponseCode(500))
        // An HTTP error reaches callback as DownloadError wrapping retrofit's HttpException.
        val error = dbInfo().single() as Progress.DownloadError
        assertEquals(500, (error.errorCode.exception as HttpException).code())
    }

    @Test
    fun downloadsAndUnpacksWithCredentials() {
        enqueueList(entry(2, "100,6"))
        enqueueZip()
        val downloader = download(credentials = "dXNlcjpwYXNz")
        assertEquals(CONTENT, (downloader.awaitEnd() as Progress.Finished).file.readText())
        // The first part of 100,6 becomes commonTimestamp, the second accountsTimestamp.
        assertEquals(100L, downloader.commonTimestamp)
        assertEquals(6L, downloader.accountsTimestamp)
        // The zip's removal is awaited, not checked at once, since it need not precede Finished.
        awaitMain { !File(folder.root, "db.zip").exists() }
        // Both the list request and the zip request carry the header.
        repeat(2) { assertEquals("Basic dXNlcjpwYXNz", server.takeRequest().getHeader("Authorization")) }
    }

    @Test
    fun resumesAPartialZip() {
        // 206 appends the rest to the partial zip.
        File(folder.root, "a.zip").writeBytes(ZIP.copyOf(10))
        enqueueList(entry(2, "100,6"))
        enqueueZip(ZIP.copyOfRange(10, ZIP.size), 206)
        assertEquals(CONTENT, (download("a").awaitEnd() as Progress.Finished).file.readText())
        server.takeRequest()
        // Range starts at 10, the partial file's length.
        assertEquals("bytes=10-", server.takeRequest().getHeader("Range"))

        // 200 rewrites it from the start.
        File(folder.root, "b.zip").writeBytes(ByteArray(10))
        enqueueList(entry(2, "100,6"))
        // A full 200 body must replace the ten zero bytes rather than follow them.
        enqueueZip()
        assertEquals(CONTENT, (download("b").awaitEnd() as Progress.Finished).file.readText())
    }

    @Test
    fun restartsFromZeroAfter416() {
        // A complete zip makes Range point past its end, and the server answers 416 with an empty
        // body.
        File(folder.root, "db.zip").writeBytes(ZIP)
        enqueueList(entry(2, "100,6"))
        enqueueZip(ByteArray(0), 416)
        enqueueZip()
        assertEquals(CONTENT, (download().awaitEnd() as Progress.Finished).file.readText())
        server.takeRequest()
        assertEquals("bytes=${ZIP.size}-", server.takeRequest().getHeader("Range"))
        // After 416 the retry asks for the whole file, with no Range.
        assertNull(server.takeRequest().getHeader("Range"))

        // A partial zip that cannot be deleted, here a folder, leaves the retry to a new file name.
        File(folder.root, "c.zip/x").mkdirs()
        enqueueList(entry(2, "100,6"))
        enqueueZip(ByteArray(0), 416)
        enqueueZip()
        assertEquals(CONTENT, (download("c").awaitEnd() as Progress.Finished).file.readText())
    }

    @Test
    fun endsInErrorWithoutUsableEntryOrWithABrokenZip() {
        enqueueList()
        // An empty list ends in Error, not DownloadError, with NoSuchElementException.
        assertTrue((download("a").awaitEnd() as Progress.Error).exception is NoSuchElementException)
        enqueueList(entry(2, "100,6"))
        enqueueZip("not a zip".toByteArray())
        // Bytes that are not a zip end in Error carrying ZipException.
        assertTrue((download("b").awaitEnd() as Progress.Error).exception is ZipException)
    }
}
