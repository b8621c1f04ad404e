/*
 * Dispatches per-recording actions by name. "share" passes the model a handler that launches the
 * resulting intent. "rename" seeds the rename state. "delete" stores a prompt paired with a
 * deferred DeleteWork, so nothing is removed until that callback is invoked.
 */
package com.telrinor.karaoke.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import com.telrinor.karaoke.StudioModel
import com.telrinor.karaoke.data.Recording

internal class WorkActionHandler(
    private val model: StudioModel,
    private val renameTarget: MutableState<Recording?>,
    private val renameText: MutableState<String>,
    private val confirmation: MutableState<Pair<String, () -> Unit>?>,
    private val scope: BoxScope,
    private val context: Context
) : (Recording, String) -> Unit {
    override fun invoke(work: Recording, action: String) {
                    // Any name not listed does nothing. The share handler is built on each call,
                    // capturing the current context and model.
                    when (action) {
                        "share" -> model.shareWork(work, ShareIntentHandler(scope, context, model))
                        "rename" -> {
                            // The target and the prefilled text are set together, so editing
                            // starts from the existing title.
                            renameTarget.value = work
                            renameText.value = work.title
                        }
                        "delete" -> confirmation.value = "删除“${work.title}”？此操作仅删除本机作品，无法撤销。" to DeleteWork(model, work)
                    }
    }
}
