/*
 * Applies patch actions to an unpacked app folder given as path, each action reading its FROM, TO,
 * PATH or CONTENT strings from a JSONObject and reporting progress through the shared static
 * listener, so setListener must run before any action. Most actions wrap their file work in
 * execute, which brackets it with onStart and onSuccess or onFailture; replaceInLauncherActivity
 * sends the same callbacks itself. Text edits go through replace and write, while the launcher
 * edit first reads the manifest with a pull parser and then searches the smali folders for the
 * class file.
 */
package ru.zennetor.volt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Entity {

    /**
     * Every action reports through it; a later setListener call replaces the earlier listener.
     */
    private static OnPatchExecutionListener mListener;

    /**
     * Finds the launcher activity's class in the manifest under path, locates its smali file and
     * replaces FROM with TO in it.
     */
    public static void replaceInLauncherActivity(String path, @Nullable JSONObject object) {
        File manifest = new File(path, "AndroidManifest.xml");
        String from = object.getString("FROM"), to = object.getString("TO");
        mListener.onStart();
        // A missing or unreadable manifest, and parse or IO errors, are reported as failures; the
        // errors are printed too.
        if (manifest.exists() && manifest.canRead())
            try {
                String activity = getLauncherActivity(manifest);
                // Turns the class name into a relative file name, so a.b.Main becomes
                // a/b/Main.smali.
                File smali = activity == null ? null : findSmali(path, activity.replace('.', '/') + ".smali");
                if (activity == null)
                    mListener.onWarning("No launcher activity in " + manifest);
                else if (smali == null)
                    mListener.onWarning("No smali file of " + activity);
                else
                    replace(smali, from, to);
                // A missing activity or smali file only warns, so the action still ends in
                // onSuccess.
                mListener.onSuccess();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                mListener.onFailture(e.toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mListener.onFailture(e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                mListener.onFailture(e.toString());
            }
        else
            mListener.onFailture("Can't read " + manifest);
    }

    public static void replaceInFile(String path, @Nullable JSONObject object) {
        File file = new File(path, object.getString("PATH"));
        String from = object.getString("FROM"), to = object.getString("TO");
        // A missing file only warns inside replace, so this still reports success.
        execute(() -> replace(file, from, to));
    }

    public static void replaceInFiles(String path, @Nullable JSONObject object) {
        File folder = new File(path, object.getString("PATH"));
        String from = object.getString("FROM"), to = object.getString("TO");
        execute(() -> {
            // A missing folder is a warning, not a failure; the lambda returns and execute reports
            // onSuccess.
            if (!folder.isDirectory()) {
                mListener.onWarning("No folder " + folder);
                return;
            }
            try (Stream<Path> files = Files.walk(folder.toPath())) {
                // Files.walk goes through every subfolder, so all regular files at any depth are
                // edited.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                    replace(file.toFile(), from, to);
            }
        });
    }

    public static void addToPath(String path, @Nullable JSONObject object) {
        File file = new File(path, object.getString("PATH"));
        String content = object.getString("CONTENT");
        execute(() -> {
            // Creates any missing parent folders; an existing file is overwritten, since
            // FileWriter truncates it.
            file.getParentFile().mkdirs();
            write(file, content);
        });
    }

    public static void deleteInPath(String path, @Nullable JSONObject object) {
        File file = new File(path, object.getString("PATH"));
        execute(() -> {
            if (!file.exists()) {
                mListener.onWarning("No file " + file);
                return;
            }
            // deepest first, so each folder is empty when its turn comes
            try (Stream<Path> files = Files.walk(file.toPath())) {
                // If a delete throws, the loop stops with onFailture and whatever was already
                // deleted stays deleted; PATH may name a single file, which the walk yields alone.
                for (Path deleted : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(deleted);
                    mListener.onExecute("Deleted " + deleted);
                }
            }
        });
    }

    /**
     * mListener is dereferenced by every action, so this must be called first or the actions throw
     * NullPointerException.
     */
    public static void setListener(@NotNull OnPatchExecutionListener listener) {
        mListener = listener;
    }

    /**
     * Lets the action lambdas throw IOException, which execute turns into onFailture.
     */
    private interface Action {
        void run() throws IOException;
    }

    // onStart, then onSuccess, or onFailture with the error caught
    private static void execute(Action action) {
        mListener.onStart();
        // Only IOException is caught; any other exception leaves execute after onStart with
        // neither onSuccess nor onFailture.
        try {
            action.run();
            mListener.onSuccess();
        } catch (IOException e) {
            mListener.onFailture(e.toString());
        }
    }

    // Replaces every from with to, writing the file only when it holds from
    private static void replace(File file, String from, String to) throws IOException {
        if (!file.isFile()) {
            mListener.onWarning("No file " + file);
            return;
        }
        String text = Volt.parseText(file.getPath());
        // A file without from is left untouched and gets no Written message.
        if (text.contains(from))
            write(file, text.replace(from, to));
    }

    private static void write(File file, String text) throws IOException {
        // FileWriter writes with the platform's default charset and replaces the old content.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        mListener.onExecute("Written " + file);
    }

    // The class's file in the first smali folder (smali, smali_classes2, ...) that holds it
    @Nullable
    private static File findSmali(String path, String name) {
        // listFiles gives null when path is not a readable folder, and its order is unspecified,
        // so "first" means first in that listing.
        File[] folders = new File(path).listFiles((dir, folder) -> folder.startsWith("smali"));
        if (folders != null)
            for (File folder : folders)
                if (new File(folder, name).isFile())
                    return new File(folder, name);
        return null;
    }

    @Nullable
    private static String getLauncherActivity(File manifest) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser pullParser = factory.newPullParser();
        try (FileInputStream fileInputStream = new FileInputStream(manifest)) {
            pullParser.setInput(new InputStreamReader(fileInputStream));

            String pkg = null, activity = null;
            boolean main = false, launcher = false;
            // The event is read with getEventType and advanced with next at the loop's end, so
            // each event is handled exactly once.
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
                        if (tmp.length() > 0)
                            System.out.print("Атрибуты: " + tmp);
                        // Looks the attribute up by its literal qualified name android:name with a
                        // null namespace.
                        String name = pullParser.getAttributeValue(null, "android:name");
                        if ("manifest".equals(pullParser.getName()))
                            pkg = pullParser.getAttributeValue(null, "package");
                        else if ("activity".equals(pullParser.getName()))
                            activity = name;
                        else if ("action".equals(pullParser.getName()))
                            main |= "android.intent.action.MAIN".equals(name);
                        else if ("category".equals(pullParser.getName()))
                            launcher |= "android.intent.category.LAUNCHER".equals(name);
                        break;
                    // конец тэга
                    case XmlPullParser.END_TAG:
                        System.out.print("END_TAG: имя тега = " + pullParser.getName());
                        // Clearing the name when the activity closes keeps intent-filters of later
                        // non-activity elements from matching it.
                        if ("activity".equals(pullParser.getName()))
                            activity = null;
                        else if ("intent-filter".equals(pullParser.getName())) {
                            if (activity != null && main && launcher)
                                return activity.startsWith(".") ? pkg + activity
                                        : activity.contains(".") ? activity : pkg + "." + activity;
                            // Flags are reset after each intent-filter, so MAIN from one filter
                            // and LAUNCHER from another never combine.
                            main = launcher = false;
                        }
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
        // No activity's intent-filter holds both MAIN and LAUNCHER.
        return null;
    }
}
