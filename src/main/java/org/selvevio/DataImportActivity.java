/*
 * Replaces the game data in the app's external files directory, from either a folder picked with
 * the document tree picker or a ZIP archive. A picker result starts a worker thread. The worker
 * checks the source, clears the fixed set of data entries with resetData, then copies or extracts
 * them. Last, publishData writes nx2a-data.json through a temporary file and an atomic move, so
 * the manifest appears only after the rest is in place. The copying flag blocks Close and Back
 * while the worker runs. The imported flag makes Close end the task and kill the process.
 */
package org.selvevio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class DataImportActivity extends Activity
{
	private TextView message;
	private ProgressBar progress;
	private Button importButton;
	private Button zipButton;
	private Button closeButton;
	/**
	 * Set on the UI thread when a pick is accepted, and cleared there when the worker reports
	 * success or failure.
	 */
	private boolean copying;
	/**
	 * Set only after a successful import. From then on Close kills the process instead of only
	 * finishing the activity stack.
	 */
	private boolean imported;

	@Override public void onCreate(Bundle state)
	{
		setTheme(android.R.style.Theme_Material_Light_NoActionBar);
		super.onCreate(state);
		// Converts 16dp to pixels, rounded to nearest. At density 2.75 this is 44 + 0.5 = 44.5,
		// which casts to 44.
		int padding = (int)(16 * getResources().getDisplayMetrics().density + 0.5f);
		ScrollView scroll = new ScrollView(this);
		// Each side is padded by the larger of the system window inset and the cutout safe inset,
		// plus the base padding, so content clears bars and notches.
		scroll.setOnApplyWindowInsetsListener((view, insets) -> {
			DisplayCutout cut = insets.getDisplayCutout();
			int left = insets.getSystemWindowInsetLeft(), top = insets.getSystemWindowInsetTop(),
				right = insets.getSystemWindowInsetRight(), bottom = insets.getSystemWindowInsetBottom();
			if (cut != null)
			{
				left = Math.max(left, cut.getSafeInsetLeft());
				top = Math.max(top, cut.getSafeInsetTop());
				right = Math.max(right, cut.getSafeInsetRight());
				bottom = Math.max(bottom, cut.getSafeInsetBottom());
			}
			view.setPadding(padding + left, padding + top, padding + right, padding + bottom);
			return insets;
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(root);
		message = new TextView(this);
		message.setText(getIntent().getStringExtra("error") + "\n\nSelect an extracted data folder outside Android/data or a data ZIP.\n"+
			"Import replaces current game data. Saves and backups are kept. Keep this app open until import finishes.");
		root.addView(message);
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(true);
		progress.setVisibility(View.GONE);
		root.addView(progress);
		importButton = new Button(this);
		importButton.setText("Import folder");
		// Request code 1 marks a folder pick. onActivityResult dispatches on this code.
		importButton.setOnClickListener(view -> startActivityForResult(
			new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1));
		root.addView(importButton);
		zipButton = new Button(this);
		zipButton.setText("Import ZIP");
		zipButton.setOnClickListener(view -> {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/zip");
			// The extra MIME types widen the filter beyond application/zip. Request code 2 marks a
			// ZIP pick.
			intent.putExtra(Intent.EXTRA_MIME_TYPES,
				new String[] { "application/zip", "application/x-zip-compressed", "application/octet-stream" });
			startActivityForResult(intent, 2);
		});
		root.addView(zipButton);
		closeButton = new Button(this);
		closeButton.setText("Close");
		closeButton.setOnClickListener(view ->
		{
			// Ignored while the worker runs, so the activity is not finished in the middle of an
			// import.
			if (copying) return;
			if (imported)
			{
				finishAndRemoveTask();
				// After an import, the process is killed, so the next launch starts a new process
				// instead of keeping state loaded in this one.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else finishAffinity();
		});
		root.addView(closeButton);
		setContentView(scroll);
		scroll.requestApplyInsets();
	}

	/**
	 * Back follows the same rule as Close before an import: ignored while copying, otherwise it
	 * finishes the whole task's activities.
	 */
	@Override public void onBackPressed() { if (!copying) finishAffinity(); }

	@Override protected void onActivityResult(int request, int result, Intent data)
	{
		super.onActivityResult(request, result, data);
		// Ignores cancelled picks, unknown request codes and results without a URI. The URI is a
		// tree for code 1 and a single document for code 2.
		if ((request != 1 && request != 2) || result != RESULT_OK || data == null || data.getData() == null) return;
		Uri source = data.getData();
		copying = true;
		importButton.setEnabled(false);
		zipButton.setEnabled(false);
		progress.setVisibility(View.VISIBLE);
		message.setText(request == 1 ? "Checking data folder. Keep this app open until import finishes." :
			"Clearing old game data. Keep this app open until import finishes.");
		// Keeps the screen on during a long copy. Both the success path and the failure path clear
		// the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The import runs off the UI thread, so every UI change from the worker is posted with
		// runOnUiThread.
		new Thread(() -> {
			try
			{
				if (request == 1) importData(source);
				else importZip(source);
				runOnUiThread(() -> {
					copying = false;
					imported = true;
					progress.setVisibility(View.GONE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					message.setText("Import complete. Close the app, then reopen it to play.");
					importButton.setVisibility(View.GONE);
					zipButton.setVisibility(View.GONE);
					closeButton.setText("Close app");
				});
			}
			catch (Exception e)
			{
				Log.e("nx2a", "[RED] Data import failed from " + source, e);
				runOnUiThread(() -> {
					copying = false;
					progress.setVisibility(View.GONE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					message.setText(request == 2 ?
						"Import failed: " + e.getMessage() + "\nZIP import did not complete. Retrying clears partial game data. "+
						"Saves and backups are kept. Keep this app open until import finishes." :
						"Import failed: " + e.getMessage() + "\nSelect the data folder or ZIP and try again.\nImport replaces current game data. "+
						"Saves and backups are kept. Keep this app open until import finishes.");
					// The pickers are enabled again for a retry. A retry runs resetData again,
					// which removes any partial data the failed run left.
					importButton.setEnabled(true);
					zipButton.setEnabled(true);
				});
			}
		}).start();
	}

	/**
	 * Can be called from the worker thread, because the text change is posted to the UI thread.
	 */
	private void importing(String mode)
	{
		runOnUiThread(() -> message.setText("Importing " + mode + ". Keep this app open until import finishes."));
	}

	/**
	 * One child of a picked tree. The document ID is used to build the child's URIs.
	 */
	private static final class Document { String name; String mime; String id; Document(String name, String mime, String id) { this.name=name; this.mime=mime; this.id=id; } }

	/**
	 * Lists the direct children of parent within tree. A name that is empty, . or .., contains a
	 * slash or backslash, or repeats an earlier one throws, because it could escape or alias a
	 * destination path. A null cursor from the provider also throws.
	 */
	private List<Document> children(Uri tree, String parent) throws IOException
	{
		List<Document> result = new ArrayList<>();
		Set<String> names = new HashSet<>();
		Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
		String[] projection = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
			DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE };
		try (Cursor rows = getContentResolver().query(children, projection, null, null, null))
		{
			if (rows == null) throw new IOException("Cannot list source folder: " + children);
			while (rows.moveToNext())
			{
				// Column indexes follow the projection order: 0 is the ID, 1 the name, 2 the MIME
				// type.
				String name = rows.getString(1);
				if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\") || !names.add(name))
					throw new IOException("Invalid or duplicate source name: " + name);
				result.add(new Document(name, rows.getString(2), rows.getString(0)));
			}
		}
		return result;
	}

	/**
	 * Copies source to the path parent, which names the destination of source itself. Directories
	 * are copied recursively, depth first, and one buffer is reused for every file.
	 */
	private void copy(Uri tree, Document source, Path parent, byte[] buffer) throws IOException
	{
		// The destination's containing directory must be a real directory, and the destination
		// must not be a symlink. Both are checked at every level, so a link in the tree cannot
		// send writes elsewhere.
		if (!Files.isDirectory(parent.getParent(), LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(parent))
			throw new IOException("Unsafe destination: " + parent);
		Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, source.id);
		if (DocumentsContract.Document.MIME_TYPE_DIR.equals(source.mime))
		{
			if (!Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(parent);
			if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Not a directory: " + parent);
			// Children are listed and checked one directory at a time, so a bad name deep in the
			// tree aborts after earlier files were already copied.
			for (Document child : children(tree, source.id)) copy(tree, child, parent.resolve(child.name), buffer);
			return;
		}
		try (InputStream in = getContentResolver().openInputStream(document);
			OutputStream out = Files.newOutputStream(parent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS))
		{
			if (in == null) throw new IOException("Cannot open source: " + document);
			for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
		}
	}

	/**
	 * Folder import checks everything it can before existing data is deleted: the kinds of the
	 * known top-level entries, that a manifest file exists, and the roots the manifest requires.
	 * Only then does resetData clear the old data.
	 */
	private void importData(Uri folder) throws Exception
	{
		List<Document> top = children(folder, DocumentsContract.getTreeDocumentId(folder));
		Set<String> names = new HashSet<>();
		Document metadata = null;
		for (Document item : top)
		{
			names.add(item.name);
			if (item.name.equals("nx2a-data.json")) metadata = item;
			// The roots have fixed kinds: RomFS, aoc and sysdata must be directories, and
			// standard.ttf, env.txt and settings.txt must not be.
			if ((item.name.equals("RomFS")||item.name.equals("aoc")||item.name.equals("sysdata"))&&
				!DocumentsContract.Document.MIME_TYPE_DIR.equals(item.mime))
				throw new IOException("Expected a directory: " + item.name);
			if ((item.name.equals("standard.ttf")||item.name.equals("env.txt")||item.name.equals("settings.txt"))&&
				DocumentsContract.Document.MIME_TYPE_DIR.equals(item.mime))
				throw new IOException("Expected a file: " + item.name);
		}
		if (metadata == null || DocumentsContract.Document.MIME_TYPE_DIR.equals(metadata.mime))
			throw new IOException("The selected folder must contain nx2a-data.json");
		byte[] manifest;
		Uri metadataUri = DocumentsContract.buildDocumentUriUsingTree(folder, metadata.id);
		try (InputStream in = getContentResolver().openInputStream(metadataUri))
		{
			if (in == null) throw new IOException("Cannot open source manifest: " + metadataUri);
			// The manifest bytes stay in memory and are written last by publishData.
			manifest = RuntimeBundle.readSmall(in);
		}
		validateRoots(manifest, names);
		importing("data");
		Path root = resetData();
		byte[] buffer = new byte[1024 * 1024];
		// Only the six known roots are copied. Other top-level entries, the manifest among them,
		// are not copied here.
		for (Document item : top)
			if (item.name.equals("RomFS")||item.name.equals("aoc")||item.name.equals("sysdata")||
				item.name.equals("standard.ttf")||item.name.equals("env.txt")||item.name.equals("settings.txt"))
				copy(folder, item, root.resolve(item.name), buffer);
		publishData(root, manifest);
	}

	/**
	 * Checks the manifest with RuntimeBundle.validateData, then requires every root it refers to.
	 * RomFS and aoc are required when named under parts, aoc when dlc is a non-empty array, and
	 * sysdata when sysdata is a non-empty array. For example, a manifest with a one-item dlc array
	 * and no aoc in names throws.
	 */
	private void validateRoots(byte[] manifest, Set<String> names) throws Exception
	{
		RuntimeBundle.validateData(this, manifest);
		JSONObject data = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
		if (data.has("parts")) { JSONObject parts = data.getJSONObject("parts"); if (parts.has("RomFS")&&!names.contains("RomFS")) throw new IOException("Source is missing RomFS");
			if (parts.has("aoc")&&!names.contains("aoc")) throw new IOException("Source is missing aoc"); }
		if (data.has("dlc")&&data.getJSONArray("dlc").length()>0&&!names.contains("aoc")) throw new IOException("Source is missing aoc");
		if (data.has("sysdata")&&data.getJSONArray("sysdata").length()>0&&!names.contains("sysdata")) throw new IOException("Source is missing sysdata");
	}

	/**
	 * The manifest is deleted first, so an interrupted reset or import leaves no manifest beside
	 * partial data. Only the six roots and the manifest files are removed; other entries in the
	 * directory stay.
	 */
	private Path resetData() throws IOException
	{
		Path root = getExternalFilesDir(null).toPath();
		if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe destination: " + root);

		Path metadata = root.resolve("nx2a-data.json"), metadataTemp = root.resolve("nx2a-data.json.tmp");
		// Refuses to delete through symlinks at either manifest path.
		if (Files.isSymbolicLink(metadata) || Files.isSymbolicLink(metadataTemp)) throw new IOException("Unsafe destination manifest");
		Files.deleteIfExists(metadata);
		Files.deleteIfExists(metadataTemp);
		for (String name : new String[] { "RomFS", "aoc", "sysdata", "standard.ttf", "env.txt", "settings.txt" })
		{
			Path child = root.resolve(name);
			if (Files.exists(child, LinkOption.NOFOLLOW_LINKS)) RuntimeBundle.removeTree(child);
		}
		return root;
	}

	/**
	 * Creates RomFS if the source had none. The manifest is written to a temporary file and then
	 * moved over nx2a-data.json atomically, so the final name holds either no manifest or a
	 * complete one.
	 */
	private void publishData(Path root, byte[] manifest) throws IOException
	{
		Path metadata = root.resolve("nx2a-data.json"), metadataTemp = root.resolve("nx2a-data.json.tmp");
		Path romFsDir = root.resolve("RomFS");
		if (!Files.exists(romFsDir, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(romFsDir);
		if (!Files.isDirectory(romFsDir, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe destination: " + romFsDir);
		try (OutputStream out = Files.newOutputStream(metadataTemp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS))
		{
			out.write(manifest);
		}
		Files.move(metadataTemp, metadata, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Checks a ZIP entry name and returns it, with the trailing slash dropped for directories.
	 * types records every path prefix in the archive as directory or file, so a name used as both
	 * throws. files catches repeated entries. Example: a/b.txt records a as a directory and
	 * a/b.txt as a file, so a later file entry named a throws.
	 */
	private String zipPath(ZipEntry entry, Map<String, Boolean> types, Set<String> files) throws IOException
	{
		String path = entry.getName();
		if (path.isEmpty()||path.startsWith("/")||path.matches("^[A-Za-z]:.*")||path.contains("\\")||path.indexOf(0)>=0)
			throw new IOException("Invalid ZIP path: " + path);
		// Directory entries end in a slash, which is removed here, so RomFS/ becomes RomFS.
		String normalized = entry.isDirectory() ? path.substring(0, path.length()-1) : path;
		// Limit -1 keeps trailing empty strings, so names such as a//b or a// produce an empty
		// segment, which is rejected.
		String[] parts = normalized.split("/", -1);
		String built = "";
		for (int index=0; index<parts.length; index++)
		{
			if (parts[index].isEmpty()||parts[index].equals(".")||parts[index].equals(".."))
				throw new IOException("Invalid ZIP path: " + path);
			built = built.isEmpty() ? parts[index] : built + "/" + parts[index];
			boolean isDirectory = index<parts.length-1 || entry.isDirectory();
			if (types.containsKey(built) && types.get(built) != isDirectory)
				throw new IOException("ZIP file/directory collision: " + built);
			types.put(built, isDirectory);
		}
		if (!files.add(normalized)) throw new IOException("Duplicate ZIP entry: " + normalized);
		return normalized;
	}

	/**
	 * Wraps the provider stream in a 1 MiB buffer. Closing the ZipInputStream closes the streams
	 * underneath it.
	 */
	private ZipInputStream openZip(Uri zip) throws IOException
	{
		InputStream in = getContentResolver().openInputStream(zip);
		if (in == null) throw new IOException("Cannot open ZIP: " + zip);
		return new ZipInputStream(new BufferedInputStream(in, 1024 * 1024));
	}

	/**
	 * A ZIP is read only once, in a stream. Old data is therefore cleared before anything is
	 * checked, and the manifest's required roots are checked only after extraction. On failure,
	 * the partial data is left without a manifest.
	 */
	private void importZip(Uri zip) throws Exception
	{
		Path root = resetData();
		importing("ZIP");
		Map<String, Boolean> types = new HashMap<>();
		Set<String> files = new HashSet<>(), roots = new HashSet<>();
		byte[] buffer = new byte[1024 * 1024];
		byte[] manifest = null;
		String dataRoot = null;
		long written = 0, lastReport = 0;
		try (ZipInputStream archive = openZip(zip))
		{
			for (ZipEntry entry; (entry = archive.getNextEntry()) != null; )
			{
				String path = zipPath(entry, types, files);
				// Limit 3 splits the path into the first segment, the second and the rest. For
				// example, pack/RomFS/a/b gives pack, RomFS and a/b.
				String[] parts = path.split("/", 3);
				String top = parts[0];
				boolean topRoot = top.equals("RomFS")||top.equals("aoc")||top.equals("sysdata")||
					top.equals("standard.ttf")||top.equals("env.txt")||top.equals("settings.txt")||top.equals("nx2a-data.json");
				// Data may sit inside one wrapping folder instead of the ZIP root
				String prefix = "";
				// One wrapping folder is removed when the first segment is not a known root and
				// has more below it, or when the entry is exactly two segments ending in the
				// manifest name. For example, pack/RomFS/x.bin gives prefix pack/, top RomFS and
				// child RomFS/x.bin.
				if ((!topRoot && parts.length>1) || (parts.length==2 && parts[1].equals("nx2a-data.json")))
				{
					prefix = top + "/";
					top = parts[1];
					topRoot = top.equals("RomFS")||top.equals("aoc")||top.equals("sysdata")||
						top.equals("standard.ttf")||top.equals("env.txt")||top.equals("settings.txt")||top.equals("nx2a-data.json");
				}
				String child = path.substring(prefix.length());
				boolean directoryRoot = top.equals("RomFS")||top.equals("aoc")||top.equals("sysdata");
				boolean regularRoot = top.equals("standard.ttf")||top.equals("env.txt")||top.equals("settings.txt");
				// The manifest counts only as a file directly at the data root.
				boolean metadataRoot = top.equals("nx2a-data.json") && child.equals(top);
				// Entries are extracted if they sit under a directory root or are exactly a file
				// root or the manifest. Everything else is only skipped. The first extracted entry
				// sets dataRoot, and a later one with a different prefix throws.
				if (topRoot && (directoryRoot || child.equals(top)))
				{
					if (dataRoot != null && !dataRoot.equals(prefix))
						throw new IOException("Multiple ZIP data roots");
					if (metadataRoot)
					{
						// A second manifest, or a directory with the manifest's name, throws.
						if (manifest != null || entry.isDirectory()) throw new IOException("Invalid ZIP data manifest");
						manifest = RuntimeBundle.readSmall(archive);
						written += manifest.length;
					}
					else
					{
						if (child.equals(top) && directoryRoot && !entry.isDirectory()) throw new IOException("Expected a directory: " + top);
						if (regularRoot && entry.isDirectory()) throw new IOException("Expected a file: " + top);
						roots.add(top);
						Path destination = root;
						// child has passed zipPath, so every segment is a plain name. Parent
						// segments, and directory entries themselves, are created one level at a
						// time. The no-follow check aborts if a symlink or file is in the way.
						String[] names = child.split("/");
						for (int index=0; index<names.length; index++)
						{
							destination = destination.resolve(names[index]);
							if (index<names.length-1 || entry.isDirectory())
							{
								if (!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(destination);
								if (!Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS))
									throw new IOException("Unsafe destination: " + destination);
							}
						}
						if (!entry.isDirectory())
						{
							try (OutputStream out = Files.newOutputStream(destination, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS))
							{
								for (int read; (read = archive.read(buffer)) != -1; )
								{
									out.write(buffer, 0, read);
									written += read;
									long now = SystemClock.uptimeMillis();
									// Limits status updates to one every 250 ms.
									if (now - lastReport >= 250)
									{
										// The MiB count rounds down, so 3,500,000 bytes shows as 3
										// MiB.
										importing("ZIP: " + (written / (1024 * 1024)) + " MiB, " + child);
										lastReport = now;
									}
								}
							}
						}
					}
					dataRoot = prefix;
				}
				// Skip whatever is left of the entry
				for (int read; (read = archive.read(buffer)) != -1; )
				{
					// Skipped bytes count toward the progress total too. Extracted entries are
					// already read to the end, so this loop reads nothing more for them.
					written += read;
					long now = SystemClock.uptimeMillis();
					if (now - lastReport >= 250)
					{
						importing("ZIP: " + (written / (1024 * 1024)) + " MiB, " + path);
						lastReport = now;
					}
				}
				archive.closeEntry();
				// Checked after the entry is fully read. A directory entry that carries bytes
				// aborts the import.
				if (entry.isDirectory() && entry.getSize() != 0) throw new IOException("ZIP directory has data: " + path);
			}
		}
		if (manifest == null) throw new IOException("ZIP must contain nx2a-data.json at its root or inside one folder");
		// roots holds only the roots actually extracted. A manifest that needs aoc therefore fails
		// if the ZIP had no aoc entries.
		validateRoots(manifest, roots);
		publishData(root, manifest);
	}
}
