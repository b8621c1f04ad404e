/*
 * Deletes the model's draft file, and fails if deletion fails.
 */
package com.telrinor.karaoke

/** 放弃草稿。直接跑在调用方的协程上。 */
internal fun discardDraft(model: StudioModel) {
    // A missing draft counts as already discarded; a failed delete throws
    // IllegalArgumentException.
    require(!model.draftFile.exists() || model.draftFile.delete()) { "无法删除草稿" }
}
