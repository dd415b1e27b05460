/*
 * Drives FullscreenActivity under Robolectric against a small storage tree. Each test launches the
 * list and acts on the a.mp4 row through clicks, long presses, menus or dialogs. It then checks
 * the started intents, the file bytes or the rows. Locking, unlocking, deleting and refreshing
 * each end by finishing the activity and starting it again, so the tests follow them with
 * relaunch, which takes that intent and launches the next instance. Dialogs are answered through
 * answer, which idles the main looper around each click, and work that ends later is awaited with
 * waitFor.
 */
package com.talnetor.player;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.google.android.gms.ads.AdView;
import com.itransvideo.EncryptPlayer.R;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
	/**
	 * The video whose row comes first in the list; the lock, unlock, play and delete tests all act
	 * on it.
	 */
	private File mp4;
	/**
	 * Its unlocked bytes, kept to compare against the file after locking and unlocking.
	 */
	private byte[] original;

	@Before
	public void setUp() throws Exception {
		// Registers the media provider for authority "media"; its query walks external storage for
		// video extensions, so the activity finds both files written below.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		// a.mp4 sits in a subfolder and b.rm at the top of storage, so the listing has to reach
		// into folders.
		movies.mkdirs();
		original = new byte[4000];
		// The fixed seed 1 gives the same 4000 bytes on every run.
		new Random(1).nextBytes(original);
		mp4 = Files.write(new File(movies, "a.mp4").toPath(), original).toFile();
		// Holds 300 zero bytes with no metadata registered, so its row gets empty info and no lock
		// button.
		Files.write(new File(Environment.getExternalStorageDirectory(), "b.rm").toPath(), new byte[300]);
		// Metadata is keyed by path; MediaMetadataRetriever under Robolectric answers these values
		// for a.mp4.
		ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), METADATA_KEY_VIDEO_HEIGHT, "360");
		ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), METADATA_KEY_DURATION, "90500");
		ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), METADATA_KEY_BITRATE, "1200000");
	}

	@Test
	public void opensTheVideoListWithInfoLockButtonsAndAd() {
		FullscreenActivity activity = launch(null);
		ListView list = list(activity);
		assertEquals(2, list.getCount());
		View mp4Row = list.getChildAt(0);
		View rmRow = list.getChildAt(1);
		assertEquals("a.mp4", text(mp4Row, R.id.legendName));
		// 90500 ms shows as 90s, in whole seconds, and 1200000 bits per second shows as 1200kbps.
		assertEquals("Width: 640\t  Height: 360\nDuration: 90s \t Bitrate: 1200kbps", text(mp4Row, R.id.legendBorn));
		// Nation is the lock button: it is visible on the a.mp4 row and invisible on the b.rm row.
		assertEquals(View.VISIBLE, mp4Row.findViewById(R.id.Nation).getVisibility());
		assertEquals("b.rm", text(rmRow, R.id.legendName));
		assertEquals("", text(rmRow, R.id.legendBorn));
		assertEquals(View.INVISIBLE, rmRow.findViewById(R.id.Nation).getVisibility());
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
	}

	@Test
	public void tappingAnUnlockedRowPlaysItInTheDefaultPlayer() {
		FullscreenActivity activity = launch(null);
		ListView list = list(activity);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertDefaultPlayer(activity);
	}

	@Test
	public void longPressMenuPlaysOrDeletesTheFile() {
		FullscreenActivity activity = launch(null);
		longPress(activity);
		// The negative button plays the file; the positive button, below, deletes it.
		answer("Menu", null, AlertDialog.BUTTON_NEGATIVE);
		assertDefaultPlayer(activity);

		longPress(activity);
		answer("Menu", null, AlertDialog.BUTTON_POSITIVE);
		assertFalse(mp4.exists());
		// The delete restarts the list, which then holds only b.rm.
		assertEquals(1, list(relaunch(activity)).getCount());
	}

	@Test
	public void refreshMenuStartsTheListAgain() {
		FullscreenActivity activity = launch(null);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("refresh", menu.getItem(0).getTitle());
		activity.onOptionsItemSelected(menu.getItem(0));
		// The only check is that selecting refresh finishes the activity and starts
		// FullscreenActivity again.
		relaunch(activity);
	}

	@Test
	public void lockingScramblesTheFileAndShowsTheRowAsLocked() throws Exception {
		FullscreenActivity activity = lock(launch(null), "123456");
		byte[] locked = Files.readAllBytes(mp4.toPath());
		// A locked file is the 4000 scrambled bytes plus 24 more: "LOCKED" (6 bytes), 127 at
		// offset 6, an unchecked byte at offset 7, then the 16-byte MD5 of the password.
		assertEquals(original.length + 24, locked.length);
		assertEquals("LOCKED", new String(locked, original.length, 6, "US-ASCII"));
		assertEquals(127, locked[original.length + 6]);
		assertArrayEquals(md5("123456"), Arrays.copyOfRange(locked, original.length + 8, locked.length));
		byte[] scrambled = original.clone();
		// Only the first 127 bytes change; each is XORed with the password character at i mod 6,
		// so for i = 7 that character is '2'.
		for (int i = 0; i < 127; i++)
			scrambled[i] ^= "123456".charAt(i % 6);
		assertArrayEquals(scrambled, Arrays.copyOf(locked, original.length));

		View row = list(activity).getChildAt(0);
		// A locked row swaps its lock image for the key and shows the icon as its picture.
		assertEquals(R.drawable.key, resourceOf(row, R.id.Nation));
		assertEquals(R.drawable.icon, resourceOf(row, R.id.legendImage));
	}

	@Test
	public void unlockingNeedsThePasswordPaddedWithZerosAndRestoresTheFile() throws Exception {
		FullscreenActivity activity = lock(launch(null), "120000");
		byte[] locked = Files.readAllBytes(mp4.toPath());

		// A wrong password leaves the file byte for byte as it was locked and answers with a
		// dialog.
		pressLockButton(activity, "654321");
		waitFor(() -> "Password is Wrong !!".equals(title()));
		assertArrayEquals(locked, Files.readAllBytes(mp4.toPath()));

		// The file was locked with "120000", so the test expects "12" to unlock it once zeros pad
		// it to six digits.
		pressLockButton(activity, "12");
		waitFor(activity::isFinishing);
		assertArrayEquals(original, Files.readAllBytes(mp4.toPath()));
		// Unlocking restores the original bytes, and after the restart the row still shows its
		// lock button.
		assertEquals(View.VISIBLE, list(relaunch(activity)).getChildAt(0).findViewById(R.id.Nation).getVisibility());
	}

	@Test
	public void playingALockedVideoNeedsItsPassword() throws Exception {
		// A seven-digit password; the test expects both "12" and the full "1200007" to open the
		// file below.
		FullscreenActivity activity = lock(launch(null), "1200007");
		ListView list = list(activity);

		list.performItemClick(list.getChildAt(0), 0, 0);
		answer("Input password", "654321", AlertDialog.BUTTON_POSITIVE);
		// No waitFor is needed here, because the wrong-password dialog is already up once answer
		// has idled the looper.
		assertEquals("Password is Wrong !!", title());

		list.performItemClick(list.getChildAt(0), 0, 0);
		answer("Input password", "12", AlertDialog.BUTTON_POSITIVE);
		// A locked file opens in TalnetorPlayer, with its path as the PATH extra, instead of in
		// the default viewer.
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(TalnetorPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(mp4.getPath(), player.getStringExtra("PATH"));

		list.performItemClick(list.getChildAt(0), 0, 0);
		answer("Input password", "1200007", AlertDialog.BUTTON_POSITIVE);
		assertEquals(mp4.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("PATH"));
	}

	/** Locks the .mp4 row through its lock button and returns the list started again. */
	private FullscreenActivity lock(FullscreenActivity activity, String password) throws Exception {
		pressLockButton(activity, password);
		// Locking finishes the activity only when it is done, so the test waits for that before
		// relaunching.
		waitFor(activity::isFinishing);
		return relaunch(activity);
	}

	/** Presses the .mp4 row's lock (or key) button and confirms the password dialog. */
	private static void pressLockButton(FullscreenActivity activity, String password) {
		// Child 0 is the a.mp4 row; clicking its Nation view opens the six-digit password dialog.
		list(activity).getChildAt(0).findViewById(R.id.Nation).performClick();
		answer("Input 6-digit password", password, AlertDialog.BUTTON_POSITIVE);
	}

	private static FullscreenActivity launch(Intent intent) {
		return Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
	}

	private static FullscreenActivity relaunch(FullscreenActivity activity) {
		// Fails unless the last action finished this activity; the started intent must name
		// FullscreenActivity, and launching that intent gives the fresh list.
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullscreenActivity.class.getName(), next.getComponent().getClassName());
		return launch(next);
	}

	private static ListView list(FullscreenActivity activity) {
		// The ListView is the first child of the list_Lin layout.
		return (ListView) ((LinearLayout) activity.findViewById(R.id.list_Lin)).getChildAt(0);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int resourceOf(View row, int id) {
		// Robolectric's shadow records which drawable resource built the image, so rows can be
		// compared against R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void longPress(FullscreenActivity activity) {
		ListView list = list(activity);
		// Calls the long-click listener directly, as though row 0 at position 0 were held down.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
	}

	private void assertDefaultPlayer(FullscreenActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/mp4", intent.getType());
		assertEquals(Uri.fromFile(mp4), intent.getData());
	}

	/** Checks the newest dialog's title, types the password if one is given and presses a button. */
	private static void answer(String title, String password, int button) {
		// Idles first, so a dialog posted by the last action is showing and is the latest one.
		shadowOf(getMainLooper()).idle();
		assertEquals(title, title());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (password != null)
			((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(button).performClick();
		// Idles again, so the button's handler and anything it posts have run before the caller
		// checks.
		shadowOf(getMainLooper()).idle();
	}

	private static String title() {
		// String.valueOf turns a missing title into "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Runs the main looper until the worker thread's result arrives, for at most ten seconds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 25 ms make the ten seconds; each round idles the looper so results posted
		// from the worker can run.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
		// Fails the test if the condition never held within those rounds.
		assertTrue(done.getAsBoolean());
	}

	private static byte[] md5(String password) throws Exception {
		// Gives the same digest that fills the last 16 bytes of a locked file.
		return MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
	}
}
