package com.telrinor.karaoke.ui

import com.telrinor.karaoke.StudioModel

internal class ShareIntentHandler(
    private val scope: androidx.compose.foundation.layout.BoxScope,
    private val context: android.content.Context,
    private val model: StudioModel
) : (android.content.Intent) -> Unit {
    override fun invoke(intent: android.content.Intent) {
            // If no app can take the intent, the user sees an error instead of a crash.
            runCatching {
                context.startActivity(intent)
            }.onFailure {
                model.error = "未找到可用的分享应用"
            }
    }
}
