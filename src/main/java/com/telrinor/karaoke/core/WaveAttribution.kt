/*
 * Exports a WAV with the attribution appended after the existing data as a RIFF LIST/INFO ICMT
 * chunk, patching the RIFF size in the copied header; a blank attribution streams the file
 * unchanged.
 */
package com.telrinor.karaoke.core

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WaveAttribution {
    @Throws(FileNotFoundException::class)
    fun export(file: File, output: OutputStream, attribution: String) {
        if (attribution.isBlank()) { FileInputStream(file).use { it.copyTo(output) }; return }
        // LIST/INFO chunk with the attribution as an ICMT comment
        val text = (attribution + "\u0000").toByteArray()
        // Layout: LIST header, INFO, ICMT header, the null-terminated text, and a zero pad byte
        // when its length is odd; e.g. 6 text bytes give capacity 26 and LIST size 18.
        val list = ByteBuffer.allocate(20 + text.size + text.size % 2).order(ByteOrder.LITTLE_ENDIAN)
        list.put("LIST".toByteArray()).putInt(12 + text.size + text.size % 2).put("INFO".toByteArray())
        list.put("ICMT".toByteArray()).putInt(text.size).put(text)
        val header = ByteArray(WaveAudio.HEADER_SIZE)
        FileInputStream(file).use { input ->
            var read = 0
            // Throws IllegalArgumentException if the file ends before HEADER_SIZE bytes.
            while (read < header.size) input.read(header, read, header.size - read).also { if (it <= 0) throw IllegalArgumentException("作品文件不完整") }.let { read += it }
            require(String(header, 0, 4, Charsets.UTF_8) == "RIFF" && String(header, 8, 4, Charsets.UTF_8) == "WAVE") { "作品不是有效 WAV" }
            // RIFF size at offset 4 becomes file length minus 8 plus the appended chunk.
            ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, (file.length() - 8 + list.capacity()).toInt())
            output.write(header)
            input.copyTo(output)
            output.write(list.array())
        }
    }
}
