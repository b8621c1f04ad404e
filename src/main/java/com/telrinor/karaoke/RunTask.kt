/*
 * Runs a suspending action, turns any failure into a user-facing message, and always clears the
 * busy flag and task label afterward.
 */
package com.telrinor.karaoke

import java.util.concurrent.CancellationException

private suspend fun StudioModel.runTask(action: suspend () -> Unit) {
    try {
        action()
    } catch (error: Exception) {
        // Cancellation is rethrown so coroutine cancellation still propagates instead of being
        // shown as an error.
        if (error is CancellationException) {
            throw error
        }
        // Falls back to a generic message when the exception has none.
        this.error = error.message ?: "操作失败，请重试"
    } finally {
        busy = false
        taskLabel = ""
    }
}
