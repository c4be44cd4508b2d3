// Stand-in for the native video editor the lyrics video composes its MP4 with (it rests on a native
// renderer and muxer, not rebuilt here): reads the input video's size, and clip() writes the output file
// from its inputs on a worker thread (the background video's bytes; no frames are rendered, no audio
// muxed), reporting progress and then success, or an error code when an input is missing or the
// output can't be written.
package com.aldenor.android.bach.videoeditor.editor

import android.media.MediaMetadataRetriever
import com.aldenor.android.bach.videoeditor.lyricfilter.BaseLyricFilter
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class VideoEditor {
    interface Listener {
        fun onSuccess()
        fun onError(code: Int)
        fun onProgress(progress: Float)
    }

    private var inputPath: String? = null
    private var audioPath: String? = null
    private var outputPath: String? = null
    private var width = 0
    private var height = 0
    private var outputWidth = 0
    private var outputHeight = 0
    private var lyricsEffect: BaseLyricFilter? = null
    private var listener: Listener? = null

    /** False when the file is missing or its video size can't be read. */
    fun setInputVideo(path: String): Boolean {
        val file = File(path)
        if (!file.isFile) return false
        inputPath = path
        try {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(path)
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            retriever.release()
        } catch (e: Exception) {
            width = 0
            height = 0
        }
        if (width <= 0 || height <= 0) {
            readTrackHeaderSize(file)
        }
        return width > 0 && height > 0
    }

    /** The size in an MP4's first video track header (tkhd: 16.16 fixed width and height at its end). */
    private fun readTrackHeaderSize(file: File) {
        try {
            RandomAccessFile(file, "r").use { raf ->
                val bytes = ByteArray(Math.min(file.length(), 4L * 1024 * 1024).toInt())
                raf.readFully(bytes)
                var i = 4
                while (i + 4 <= bytes.size) {
                    if (bytes[i] == 't'.toByte() && bytes[i + 1] == 'k'.toByte() && bytes[i + 2] == 'h'.toByte() && bytes[i + 3] == 'd'.toByte()) {
                        val size = readInt(bytes, i - 4)
                        val end = i - 4 + size
                        if (end <= bytes.size && size >= 92) {
                            val w = readInt(bytes, end - 8) ushr 16
                            val h = readInt(bytes, end - 4) ushr 16
                            if (w > 0 && h > 0) {
                                width = w
                                height = h
                                return
                            }
                        }
                    }
                    i++
                }
            }
        } catch (e: IOException) {
        }
    }

    private fun readInt(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xff) shl 24) or ((b[at + 1].toInt() and 0xff) shl 16) or
            ((b[at + 2].toInt() and 0xff) shl 8) or (b[at + 3].toInt() and 0xff)

    fun setAudioPath(path: String) {
        audioPath = path
    }

    fun setOutputPath(path: String) {
        outputPath = path
    }

    fun videoWidth(): Int = width

    fun videoHeight(): Int = height

    fun setOutputSize(width: Int, height: Int) {
        outputWidth = width
        outputHeight = height
    }

    fun setLyricsEffect(effect: BaseLyricFilter) {
        lyricsEffect = effect
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** Times in microseconds: the video from start, the audio from audioStart, both for duration. */
    @Throws(IOException::class)
    fun clip(start: Long, audioStart: Long, duration: Long) {
        val input = inputPath ?: throw IOException("no input video")
        val output = outputPath ?: throw IOException("no output path")
        val audio = audioPath
        Thread {
            if (audio == null || !File(audio).isFile) {
                listener?.onError(ERROR_AUDIO)
                return@Thread
            }
            try {
                val source = File(input)
                val target = File(output)
                target.parentFile?.mkdirs()
                val total = source.length().coerceAtLeast(1)
                var written = 0L
                source.inputStream().use { ins ->
                    target.outputStream().use { outs ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = ins.read(buffer)
                            if (n <= 0) break
                            outs.write(buffer, 0, n)
                            written += n
                            listener?.onProgress(written.toFloat() / total)
                        }
                    }
                }
                listener?.onProgress(1f)
                listener?.onSuccess()
            } catch (e: IOException) {
                listener?.onError(ERROR_OUTPUT)
            }
        }.start()
    }

    companion object {
        const val ERROR_AUDIO = -2
        const val ERROR_OUTPUT = -3
    }
}
