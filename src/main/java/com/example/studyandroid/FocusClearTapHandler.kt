/*
 * Pointer input handler that clears focus from whatever holds it whenever a tap lands inside the
 * element it is attached to, such as a background behind a text field.
 */
package com.example.studyandroid

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * detectTapGestures(onTap = { focusManager.clearFocus() })
 */
class FocusClearTapHandler(
    private val focusManager: FocusManager
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { focusManager.clearFocus() })
    }
}
