/*
 * Runs a single-screen note editor in Jetpack Compose that keeps an ordered list of note names and
 * each note's text in one SharedPreferences file. NoteApp holds all screen state in remembered
 * Compose state. LaunchedEffect blocks load the list on first composition, reload the selected
 * note whenever the index changes, and write the text back whenever it changes. Toolbar buttons
 * move between notes, rename, switch between editing and read-only preview, add notes and delete
 * them. The helpers at the bottom do the storage work: the list is a JSON array under "note_list",
 * each note's text is stored under "note_text_" plus its name, and the selection is stored under
 * "current_index", so note names double as storage keys and must stay unique.
 */
package com.example.studyandroid

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import kotlin.math.abs

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole interface is the NoteApp composable; the activity holds no state of its own.
        setContent {
            NoteApp()
        }
    }
}

/**
 * All state is created with remember, so it survives recomposition but is rebuilt from
 * SharedPreferences whenever NoteApp leaves and re-enters composition.
 */
@Composable
fun NoteApp() {
    val context = LocalContext.current
    // remember keeps one preferences handle across recompositions instead of looking it up on
    // every frame.
    val pref = remember { context.getSharedPreferences("note_pref", Context.MODE_PRIVATE) }

    // A snapshot list, so appends, removals and in-place renames recompose the title and the
    // enabled state of the navigation buttons.
    val list = remember { mutableStateListOf<String>() }
    val currentIndex = remember { mutableIntStateOf(0) }

    val currentNoteText = remember { mutableStateOf("") }

    // Matches the fallback name used when no saved list exists, so the first frame before loading
    // shows the same title.
    val currentFileName = remember { mutableStateOf("未命名1") }

    // Holds the editor's text together with its cursor and selection, while currentNoteText holds
    // only the plain string that is saved. The effects below keep the two in step.
    val textValue = remember { mutableStateOf(TextFieldValue("")) }

    val isEditingName = remember { mutableStateOf(false) }
    val editingNameValue = remember { mutableStateOf(TextFieldValue("")) }

    // Content starts in edit mode, and the startup effect sets it to true again after loading.
    val isContentEditing = remember { mutableStateOf(true) }

    val showDeleteConfirm = remember { mutableStateOf(false) }

    val contentFocusRequester = remember { FocusRequester() }
    val nameFocusRequester = remember { FocusRequester() }

    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    val coroutineScope = rememberCoroutineScope()

    val pastelColors = listOf(
        Color(0xFFF0F8FF), Color(0xFFE6F4EA), Color(0xFFFFF5E6), Color(0xFFFDF2F7),
        Color(0xFFF3E8FF), Color(0xFFE0F7FA), Color(0xFFFFF3E0), Color(0xFFE8F5E9),
        Color(0xFFFAF9F6), Color(0xFFF5F5F5)
    )
    // Background color is picked from the palette by the hash of the note name
    val noteBackgroundColor by remember(currentFileName.value) { derivedStateOf { pastelColors[abs(currentFileName.value.hashCode()) % pastelColors.size] } }

    // Keyed on Unit, so this runs once per entry into composition. If no list is stored, it falls
    // back to a single untitled note, so the list is never empty afterwards and index 0 is always
    // valid.
    LaunchedEffect(Unit) {
        val loaded = loadNoteList(pref)
        list.clear()
        list.addAll(if (loaded.isEmpty()) listOf("未命名1") else loaded)

        val savedIndex = pref.getInt("current_index", 0)
        // A stale saved index is clamped. For example, a saved 5 with three notes becomes 2. The
        // coerceAtLeast(0) keeps the upper bound at 0 if lastIndex were -1.
        currentIndex.intValue = savedIndex.coerceIn(0, list.lastIndex.coerceAtLeast(0))

        loadCurrentNote(list, pref, currentIndex, currentFileName, currentNoteText, textValue, isEditingName)

        isContentEditing.value = true
        DelayedFocusRequest80(contentFocusRequester, keyboard).run()
    }

    // Re-keyed on the index, so navigating, adding or deleting reloads the title and text and
    // stores the new position.
    LaunchedEffect(currentIndex.intValue) {
        loadCurrentNote(list, pref, currentIndex, currentFileName, currentNoteText, textValue, isEditingName)

        pref.edit().putInt("current_index", currentIndex.intValue).apply()
    }

    // Persist the note text whenever it changes
    LaunchedEffect(currentNoteText.value) {
        // On the first frame, before loading, the list is empty, so the initial empty text is not
        // written under any key.
        if (list.isNotEmpty() && currentIndex.intValue in list.indices) {
            val filename = list[currentIndex.intValue]
            pref.edit().putString("note_text_$filename", currentNoteText.value).apply()
        }
    }

    // Keep the editor value and the plain note text in sync in both directions
    LaunchedEffect(currentNoteText.value) {
        // The inequality check stops the two sync effects from triggering each other endlessly.
        // Rebuilding the TextFieldValue puts the cursor at the start, so this runs only when the
        // text changed outside the editor, such as when a note is loaded.
        if (currentNoteText.value != textValue.value.text) {
            textValue.value = TextFieldValue(currentNoteText.value)
        }
    }

    // Typing changes textValue's text. Copying it here changes currentNoteText, which in turn
    // triggers the save effect above.
    LaunchedEffect(textValue.value.text) {
        if (currentNoteText.value != textValue.value.text) {
            currentNoteText.value = textValue.value.text
        }
    }

    // Keyed on the rename flag. Entering rename mode focuses the name field and shows the
    // keyboard; leaving it hides the keyboard and returns focus to the content when editing.
    LaunchedEffect(isEditingName.value) {
        if (isEditingName.value) {
            // The short delay lets the name field enter composition so its focus requester is
            // attached before focus is requested.
            delay(50)
            nameFocusRequester.requestFocus()
            keyboard?.show()
        } else {
            keyboard?.hide()
            focusManager.clearFocus()
            if (isContentEditing.value) contentFocusRequester.requestFocus()
        }
    }

    // The dialog only opens and closes here; the removal itself is done by DeleteNoteButton, which
    // receives the list, the index and the text states.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = { DeleteNoteButton(pref, coroutineScope, list, currentIndex, currentNoteText, textValue, currentFileName, isEditingName, showDeleteConfirm)() },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm.value = false }) { Text("キャンセル") }
            },
            title = { Text("確認") },
            text = { Text("確定要刪除「${currentFileName.value}」嗎？此操作無法復原。") }
        )
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = noteBackgroundColor
    ) {
        // imePadding keeps the content above the on-screen keyboard. The whole column scrolls, and
        // taps on it go to FocusClearTapHandler with the focus manager.
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .verticalScroll(rememberScrollState())
                .pointerInput(Unit, FocusClearTapHandler(focusManager))
        ) {
            if (isEditingName.value) {
                // Pressing Done commits through performRename and then always leaves rename mode.
                // A blank, unchanged or duplicate name is rejected silently, and the title keeps
                // the current name.
                OutlinedTextField(
                    value = editingNameValue.value,
                    onValueChange = { editingNameValue.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(nameFocusRequester),
                    readOnly = false,
                    textStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            performRename(pref, list, currentIndex.intValue, editingNameValue.value.text, currentFileName.value) { newName ->
                                currentFileName.value = newName
                            }
                            isEditingName.value = false
                        }
                    ),
                    singleLine = true
                )
            } else {
                Text(
                    text = currentFileName.value,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Disabled at index 0. The onClick check repeats that guard so the index never
                // drops below 0.
                IconButtonWithLabel(
                    icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    label = "上一個",
                    enabled = currentIndex.intValue > 0,
                    onClick = {
                        if (currentIndex.intValue > 0) currentIndex.intValue = currentIndex.intValue - 1
                    }
                )

                IconButtonWithLabel(
                    icon = Icons.Default.Edit,
                    label = if (isEditingName.value) "完成改名" else "改名",
                    enabled = true,
                    onClick = {
                        if (isEditingName.value) {
                            // Same commit path as the name field's Done action.
                            performRename(pref, list, currentIndex.intValue, editingNameValue.value.text, currentFileName.value) { newName -> currentFileName.value = newName }
                            isEditingName.value = false
                        } else {
                            isEditingName.value = true
                            // The whole current name is preselected, so typing replaces it
                            // outright.
                            editingNameValue.value = TextFieldValue(currentFileName.value, TextRange(0, currentFileName.value.length))
                        }
                    }
                )

                // Disabled during rename so the content editor does not take focus away from the
                // name field.
                IconButtonWithLabel(
                    icon = if (isContentEditing.value) Icons.Default.Visibility else Icons.Default.Edit,
                    label = if (isContentEditing.value) "預覽" else "編輯",
                    enabled = !isEditingName.value,
                    onClick = {
                        if (isContentEditing.value) {
                            // Leaving edit mode hides the keyboard and drops focus, and the editor
                            // below becomes read-only.
                            keyboard?.hide()
                            focusManager.clearFocus()
                            isContentEditing.value = false
                        } else {
                            if (!isEditingName.value) {
                                isContentEditing.value = true
                                // DelayedFocusRequest60 is run inside a coroutine launched from
                                // the click handler, which cannot suspend itself.
                                coroutineScope.launch {
                                    DelayedFocusRequest60(contentFocusRequester, keyboard).run()
                                }
                            }
                        }
                    }
                )

                // Appends the first free untitled name and saves the list at once. Setting the
                // index to the new last position triggers the index effect, which loads the new
                // note's empty text.
                IconButtonWithLabel(
                    icon = Icons.Default.Add,
                    label = "新建",
                    enabled = true,
                    onClick = {
                        val newName = generateNextUntitledName(list)
                        list.add(newName)
                        saveNoteList(pref, list)
                        currentIndex.intValue = list.lastIndex
                        isContentEditing.value = true
                        coroutineScope.launch {
                            DelayedFocusRequest60(contentFocusRequester, keyboard).run()
                        }
                    }
                )

                // Only opens the confirmation dialog; nothing is removed until it is confirmed.
                IconButtonWithLabel(
                    icon = Icons.Default.Delete,
                    label = "刪除",
                    enabled = true,
                    onClick = {
                        showDeleteConfirm.value = true
                    }
                )

                // Disabled on the last note. With one note, lastIndex is 0, so both arrows are
                // disabled.
                IconButtonWithLabel(
                    icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    label = "下一個",
                    enabled = currentIndex.intValue < list.lastIndex,
                    onClick = {
                        if (currentIndex.intValue < list.lastIndex) currentIndex.intValue = currentIndex.intValue + 1
                    }
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            val textStyle = TextStyle(
                fontSize = 18.sp,
                lineHeight = 28.sp,
                color = MaterialTheme.colorScheme.onSurface
            )

            // The field stays enabled in preview mode but is read-only. weight(1f) and minLines =
            // 10 keep a tall editing area even for short notes.
            BasicTextField(
                value = textValue.value,
                onValueChange = { newVal -> textValue.value = newVal },
                enabled = true,
                readOnly = !isContentEditing.value,
                textStyle = textStyle,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .focusRequester(contentFocusRequester)
                    .padding(vertical = 8.dp),
                singleLine = false,
                maxLines = Int.MAX_VALUE,
                minLines = 10,
                decorationBox = { innerTextField ->
                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                        .pointerInput(Unit) {
                            // A tap inside the text area switches back to edit mode. It does not
                            // request focus or show the keyboard itself.
                            detectTapGestures(onTap = {
                                isContentEditing.value = true
                            })
                        }) {
                        NoteEditorDecoration(textValue, isContentEditing)(innerTextField)
                    }
                }
            )

            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * A disabled button dims both its icon and its label to 38% alpha. The 56dp minimum width keeps
 * the six toolbar entries in evenly spaced columns.
 */
@Composable
fun IconButtonWithLabel(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.defaultMinSize(minWidth = 56.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconButton(onClick = onClick, enabled = enabled) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            )
        }

        Text(
            text = label,
            fontSize = 10.sp,
            color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Copies the selected note's name and stored text into state, replaces the editor value so the
 * cursor starts at 0, and closes rename mode. If the list is empty or the index is out of range,
 * it does nothing and the previous values stay.
 */
fun loadCurrentNote(
    noteList: List<String>,
    pref: SharedPreferences,
    currentIndex: MutableState<Int>,
    currentFileName: MutableState<String>,
    currentNoteText: MutableState<String>,
    textValue: MutableState<TextFieldValue>,
    isEditingName: MutableState<Boolean>
) {
    if (noteList.isNotEmpty() && currentIndex.value in noteList.indices) {
        val filename = noteList[currentIndex.value]
        currentFileName.value = filename
        // A note with no stored text reads as an empty string.
        currentNoteText.value = pref.getString("note_text_$filename", "") ?: ""
        textValue.value = TextFieldValue(currentNoteText.value)
        isEditingName.value = false
    }
}

/**
 * Returns an empty list both when the key is absent and when the stored JSON cannot be parsed,
 * leaving the caller to supply the default note.
 */
private fun loadNoteList(pref: SharedPreferences): List<String> {
    val jsonStr = pref.getString("note_list", null) ?: return emptyList()
    return try {
        val jsonArray = JSONArray(jsonStr)
        // Builds the list by reading each array element in order as a string.
        List(jsonArray.length()) { jsonArray.getString(it) }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Rewrites the whole list on each call. apply() commits to memory at once and writes to disk
 * asynchronously.
 */
fun saveNoteList(pref: SharedPreferences, list: List<String>) {
    pref.edit().putString("note_list", JSONArray(list).toString()).apply()
}

/**
 * Returns the lowest free number. For example, with 未命名1 and 未命名3 present, n=1 is taken and 未命名2
 * is returned.
 */
private fun generateNextUntitledName(currentList: List<String>): String {
    var n = 1
    while (true) {
        val candidate = "未命名$n"
        if (!currentList.contains(candidate)) return candidate
        n++
    }
}

/**
 * Moves the note's text from the old key to the new one in one editor batch and then saves the
 * renamed list. It does not check whether newName is already used; performRename does that before
 * calling.
 */
private fun renameNote(pref: SharedPreferences, list: MutableList<String>, index: Int, newName: String) {
    if (index !in list.indices) return
    val oldName = list[index]
    val oldText = pref.getString("note_text_$oldName", "") ?: ""
    // The list entry is replaced in place, so the note keeps its position and the current index
    // stays valid.
    list[index] = newName
    pref.edit()
        .remove("note_text_$oldName")
        .putString("note_text_$newName", oldText)
        .apply()
    saveNoteList(pref, list)
}

/**
 * Trims the input, then renames only when the result is non-blank, differs from the current name
 * and is not already in the list. For example, " Shopping " becomes "Shopping". onSuccess runs
 * only after an actual rename, so callers update the title only then.
 */
private fun performRename(
    pref: SharedPreferences,
    noteList: MutableList<String>,
    currentIndex: Int,
    newNameRaw: String,
    currentFileName: String,
    onSuccess: (String) -> Unit = {}
) {
    val newName = newNameRaw.trim()
    if (newName.isBlank()) return
    if (newName != currentFileName && !noteList.contains(newName)) {
        renameNote(pref, noteList, currentIndex, newName)
        onSuccess(newName)
    }
}
