/*
 * Renames a recording by passing it and the new title to the library.
 */
package com.telrinor.karaoke

import com.telrinor.karaoke.data.Recording

suspend fun StudioModel.renameWork(work: Recording, title: String) = library.renameWork(work, title)
