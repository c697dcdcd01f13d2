/*
 * Robolectric tests that call AndroidFilePicker the way Unity does and check what Unity is sent.
 * Before each test, setUp builds a started Activity and stores it in UnityPlayer.currentActivity.
 * pick then starts a pick and answers the system picker's request with a result, and unityMessages
 * reads back, in order, each message logged under UnityPlayer.TAG. The tests expect four things: a
 * picked file is copied to RentatecCacheFile.jpg in the external cache dir and reported as
 * "extension*path"; the extension can come from the content type; a cancel or a missing picker
 * gives an empty message; deleteCacheFile removes the copy.
 */
package es.rentatec.AndroidFilePicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidFilePickerTest
{
	/**
	 * The activity whose started requests and received results the shadow records, so the tests
	 * can read the picker Intent back and answer it.
	 */
	private Activity activity;

	/** A provider that knows a file's type and nothing else. */
	public static class AudioProvider extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		/**
		 * Every URI has the same MIME type, so the extension test can only get "mp3" from the
		 * type; query returns null, so the provider gives no name or path either.
		 */
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before any pick because the tests expect the picker request to be started from this
		// activity; each test gets a new one, which also undoes the null set in the delete test.
		UnityPlayer.currentActivity = activity;
	}

	private static List<String> unityMessages()
	{
		List<String> messages = new ArrayList<>();
		// Robolectric clears ShadowLog between tests, so the list holds only this test's messages,
		// but it keeps growing within a test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			messages.add(item.msg);
		return messages;
	}

	/** Starts a pick as Unity does and answers the system picker the way a user would. */
	private Intent pick(int resultCode, Uri picked)
	{
		AndroidFilePicker.start("image/*", "Picker", "OnPicked");
		// Runs whatever start queued on the main looper; the request is looked up only after this.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The data Intent is built even for a cancel, where it carries a null URI.
		shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().setData(picked));
		return request.intent;
	}

	private File cacheFile()
	{
		// The fixed location the tests expect every picked file to be copied to, whatever its own
		// extension.
		return new File(activity.getExternalCacheDir(), "RentatecCacheFile.jpg");
	}

	private File writeFile(String name, byte[] bytes) throws Exception
	{
		File file = new File(activity.getCacheDir(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	@Test
	public void pickedFileIsCopiedToTheCacheAndUnityGetsItsExtensionAndPath() throws Exception
	{
		byte[] bytes = { 1, 2, 3, 4, 5 };
		Intent request = pick(Activity.RESULT_OK, Uri.fromFile(writeFile("photo.png", bytes)));

		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		// Expected message for this pick is "Picker.OnPicked: png*" followed by the cache path:
		// the extension has no dot and comes from the source, even though the copy is named .jpg.
		assertEquals(List.of("Picker.OnPicked: png*" + cacheFile().getPath()), unityMessages());
		assertArrayEquals(bytes, Files.readAllBytes(cacheFile().toPath()));
	}

	@Test
	public void extensionComesFromTheContentTypeWhenThePathHasNone()
	{
		Robolectric.setupContentProvider(AudioProvider.class, "test.audio");
		pick(Activity.RESULT_OK, Uri.parse("content://test.audio/tracks/7"));

		// The path "tracks/7" has no extension, so "mp3" must come from audio/mpeg; nothing
		// follows '*' because the provider serves no content, so no copy path is reported.
		assertEquals(List.of("Picker.OnPicked: mp3*"), unityMessages());
	}

	@Test
	public void cancelAndPickerThatCannotOpenBothGiveAnEmptyMessage()
	{
		pick(Activity.RESULT_CANCELED, null);
		assertEquals(List.of("Picker.OnPicked: "), unityMessages());

		// From here on, startActivity throws ActivityNotFoundException when no activity resolves
		// the Intent, as with no system picker installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AndroidFilePicker.start("image/*", "Picker", "OnPicked");
		shadowOf(Looper.getMainLooper()).idle();
		// The cancel's message is still in the log, so two empty messages are expected.
		assertEquals(List.of("Picker.OnPicked: ", "Picker.OnPicked: "), unityMessages());
	}

	@Test
	public void exifOrientationIsReadAndIsOneWhenUnreadable() throws Exception
	{
		File jpeg = new File(activity.getCacheDir(), "rotated.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg))
		{
			// A real JPEG is needed because ExifInterface can only save attributes into an
			// existing image file.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		// The value is stored as text; "6" is ExifInterface.ORIENTATION_ROTATE_90, and the
		// assertion expects the same number back.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();

		assertEquals(6, AndroidFilePicker.getExifOrientation(jpeg.getPath()));
		// A file that does not exist must give 1, ORIENTATION_NORMAL, instead of an exception.
		assertEquals(1, AndroidFilePicker.getExifOrientation(new File(activity.getCacheDir(), "missing.jpg").getPath()));
	}

	@Test
	public void deleteCacheFileRemovesThePickAndNeedsNoActivity() throws Exception
	{
		pick(Activity.RESULT_OK, Uri.fromFile(writeFile("song.ogg", new byte[] { 9 })));
		assertTrue(cacheFile().exists());

		AndroidFilePicker.deleteCacheFile();
		assertFalse(cacheFile().exists());

		// With no current activity, deleteCacheFile must still return without throwing; the test
		// passes just by reaching its end.
		UnityPlayer.currentActivity = null;
		AndroidFilePicker.deleteCacheFile();
	}
}
