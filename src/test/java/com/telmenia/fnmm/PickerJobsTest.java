/*
 * Drives the picker jobs end to end. file_import and file_export start a system picker for a
 * result, and answer() takes that started intent from the Robolectric shadow, checks it, and
 * returns a result that RunnerActivity.onActivityResult forwards to its static suscriptor. Two
 * providers stand for what the user picked: PickedDocument serves one named file, and PickedFolder
 * serves a real temp folder. Each outcome is read as the single event posted through the
 * RunnerJNILib stub.
 */
package com.telmenia.fnmm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.OpenableColumns;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The jobs that go through the system's pickers: importing a document and exporting a file. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The shadow is kept instead of the activity because answer() needs its record of started
	 * intents and its receiveResult method.
	 */
	private ShadowActivity activity;
	private GenericTest extension;
	
	/** The picked document: its display name and bytes. */
	public static class PickedDocument extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; every query and open
		 * uses these fields whatever the URI.
		 */
		static String name;
		static File file;
		
		@Override public boolean onCreate(){ return true; }
		/**
		 * Returns one row holding only the display name, which decides the imported file's name.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order){
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[]{name});
			return cursor;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri){ return null; }
		@Override public Uri insert(Uri uri, ContentValues values){ return null; }
		@Override public int delete(Uri uri, String selection, String[] args){ return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args){ return 0; }
	}
	
	/** The picked folder: document ids are the paths of files in a real folder. */
	public static class PickedFolder extends DocumentsProvider {
		@Override public boolean onCreate(){ return true; }
		/**
		 * DocumentsProvider uses this to check that a document reached through a tree URI lies
		 * inside the tree. With paths as ids, that means the file's parent path equals the tree's
		 * id.
		 */
		@Override public boolean isChildDocument(String parent, String document){
			return new File(document).getParent().equals(parent);
		}
		@Override public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
			// Only builds the id; the file comes into existence when openDocument opens it for
			// writing.
			return new File(parent, name).getPath();
		}
		@Override public ParcelFileDescriptor openDocument(String document, String mode, CancellationSignal signal) throws FileNotFoundException {
			// parseMode turns a write mode such as w into flags that include create and truncate.
			return ParcelFileDescriptor.open(new File(document), ParcelFileDescriptor.parseMode(mode));
		}
		@Override public Cursor queryRoots(String[] projection){ return null; }
		@Override public Cursor queryDocument(String document, String[] projection){ return null; }
		@Override public Cursor queryChildDocuments(String parent, String[] projection, String order){ return null; }
	}
	
	@Before
	public void start(){
		activity = shadowOf(Robolectric.buildActivity(RunnerActivity.class).setup().get());
		RunnerJNILib.events.clear();
		extension = new GenericTest();
	}
	
	private String event(){
		assertEquals(1, RunnerJNILib.events.size());
		return RunnerJNILib.events.remove(0).toString();
	}
	
	/** Answers the picker that the extension started, which must be of this action and code. */
	private void answer(String action, int requestCode, int resultCode, Uri picked){
		// If no activity was started for a result, this is null and the next line throws.
		ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		assertEquals(requestCode, started.requestCode);
		// receiveResult calls onActivityResult with the started request code; the picked URI may
		// be null, as it is on cancel.
		activity.receiveResult(started.intent, resultCode, new Intent().setData(picked));
	}
	
	private void importAs(String name, File output){
		PickedDocument.name = name;
		extension.file_import(".ogg", output.getPath());
		answer(Intent.ACTION_OPEN_DOCUMENT, 0, Activity.RESULT_OK, Uri.parse("content://picked.document/1"));
	}
	
	@Test
	public void importCopiesPickedDocumentUnderItsName() throws Exception {
		Robolectric.setupContentProvider(PickedDocument.class, "picked.document");
		PickedDocument.file = temp.newFile();
		Files.write(PickedDocument.file.toPath(), new byte[]{1, 2, 3});
		File output = temp.newFolder("output");
		// song.ogg ends with the requested .ogg, so the bytes are copied to output/song.ogg.
		importAs("song.ogg", output);
		assertEquals("{type=sucess, filename=song.ogg}", event());
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(output, "song.ogg").toPath()));
	}
	
	@Test
	public void importRefusesWrongExtensionEscapeAndCancel() throws Exception {
		Robolectric.setupContentProvider(PickedDocument.class, "picked.document");
		PickedDocument.file = temp.newFile();
		File output = temp.newFolder("output");
		importAs("song.wav", output);
		assertEquals("{type=failed}", event());
		// The name passes the .ogg check but would land beside output. The checks that follow show
		// that nothing was written in output or in its parent.
		importAs("../x.ogg", output);
		assertEquals("{type=failed}", event());
		assertEquals(0, output.list().length);
		assertFalse(new File(temp.getRoot(), "x.ogg").exists());
		
		extension.file_import(".ogg", output.getPath());
		answer(Intent.ACTION_OPEN_DOCUMENT, 0, Activity.RESULT_CANCELED, null);
		assertEquals("{type=failed}", event());
	}
	
	@Test
	public void exportWritesFileIntoPickedFolder() throws Exception {
		// DocumentsProvider refuses to attach unless the provider is exported, grants URI
		// permissions and requires MANAGE_DOCUMENTS for reading and writing.
		ProviderInfo info = new ProviderInfo();
		info.authority = "picked.folder";
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(PickedFolder.class).create(info);
		File folder = temp.newFolder("picked");
		// The tree's document id is the folder's path, so created files get paths inside that
		// folder.
		Uri tree = DocumentsContract.buildTreeDocumentUri("picked.folder", folder.getPath());
		File source = temp.newFile("level.sav");
		Files.write(source.toPath(), "saved".getBytes());
		
		extension.file_export(source.getPath());
		answer(Intent.ACTION_OPEN_DOCUMENT_TREE, 1, Activity.RESULT_OK, tree);
		assertEquals("{type=sucess}", event());
		assertArrayEquals("saved".getBytes(), Files.readAllBytes(new File(folder, "level.sav").toPath()));
		
		// A missing source gives failed1 even though a folder was picked, while a cancelled picker
		// gives failed2.
		extension.file_export(new File(temp.getRoot(), "none.sav").getPath());
		answer(Intent.ACTION_OPEN_DOCUMENT_TREE, 1, Activity.RESULT_OK, tree);
		assertEquals("{type=failed1}", event());
		
		extension.file_export(source.getPath());
		answer(Intent.ACTION_OPEN_DOCUMENT_TREE, 1, Activity.RESULT_CANCELED, null);
		assertEquals("{type=failed2}", event());
	}
}
