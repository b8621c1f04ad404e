/*
 * A callable object that switches the model to the works page.
 */
package com.telrinor.karaoke.ui

import com.telrinor.karaoke.Page
import com.telrinor.karaoke.StudioModel

class HomeWorksNavigation(private val model: StudioModel) : () -> Unit by {
    model.navigate(Page.WORKS)
}
