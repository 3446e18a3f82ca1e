/*
 * Decoration for a text field that shows a faded placeholder hint at the top start while the text
 * is empty and not being edited. The inner field is drawn after the hint in the same Box, so it is
 * layered over the hint.
 */
package com.example.studyandroid

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp

/**
 * decorationBox：
 *   Box(contentAlignment = Alignment.TopStart) {
 *       if (textValue.text.isEmpty() && !isContentEditing)
 *           Text(
 *               "在这里写点什么……",
 *               color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
 *               fontSize = 18.sp,
 *               lineHeight = 28.sp
 *           )
 *       innerTextField()
 *   }
 */
class NoteEditorDecoration(
    private val textValue: MutableState<TextFieldValue>,
    private val isContentEditing: MutableState<Boolean>
) : @Composable (@Composable () -> Unit) -> Unit {

    @Composable
    override fun invoke(innerTextField: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.TopStart) {
            // Both conditions are read from snapshot state, so the hint appears or disappears
            // whenever either one changes.
            if (textValue.value.text.isEmpty() && !isContentEditing.value) {
                Text(
                    text = "在这里写点什么……",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 18.sp,
                    lineHeight = 28.sp
                )
            }
            // Must always be called, or the editable field itself would not be drawn.
            innerTextField()
        }
    }
}
