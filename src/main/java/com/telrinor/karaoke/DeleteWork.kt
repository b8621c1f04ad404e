/*
 * Deletes a recorded work through the model's library, on the caller's coroutine.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.data.Recording

/** 删作品。直接跑在调用方的协程上。 */
internal suspend fun deleteWork(model: StudioModel, work: Recording) {
    model.library.deleteWork(work)
}
