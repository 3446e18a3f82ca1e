/*
 * Drives MainActivity under Robolectric through its note tasks: restoring saved notes, adding,
 * renaming, moving between notes, previewing and deleting. Each test then checks both the screen
 * and the "note_pref" SharedPreferences. A test's Saved annotation is read by the order-0 watcher,
 * which writes note_list, current_index and the note_text_<name> keys before the order-1 compose
 * rule launches the activity. Every test then starts in touch mode, after a settle. The helpers
 * find buttons by content description and compare the shown name and body text.
 */
package com.example.studyandroid

import android.content.Context
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notes saved in "note_pref" before MainActivity starts: the raw note_list and each note's text. */
@Retention(AnnotationRetention.RUNTIME)
annotation class Saved(val list: String, val texts: Array<String> = [], val index: Int = 0)

@RunWith(RobolectricTestRunner::class)
class NoteJobsTest {
    /**
     * The store the tests seed and check, opened by the same file name and mode the keys are
     * asserted in.
     */
    private val pref = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("note_pref", Context.MODE_PRIVATE)

    /**
     * Order 0 makes this watcher the outer rule, so starting runs before the activity rule
     * launches MainActivity.
     */
    @get:Rule(order = 0)
    val saved = object : TestWatcher() {
        override fun starting(description: Description) {
            // Tests without Saved write nothing.
            val notes = description.getAnnotation(Saved::class.java) ?: return
            val edit = pref.edit().putString("note_list", notes.list).putInt("current_index", notes.index)
            // Each text is keyed by the name at the same position in the parsed list, so
            // ["A","B","C"] with ["aaa","bbb","ccc"] stores note_text_B = "bbb". A list that is
            // not JSON only works with no texts, because then this loop never parses it.
            notes.texts.forEachIndexed { i, text -> edit.putString("note_text_" + JSONArray(notes.list).getString(i), text) }
            // Commit rather than apply, so the values are written before the activity starts
            // reading.
            edit.commit()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // Taps come from a touchscreen, which puts the window in touch mode.
    @Before
    fun start() {
        // Runs on the UI thread because the view root belongs to the main thread.
        rule.runOnUiThread { rule.activity.window.decorView.viewRootImpl.touchModeChanged(true) }
        settle()
    }

    /**
     * Matches any node with editable text. Body therefore needs exactly one such node, which fails
     * while the rename field is also shown.
     */
    private val editable = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)
    private val body get() = rule.onNode(editable)

    private fun button(label: String) = rule.onNodeWithContentDescription(label)

    /** Lets the app's short waits before a focus request pass. */
    private fun settle() = repeat(6) {
        // Each frame moves the test clock one frame and then waits for idle, so six frames let
        // delayed focus requests finish.
        rule.mainClock.advanceTimeByFrame()
        rule.waitForIdle()
    }

    private fun click(label: String) {
        button(label).performClick()
        settle()
    }

    /**
     * The name only has to appear somewhere, but the body must equal the text exactly.
     */
    private fun shows(name: String, text: String) {
        rule.onNodeWithText(name).assertExists()
        body.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(text)))
    }

    private fun deleteShownNote() {
        button("刪除").performClick()
        // The dialog's confirm button is found by its text, which is written differently from the
        // delete button's content description.
        rule.onNodeWithText("删除").performClick()
    }

    /**
     * The raw JSON string, or null if the app never stored one.
     */
    private fun list() = pref.getString("note_list", null)

    @Test
    fun startShowsOneEmptyFocusedNote() {
        shows("未命名1", "")
        body.assertIsFocused()
        // All six toolbar buttons are present on the first screen.
        for (label in listOf("上一個", "改名", "預覽", "新建", "刪除", "下一個")) button(label).assertExists()
    }

    @Test
    fun typingSavesAtOnce() {
        body.performTextInput("hello")
        rule.waitForIdle()
        // Read with no extra settle, so the text must be stored as it is typed.
        assertEquals("hello", pref.getString("note_text_未命名1", null))
    }

    @Test
    @Saved("""["A","B","C"]""", ["aaa", "bbb", "ccc"], index = 1)
    fun restoreShowsSavedNote() {
        shows("B", "bbb")
    }

    @Test
    @Saved("""["A","B","C"]""", ["aaa", "bbb", "ccc"], index = 5)
    fun restoreClampsIndexPastTheEnd() {
        // An index of 5 with three notes ends on the last note, C, at index 2.
        shows("C", "ccc")
    }

    @Test
    @Saved("not json")
    fun restoreUnreadableListGivesOneNote() {
        shows("未命名1", "")
        // A disabled next button shows the unreadable list was replaced by a single note.
        button("下一個").assertIsNotEnabled()
    }

    @Test
    @Saved("""["未命名1"]""", ["one"])
    fun newAddsNextNameAndFocusesBody() {
        click("預覽")
        // New is tapped from preview, so the new note must come back editable and focused.
        click("新建")
        shows("未命名2", "")
        body.assertIsFocused().assert(SemanticsMatcher.expectValue(SemanticsProperties.IsEditable, true))
        assertEquals("""["未命名1","未命名2"]""", list())
        // Adding a note leaves the earlier note's text in place.
        assertEquals("one", pref.getString("note_text_未命名1", null))
    }

    @Test
    @Saved("""["未命名1","未命名3"]""")
    fun newSkipsNameInUse() {
        button("新建").performClick()
        shows("未命名2", "")
        // With 1 and 3 taken, the first free number is 2, and it is appended rather than sorted
        // in.
        assertEquals("""["未命名1","未命名3","未命名2"]""", list())
    }

    @Test
    @Saved("""["A","B"]""", ["aaa", "bbb"])
    fun previousAndNextMoveThroughNotes() {
        button("上一個").assertIsNotEnabled()
        button("下一個").performClick()
        shows("B", "bbb")
        button("下一個").assertIsNotEnabled()
        // The current index is stored after every move.
        assertEquals(1, pref.getInt("current_index", -1))
        button("上一個").assertIsEnabled().performClick()
        shows("A", "aaa")
        assertEquals(0, pref.getInt("current_index", -1))
    }

    @Test
    @Saved("""["A","B"]""", ["aaa", "bbb"])
    fun renameTrimsAndMovesText() {
        button("改名").performClick()
        val name = rule.onAllNodes(editable).onFirst()
        // The rename field is the first editable node, and it opens with the whole one-letter name
        // "A" selected.
        name.assert(SemanticsMatcher.expectValue(SemanticsProperties.TextSelectionRange, TextRange(0, 1)))
        // Surrounding spaces must be trimmed, leaving "Z".
        name.performTextReplacement("  Z  ")
        button("完成改名").performClick()
        shows("Z", "aaa")
        assertEquals("""["Z","B"]""", list())
        assertEquals("aaa", pref.getString("note_text_Z", null))
        // The text moves to the new key, and the old key is removed.
        assertFalse(pref.contains("note_text_A"))
    }

    @Test
    @Saved("""["A","B"]""", ["aaa", "bbb"])
    fun renameToBlankOrUsedNameChangesNothing() {
        // A blank name and a name already in use must both leave the list and texts unchanged.
        for (newName in listOf("   ", "B")) {
            click("改名")
            rule.onAllNodes(editable).onFirst().assertIsFocused().performTextReplacement(newName)
            // The keyboard's Done, sent the way an IME sends it.
            val view = rule.activity.window.decorView.findFocus()
            // Goes through the focused view's input connection instead of a semantics action, to
            // exercise the real editor-action path.
            rule.runOnUiThread { view.onCreateInputConnection(EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE) }
            shows("A", "aaa")
            assertEquals("""["A","B"]""", list())
            assertEquals("aaa", pref.getString("note_text_A", null))
        }
    }

    @Test
    fun previewIsReadOnlyAndEditEditsAgain() {
        click("預覽")
        body.assertIsNotFocused().assert(SemanticsMatcher.expectValue(SemanticsProperties.IsEditable, false))
        // The placeholder shows while the body is empty.
        rule.onNodeWithText("在这里写点什么……").assertExists()
        click("編輯")
        body.assertIsFocused()
        body.performTextInput("x")
        shows("未命名1", "x")
        // Tapping the title text must take focus away from the body.
        rule.onNodeWithText("未命名1").performTouchInput { click() }
        body.assertIsNotFocused()
    }

    @Test
    fun tapOnBodyInPreviewEditsAgain() {
        button("預覽").performClick()
        body.performTouchInput { click() }
        // The preview button is still shown, which means the tap itself switched the body back to
        // editable.
        button("預覽").assertExists()
        body.assert(SemanticsMatcher.expectValue(SemanticsProperties.IsEditable, true))
    }

    @Test
    @Saved("""["A","B","C"]""", ["aaa", "bbb", "ccc"], index = 1)
    fun deleteShowsPreviousNote() {
        button("刪除").performClick()
        rule.onNodeWithText("確定要刪除「B」嗎？此操作無法復原。").assertExists()
        rule.onNodeWithText("删除").performClick()
        // Deleting B at index 1 shows the note before it.
        shows("A", "aaa")
        assertEquals("""["A","C"]""", list())
        assertFalse(pref.contains("note_text_B"))
        // The remaining note C keeps its text under its own key.
        assertEquals("ccc", pref.getString("note_text_C", null))
    }

    @Test
    @Saved("""["A","B","C"]""", ["aaa", "bbb", "ccc"])
    fun deleteFirstKeepsNextNotesText() {
        deleteShownNote()
        // With no note before it, deleting the first note shows the one that moves into its place.
        shows("B", "bbb")
        assertEquals("""["B","C"]""", list())
        assertEquals("bbb", pref.getString("note_text_B", null))
    }

    @Test
    @Saved("""["A"]""", ["aaa"])
    fun deleteOnlyNoteLeavesEmptyDefault() {
        deleteShownNote()
        // Deleting the last remaining note leaves a fresh empty default note.
        shows("未命名1", "")
        assertEquals("""["未命名1"]""", list())
        assertFalse(pref.contains("note_text_A"))
    }

    @Test
    @Saved("""["A","B"]""", ["aaa", "bbb"])
    fun cancelDeleteKeepsEverything() {
        button("刪除").performClick()
        rule.onNodeWithText("キャンセル").performClick()
        // Cancel must close the dialog without changing anything.
        rule.onNodeWithText("キャンセル").assertDoesNotExist()
        shows("A", "aaa")
        assertEquals("""["A","B"]""", list())
        assertEquals("aaa", pref.getString("note_text_A", null))
    }
}
