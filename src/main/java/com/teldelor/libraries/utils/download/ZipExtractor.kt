package com.teldelor.libraries.utils.download

import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

object ZipExtractor {

    sealed class Progress {
        object None : Progress()
        data class Error(val exception: Throwable) : Progress()
        data class Unpacking(val percent: Int) : Progress()
        data class Finished(val file: File) : Progress()
    }

    /**
     * Unpacks zipFile into directory. Unpacking carries the percent of fileSize, the unpacked size,
     * written so far; Finished carries the unpacked database file. A zip that cannot be read ends in
     * Error.
     */
    fun extract(zipFile: File, fileSize: Long, directory: File): Flow<Progress> = flow {
        var written = 0L
        val files = ZipFile(zipFile).use { zip ->
            zip.entries().toList().filterNot { it.isDirectory }.map { entry ->
                val file = File(directory, entry.name)
                file.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    file.outputStream().use { output ->
                        written = input.copyWithPercent(output, written, fileSize) { emit(Progress.Unpacking(it)) }
                    }
                }
                file
            }
        }
        emit(Progress.Finished(files.last()))
    }.catch { emit(Progress.Error(it)) }
}
