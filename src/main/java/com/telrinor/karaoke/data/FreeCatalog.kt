/*
 * Searches a ccmixter.org catalog of instrumental tracks, re-checks a chosen track and downloads
 * its MP3. search and refresh fetch JSON through readJson, which relies on transfer, and the
 * companion parsers keep an item only when it passes every filter. download also relies on
 * transfer: it appends to the destination file and resumes with Range requests over up to three
 * attempts. transfer follows redirects itself, checks each hop with FreeMusicPolicy, and enforces
 * size caps, a deadline and cancellation while copying. The search cache is a plain map held by
 * the instance, with no locking.
 */
package com.telrinor.karaoke.data

import android.text.Html
import com.telrinor.karaoke.core.FreeMusicPolicy
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class FreeCatalog {
    /**
     * Maps "offset|query" to the time it was stored and the page. Insertion order lets the oldest
     * entry be evicted first.
     */
    private val cache = LinkedHashMap<String, Pair<Long, FreePage>>()

    /**
     * Returns a cached page younger than five minutes (5 * 60_000 = 300,000 ms). Otherwise it asks
     * for ten instrumental, by-licensed uploads at the given offset. For example, offset 20 and
     * "piano" use the key "20|piano".
     */
    fun search(query: String, offset: Int): FreePage {
        require(query.length <= 80 && offset >= 0)
        val key = "$offset|$query"
        cache[key]?.takeIf { System.currentTimeMillis() - it.first < 5 * 60_000 }?.let { return it.second }
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = "https://ccmixter.org/api/query?f=json&dataview=default&limit=10&offset=$offset&tags=instrumental&lic=by&search=$encoded"
        return parsePage(readJson(url), offset).also {
            cache[key] = System.currentTimeMillis() to it
            // Keeps at most 12 entries. Re-storing an existing key keeps its old position, so the
            // first key is still the oldest insertion.
            if (cache.size > 12) cache.remove(cache.keys.first())
        }
    }

    /**
     * Fetches the single upload by id and runs it through the same parser, so a track that was
     * removed or now fails a filter raises an error instead of being returned.
     */
    fun refresh(track: FreeTrack): FreeTrack {
        require(track.id.matches(Regex("\\d+")))
        val arr = readJson("https://ccmixter.org/api/query?f=json&dataview=default&limit=1&ids=${track.id}")
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseTrack) }
            .firstOrNull { it.id == track.id } ?: error("曲目已下架或当前授权不符合导入条件")
    }

    /**
     * Writes the audio into destination and reports progress against track.bytes. On any failure,
     * including cancellation, it deletes the file and rethrows.
     */
    fun download(track: FreeTrack, destination: File, cancelled: AtomicBoolean, progress: (Long, Long) -> Unit) {
        var validator: String? = null
        try {
            // Creates or truncates the file, so the first attempt starts from zero bytes.
            destination.outputStream().use {}
            require(FreeMusicPolicy.safeUrl(track.sourceUrl, "page")) { "曲目来源地址无效" }
            repeat(3) { attempt ->
                if (cancelled.get()) throw CancellationException("已取消下载")
                // The bytes already on disk become the Range start. For example, 1,000 bytes makes
                // the request "bytes=1000-".
                val offset = destination.length()
                try {
                    FileOutputStream(destination, true).use { out ->
                        transfer(track.audioUrl, "audio", out, 104_857_600L, cancelled,
                            { sent, _ -> progress(offset + sent, track.bytes) }, track.sourceUrl, offset, track.bytes, validator) {
                                validator = it
                            }
                    }
                    // This throws IllegalArgumentException, not IOException, so a size mismatch is
                    // not retried and the file is deleted.
                    require(destination.length() == track.bytes) { "下载大小与源站记录不符" }
                    return
                } catch (error: IOException) {
                    // Only IOException, such as a short body or a dropped connection, leads to
                    // another attempt. After the third attempt it is wrapped and rethrown.
                    if (attempt == 2) throw IOException("免费曲源连接不稳定，续传失败。请稍后重试或选择另一首素材。", error)
                    // Without a validator a partial file can't be resumed safely, so start over.
                    if (validator == null) destination.outputStream().use {}
                }
            }
        } catch (error: Exception) {
            destination.delete()
            throw error
        }
    }

    /**
     * Reads at most 2 MiB with no cancellation. A response that is not a JSON array becomes a
     * single user-facing error.
     */
    private fun readJson(url: String): JSONArray {
        val out = ByteArrayOutputStream()
        transfer(url, "api", out, 2_097_152L, AtomicBoolean(false), { _, _ -> })
        return try {
            JSONArray(out.toString("UTF-8"))
        } catch (error: Exception) {
            error("曲源没有返回有效曲目数据，请稍后重试")
        }
    }

    /**
     * Copies one resource into output. It returns after a final 200 response, or a 206 when start
     * > 0. The first response with start 0 reports its validator through onValidator.
     */
    private fun transfer(
        url: String,
        kind: String,
        output: OutputStream,
        limit: Long,
        cancelled: AtomicBoolean,
        progress: (Long, Long) -> Unit,
        sourcePage: String? = null,
        start: Long = 0,
        totalBytes: Long = -1,
        validator: String? = null,
        onValidator: (String?) -> Unit = {},
    ) {
        var current = url
        // The deadline covers the whole call, including redirects: 300 s for audio and 45 s for
        // other kinds.
        val deadline = System.nanoTime() + if (kind == "audio") 300_000_000_000L else 45_000_000_000L
        // Redirects are followed by hand so every hop is checked against the policy.
        repeat(4) {
            require(FreeMusicPolicy.safeUrl(current, kind)) { "拒绝不受信任的曲源地址" }
            if (cancelled.get()) throw CancellationException("已取消下载")
            val connection = URL(current).openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 12_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("User-Agent", "TelrinorKaraoke/0.2.0 (Android; personal music practice)")
                connection.setRequestProperty("Accept", if (kind == "api") "application/json" else "audio/mpeg")
                sourcePage?.let { connection.setRequestProperty("Referer", it) }
                if (start > 0) connection.setRequestProperty("Range", "bytes=$start-")
                // If-Range means a changed resource answers 200 with the full body. That fails the
                // 206 check below, so stale bytes are not appended.
                if (start > 0 && validator != null) connection.setRequestProperty("If-Range", validator)
                val code = connection.responseCode
                if (code in listOf(301, 302, 303, 307, 308)) {
                    // Resolves a relative Location against the current URL. The next pass checks
                    // it with the policy again.
                    current = URL(URL(current), connection.getHeaderField("Location") ?: error("曲源跳转地址无效")).toString()
                    return@repeat
                }
                when (code) {
                    404, 410 -> error("曲目或资源已下架")
                    429 -> error("免费曲源请求频繁，请稍后再试")
                    else -> if (code != if (start > 0) 206 else 200) {
                        require(false) { "曲源暂不可用或不支持续传（HTTP $code），请重试" }
                    }
                }
                if (start > 0) {
                    // Requires an exact match. For example, start 1000 and totalBytes 5000 must
                    // give "bytes 1000-4999/5000".
                    val expected = "bytes $start-${totalBytes - 1}/$totalBytes"
                    require(connection.getHeaderField("Content-Range").orEmpty() == expected) { "曲源续传范围不符，请重新下载" }
                }
                if (start == 0L) {
                    // Weak ETags are dropped because If-Range needs a strong validator.
                    // Last-Modified, which may be null, is the fallback.
                    val etag = connection.getHeaderField("ETag").takeUnless { it == null || it.startsWith("W/") }
                    onValidator(etag ?: connection.getHeaderField("Last-Modified"))
                }
                val declared = connection.contentLengthLong
                // contentLengthLong is -1 when the length is unknown. In that case only the
                // running check in the loop limits the size.
                require(declared < 0 || start + declared <= limit) { "文件超过当前导入上限" }
                val mime = connection.contentType.orEmpty().substringBefore(';').lowercase(Locale.ROOT)
                require(mime !in listOf("text/html", "application/xhtml+xml")) { "曲源返回了网页而非资源，请稍后重试" }
                var total = 0L
                connection.inputStream.use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        if (cancelled.get()) throw CancellationException("已取消下载")
                        require(System.nanoTime() < deadline) { "下载超时，请检查网络后重试" }
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        require(start + total <= limit) { "文件超过当前导入上限" }
                        output.write(buffer, 0, read)
                        progress(total, declared)
                    }
                }
                // A body shorter than its declared length is an IOException, so download retries
                // and resumes.
                if (declared >= 0 && total != declared) throw IOException("资源未下载完整")
                return
            } finally {
                connection.disconnect()
            }
        }
        error("曲源跳转次数过多")
    }

    companion object {
        /**
         * nextOffset counts raw items, including rejected ones, so paging stays aligned with the
         * server. A full page of ten sets hasMore.
         */
        fun parsePage(arr: JSONArray, offset: Int): FreePage = FreePage(
            tracks = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseTrack) }.distinctBy { it.id },
            nextOffset = offset + arr.length(),
            hasMore = arr.length() >= 10,
        )

        /**
         * Exceptions become null. Each return null inside the lambda exits parseTrack.
         */
        fun parseTrack(item: JSONObject): FreeTrack? = runCatching {
            val id = item.optString("upload_id")
            if (!id.matches(Regex("\\d+"))) return null
            val tags = item.optString("upload_tags").split(',').map { it.trim().lowercase(Locale.ROOT) }
            if ("instrumental" !in tags) return null
            val extra = item.optJSONObject("upload_extra")
            if (extra?.optBoolean("nsfw") == true) return null
            val license = FreeMusicPolicy.license(item.optString("license_url")) ?: return null
            val sourcePage = item.optString("file_page_url")
            // The page URL must end with "/id", which ties the page to this upload.
            if (!FreeMusicPolicy.safeUrl(sourcePage, "page") || !sourcePage.endsWith("/$id")) return null
            val files = item.optJSONArray("files") ?: return null
            // Takes the first file that passes the format, URL, duration and size checks. The size
            // range 1..104,857,600 bytes matches the download cap.
            for (index in 0 until files.length()) {
                val file = files.optJSONObject(index) ?: continue
                val format = file.optJSONObject("file_format_info") ?: continue
                val audioUrl = file.optString("download_url")
                val duration = FreeMusicPolicy.duration(format.optString("ps")) ?: continue
                val bytes = file.optLong("file_rawsize", -1)
                if (!FreeMusicPolicy.safeUrl(audioUrl, "audio") || format.optString("mime_type") != "audio/mpeg") continue
                if (bytes !in 1..104_857_600L || file.optInt("file_is_remote") != 0) continue
                val title = text(item.optString("upload_name"))
                val artist = text(item.optString("user_real_name").ifBlank { item.optString("user_name") })
                // A blank title or artist rejects the whole item, not just this file.
                if (title.isBlank() || artist.isBlank()) return null
                val description = text(item.optString("upload_description_plain"))
                if (description.length > 30_000 || title.length > 500 || artist.length > 1_000) return null
                return FreeTrack(id, title, artist, text(extra?.optString("featuring").orEmpty()), duration,
                    sourcePage, license, audioUrl, bytes, description)
            }
            null
        }.getOrNull()

        /**
         * Strips HTML markup and entities, then trims whitespace.
         */
        private fun text(value: String) =
            Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    }
}
