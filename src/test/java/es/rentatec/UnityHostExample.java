/*
 * A single Robolectric test, also runnable through main, walks the file picker, the two device
 * plug-ins and the billing helper in the order a game would use them. show prints the call and its
 * value, then every Unity message logged since the previous show. shownMessages tracks what was
 * already printed, so each message appears once, under the call that caused it. The cache path
 * reported by the pick is cut out of the last Unity message and passed to the EXIF read and to the
 * delete check.
 */
package es.rentatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import es.rentatec.AndroidFilePicker.AndroidFilePicker;
import es.rentatec.AutoRotateCheckPlugin.AutoRotateCheckPlugin;
import es.rentatec.RentatecToolsPlugin.RentatecToolsPlugin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.onepf.oms.GooglePlayBillingV5Helper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Example that plays Unity's part, on Android under Robolectric: it calls each plug-in as Unity's
 * scripts do and prints every value returned and every message Unity receives. Start it with
 * {@code mvn -q test-compile exec:exec}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/**
	 * Index into the Unity log of the first message not yet printed; it only grows during a run.
	 */
	private int shownMessages = 0;

	public static void main(String[] args)
	{
		// runClasses honours @RunWith, so Robolectric sets up Android here just as it does under
		// the test goal.
		Result result = JUnitCore.runClasses(UnityHostExample.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit status is 0 only when the test passed, so a failed run also fails the command
		// that started it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private void show(String call, Object value)
	{
		// A null value prints only the call, for steps that return nothing.
		System.out.println(call + (value == null ? "" : " -> " + value));
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		// Picks up where the previous show stopped, e.g. with 2 messages shown and 3 logged, only
		// the third is printed.
		for (; shownMessages < messages.size(); shownMessages++)
			System.out.println("  Unity received " + messages.get(shownMessages).msg);
	}

	@Test
	public void playUnity() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		// A photo on the device, taken with the camera turned
		File photo = new File(activity.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		// The later getExifOrientation call reads the cached copy, so its printed value shows
		// whether this tag survived the copy.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		// File picker: the user picks the photo in the system picker
		AndroidFilePicker.start("image/*", "FilePicker", "OnFilePicked");
		// The picker request exists only after the main looper runs what start queued.
		shadowOf(Looper.getMainLooper()).idle();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		show("AndroidFilePicker.start(\"image/*\", \"FilePicker\", \"OnFilePicked\") opened", picker);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		show("user picked " + photo, null);

		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		// The message looks like "FilePicker.OnFilePicked: jpg*" followed by the path; splitting
		// at the first '*' with limit 2 keeps the whole path at index 1, and a message with no '*'
		// would end the run with an exception here.
		String cachedPath = messages.get(messages.size() - 1).msg.split("\\*", 2)[1];
		show("AndroidFilePicker.getExifOrientation(\"" + cachedPath + "\")", AndroidFilePicker.getExifOrientation(cachedPath));
		AndroidFilePicker.deleteCacheFile();
		// Expected to print false once the copy is deleted.
		show("AndroidFilePicker.deleteCacheFile(); cache file exists", new File(cachedPath).exists());

		// Device plug-ins
		AutoRotateCheckPlugin autoRotate = new AutoRotateCheckPlugin(activity);
		show("AutoRotateCheckPlugin.IsAutoRotateEnabled()", autoRotate.IsAutoRotateEnabled());
		show("AutoRotateCheckPlugin.IsCurrentlyLandscape()", autoRotate.IsCurrentlyLandscape());
		show("AutoRotateCheckPlugin.IsCurrentlyPortrait()", autoRotate.IsCurrentlyPortrait());
		RentatecToolsPlugin tools = new RentatecToolsPlugin(activity);
		show("RentatecToolsPlugin.GetDeviceLanguage()", tools.GetDeviceLanguage());
		show("RentatecToolsPlugin.IsAutoRotateEnabled()", tools.IsAutoRotateEnabled());
		show("RentatecToolsPlugin.IsCurrentlyLandscape()", tools.IsCurrentlyLandscape());
		show("RentatecToolsPlugin.IsCurrentlyPortrait()", tools.IsCurrentlyPortrait());
		show("RentatecToolsPlugin.DisableDeathOnFileUriExposure()", tools.DisableDeathOnFileUriExposure());

		// Billing, unpaid
		HashMap<String, String> skus = new HashMap<>();
		skus.put("remove_ads", "es.rentatec.remove_ads");
		skus.put("premium", "es.rentatec.premium");
		// The SKU map is passed to the helper as it is built.
		GooglePlayBillingV5Helper billing = new GooglePlayBillingV5Helper(activity, "", skus);
		show("new GooglePlayBillingV5Helper(activity, \"\", " + skus + ")", null);
		billing.startSetup();
		show("startSetup()", null);
		billing.queryInventoryAsync();
		show("queryInventoryAsync()", null);
		// Nothing has been given to BillingStore, so the flow is cancelled at once and the next
		// show prints the failure Unity receives.
		billing.startPurchaseFlow("es.rentatec.premium", activity);
		show("startPurchaseFlow(\"es.rentatec.premium\", activity)", null);
		// After this the billing client reports not ready.
		billing.endConnection();
		show("endConnection()", null);
	}
}
