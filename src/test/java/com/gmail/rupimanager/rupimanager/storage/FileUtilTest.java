/*
 * Exercises FileUtil's folder creation, writability probe and temp file, then its copy and delete,
 * which fall back to a granted document tree when plain file access fails. Tree stands in for the
 * external storage documents provider: it maps document IDs of the form "volume:relative/path"
 * onto a temporary folder, so documents it creates or deletes show up as real files.
 */
package com.gmail.rupimanager.rupimanager.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}

	@Test
	public void ensureDirIsWritableAndTempFile() throws Exception {
		File dir = new File(tmp.getRoot(), "a/b");
		FileUtil.ensureDir(dir);
		// The second call checks that an existing folder is accepted without an error.
		FileUtil.ensureDir(dir);
		assertTrue(dir.isDirectory());
		File file = tmp.newFile("f.txt");
		// Both an existing plain file and a path below that file must make ensureDir throw an
		// IOException.
		for (File blocked : new File[] { file, new File(file, "sub") }) {
			try {
				FileUtil.ensureDir(blocked);
				fail(blocked.getPath());
			} catch (IOException expected) {
			}
		}
		// a folder, an existing file (kept as it was), a new file (not left behind), a missing folder
		assertTrue(FileUtil.isWritable(dir));
		// The writability probe on a folder leaves no file behind.
		assertArrayEquals(new String[0], dir.list());
		Files.write(file.toPath(), "abc".getBytes(UTF_8));
		assertTrue(FileUtil.isWritable(file));
		assertEquals("abc", read(file));
		File fresh = new File(dir, "new.txt");
		assertTrue(FileUtil.isWritable(fresh));
		assertFalse(fresh.exists());
		assertFalse(FileUtil.isWritable(new File(tmp.getRoot(), "none/x.txt")));
		File temp = FileUtil.createTempFile("export.rupi");
		// The temp file is expected in the app's cache folder under exactly the given name.
		assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.rupi"), temp);
		assertTrue(temp.isFile());
	}

	@Test
	public void copyAndDeleteFallBackToTheGrantedTree() throws Exception {
		File from = tmp.newFile("from.txt");
		Files.write(from.toPath(), "POI".getBytes(UTF_8));
		File to = new File(tmp.getRoot(), "to.txt");
		// On an ordinary writable path the copy goes straight through the file system.
		assertTrue(FileUtil.copyWithFallback(from, to));
		assertEquals("POI", read(to));
		assertTrue(FileUtil.deleteFile(to));
		assertFalse(to.exists());
		// The storage root stands for an SD card the app reaches only through the document tree
		// granted in the settings (a tree of the volume named like the root): folders it cannot make.
		File card = new File(FileUtil.getStoragePaths()[0]);
		File target = new File(card, "Export/new/out.txt");
		// With no tree granted yet, the copy to the card has no route and reports false.
		assertFalse(FileUtil.copyWithFallback(from, target));
		// The volume is named after the root folder and followed by an encoded colon, so document
		// IDs become, for example, "name:Export/new/out.txt".
		String tree = "content://com.android.externalstorage.documents/tree/" + card.getName() + "%3A";
		new AppPreferences(RuntimeEnvironment.getApplication()).setExtSdcardUri(tree);
		// The root is set before the provider is registered, since every query and call resolves
		// paths against it.
		Tree.root = tmp.newFolder("tree");
		Robolectric.setupContentProvider(Tree.class, "com.android.externalstorage.documents");
		// Robolectric cannot open a provider's file descriptor here: the document's stream is a buffer
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The buffer is registered under the same document URI, built from the tree and the ID,
		// that the copy is expected to open for writing.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
				DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree), card.getName() + ":Export/new/out.txt"), written);
		assertTrue(FileUtil.copyWithFallback(from, target));
		assertEquals("POI", written.toString("UTF-8"));
		// The provider made the real file when the document was created, while the bytes went to
		// the buffer; so existence is checked here and content above.
		File copy = new File(Tree.root, "Export/new/out.txt");
		assertTrue(copy.isFile());
		// Deleting goes through the provider's call with no mime type, which removes the backing
		// file.
		assertTrue(FileUtil.deleteFile(target));
		assertFalse(copy.exists());
		// a file outside the granted volume is not reached
		assertFalse(FileUtil.copyWithFallback(from, new File(tmp.getRoot(), "no/out.txt")));
	}

	/** A document provider over a folder, as the system's storage provider serves a granted tree. */
	public static class Tree extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the test sets it before
		 * registering.
		 */
		static File root;

		/**
		 * Drops everything up to the first colon: "card:Export/new" maps to root/Export/new, and
		 * "card:" maps to the root itself.
		 */
		private static File file(String id) {
			return new File(root, id.substring(id.indexOf(':') + 1));
		}

		private static String id(String parentId, String name) {
			// A slash is added only below the volume root: ("card:", "Export") gives
			// "card:Export", ("card:Export", "new") gives "card:Export/new".
			return parentId + (parentId.endsWith(":") ? "" : "/") + name;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			String id = DocumentsContract.getDocumentId(uri);
			// A URI ending in "children" asks for a folder listing; any other asks for the one
			// document's own row.
			boolean children = "children".equals(uri.getLastPathSegment());
			File self = file(id);
			MatrixCursor cursor = new MatrixCursor(columns);
			for (File f : children ? self.listFiles() : new File[] { self }) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					// Listed children get IDs built from the parent ID; a single document echoes
					// the requested ID. Any column other than ID and mime type gets the file name.
					row[i] = columns[i].equals(Document.COLUMN_DOCUMENT_ID) ? (children ? id(id, f.getName()) : id)
							: columns[i].equals(Document.COLUMN_MIME_TYPE)
									? (f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
									: f.getName();
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		/** Creates (a mime type given) or deletes the document of the "uri" extra. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Uri uri = extras.getParcelable("uri");
			String id = DocumentsContract.getDocumentId(uri);
			String mime = extras.getString(Document.COLUMN_MIME_TYPE);
			Bundle out = new Bundle();
			if (mime == null) {
				file(id).delete();
				return out;
			}
			String child = id(id, extras.getString(Document.COLUMN_DISPLAY_NAME));
			try {
				// A null bundle reports failure when mkdir or createNewFile returns false, as when
				// the name already exists.
				if (mime.equals(Document.MIME_TYPE_DIR) ? !file(child).mkdir() : !file(child).createNewFile()) {
					return null;
				}
			} catch (IOException e) {
				return null;
			}
			// The new document's URI goes back under the same "uri" key, built on the tree of the
			// request.
			out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, child));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded; it needs no setup beyond the static
			// root.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
