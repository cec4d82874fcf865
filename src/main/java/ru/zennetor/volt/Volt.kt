/*
 * Loads a JSON patch file and applies its actions to the folder that holds the file. patch checks
 * the extension, reads the text with parseText, fills a fresh MetaInfo from the top-level keys,
 * and then walks the ACTIONS array, passing each entry to the Entity method picked by its TYPE.
 * setExecutionListener must be called before patch, because proceedActions reads the lateinit
 * listener.
 */
package ru.zennetor.volt

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import org.json.JSONObject

class Volt {

    private lateinit var listener: OnPatchExecutionListener
    private lateinit var metaInfo: MetaInfo

    /**
    Apply patch to specified path.
    @param file file to apply
     */
    @Throws(IOException::class)
    fun patch(file: File) {
        // Each call starts a new MetaInfo, so values from an earlier patch never carry over.
        metaInfo = MetaInfo(file.path)
        if (validateFile(file)) {
            val json = parseText(file.path)
            // Short texts are rejected: "{}" plus a one-character line separator has length 3 and
            // fails the check.
            if (json.length > 3) {
                val payload = JSONObject(json)
                // The metadata is read first, so a missing header key makes getString throw before
                // any action runs.
                readMetaInfo(payload)
                proceedActions(payload)
            } else throw IllegalStateException("Empty JSON!")
        } else {
            throw IllegalArgumentException("File at $file is not a JSON file!")
        }
    }

    private fun proceedActions(payload: JSONObject) {
        Entity.setListener(listener)

        val actions = payload.getJSONArray("ACTIONS")
        // The app folder is the one that holds the patch file.
        val path = File(metaInfo.path).absoluteFile.parent

        for (i in 0 until actions.length()) {
            val obj = actions.getJSONObject(i)
            // Actions run in array order, and a TYPE matching no branch is skipped without error.
            when (obj.getString("TYPE")) {
                "ADD" -> Entity.addToPath(path, obj)
                "REPLACE_IN_FILES" -> Entity.replaceInFiles(path, obj)
                "REPLACE_IN_LAUNCHER_ACTIVITY" -> Entity.replaceInLauncherActivity(path, obj)
                "REPLACE_IN_FILE" -> Entity.replaceInFile(path, obj)
                "DELETE" -> Entity.deleteInPath(path, obj)
            }
        }
    }

    private fun readMetaInfo(payload: JSONObject) {
        metaInfo.name = payload.getString("NAME")
        metaInfo.desc = payload.getString("DESCRIPTION")
        metaInfo.author = payload.getString("AUTHOR")
        metaInfo.patchVersion = payload.getString("VERSION")
        metaInfo.engineVersion = payload.getFloat("ENGINE")
    }

    private fun validateFile(file: File): Boolean {
        // Only the extension is checked, with case ignored, so "PATCH.JSON" passes and the content
        // is never looked at.
        return (file.extension.equals("json", true))
    }

    /**
    Set your own listener for in-app purposes
     */
    fun setExecutionListener(listener: OnPatchExecutionListener) {
        this.listener = listener
    }

    companion object {
        /**
        parse text from file
        @param filePath file to parse text from
        @return json raw
         */
        @JvmStatic
        @Throws(IOException::class)
        fun parseText(filePath: String): String {
            val sb = StringBuilder()
            // use closes the reader even when readLine throws.
            BufferedReader(FileReader(filePath)).use { br ->
                var line = br.readLine()
                while (line != null) {
                    sb.append(line)
                    // Each line gets the platform separator, so the original line endings are
                    // replaced and the text ends with a separator.
                    sb.append(System.lineSeparator())
                    line = br.readLine()
                }
            }
            return sb.toString()
        }
    }
}
