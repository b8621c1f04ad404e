/*
 * Launches a prepared share intent. Any launch failure is turned into an error message on the
 * model instead of propagating.
 */
package com.telrinor.karaoke.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.BoxScope
import com.telrinor.karaoke.StudioModel

internal class ShareIntentHandler(
    private val scope: BoxScope,
    private val context: Context,
    private val model: StudioModel
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
            // runCatching catches any throwable from startActivity, for example when no activity
            // can handle the intent, and the error text is written in that case.
            runCatching {
                context.startActivity(intent)
            }.onFailure {
                model.error = "未找到可用的分享应用"
            }
    }
}
