/*
 * Stops the model's engine and returns the File that stop yields.
 */
package com.telrinor.karaoke

import java.io.File

private class EngineFinish(private val model: StudioModel) {
    suspend operator fun invoke(): File = model.engine.stop()
}
