/*
 * Checks FreeMusicPolicy's pure rules: which catalogue URLs each kind accepts, which licence URLs
 * pass as CC BY and in what form, and which m:ss playing times are read.
 */
package com.telrinor.karaoke.core

import org.junit.Assert.assertEquals
import org.junit.Test

class FreeMusicPolicyTest {
    @Test
    fun catalogueUrlsAreLimitedToPagesAudioAndTheApi() {
        val accepted = mapOf(
            "https://ccmixter.org/files/ann_lee/61234" to "page",
            "https://ccmixter.org/content/ann_lee/ann_lee_-_Quiet_Piano.mp3" to "audio",
            "https://ccmixter.org/api/query?f=json&ids=61234" to "api",
        )
        // Each refused URL breaks one rule: plain http, a longer host, a port, a query, an extra
        // segment, a dot-dot segment, an encoded slash, a dot-led file name, an unlisted path, or
        // a page given as the API kind.
        val refused = mapOf(
            "http://ccmixter.org/files/ann/1" to "page",
            "https://ccmixter.org.evil.example/files/ann/1" to "page",
            "https://ccmixter.org:8443/files/ann/1" to "page",
            "https://ccmixter.org/files/ann/1?x=1" to "page",
            "https://ccmixter.org/files/ann/1/extra" to "page",
            "https://ccmixter.org/files/ann/../1" to "page",
            "https://ccmixter.org/content/ann/a%2Fb.mp3" to "audio",
            "https://ccmixter.org/content/ann/..mp3" to "audio",
            "https://ccmixter.org/people/ann" to "page",
            "https://ccmixter.org/files/ann/1" to "api",
        )
        // Comparing key sets makes a failure show which URLs changed outcome.
        assertEquals(accepted.keys, accepted.filter { (url, kind) -> FreeMusicPolicy.safeUrl(url, kind) }.keys)
        assertEquals(emptySet<String>(), refused.filter { (url, kind) -> FreeMusicPolicy.safeUrl(url, kind) }.keys)
    }

    @Test
    fun onlyCcByLicencesPassInCanonicalForm() {
        assertEquals("https://creativecommons.org/licenses/by/4.0/", FreeMusicPolicy.license("https://creativecommons.org/licenses/by/4.0/"))
        // http is raised to https, and the trailing slash is added.
        assertEquals("https://creativecommons.org/licenses/by/3.0/", FreeMusicPolicy.license("http://creativecommons.org/licenses/by/3.0"))
        listOf("https://creativecommons.org/licenses/by-nc/4.0/", "https://creativecommons.org/licenses/by/1.0/",
            "https://example.org/licenses/by/4.0/", "https://creativecommons.org/licenses/by/4.0/?x").forEach {
            assertEquals(it, null, FreeMusicPolicy.license(it))
        }
    }

    @Test
    fun playingTimesBetweenOneSecondAndTenMinutes() {
        assertEquals(205_000L, FreeMusicPolicy.duration("3:25"))
        assertEquals(600_000L, FreeMusicPolicy.duration("10:00"))
        // These are refused: zero, just over ten minutes, seconds past 59, a decimal point, no
        // colon, and an empty string.
        listOf("0:00", "10:01", "1:75", "3.25", "325", "").forEach { assertEquals(it, null, FreeMusicPolicy.duration(it)) }
    }
}
