/*
 * Looks up the newest archive for an event and database version from an HTTP API, downloads it
 * with resume support and unpacks it, reporting every stage through one StateFlow. Constructing
 * the object calls start(), which runs getDbInfo on the Main dispatcher. getDbInfo's finish
 * callback stores the chosen URL, timestamps and size, then calls downloadFile. That maps
 * FileDownloader states into Progress and, on DownloadFinished, hands the zip to extractDbFile,
 * which feeds ZipExtractor states into the same flow. These steps share downloadUrl, fileSuffix,
 * downloadFileSize and the two Job fields, and each step reads the values set before it.
 */
package com.teldelor.libraries.utils.download

import android.util.Log
import com.teldelor.libraries.utils.networking.AuthInterceptor
import com.teldelor.libraries.utils.networking.ErrorCodes
import com.teldelor.libraries.utils.networking.Resource
import com.teldelor.libraries.utils.networking.ResponseHandler
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.HttpException
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Callers only need to construct it and collect downloadListener. commonTimestamp and
 * accountsTimestamp stay null until a matching file has been chosen.
 */
class DatabaseDownloader(
    private val eventId: Long,
    private val dbVersion: Int,
    private val apiUrl: String,
    private val directory: File,
    private val zipFileName: String,
    private val base64Credentials: String?
) : CoroutineScope {

    companion object {
        /**
         * Both timeouts are in seconds: this one applies to connecting and the next to reading.
         */
        private const val timeoutConnection: Long = 60
        private const val timeoutSocket: Long = 60
        val TAG: String = DatabaseDownloader::class.java.simpleName

        /**
         * Builds a new OkHttp client and Retrofit service on every call. AuthInterceptor receives
         * the credentials even when they are null, and Gson converts the response list.
         */
        private fun apiDownload(apiUrl: String, b64Cred: String?): DownloadApi {
            val httpClient = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(b64Cred))
                .connectTimeout(timeoutConnection, TimeUnit.SECONDS)
                .readTimeout(timeoutSocket, TimeUnit.SECONDS)
            val retrofit = Retrofit.Builder()
                .client(httpClient.build())
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return retrofit.create(DownloadApi::class.java)
        }

        /**
         * This is on the companion, so it can be used without a downloader instance. An empty
         * result list is reported through finish with an empty URL and zeros, not through
         * callback, so callers must treat an empty downloadUrl as "no file".
         */
        suspend fun getDbInfo(
            apiUrl: String,
            base64: String?,
            eventId: Long,
            dbVersion: Int,
            finish: (downloadUrl: String, version: Long, timeCommon: Long, timeAccounts: Long, fileSize: Long) -> Unit,
            callback: (Progress) -> Unit,
        ) {
            val api = apiDownload(apiUrl, base64)
            // The request runs on IO, and ResponseHandler wraps both success and failure into a
            // Resource.
            val result = withContext(Dispatchers.IO) {
                ResponseHandler().handleRequest { api.getDBList(event = eventId) }
            }

            when (val status = result.status) {
                is Resource.Status.Error -> {
                    Log.e(TAG, "start# error", status.error.exception)
                    callback(Progress.DownloadError(status.error))
                }
                // A Loading status produces no callback at all.
                Resource.Status.Loading -> {}
                Resource.Status.Success -> {
                    val gson = GsonBuilder()
                        .serializeNulls()
                        .create()
                    Log.d(TAG, "start# result: $status")
                    // Stays true when data is null or the best file has no url, and in that case
                    // callback receives Progress.Error.
                    var errorGetLink = true
                    result.data?.let { files ->
                        // parse model
                        files.forEach { file ->
                            file.parse(gson)
                        }

                        // Keeps only files whose decoded version has a positive counter, matches
                        // eventId and dbVersion, and has both timestamps positive. A file whose
                        // version JSON failed to decode has a null version and is dropped.
                        files.filter { file ->
                            file.version?.let {
                                it.counter > 0L && it.event == eventId && it.dbVersion == dbVersion && file.timeCommon > 0L && file.timeAccounts > 0L
                            } ?: false
                        }.let { listFiles ->
                            // best file in list
                            if (listFiles.isEmpty()) {
                                // An empty list is not an error here. start() turns the resulting
                                // empty URL into Progress.Error.
                                errorGetLink = false
                                finish("", 0, 0, 0, 0)
                                return@let
                            }

                            // Compares timeCommon first, then timeAccounts, then counter. For
                            // example, (100,5) and (100,7) share timeCommon 100, so the file with
                            // timeAccounts 7 wins.
                            val file = listFiles.maxWithOrNull(
                                compareBy<DatabaseFile> { it.timeCommon }
                                    .thenBy { it.timeAccounts }
                                    .thenBy { it.version?.counter }
                            )

                            file?.let {
                                val version = it.version
                                val fileUrl = it.url
                                // Every filtered file already has a non-null version, so only a
                                // null url reaches the error path below.
                                if (fileUrl != null && version != null) {
                                    Log.d(TAG, "to download zip info: $file")
                                    errorGetLink = false
                                    finish(fileUrl, version.counter, it.timeCommon, it.timeAccounts,
                                        version.fileSize)
                                }
                            }
                        }
                    }

                    if (errorGetLink) {
                        Log.e(TAG, "No information about file source")
                        callback(Progress.Error(NoSuchElementException("No information about file source")))
                    }
                }
            }
        }
    }

    // A container for the job that will be the parent of all the coroutines started by this Downloader
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main
    )

    /**
     * Both timestamps are written only by the finish callback in start(), before downloadFile
     * runs.
     */
    var commonTimestamp: Long? = null
        private set
    var accountsTimestamp: Long? = null
        private set

    /**
     * This is the size reported by the API, which extraction receives as the expected size.
     */
    private var downloadFileSize: Long = 0L

    /**
     * Coroutines launched on this object run on Dispatchers.Main unless a dispatcher is given,
     * under a SupervisorJob.
     */
    override val coroutineContext: CoroutineContext = scope.coroutineContext

    private var downloadJob: Job? = null
    private var zipExtractJob: Job? = null

    /**
     * Starts at None. As a StateFlow it keeps only the latest value and skips an update equal to
     * the current one, so two consecutive ProgressDownload(50) are emitted once.
     */
    private val _downloadListener = MutableStateFlow<Progress>(Progress.None)
    val downloadListener: StateFlow<Progress> = _downloadListener.asStateFlow()

    /**
     * Appended to zipFileName. It changes only when a partial file could not be deleted.
     */
    private var fileSuffix: String = ""
    private var downloadUrl: String = ""

    /**
     * Merges FileDownloader and ZipExtractor states into one sequence, normally None,
     * ProgressDownload, DownloadFinished, Unpacking, then Finished, with Error or DownloadError on
     * failure.
     */
    sealed class Progress {
        object None : Progress()
        data class Error(val exception: Throwable) : Progress()
        data class DownloadError(val errorCode: ErrorCodes) : Progress()
        data class ProgressDownload(override val percent: Int) : Progress(), ProgressPercent {
            constructor(state: FileDownloader.Progress.ProgressDownload) : this (percent = state.percent)
        }
        data class DownloadFinished(val file: File) : Progress()
        data class Unpacking(override val percent: Int) : Progress(), ProgressPercent {
            constructor(state: ZipExtractor.Progress.Unpacking) : this (percent = state.percent)
        }
        data class Finished(val file: File) : Progress()

        companion object {
            /**
             * This when is an expression without else, so it must cover every
             * FileDownloader.Progress case. A new source state needs a branch here.
             */
            fun convert(state: FileDownloader.Progress): Progress {
                return when(state) {
                    FileDownloader.Progress.None -> None
                    is FileDownloader.Progress.Error -> Error(state.exception)
                    is FileDownloader.Progress.ProgressDownload -> ProgressDownload(state)
                    is FileDownloader.Progress.DownloadFinished -> DownloadFinished(state.file)
                }
            }

            fun convert(state: ZipExtractor.Progress): Progress {
                return when(state) {
                    ZipExtractor.Progress.None -> None
                    is ZipExtractor.Progress.Error -> Error(state.exception)
                    is ZipExtractor.Progress.Unpacking -> Unpacking(state)
                    is ZipExtractor.Progress.Finished -> Finished(state.file)
                }
            }
        }
    }

    /**
     * Shared by both percent states, so a listener can read progress without telling download and
     * unpacking apart.
     */
    interface ProgressPercent {
        val percent: Int
    }

    /**
     * Decoded from the URL-encoded JSON in DatabaseFile.versionJson. The JSON key size maps to
     * fileSize.
     */
    data class Version(
        @SerializedName("counter") val counter: Long,
        @SerializedName("event") val event: Long,
        @SerializedName("size") val fileSize: Long,
        @SerializedName("db") val dbVersion: Int,
    )

    /**
     * Holds one raw item from the API. The derived properties are Transient, so Gson neither reads
     * nor writes them.
     */
    private data class DatabaseFile(
        @SerializedName("version") val versionJson: String? = null,
        @SerializedName("timestamp") val timestampText: String? = null,
        @SerializedName("url") val url: String? = null,
    ) {
        /**
         * Stays null until parse() runs, and stays null if decoding fails.
         */
        @Transient
        var version: Version? = null
            private set

        @delegate:Transient
        val timestamp: Pair<Long, Long?>? by lazy {
            // For example, "1700,1800" gives Pair(1700, 1800). "1700" gives Pair(1700, null), so
            // timeAccounts is 0 and the file is filtered out.
            val timeStrings = timestampText?.split(",")
            val common = timeStrings?.firstOrNull()?.toLongOrNull() ?: return@lazy null
            val account = timeStrings.getOrNull(1)?.toLongOrNull()
            return@lazy Pair(common, account)
        }

        @delegate:Transient
        val timeCommon: Long by lazy {
            timestamp?.first ?: 0L
        }

        @delegate:Transient
        val timeAccounts: Long by lazy {
            timestamp?.second ?: 0L
        }

        /**
         * Any exception or OutOfMemoryError from Gson yields null. The outer catch also covers
         * URLDecoder failures such as malformed percent escapes, so parse never throws.
         */
        fun parse(gson: Gson) {
            try {
                version = versionJson?.let { string ->
                    URLDecoder.decode(string, "UTF-8")?.let { json ->
                        try {
                            val token = object: TypeToken<Version>() {}
                            gson.fromJson<Version?>(json, token.type)
                        } catch (ignore: Exception) {
                            null
                        } catch (ignore: java.lang.OutOfMemoryError) {
                            null
                        }
                    }
                }
            } catch (ignore: Throwable) {
                version = null
            }
        }
    }

    /**
     * Sends a GET to app/database with event_id, a type defaulting to android, and a statkey
     * default.
     */
    private interface DownloadApi {
        @GET("app/database")
        suspend fun getDBList(
            @Query("event_id") event: Long,
            @Query("type") app: String = "android",
            @Query("statkey") statkey: String = "STATKEY_PLACEHOLDER"
        ): List<DatabaseFile>
    }

    /**
     * Work begins during construction, so the flow may already move past None before a collector
     * subscribes.
     */
    init {
        start()
    }

    private fun start() {
        launch {
            getDbInfo(
                apiUrl = apiUrl,
                base64 = base64Credentials,
                eventId = eventId,
                dbVersion = dbVersion,
                finish = { downloadUrl, version, timeCommon, timeAccounts, fileSize ->
                    if (downloadUrl.isNotEmpty()) {
                        commonTimestamp = timeCommon
                        accountsTimestamp = timeAccounts
                        this@DatabaseDownloader.downloadUrl = downloadUrl
                        downloadFileSize = fileSize
                        // The fields are assigned first because downloadFile reads downloadUrl and
                        // downloadFileSize.
                        downloadFile()
                    } else {
                        _downloadListener.value = Progress.Error(NoSuchElementException("No information about file source"))
                    }
                },
                callback = {
                    _downloadListener.value = it
                }
            )
        }
    }

    private fun downloadFile() {
        // On the retry path this stops collection of the previous flow before a new one starts.
        downloadJob?.cancel()

        launch(Dispatchers.IO) {
            // With zipFileName "db" and no suffix, the path is db.zip. After a failed delete it
            // becomes db followed by the millisecond timestamp and .zip.
            val file = File(directory, zipFileName + fileSuffix + ".zip")
            val flow = FileDownloader(
                url = downloadUrl,
                base64Credentials = base64Credentials
            ).downloadOrResume(
                directory = directory,
                file = file
            )

            downloadJob =
                flow.onEach {
                    Log.d(TAG, "downloadFile## downloadOrResume info: $it")
                    // On HTTP 416 the server rejected the resume range. The partial file is
                    // deleted, or a new suffix is chosen, and the download restarts. This error is
                    // not published to listeners.
                    if (it is FileDownloader.Progress.Error && it.exception is HttpException && it.exception.code() == 416) {
                        deleteFile(file)?.let { fileSuffix = it }
                        downloadFile()
                    } else {
                        // Set before extraction starts, so DownloadFinished cannot land after its states.
                        _downloadListener.value = Progress.convert(it)
                        if (it is FileDownloader.Progress.DownloadFinished) {
                            // The state is published before extraction starts, per the note above,
                            // and the API size is passed on as the expected size.
                            extractDbFile(it.file, downloadFileSize)
                        }
                    }
                }
                    .launchIn(this)
        }
    }

    /**
     * Returns null when the file was deleted. Otherwise it returns the current millisecond time as
     * a string to serve as a new file suffix.
     */
    private suspend fun deleteFile(file: File): String? = withContext(Dispatchers.IO) {
        try {
            if (file.delete()) null else System.currentTimeMillis().toString()
        } catch (ex: IOException) {
            Log.e(TAG, "throw on delete file")
            System.currentTimeMillis().toString()
        }
    }

    private fun extractDbFile(zipFile: File, fileSize: Long) {
        Log.d(TAG, "extractDbFile# zipFile: ${zipFile.name}, fileSize: $fileSize")
        // The download collection is cancelled and cleared once its file is complete.
        downloadJob?.cancel()
        downloadJob = null

        zipExtractJob?.cancel()
        launch(Dispatchers.IO) {
            val flow = ZipExtractor.extract(zipFile, fileSize, directory)
            zipExtractJob = flow.onEach { state ->
                Log.d(TAG, "extractDbFile# extract state: $state")
                _downloadListener.value = Progress.convert(state)
                if (state is ZipExtractor.Progress.Finished) {
                    // The returned suffix is ignored here, so a zip that cannot be deleted stays
                    // on disk.
                    deleteFile(zipFile)

                    // Cancels the scope of the enclosing launch, so collection stops after
                    // Finished.
                    cancel()
                }
            }
                .launchIn(this)
        }
    }

    /**
     * The string leaves out base64Credentials and dbVersion.
     */
    override fun toString(): String {
        return "DatabaseDownloader(eventId=$eventId, apiUrl='$apiUrl', directory=$directory, zipFileName='$zipFileName')"
    }
}
