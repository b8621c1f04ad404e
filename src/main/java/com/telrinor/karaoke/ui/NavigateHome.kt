/*
 * Sends the model to the home page when this callback is invoked.
 */
package com.telrinor.karaoke.ui

import com.telrinor.karaoke.Page
import com.telrinor.karaoke.StudioModel

internal class NavigateHome(private val model: StudioModel) : () -> Unit {
    override fun invoke() { model.navigate(Page.HOME) }
}
