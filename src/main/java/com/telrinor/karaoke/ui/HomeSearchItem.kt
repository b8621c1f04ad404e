/*
 * Adds one full-width search field to a lazy list and keeps its text in StudioModel. Typing and
 * the clear button both write model.query, so the model is the only place the text is stored. The
 * field shows whatever the model holds the next time it composes.
 */
package com.telrinor.karaoke.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.telrinor.karaoke.StudioModel

/**
 * This is an extension on LazyListScope, so it can only be called inside a lazy list's content
 * builder. Each call adds exactly one item, and the item's position follows the order of the
 * caller's other item calls.
 */
internal fun LazyListScope.homeSearchItem(model: StudioModel) {
    item {
        // This is read inside the item lambda, so it is evaluated each time the item composes
        // rather than once when the list is built.
        val query = model.query
        // The field is controlled: it shows model.query and every edit sets model.query,
        // so typed text appears only once the model takes it.
        OutlinedTextField(
            value = query,
            onValueChange = { model.query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            placeholder = { Text("搜索歌曲、歌手或标签") },
            leadingIcon = {
                Icon(Icons.Rounded.Search, null, tint = Coral)
            },
            trailingIcon = {
                // The clear button only shows while there is text to clear
                if (model.query.isNotEmpty()) {
                    // Setting the query to an empty string also removes this button, because the
                    // isNotEmpty check above then fails.
                    IconButton(onClick = { model.query = "" }) {
                        Icon(Icons.Rounded.Close, null, tint = Muted)
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Coral.copy(alpha = 0.4f),
                unfocusedBorderColor = Color.Transparent,
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
            ),
        )
    }
}
