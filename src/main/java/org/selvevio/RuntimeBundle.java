/*
 * Builds a private, hash-checked copy of the runtime files bundled under the APK's runtime assets,
 * and checks that the game data in the external files directory belongs to that runtime. prepare
 * reads the bundled manifest and parses its entries. It then checks nx2a-data.json through
 * validateData, and either stages a new cache directory named by the manifest's SHA-256 and
 * renames it into place, or re-verifies the existing one. Last, it deletes matching leftover
 * copies from external data. checkData runs the same data check for an activity and sends any
 * failure to DataImportActivity. Reads of the data file, the manifests and the cache files pass
 * NOFOLLOW_LINKS.
 */
package org.selvevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuntimeBundle {
    /**
     * Size cap for any manifest or data file read through readSmall: 4 * 1024 * 1024 = 4194304
     * bytes.
     */
    private static final int LIMIT = 4 * 1024 * 1024;
    private RuntimeBundle() {}

    /**
     * Reads the whole stream into memory in 8192-byte chunks and fails once the total would pass
     * LIMIT.
     */
    static byte[] readSmall(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int amount;
        while ((amount = input.read(buffer)) != -1) {
            // The check runs before each write, so a stream of exactly 4194304 bytes is accepted
            // and one more byte throws.
            if (out.size() + amount > LIMIT) throw new IOException("Runtime manifest too large");
            out.write(buffer, 0, amount);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 255 turns a negative byte into 0..255, so each byte gives two lowercase hex
        // digits; for example, -1 gives "ff".
        for (byte value : bytes) out.append(String.format("%02x", value & 255));
        return out.toString();
    }

    /**
     * Checks that an external data file matches a bundled manifest and throws IOException at the
     * first mismatch. Both byte arrays are decoded as UTF-8 JSON, so malformed input fails while
     * parsing.
     */
    static void validateData(Context context, byte[] manifestBytes, byte[] dataBytes)
            throws Exception {
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        JSONObject data = new JSONObject(new String(dataBytes, StandardCharsets.UTF_8));
        // The manifest must be format 1 and name this app's package. prepare repeats the same test
        // before it trusts the manifest's entries.
        if (manifest.getInt("format") != 1
                || !manifest.getString("package").equals(context.getPackageName())) {
            throw new IOException("Runtime manifest format or package mismatch");
        }
        String profileH = manifest.getString("profile_h");
        // Because && binds tighter than ||, profile_h is compared only when the data has
        // runtime_bundle or the manifest's profile_h is non-empty. The data's package field is
        // checked only when present, while title_id and version must always match.
        if (!manifest.getString("title_id").equals(data.optString("title_id"))
                || !manifest.getString("version").equals(data.optString("version"))
                || (data.has("runtime_bundle") || !profileH.isEmpty())
                && !profileH.equals(data.optString("profile_h"))
                || (data.has("package")
                && !context.getPackageName().equals(data.optString("package")))) {
            throw new IOException("External game data identity does not match the bundled runtime");
        }
        // runtime_bundle, when present, must equal the lowercase hex SHA-256 of the exact manifest
        // bytes, the same value prepare uses as the cache directory name.
        if (data.has("runtime_bundle")) {
            String digest = hex(MessageDigest.getInstance("SHA-256").digest(manifestBytes));
            if (!digest.equals(data.optString("runtime_bundle")))
                throw new IOException(
                        "External game data runtime bundle does not match this APK");
        }
    }

    /**
     * Convenience form that loads the bundled runtime/manifest.json; a missing asset surfaces as
     * an exception to the caller.
     */
    static void validateData(Context context, byte[] dataBytes) throws Exception {
        try (InputStream input = context.getAssets().open("runtime/manifest.json")) {
            validateData(context, readSmall(input), dataBytes);
        }
    }

    /**
     * Returns true when the external data is valid and, if requested canonically names the RomFS
     * directory, that directory is readable. Any failure is logged, DataImportActivity is started
     * with a message and the expected location, and false is returned.
     */
    public static boolean checkData(Activity activity, String requested) {
        File root = activity.getExternalFilesDir(null);
        String expected = root == null ? "external files directory" : root.getAbsolutePath();
        try {
            if (root == null) throw new IOException("External game data is unavailable");
            byte[] data;
            try (InputStream input = Files.newInputStream(
                    root.toPath().resolve("nx2a-data.json"),
                    LinkOption.NOFOLLOW_LINKS)) {
                data = readSmall(input);
            }
            // Validation runs before the RomFS check, so bad identity data is reported even when
            // RomFS is fine.
            validateData(activity, data);
            // This parses the external data file, not the bundled manifest, and only its "parts"
            // object is used below.
            JSONObject manifest = new JSONObject(new String(data, StandardCharsets.UTF_8));
            Path romFs = root.toPath().resolve("RomFS");
            // getCanonicalFile resolves "..", "." and symbolic links on both sides, so different
            // spellings of the same RomFS path compare equal.
            if (new File(requested).getCanonicalFile().equals(romFs.toFile().getCanonicalFile())) {
                try {
                    // readAttributes raises NoSuchFileException for a missing RomFS, and opening a
                    // directory stream fails if it is not a listable directory. Only the missing
                    // case can be forgiven below.
                    Files.readAttributes(romFs, BasicFileAttributes.class);
                    DirectoryStream<Path> stream = Files.newDirectoryStream(romFs);
                    if (stream != null) stream.close();
                } catch (NoSuchFileException absent) {
                    // A missing RomFS only matters when the data declares it as a part
                    if (manifest.has("parts")
                            && manifest.getJSONObject("parts").has("RomFS")) {
                        throw absent;
                    }
                }
            }
            return true;
        } catch (Exception error) {
            // Chooses one of three user messages by exception type, checked in order; for example,
            // an AccessDeniedException becomes "Game data is not accessible".
            String message = (error instanceof NoSuchFileException)
                    ? "Game data is missing"
                    : ((error instanceof AccessDeniedException)
                    || (error instanceof SecurityException))
                    ? "Game data is not accessible"
                    : "Game data is invalid or unreadable";
            Log.e("nx2a", "[RED] " + message + ": " + expected, error);
            activity.startActivity(new Intent(activity, DataImportActivity.class)
                    .putExtra("error", message + ": " + error.getMessage()
                            + "\nExpected location: " + expected));
            return false;
        }
    }

    /**
     * Hashes the stream with SHA-256 and, when output is non-null, copies each chunk to it. The
     * result is true only if the byte count equals entry.size and the hex digest equals
     * entry.hash.
     */
    private static boolean matches(InputStream input, Entry entry, FileOutputStream output)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1024 * 1024];
        long total = 0;
        int amount;
        while ((amount = input.read(buffer)) != -1) {
            total += amount;
            // A stream that overruns the declared size stops at once. The chunk that overruns is
            // neither hashed nor written; for example, with size 10 and one 12-byte read, it
            // returns false with nothing written.
            if (total > entry.size) return false;
            digest.update(buffer, 0, amount);
            if (output != null) output.write(buffer, 0, amount);
        }
        return total == entry.size && hex(digest.digest()).equals(entry.hash);
    }

    /**
     * Deletes a file or a directory tree depth-first. A symbolic link to a directory is not a
     * directory under NOFOLLOW_LINKS, so the link itself is deleted and its target is not entered.
     */
    static void removeTree(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
                for (Path child : children) removeTree(child);
            }
        }
        Files.delete(path);
    }

    /**
     * Re-checks an existing cache directory before prepare reuses it. It must be a real directory
     * whose manifest.json is byte-for-byte the bundled manifest, and every entry must be a regular
     * file in a real parent directory, with the declared size and hash.
     */
    private static void verifyRoot(Path root, byte[] manifest, List<Entry> entries)
            throws Exception {
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS))
            throw new IOException(
                    "Invalid private runtime cache; clear the app's runtime cache");
        try (InputStream input = Files.newInputStream(root.resolve("manifest.json"),
                LinkOption.NOFOLLOW_LINKS)) {
            if (!MessageDigest.isEqual(manifest, readSmall(input)))
                throw new IOException("Invalid private runtime cache manifest");
        }
        for (Entry entry : entries) {
            Path file = root.resolve(entry.path);
            if (!Files.isDirectory(file.getParent(), LinkOption.NOFOLLOW_LINKS)
                    || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Invalid private runtime cache: " + entry.path);
            try (InputStream input = Files.newInputStream(file,
                    LinkOption.NOFOLLOW_LINKS)) {
                if (!matches(input, entry, null))
                    throw new IOException("Invalid private runtime cache: " + entry.path);
            }
        }
    }

    /**
     * Deletes files in the external data directory whose contents match a manifest entry, then
     * removes the mods directory if it is empty. Every failure is swallowed, so cleanup never
     * makes prepare fail.
     */
    private static void cleanup(Path data, List<Entry> entries) {
        for (Entry entry : entries) {
            Path file = data.resolve(entry.path);
            try {
                // Nothing under a symbolic-linked data directory is touched.
                if (Files.isSymbolicLink(data)) continue;
                // mods/ entries are skipped unless mods is a real directory, so deletes never go
                // through a linked mods folder.
                if (entry.path.startsWith("mods/")
                        && !Files.isDirectory(data.resolve("mods"), LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    // Only delete the file if it was not replaced while it was being hashed
                    BasicFileAttributes before = Files.readAttributes(file,
                            BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
                    // Reads through a byte channel opened with NOFOLLOW_LINKS, so a file swapped
                    // for a link between the type check and the open is not followed.
                    boolean verified;
                    try (InputStream input = Channels.newInputStream(
                            Files.newByteChannel(file,
                                    StandardOpenOption.READ,
                                    LinkOption.NOFOLLOW_LINKS))) {
                        verified = matches(input, entry, null);
                    }
                    BasicFileAttributes after = Files.readAttributes(file,
                            BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
                    // The delete needs a positive hash match and an unchanged file key, size and
                    // modification time. A filesystem that reports no file key keeps the file.
                    if (verified && before.fileKey() != null
                            && before.fileKey().equals(after.fileKey())
                            && before.size() == after.size()
                            && before.lastModifiedTime().equals(after.lastModifiedTime())
                            && !Files.isSymbolicLink(data.resolve("mods"))) {
                        Files.delete(file);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // mods is removed only if it is empty; DirectoryNotEmptyException is the expected case
        // while other files remain.
        try {
            Path mods = data.resolve("mods");
            if (Files.isDirectory(mods, LinkOption.NOFOLLOW_LINKS)) Files.delete(mods);
        } catch (DirectoryNotEmptyException notEmpty) {
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the absolute path of the verified private runtime directory, or null when the APK
     * bundles no runtime manifest. Manifest, entry and external data problems throw.
     */
    public static String prepare(Context context) throws Exception {
        InputStream rawManifest;
        try {
            rawManifest = context.getAssets().open("runtime/manifest.json");
        } catch (FileNotFoundException missing) {
            return null;
        }
        byte[] manifestBytes;
        try (InputStream input = rawManifest) {
            manifestBytes = readSmall(input);
        }
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        if (manifest.getInt("format") != 1
                || !manifest.getString("package").equals(context.getPackageName())) {
            throw new IOException("Runtime manifest format or package mismatch");
        }
        // The cache directory name is derived from the manifest content, so any change to the
        // manifest gives a new directory rather than reusing a stale one.
        String id = hex(MessageDigest.getInstance("SHA-256").digest(manifestBytes));
        // entries are installed and verified; cleanup holds those entries plus the obsolete ones
        // and is used only to delete matching external copies.
        List<Entry> entries = new ArrayList<>();
        List<Entry> cleanup = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        JSONArray declaredEntries = manifest.getJSONArray("files");
        JSONArray declaredCleanup = manifest.getJSONArray("cleanup");
        for (int item = 0; item < declaredEntries.length(); item++) {
            Entry entry = new Entry(declaredEntries.getJSONObject(item), false);
            // paths spans both lists, so a path cannot appear twice in files or in both files and
            // cleanup.
            if (!paths.add(entry.path))
                throw new IOException("Duplicate runtime entry: " + entry.path);
            entries.add(entry);
            cleanup.add(entry);
        }
        // Both parts of the main module must be among the installed files, not only in the cleanup
        // list, which is checked only after this.
        if (!paths.contains("mods/main.patched.bin")
                || !paths.contains("mods/main.fixups.tsv")) {
            throw new IOException("Runtime manifest is missing the main module");
        }
        for (int item = 0; item < declaredCleanup.length(); item++) {
            Entry entry = new Entry(declaredCleanup.getJSONObject(item), true);
            if (!paths.add(entry.path))
                throw new IOException("Duplicate runtime entry: " + entry.path);
            cleanup.add(entry);
        }
        File installedData = context.getExternalFilesDir(null);
        if (installedData == null) throw new IOException("External game data is unavailable");
        byte[] installedManifest;
        try (InputStream input = Files.newInputStream(
                installedData.toPath().resolve("nx2a-data.json"),
                LinkOption.NOFOLLOW_LINKS)) {
            installedManifest = readSmall(input);
        }
        // The external data must match this manifest before any cache is created or reused.
        validateData(context, manifestBytes, installedManifest);
        Path base = context.getFilesDir().toPath().resolve("runtime");
        // A symbolic link here is refused before createDirectories, which would follow it; the
        // NOFOLLOW_LINKS check afterwards confirms a real directory.
        if (Files.isSymbolicLink(base))
            throw new IOException("Invalid private runtime cache directory");
        Files.createDirectories(base);
        if (!Files.isDirectory(base, LinkOption.NOFOLLOW_LINKS)) throw new IOException(
                "Invalid private runtime cache directory");
        Path root = base.resolve(id);
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            // Files are built in a uniquely named sibling of the final directory, so an
            // interrupted run never leaves a partial directory under the final name.
            Path stage = Files.createTempDirectory(base, id + ".partial-");
            try {
                for (Entry entry : entries) {
                    Path output = stage.resolve(entry.path);
                    Files.createDirectories(output.getParent());
                    try (InputStream input = context.getAssets().open("runtime/" + entry.path);
                         FileOutputStream destination = new FileOutputStream(
                                 output.toFile())) {
                        // Asset bytes are copied and checked in one pass; a mismatch throws, and
                        // the finally block deletes the stage.
                        if (!matches(input, entry, destination))
                            throw new IOException(
                                    "Runtime asset mismatch: " + entry.path);
                        // Each file and then the manifest are synced to disk before the rename, so
                        // the directory becomes visible only with its contents written.
                        destination.getFD().sync();
                    }
                }
                try (FileOutputStream manifestOutput = new FileOutputStream(
                        stage.resolve("manifest.json").toFile())) {
                    manifestOutput.write(manifestBytes);
                    manifestOutput.getFD().sync();
                }
                // Os.rename is a single rename(2). manifest.json is written last, so a directory
                // with a matching manifest has had all entries written.
                Os.rename(stage.toString(), root.toString());
            } finally {
                // After a successful rename the stage path no longer exists, so this deletes only
                // after a failure.
                if (Files.exists(stage, LinkOption.NOFOLLOW_LINKS)) removeTree(stage);
            }
        } else {
            verifyRoot(root, manifestBytes, entries);
        }
        // Runs after the cache is ready, whether it was just built or verified.
        cleanup(installedData.toPath(), cleanup);
        return root.toAbsolutePath().toString();
    }

    /**
     * One manifest entry: a relative path, a lowercase hex SHA-256 and a byte size, validated in
     * the constructor.
     */
    private static final class Entry {
        final String path, hash;
        final long size;

        Entry(JSONObject entry, boolean obsolete) throws Exception {
            path = entry.getString("path");
            hash = entry.getString("sha256");
            size = entry.getLong("size");
            // The name part allows only letters, digits, "_" and "-", so module paths cannot hold
            // "/" or "..". For example, "mods/main.patched.bin" passes as an installed file and
            // "mods/main.sites.tsv" passes only as an obsolete one.
            boolean moduleFile = path.matches("mods/[A-Za-z0-9_-]+\\." + (obsolete
                    ? "(sites|cuts|obs)\\.tsv"
                    : "(patched\\.bin|fixups\\.tsv|gates\\.tsv|compat\\.tsv)"));
            // Fixed names are allowed only for installed entries; an obsolete entry may instead be
            // a module file or exactly mods/build_src.sha256.
            boolean fixed = path.equals("mods/nro.tsv")
                    || path.equals("mods/compat.tsv")
                    || path.equals("fpslock.tsv")
                    || path.equals("shaders.dmsv")
                    || path.equals("nintendo_ext.ttf");
            boolean obsoletePath = obsolete && path.equals("mods/build_src.sha256");
            // An entry fails if its path is in neither allowed set for its kind, its size is
            // negative, or its hash is not exactly 64 lowercase hex digits.
            if ((!moduleFile && (obsolete ? !obsoletePath : !fixed)) || size < 0
                    || !hash.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid runtime manifest entry: " + path);
            }
        }
    }
}
