/*
 * Waits 60 ms, then moves focus to the content requester and asks the optional keyboard controller
 * to show the soft keyboard.
 */
package com.example.studyandroid

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/**
 * delay(60)
 * contentFocusRequester.requestFocus()
 * keyboard?.show()
 */
class DelayedFocusRequest60(
    private val contentFocusRequester: FocusRequester,
    private val keyboard: SoftwareKeyboardController?
) {
    suspend fun run() {
        delay(60)
        contentFocusRequester.requestFocus()
        // Does nothing when no keyboard controller was supplied.
        keyboard?.show()
    }
}
