package com.telrinor.karaoke.data

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** 读完整个流，但严格控制内存上限，超出即视为超大文件并拒绝。 */
private fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(4096)
    while (true) {
        val read = read(chunk)
        if (read < 0) break
        // Checked before writing: exactly limit bytes pass, and nothing past limit is ever
        // buffered.
        if (buffer.size() + read > limit) throw IllegalArgumentException("歌词文件过大")
        buffer.write(chunk, 0, read)
    }
    return buffer.toByteArray()
}
