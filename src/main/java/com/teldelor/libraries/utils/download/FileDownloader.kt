package com.teldelor.libraries.utils.download

import com.teldelor.libraries.utils.networking.AuthInterceptor
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException
import retrofit2.Response

class FileDownloader(
    private val url: String,
    private val base64Credentials: String?
) {

    sealed class Progress {
        object None : Progress()
        data class Error(val exception: Throwable) : Progress()
        data class ProgressDownload(val percent: Int) : Progress()
        data class DownloadFinished(val file: File) : Progress()
    }

    /**
     * Downloads url into file. Where file already holds bytes, only the rest is asked for with a Range
     * header: a 206 answer is appended, a 200 answer rewrites the file from the start. An error status
     * ends in Error(HttpException).
     */
    fun downloadOrResume(directory: File, file: File): Flow<Progress> = flow {
        directory.mkdirs()
        val offset = file.length()
        val request = Request.Builder()
            .url(url)
            .apply { if (offset > 0L) header("Range", "bytes=$offset-") }
            .build()
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(base64Credentials))
            .build()
            .newCall(request)
            .execute()
            .use { response ->
                val body = response.body!!
                if (!response.isSuccessful) throw HttpException(Response.error<Unit>(body, response))
                val start = if (response.code == 206) offset else 0L
                FileOutputStream(file, start > 0L).use { output ->
                    body.byteStream().copyWithPercent(output, start, start + body.contentLength()) {
                        emit(Progress.ProgressDownload(it))
                    }
                }
            }
        emit(Progress.DownloadFinished(file))
    }.catch { emit(Progress.Error(it)) }
}

/**
 * Copies this stream to output and reports, after each block, the percent of total that start and the
 * bytes copied so far make. Returns start plus the bytes copied.
 */
internal suspend fun InputStream.copyWithPercent(
    output: OutputStream,
    start: Long,
    total: Long,
    report: suspend (percent: Int) -> Unit
): Long {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var copied = start
    var read = read(buffer)
    while (read >= 0) {
        output.write(buffer, 0, read)
        copied += read
        report((copied * 100 / total).toInt())
        read = read(buffer)
    }
    return copied
}
