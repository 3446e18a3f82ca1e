/*
 * Renders a delete button for the note list. A click removes the current note's saved text and its
 * list entry, or resets the only note to a blank default. It then saves the list, reloads the
 * current note in a coroutine and closes the delete confirmation. All state lives in holders
 * passed in by the caller, which the click mutates directly.
 */
package com.example.studyandroid

import android.content.SharedPreferences
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * TextButton(onClick = {
 *     if (noteList.size > 1) {
 *         val oldName = noteList[currentIndex]
 *         pref.edit().remove("note_text_$oldName").apply()
 *         noteList.removeAt(currentIndex)
 *         currentIndex = (currentIndex - 1).coerceAtLeast(0).coerceAtMost(noteList.lastIndex)
 *     } else {
 *         pref.edit().remove("note_text_${noteList[0]}").apply()
 *         noteList[0] = "未命名1"
 *         currentIndex = 0
 *         currentNoteText = ""
 *         textValue = TextFieldValue("")
 *     }
 *     saveNoteList(pref, noteList)
 *     coroutineScope.launch {
 *         loadCurrentNote(
 *             noteList = noteList, pref = pref, currentIndex = currentIndex,
 *             currentFileName = currentFileName, currentNoteText = currentNoteText,
 *             textValue = textValue, isEditingName = isEditingName
 *         )
 *     }
 *     showDeleteConfirm = false
 * }) {
 *     Text("删除", color = MaterialTheme.colorScheme.primary)
 * }
 */
class DeleteNoteButton(
    private val pref: SharedPreferences,
    private val coroutineScope: CoroutineScope,
    private val noteList: SnapshotStateList<String>,
    private val currentIndex: MutableIntState,
    private val currentNoteText: MutableState<String>,
    private val textValue: MutableState<TextFieldValue>,
    private val currentFileName: MutableState<String>,
    private val isEditingName: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Keyed only on pref and scope, the lambda reads the holders' values when clicked, so it
        // sees current state without being rebuilt.
        val onClick = remember(pref, coroutineScope) {
            {
                // A note is deleted outright only when another remains, so the list never becomes
                // empty.
                if (noteList.size > 1) {
                    val oldName = noteList[currentIndex.intValue]
                    pref.edit().remove("note_text_$oldName").apply()
                    noteList.removeAt(currentIndex.intValue)
                    // Selects the previous note, clamped to the list: deleting index 2 of 4
                    // selects 1, and deleting index 0 of 3 stays at 0.
                    currentIndex.intValue =
                        (currentIndex.intValue - 1).coerceAtLeast(0).coerceAtMost(noteList.lastIndex)
                } else {
                    // The saved text key is built from the old name before that name is
                    // overwritten.
                    pref.edit().remove("note_text_${noteList[0]}").apply()
                    noteList[0] = "未命名1"
                    currentIndex.intValue = 0
                    currentNoteText.value = ""
                    textValue.value = TextFieldValue("")
                }
                // Called after either branch, with the list and index already updated.
                saveNoteList(pref, noteList)
                // The reload runs on the given scope after the list changes and receives the
                // holders themselves, not snapshots of their values.
                coroutineScope.launch {
                    loadCurrentNote(
                        noteList = noteList,
                        pref = pref,
                        currentIndex = currentIndex,
                        currentFileName = currentFileName,
                        currentNoteText = currentNoteText,
                        textValue = textValue,
                        isEditingName = isEditingName
                    )
                }
                showDeleteConfirm.value = false
            }
        }
        TextButton(onClick = onClick) {
            Text("删除", color = MaterialTheme.colorScheme.primary)
        }
    }
}
