/*
 * Checks outside metadata. License URLs must be Creative Commons BY 2.0–4.0 pages, ccmixter.org
 * links must be plain HTTPS paths of an allowed kind, and durations must be short m:ss strings.
 * Parsing failures give null or false rather than an exception.
 */
package com.telrinor.karaoke.core

import java.net.URI

object FreeMusicPolicy {
    fun license(raw: String): String? {
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (uri.scheme !in listOf("https", "http") || uri.host != "creativecommons.org" || uri.userInfo != null || uri.port != -1 || uri.query != null || uri.fragment != null) return null
        if (!Regex("/licenses/by/(2\\.0|2\\.5|3\\.0|4\\.0)/?").matches(uri.path)) return null
        return "https://creativecommons.org${uri.path.trimEnd('/')}/"
    }

    fun safeUrl(raw: String, kind: String): Boolean {
        val uri = runCatching { URI(raw) }.getOrNull() ?: return false
        if (uri.scheme != "https" || uri.host != "ccmixter.org" || uri.userInfo != null || uri.port != -1 || uri.fragment != null || uri.path != uri.normalize().path) return false
        // Rejecting escapes, backslashes and control characters keeps the checked path equal to
        // the raw one.
        if (uri.rawPath.contains("%", true) || uri.path.contains("\\") || raw.any { it.code < 0x20 }) return false
        return when (kind) {
            "page", "audio" -> uri.query == null && Regex("/(files/[A-Za-z0-9_-]+/\\d+|content/[A-Za-z0-9_-]+/[A-Za-z0-9_-][A-Za-z0-9_.-]*)").matches(uri.path)
            "api" -> uri.path == "/api/query"
            else -> false
        }
    }

    fun duration(raw: String): Long? {
        if (!Regex("\\d{1,3}:\\d{2}").matches(raw)) return null
        val (minutes, seconds) = raw.split(':').map { it.toInt() }
        if (seconds >= 60) return null
        // "3:05" gives 185000, which lies in the allowed 1 s to 10 min range.
        val milliseconds = (minutes * 60 + seconds) * 1_000L
        return milliseconds.takeIf { it in 1_000..600_000 }
    }
}
