package com.telrinor.karaoke

import com.telrinor.karaoke.data.FreeTrack

/** 刷新免费曲目的信息。直接跑在调用方的协程上。 */
internal suspend fun refreshFreeTrack(model: StudioModel, track: FreeTrack): FreeTrack =
    model.freeCatalog.refresh(track)
