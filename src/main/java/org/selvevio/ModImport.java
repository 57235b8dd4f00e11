package org.selvevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ModImport {
    private static final int REQUEST = 19785;
    private static final long FILE_LIMIT = 512L << 20;
    private static final long TOTAL_LIMIT = 2L << 30;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static boolean busy;
    private static boolean imported;
    private static String notice;

    static void attach(Activity host) {
        activity = new WeakReference<>(host);
        if (notice == null) {
            return;
        }
        String shown = notice;
        notice = null;
        AlertDialog.Builder dialog = new AlertDialog.Builder(host)
            .setTitle("Mod import")
            .setMessage(shown)
            .setPositiveButton("OK", null);
        if (imported) {
            dialog.setNeutralButton("Manage mods", (button, which) -> ModManager.open(host));
        }
        imported = false;
        dialog.show();
    }

    static void detach(Activity host) {
        if (activity.get() == host) {
            activity.clear();
        }
    }

    static void open(Activity host) {
        // Dialogs and the document picker must be started on the UI thread.
        host.runOnUiThread(() -> {
            if (host.isFinishing() || host.isDestroyed()) {
                return;
            }
            if (busy) {
                new AlertDialog.Builder(host)
                    .setMessage("A mod import is already in progress.")
                    .setPositiveButton("OK", null)
                    .show();
                return;
            }
            busy = true;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/zip", "application/octet-stream"});
            try {
                host.startActivityForResult(intent, REQUEST);
            } catch (RuntimeException exception) {
                busy = false;
                show("Cannot open the file picker: " + exception.getMessage());
            }
        });
    }

    static void result(Activity host, int requestCode, int result, Intent data) {
        if (requestCode != REQUEST) {
            return;
        }
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            busy = false;
            return;
        }
        Uri uri = data.getData();
        Context context = host.getApplicationContext();
        Toast.makeText(host, "Importing mod ZIP...", Toast.LENGTH_LONG).show();
        new Thread(() -> {
            String message;
            boolean success;
            try {
                String path = extract(context, uri);
                message = "Imported to:\n" + path + "\n\nImported files are not activated.";
                success = true;
            } catch (Exception exception) {
                message = "Import failed: " + exception.getMessage();
                success = false;
            }
            String completed = message;
            boolean succeeded = success;
            MAIN.post(() -> {
                busy = false;
                imported = succeeded;
                show(completed);
            });
        }, "mod-import").start();
    }

    private static void show(String message) {
        notice = message;
        Activity host = activity.get();
        if (host != null) {
            attach(host);
        }
    }

    private static String extract(Context context, Uri uri) throws IOException {
        File root = new File(context.getExternalFilesDir(null).getCanonicalFile(), "usermods");
        if (!root.getCanonicalPath().equals(root.getAbsolutePath())) {
            throw new IOException("Unsafe usermods directory");
        }
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create usermods directory");
        }
        String identity = UUID.randomUUID().toString();
        String display = "Mod " + identity.substring(0, 8);
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                display = cursor.getString(0);
            }
        }
        File staging = new File(root, "." + identity + ".part");
        File destination = new File(root, identity);
        if (!staging.mkdir()) {
            throw new IOException("Cannot create staging directory");
        }
        boolean succeeded = false;
        boolean published = false;
        try {
            String base = staging.getCanonicalPath() + File.separator;
            Map<String, Boolean> paths = new HashMap<>();
            Set<String> completedEntries = new HashSet<>();
            int count = 0;
            long total = 0;
            // The wrapper caps the raw bytes read from the source, independent of the inflated size.
            try (InputStream source = context.getContentResolver().openInputStream(uri);
                 ZipInputStream zip = new ZipInputStream(new FilterInputStream(source) {
                     private long bytesRead;

                     @Override
                     public int read() throws IOException {
                         int value = super.read();
                         if (value >= 0) {
                             bytesRead++;
                             if (bytesRead > TOTAL_LIMIT) {
                                 throw new IOException("ZIP exceeds 2 GiB");
                             }
                         }
                         return value;
                     }

                     @Override
                     public int read(byte[] buffer, int offset, int length) throws IOException {
                         int read = super.read(buffer, offset, length);
                         if (read > 0) {
                             bytesRead += read;
                             if (bytesRead > TOTAL_LIMIT) {
                                 throw new IOException("ZIP exceeds 2 GiB");
                             }
                         }
                         return read;
                     }
                 })) {
                byte[] buffer = new byte[65536];
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; zip.closeEntry()) {
                    if (++count > 100_000) {
                        throw new IOException("ZIP exceeds 100,000 entries");
                    }
                    String name = entry.getName();
                    if (name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf('\u0000') >= 0) {
                        throw new IOException("Invalid ZIP path");
                    }
                    boolean directory = entry.isDirectory();
                    if (directory) {
                        name = name.substring(0, name.length() - 1);
                    }
                    String[] components = name.split("/", -1);
                    if (components.length > 64) {
                        throw new IOException("ZIP path exceeds 64 components");
                    }
                    String prefix = "";
                    for (int index = 0; index < components.length; index++) {
                        String component = components[index];
                        if (component.isEmpty() || component.equals(".") || component.equals("..")) {
                            throw new IOException("Invalid ZIP path");
                        }
                        prefix = prefix.isEmpty() ? component : prefix + "/" + component;
                        boolean prefixDirectory = index < components.length - 1 || directory;
                        Boolean previous = paths.putIfAbsent(prefix, prefixDirectory);
                        if (previous != null && previous != prefixDirectory) {
                            throw new IOException("Conflicting ZIP paths");
                        }
                    }
                    if (!completedEntries.add(name)) {
                        throw new IOException("Duplicate ZIP entry");
                    }
                    File output = new File(staging, name);
                    if (!output.getCanonicalPath().startsWith(base)) {
                        throw new IOException("ZIP path escapes destination");
                    }
                    if (directory) {
                        if (zip.read() != -1) {
                            throw new IOException("Directory entry contains data");
                        }
                        if (!output.isDirectory() && !output.mkdirs()) {
                            throw new IOException("Cannot create directory");
                        }
                        continue;
                    }
                    File parent = output.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create directory");
                    }
                    if (!output.createNewFile()) {
                        throw new IOException("Duplicate ZIP file");
                    }
                    long fileTotal = 0;
                    try (FileOutputStream file = new FileOutputStream(output)) {
                        for (int read; (read = zip.read(buffer)) != -1; ) {
                            fileTotal += read;
                            total += read;
                            if (fileTotal > FILE_LIMIT || total > TOTAL_LIMIT) {
                                throw new IOException("ZIP exceeds 512 MiB per file or 2 GiB total");
                            }
                            file.write(buffer, 0, read);
                        }
                    }
                }
            }
            if (count == 0) {
                throw new IOException("ZIP contains no entries");
            }
            String files = ModManager.validate(staging);
            if (destination.exists() || !staging.renameTo(destination)) {
                throw new IOException("Cannot publish import");
            }
            published = true;
            ModManager.name(context, identity, display, files);
            succeeded = true;
            return destination.getAbsolutePath();
        } finally {
            if (!succeeded) {
                remove(staging);
                if (published) {
                    remove(destination);
                }
            }
        }
    }

    private static void remove(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                remove(child);
            }
        }
        file.delete();
    }
}
