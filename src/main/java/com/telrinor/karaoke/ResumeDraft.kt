package com.telrinor.karaoke

import com.telrinor.karaoke.core.WaveAudio

import java.io.RandomAccessFile

suspend fun StudioModel.rewriteDraftHeader() {
    // Mode "rw" never truncates, so recorded audio survives the header rewrite.
    RandomAccessFile(draftFile, "rw").use { out ->
        // Rewrite the 44-byte WAV header to match the data already in the draft.
        WaveAudio.writeHeader(out, (draftFile.length() - WaveAudio.HEADER_SIZE) / 2)
    }
}
