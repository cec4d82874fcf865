package ru.zennetor.volt

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VoltTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Shared by every patch call in a test, so it must be cleared between calls.
     */
    private val heard = mutableListOf<String>()

    private fun file(path: String, text: String) = File(tmp.root, path).apply {
        parentFile.mkdirs()
        writeText(text)
    }

    private fun text(path: String) = File(tmp.root, path).readText()

    private fun patch(actions: String, name: String = "patch.json") {
        val volt = Volt()
        volt.setExecutionListener(object : OnPatchExecutionListener {
            override fun onStart() { heard += "start" }
            override fun onExecute(message: String) { heard += "execute" }
            override fun onWarning(warning: String) { heard += "warning" }
            override fun onFailture(reason: String) { heard += "failure" }
            override fun onSuccess() { heard += "success" }
        })
        volt.patch(file(name, """{"NAME": "n", "DESCRIPTION": "d", "AUTHOR": "a", "VERSION": "1",
            "ENGINE": 1.0, "ACTIONS": [$actions]}"""))
    }

    @Test
    fun addWritesContentMakingFolders() {
        patch("""{"TYPE": "ADD", "PATH": "assets/a/b.txt", "CONTENT": "hi"}""")
        assertEquals("hi", text("assets/a/b.txt"))
        assertEquals(listOf("start", "execute", "success"), heard)
    }

    @Test
    fun replaceInFileReplacesEveryPlainFrom() {
        file("res/values/strings.xml", "a.b a.b axb\n")
        patch("""{"TYPE": "REPLACE_IN_FILE", "PATH": "res/values/strings.xml", "FROM": "a.b", "TO": "c"}""")
        // FROM is plain text, not a regex, so the dot doesn't match "x".
        assertEquals("c c axb\n", text("res/values/strings.xml"))
        assertEquals(listOf("start", "execute", "success"), heard)
    }

    @Test
    fun replaceInFilesChangesOnlyFilesHoldingFrom() {
        file("smali/com/a/A.smali", "old\n")
        file("smali/com/a/b/B.smali", "x old\n")
        file("smali/com/a/C.smali", "other")
        patch("""{"TYPE": "REPLACE_IN_FILES", "PATH": "smali/com", "FROM": "old", "TO": "new"}""")
        assertEquals("new\n", text("smali/com/a/A.smali"))
        assertEquals("x new\n", text("smali/com/a/b/B.smali"))
        assertEquals("other", text("smali/com/a/C.smali"))
        // One execute per changed file; C.smali lacks FROM and isn't reported.
        assertEquals(listOf("start", "execute", "execute", "success"), heard)
    }

    @Test
    fun replaceInLauncherActivityFindsItsSmali() {
        val main = """<action android:name="android.intent.action.MAIN"/>"""
        val launcher = """<category android:name="android.intent.category.LAUNCHER"/>"""
        file("AndroidManifest.xml", """<?xml version="1.0" encoding="utf-8"?>
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example">
                <application>
                    <activity android:name="com.example.Other">
                        <intent-filter>$main</intent-filter>
                        <intent-filter>$launcher</intent-filter>
                    </activity>
                    <receiver android:name=".Boot"><intent-filter>$main$launcher</intent-filter></receiver>
                    <activity android:name=".Main"><intent-filter>$main$launcher</intent-filter></activity>
                </application>
            </manifest>""")
        file("smali/com/example/Other.smali", "onCreate\n")
        file("smali_classes2/com/example/Main.smali", "onCreate\n")
        patch("""{"TYPE": "REPLACE_IN_LAUNCHER_ACTIVITY", "FROM": "onCreate", "TO": "hooked"}""")
        // Only an activity whose single intent-filter holds both MAIN and LAUNCHER counts; the
        // receiver and Other are passed over. ".Main" is resolved against the package and found
        // under smali_classes2.
        assertEquals("hooked\n", text("smali_classes2/com/example/Main.smali"))
        assertEquals("onCreate\n", text("smali/com/example/Other.smali"))
        assertEquals(listOf("start", "execute", "success"), heard)
        heard.clear()
        // The patch sits in its own folder, so paths resolve against a folder without a manifest
        // and the action fails instead of warning.
        patch("""{"TYPE": "REPLACE_IN_LAUNCHER_ACTIVITY", "FROM": "a", "TO": "b"}""", "bare/patch.json")
        assertEquals(listOf("start", "failure"), heard)
    }

    @Test
    fun deleteRemovesFolderWithAllItHolds() {
        file("lib/a/x.so", "x")
        file("lib/y.so", "y")
        patch("""{"TYPE": "DELETE", "PATH": "lib"}""")
        assertFalse(File(tmp.root, "lib").exists())
        // Four executes for two files and two folders, lib/a and lib itself, so each deleted entry
        // is reported.
        assertEquals(listOf("start", "execute", "execute", "execute", "execute", "success"), heard)
    }

    @Test(expected = IllegalArgumentException::class)
    fun patchNotEndingInJsonIsRefused() {
        patch("", "patch.txt")
    }

    @Test(expected = IllegalStateException::class)
    fun emptyPatchIsRefused() {
        // With no listener set, a patch lacking the required fields must throw.
        Volt().patch(file("patch.json", "{}"))
    }

    @Test
    fun missingTargetsAreWarnedOfAndChangeNothing() {
        file("AndroidManifest.xml", """<manifest package="com.example"><application>
            <activity android:name="Main"><intent-filter>
            <action android:name="android.intent.action.MAIN"/>
            <category android:name="android.intent.category.LAUNCHER"/>
            </intent-filter></activity></application></manifest>""")
        patch("""{"TYPE": "REPLACE_IN_FILE", "PATH": "no.xml", "FROM": "a", "TO": "b"},
            {"TYPE": "REPLACE_IN_FILES", "PATH": "smali", "FROM": "a", "TO": "b"},
            {"TYPE": "REPLACE_IN_LAUNCHER_ACTIVITY", "FROM": "a", "TO": "b"},
            {"TYPE": "DELETE", "PATH": "no"}""")
        // A single patch call with four actions is expected to report start, warning and success
        // once per action.
        assertEquals(List(4) { listOf("start", "warning", "success") }.flatten(), heard)
        // Only the manifest and the patch file remain, so no action with a missing target created
        // anything.
        assertEquals(listOf("AndroidManifest.xml", "patch.json"), tmp.root.list()!!.sorted())
    }

    @Test
    fun caughtErrorIsReportedAsFailure() {
        // patch.json is a file, so it can't be made a folder; the error is reported through
        // onFailture rather than thrown.
        patch("""{"TYPE": "ADD", "PATH": "patch.json/x", "CONTENT": "hi"}""")
        assertEquals(listOf("start", "failure"), heard)
    }
}
