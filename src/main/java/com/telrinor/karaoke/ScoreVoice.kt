package com.telrinor.karaoke

import com.telrinor.karaoke.core.PitchScore
import com.telrinor.karaoke.core.ReferenceNote
import com.telrinor.karaoke.core.ScoreResult
import java.io.File

/** 打分。直接跑在调用方的协程上。 */
internal suspend fun scoreVoice(model: StudioModel, voice: File, notes: List<ReferenceNote>): ScoreResult? =
    PitchScore.analyze(voice, notes, model.settings.advanceMs)
