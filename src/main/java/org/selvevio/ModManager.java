/*
 * Keeps user mods in UUID-named folders under the app's external "usermods" directory, with their
 * metadata in one preferences file. validate checks an extracted mod tree and returns its single
 * romfs path, and name stores that path with a display label. start runs at launch: it reads the
 * selected ID, re-checks it through resolve and returns the overlay path or null. open shows a
 * dialog that sets the selection for the next launch and starts deletions on a background thread.
 * The static fields deleting, conflict and applied carry state between start, the dialog and the
 * deletion thread.
 */
package org.selvevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Owns mod selection, startup application, and deletion.
 */
final class ModManager {
    /**
     * deleting is true while a deletion thread runs; it blocks both open and a second deleteMod.
     * conflict records whether start was told an overlay already exists.
     */
    private static boolean deleting, conflict;
    /**
     * ID of the mod whose overlay start returned for this launch, or empty; the dialog uses it to
     * block deleting that mod and to show the restart hint.
     */
    private static String applied = "";

    /**
     * Keys used here are "selected", "name.<id>" and "path.<id>".
     */
    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("mod-selection", Context.MODE_PRIVATE);
    }

    private static File root(Context context) {
        return new File(context.getExternalFilesDir(null), "usermods");
    }

    /**
     * A directory whose canonical path differs from its absolute path (a link, for instance) is
     * rejected. Folders named romfs are collected without descending into them. Recursion stops
     * once depth reaches 3, so the deepest romfs found is root/a/b/c/romfs: c is scanned at depth
     * 3 and adds its romfs child but scans nothing further.
     */
    private static void scan(File directory, int depth, ArrayList<File> romfs) throws IOException {
        if (!directory.getCanonicalPath().equals(directory.getAbsolutePath()))
            throw new IOException("Link in mod path");
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Cannot read mod directory");
        for (File child : children) {
            if (!child.getCanonicalPath().equals(child.getAbsolutePath())
                    || child.getName().indexOf(':') >= 0)
                throw new IOException("Unsafe path in mod");
            // Plain files still had to pass the link and colon checks above.
            if (!child.isDirectory()) continue;
            if (child.getName().equals("romfs")) romfs.add(child);
            else if (depth < 3) scan(child, depth + 1, romfs);
        }
    }

    /**
     * Walks the whole tree with no depth limit, including inside romfs folders and below the depth
     * where scan stops, which scan never enters.
     */
    private static void links(File path) throws IOException {
        if (!path.getCanonicalPath().equals(path.getAbsolutePath()))
            throw new IOException("Link in mod");
        if (!path.isDirectory()) return;
        File[] children = path.listFiles();
        if (children == null) throw new IOException("Cannot read mod directory");
        for (File child : children) links(child);
    }

    /** Requires exactly one RomFS directory, no links and no colons in names;
     *  returns the RomFS path relative to the given root. */
    static String validate(File root) throws IOException {
        ArrayList<File> romfs = new ArrayList<>();
        scan(root, 0, romfs);
        // Zero romfs folders and two or more are rejected alike.
        if (romfs.size() != 1) throw new IOException("Expected one romfs folder");
        // This runs after the count check, so the full walk happens only for a tree that has one
        // romfs.
        links(root);
        // For root/pack/romfs this yields "pack/romfs", the value stored as "path.<id>" through
        // name.
        return root.toPath().relativize(romfs.get(0).toPath()).toString();
    }

    /**
     * Every failure becomes an IOException whose message show displays as the reason a mod cannot
     * be enabled.
     */
    private static File resolve(Context context, String id) throws IOException {
        try {
            // The round trip accepts only the canonical lowercase 36-character form, so the ID
            // cannot contain separators or "..".
            if (!UUID.fromString(id).toString().equals(id))
                throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid mod ID");
        }
        // The storage root is canonicalized first, so the link checks below compare paths that are
        // built on an already resolved base.
        File root = context.getExternalFilesDir(null).getCanonicalFile();
        File usermods = new File(root, "usermods");
        File mod = new File(usermods, id);
        if (!usermods.getCanonicalPath().equals(usermods.getAbsolutePath()))
            throw new IOException("Unsafe usermods directory");
        if (!mod.isDirectory()
                || !mod.getCanonicalPath().equals(mod.getAbsolutePath()))
            throw new IOException("Missing or unsafe mod");
        String relative = state(context).getString("path." + id, "");
        // An empty value means name never recorded a path for this ID.
        if (relative.isEmpty()) throw new IOException("Mod not validated; reimport ZIP");
        File overlay = new File(mod, relative);
        // The stored relative path is re-checked on each call: it must contain no link, lie
        // strictly inside the mod folder, be named romfs and be a directory.
        if (!overlay.getCanonicalPath().equals(overlay.getAbsolutePath())
                || !overlay.getCanonicalPath().startsWith(
                        mod.getCanonicalPath() + File.separator)
                || !overlay.getName().equals("romfs")
                || !overlay.isDirectory())
            throw new IOException("Missing or unsafe mod RomFS; reimport ZIP");
        return overlay;
    }

    /**
     * Both conflict and applied are reset on every call, so they describe only the latest launch.
     * The result is the absolute overlay path, or null when nothing is applied.
     */
    static String start(Activity activity, boolean existingOverlay) {
        conflict = existingOverlay;
        applied = "";
        String id = state(activity).getString("selected", "");
        if (id.isEmpty()) {
            Log.i("dmhost", "[mod] no mod selected; original RomFS");
            return null;
        }
        // An existing overlay wins: the mod stays selected but is not applied, and show reports
        // the conflict.
        if (conflict) {
            Log.e("dmhost", "[RED] [mod] existing DM_ROMFS_OVERLAY preserved; "
                    + "selected mod not applied");
            return null;
        }
        try {
            File overlay = resolve(activity, id);
            // applied is set only once resolve has succeeded.
            applied = id;
            Log.i("dmhost", "[mod] selected " + id + " overlay " + overlay);
            return overlay.getAbsolutePath();
        } catch (IOException e) {
            Log.e("dmhost", "[RED] [mod] selected mod not applied: " + e.getMessage());
            return null;
        }
    }

    /** Records the display name together with the relative overlay location. */
    static void name(Context context, String id, String label, String path) throws IOException {
        // commit writes synchronously, so a failed write surfaces as an IOException to the caller.
        if (!state(context).edit()
                .putString("name." + id, label)
                .putString("path." + id, path)
                .commit()) throw new IOException("Cannot save mod metadata");
    }

    /**
     * Callable from any thread. The checks run on the UI thread, so nothing opens during a
     * deletion or on an ending activity.
     */
    static void open(Activity activity) {
        activity.runOnUiThread(() -> {
            if (!deleting && !activity.isFinishing() && !activity.isDestroyed()) show(activity);
        });
    }

    /**
     * A fresh dialog is built on each call. Selection, error and deletion paths dismiss it and
     * call show again, so it always reflects current state.
     */
    private static void show(Activity activity) {
        File[] found = root(activity).listFiles();
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> reasons = new ArrayList<>();
        if (found != null) {
            // Sorting gives a stable list order between rebuilds.
            Arrays.sort(found);
            for (File entry : found) {
                String id = entry.getName();
                try {
                    // Entries whose names are not canonical UUIDs are skipped silently.
                    if (!UUID.fromString(id).toString().equals(id)) continue;
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (!entry.isDirectory()) continue;
                String reason = "";
                // Broken mods are still listed, marked "(unavailable)". ids, reasons and names
                // stay parallel by index.
                try {
                    resolve(activity, id);
                } catch (IOException e) {
                    reason = e.getMessage();
                }
                ids.add(id);
                reasons.add(reason);
                names.add(label(activity, id) + (reason.isEmpty() ? "" : " (unavailable)"));
            }
        }
        String selected = state(activity).getString("selected", "");
        String message = "Experimental: engine and game version compatibility are not "
                + "validated. ExeFS/code patches are not applied.\n\n"
                + "Applied this launch: " + (applied.isEmpty() ? "none" : label(activity, applied))
                + "\nSelected for next launch: "
                + (selected.isEmpty() ? "none" : label(activity, selected));
        // For example, with nothing applied and mod X selected, this adds the restart hint.
        if (!selected.equals(applied)) message += "\nRestart the game to apply the selection.";
        if (conflict) message += "\nExisting RomFS overlay prevents mod activation.";
        if (ids.isEmpty()) message += "\n\nImport a ZIP first.";

        AlertDialog.Builder build = new AlertDialog.Builder(activity)
                .setTitle("Manage mods")
                .setPositiveButton("Done", null);
        // The radio list is still built when the selected mod's folder is gone, so the user can
        // pick Off.
        if (ids.isEmpty() && selected.isEmpty()) { build.setMessage(message).show(); return; }

        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, pad / 2);
        TextView text = new TextView(activity);
        text.setText(message);
        content.addView(text);

        // Index 0 is Off; label i+1 corresponds to ids[i].
        String[] labels = new String[ids.size() + 1];
        labels[0] = "Off";
        for (int i = 0; i < ids.size(); i++) labels[i + 1] = names.get(i);
        // indexOf returns -1 for an empty or unlisted selection, which gives 0 (Off). A selection
        // equal to ids[1] gives 2.
        int checked = ids.indexOf(selected) + 1;
        RadioButton[] buttons = new RadioButton[labels.length];
        // The dialog is created before the rows so the delete confirmation can dismiss it.
        AlertDialog dialog = build.create();
        for (int i = 0; i < labels.length; i++) {
            LinearLayout row = new LinearLayout(activity);
            RadioButton radio = new RadioButton(activity);
            buttons[i] = radio;
            radio.setId(View.generateViewId());
            radio.setText(labels[i]);
            // Each radio sits in its own row and not in a RadioGroup; the single checked state
            // comes from rebuilding the dialog after a click.
            radio.setChecked(i == checked);
            row.addView(radio, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            if (i > 0) {
                String id = ids.get(i - 1);
                Button delete = new Button(activity);
                delete.setText("Delete");
                delete.setOnClickListener(v -> {
                    // The applied mod cannot be deleted here; deleteMod checks the same condition
                    // again.
                    if (id.equals(applied)) {
                        new AlertDialog.Builder(activity)
                                .setMessage("Select Off and restart before deleting this mod.")
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Delete mod")
                            .setMessage("Delete " + label(activity, id) + "?")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Delete", (ignored, button) -> {
                                dialog.dismiss();
                                deleteMod(activity, id);
                            })
                            .show();
                });
                row.addView(delete);
            }
            content.addView(row);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        dialog.setView(scroll);
        dialog.show();

        // The listeners capture position so each one maps back to its ids and reasons index.
        for (int i = 0; i < buttons.length; i++) {
            int position = i;
            buttons[i].setOnClickListener(v -> {
                // Unavailable mods cannot be selected; pressing OK reopens the list.
                if (position > 0 && !reasons.get(position - 1).isEmpty()) {
                    dialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setMessage("Cannot enable: " + reasons.get(position - 1))
                            .setPositiveButton("OK", (ignored, button) -> show(activity))
                            .show();
                    return;
                }
                String id = position == 0 ? "" : ids.get(position - 1);
                // If the commit fails, the stored selection is unchanged and the list reopens.
                if (!state(activity).edit().putString("selected", id).commit()) {
                    dialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setMessage("Could not save selection.")
                            .setPositiveButton("OK", (ignored, button) -> show(activity))
                            .show();
                    return;
                }
                dialog.dismiss();
                show(activity);
            });
        }
    }

    private static void deleteMod(Activity activity, final String id) {
        // This runs on the UI thread, where the flag is also cleared, so deletions never overlap.
        if (deleting) return;
        deleting = true;
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setMessage("Deleting mod...")
                .setCancelable(false)
                .show();
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            String failure = "";
            try {
                // The applied and ID checks are repeated on the worker thread before anything is
                // removed.
                if (id.equals(applied)) throw new IOException(
                        "Select Off and restart before deleting this mod.");
                try {
                    if (!UUID.fromString(id).toString().equals(id))
                        throw new IllegalArgumentException();
                } catch (IllegalArgumentException e) {
                    throw new IOException("Invalid mod ID");
                }
                File storageRoot = context.getExternalFilesDir(null).getCanonicalFile();
                File usermods = new File(storageRoot, "usermods");
                File mod = new File(usermods, id);
                if (!usermods.getCanonicalPath().equals(usermods.getAbsolutePath())
                        || !mod.getCanonicalPath().equals(mod.getAbsolutePath())
                        || !mod.isDirectory())
                    throw new IOException("Missing or unsafe mod directory");
                SharedPreferences preferences = state(context);
                // The selection is cleared before files are touched, so a deletion that fails
                // partway leaves the mod deselected.
                if (id.equals(preferences.getString("selected", ""))
                        && !preferences.edit().putString("selected", "").commit())
                    throw new IOException("Cannot clear selection");
                // Files are deleted as they are visited and each directory after its contents. A
                // directory error is rethrown, which stops the walk and can leave some files
                // deleted.
                Files.walkFileTree(mod.toPath(), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path path, BasicFileAttributes attributes)
                            throws IOException { Files.delete(path); return FileVisitResult.CONTINUE; }
                    @Override
                    public FileVisitResult postVisitDirectory(Path path, IOException error)
                            throws IOException { if (error != null) throw error; Files.delete(path);
                                    return FileVisitResult.CONTINUE; }
                });
                // Metadata is removed only after the folder is gone; a failed walk keeps name and
                // path.
                if (!preferences.edit()
                        .remove("name." + id).remove("path." + id).commit())
                    throw new IOException("Cannot remove mod metadata");
                Log.i("dmhost", "[mod] deleted " + id);
            } catch (Exception e) {
                failure = e.toString();
                Log.e("dmhost", "[RED] [mod] delete failed: " + failure);
            }
            final String result = failure;
            activity.runOnUiThread(() -> {
                // The flag is cleared even when the activity has ended, so a later open is not
                // blocked.
                deleting = false;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                progress.dismiss();
                if (!result.isEmpty())
                    new AlertDialog.Builder(activity)
                            .setMessage("Delete failed: " + result)
                            .setPositiveButton("OK", (ignored, button) -> show(activity))
                            .show();
                else show(activity);
            });
        }, "mod-delete").start();
    }

    /**
     * The fallback is "Mod " plus the first eight characters of the ID, for example "Mod
     * 123e4567".
     */
    private static String label(Context context, String id) {
        return state(context).getString("name." + id, "Mod " + id.substring(0, 8));
    }
}
