package ru.zennetor.volt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Entity {

    /**
     * Stored but never read within this class; a later setListener call replaces the earlier
     * listener.
     */
    private static OnPatchExecutionListener mListener;

    @SuppressWarnings("unused")
    public static void replaceInLauncherActivity(String path, @Nullable JSONObject object) {
        File manifest = new File(path, "AndroidManifest.xml");
        // A missing or unreadable manifest makes this a silent no-op, and parse or IO errors are
        // only printed, never rethrown, so callers cannot tell success from failure.
        if (manifest.exists() && manifest.canRead())
            try {
                getLauncherActivity(manifest);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    @SuppressWarnings({"EmptyMethod", "unused"})
    public static void replaceInFile(String path, @Nullable JSONObject object) {

    }

    @SuppressWarnings({"EmptyMethod", "unused"})
    public static void replaceInFiles(String path, @Nullable JSONObject object) {

    }

    @SuppressWarnings({"EmptyMethod", "unused"})
    public static void addToPath(String path, @Nullable JSONObject object) {

    }

    @SuppressWarnings({"EmptyMethod", "unused"})
    public static void deleteInPath(String path, @Nullable JSONObject object) {

    }

    public static void setListener(@NotNull OnPatchExecutionListener listener) {
        mListener = listener;
    }

    @Nullable
    private static String getLauncherActivity(File manifest) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser pullParser = factory.newPullParser();
        // try-with-resources closes the file stream even if parsing throws; the exception still
        // propagates to the caller.
        try (FileInputStream fileInputStream = new FileInputStream(manifest)) {
            // InputStreamReader uses the platform default charset, so non-ASCII manifest text
            // depends on the device locale.
            pullParser.setInput(new InputStreamReader(fileInputStream));

            // Stops at END_DOCUMENT; the first pass sees START_DOCUMENT because setInput leaves
            // the parser before the first event, which is why next() sits at the bottom of the
            // loop.
            while (pullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (pullParser.getEventType()) {
                    // начало документа
                    case XmlPullParser.START_DOCUMENT:
                        System.out.print("Начало документа");
                        break;
                    // начало тэга
                    case XmlPullParser.START_TAG:
                        System.out.print("START_TAG: имя тега = " + pullParser.getName()
                                + ", уровень = " + pullParser.getDepth()
                                + ", число атрибутов = " + pullParser.getAttributeCount());
                        StringBuilder tmp = new StringBuilder();
                        for (int i = 0; i < pullParser.getAttributeCount(); i++) {
                            tmp.append(pullParser.getAttributeName(i)).append(" = ")
                                    .append(pullParser.getAttributeValue(i)).append(", ");
                        }
                        // Skips the attribute line for tags without attributes; when printed, the
                        // list keeps a trailing ", ".
                        if (tmp.length() > 0)
                            System.out.print("Атрибуты: " + tmp);
                        break;
                    // конец тэга
                    case XmlPullParser.END_TAG:
                        System.out.print("END_TAG: имя тега = " + pullParser.getName());
                        break;
                    // содержимое тэга
                    case XmlPullParser.TEXT:
                        System.out.print("текст = " + pullParser.getText());
                        break;

                    default:
                        break;
                }
                // переход к следующему элементу
                pullParser.next();
            }
        }
        // Always returns null: the loop only prints parse events to standard output and records no
        // activity name, so callers get nothing to act on.
        return null;
    }
}
