/*
 * Copies each named video into external storage and registers metadata for MediaMetadataRetriever
 * under the copy's path. It then launches FullscreenActivity and prints what each row on screen
 * shows. giveMetadata reads size and duration from the source file with the metadata-extractor
 * library, but files them under the copy's path, because that is the path the activity looks up. A
 * file whose metadata cannot be read is still copied and listed; it just gets no metadata.
 */
package com.talnetor.player;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.avi.AviDirectory;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;
import com.itransvideo.EncryptPlayer.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The start: runs the app under Robolectric, its host, on the video files named in -Dvideos.
 * It does the host's part (external storage, the media store, what the phone's media parser
 * reads from each file), launches FullscreenActivity as the launcher would and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		// Takes comma-separated paths; a missing property reads as empty and stops the run with a
		// usage message.
		String videos = System.getProperty("videos", "");
		if (videos.isEmpty())
			throw new AssertionError("Name the video files to list: mvn -B -q test -Dtest=Start -Dvideos=/some/a.mp4,/some/b.rm");
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		for (String video : videos.split(",")) {
			File source = new File(video);
			// Copies go flat into the storage root, so two sources with the same file name leave
			// only the last one.
			File copy = new File(Environment.getExternalStorageDirectory(), source.getName());
			Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			giveMetadata(source, copy.getPath());
		}

		FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		ListView list = (ListView) ((LinearLayout) activity.findViewById(R.id.list_Lin)).getChildAt(0);
		// getCount counts every listed video, while getChildCount counts only the rows laid out,
		// which are the ones the loop prints.
		System.out.println(list.getCount() + " videos listed, " + list.getChildCount() + " rows on screen:");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			ImageView button = (ImageView) row.findViewById(R.id.Nation);
			System.out.println("- " + ((TextView) row.findViewById(R.id.legendName)).getText());
			System.out.println("  info: " + ((TextView) row.findViewById(R.id.legendBorn)).getText().toString().replace("\n", " / "));
			// The lock state is printed from the Nation view's visibility and from which image it
			// carries.
			System.out.println("  lock button: " + (button.getVisibility() == View.VISIBLE
					? "shown, " + (resourceOf(button) == R.drawable.key ? "key image (locked)" : "lock image (unlocked)")
					: "hidden"));
			System.out.println("  picture: " + (resourceOf((ImageView) row.findViewById(R.id.legendImage)) == R.drawable.icon
					? "icon image" : "video frame (this host decodes none)"));
		}
		View ad = activity.findViewById(R.id.adView);
		// The banner counts as on screen only if it is shown and laid out with a height above
		// zero.
		System.out.println("ad banner: " + (ad.isShown() && ad.getHeight() > 0 ? "on screen" : "not on screen"));
	}

	/** Tells the media parser stand-in what metadata-extractor reads from the file, if anything. */
	private static void giveMetadata(File source, String path) {
		try {
			Metadata metadata = ImageMetadataReader.readMetadata(source);
			Mp4VideoDirectory mp4Video = metadata.getFirstDirectoryOfType(Mp4VideoDirectory.class);
			Mp4Directory mp4 = metadata.getFirstDirectoryOfType(Mp4Directory.class);
			AviDirectory avi = metadata.getFirstDirectoryOfType(AviDirectory.class);
			int width, height;
			long duration;
			// An MP4 needs both the video track directory for its size and the container directory
			// for its duration.
			if (mp4Video != null && mp4 != null) {
				width = mp4Video.getInt(Mp4VideoDirectory.TAG_WIDTH);
				height = mp4Video.getInt(Mp4VideoDirectory.TAG_HEIGHT);
				// Duration comes in seconds as a rational, times 1000 and rounded, so 90.5 s gives
				// 90500 ms.
				duration = Math.round(mp4.getRational(Mp4Directory.TAG_DURATION_SECONDS).doubleValue() * 1000);
			} else if (avi != null) {
				width = avi.getInt(AviDirectory.TAG_WIDTH);
				height = avi.getInt(AviDirectory.TAG_HEIGHT);
				// The AVI duration is a time string such as 00:01:30, which gives 90 s and so
				// 90000 ms; toSecondOfDay drops fractions of a second.
				duration = LocalTime.parse(avi.getString(AviDirectory.TAG_DURATION)).toSecondOfDay() * 1000L;
			} else {
				throw new IllegalArgumentException("no video size and duration found");
			}
			ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
			ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
			ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, String.valueOf(duration));
			// Bits per second come from file size over duration: 1,500,000 bytes over 10000 ms
			// gives 1,500,000 × 8 × 1000 / 10000 = 1,200,000. A zero duration throws
			// ArithmeticException here, after the first three keys are already registered.
			ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_BITRATE, String.valueOf(source.length() * 8 * 1000 / duration));
		} catch (Exception e) {
			// Any failure is printed and the run goes on, so the file is still listed.
			System.out.println(source + ": no metadata (" + e.getMessage() + ")");
		}
	}

	private static int resourceOf(ImageView image) {
		BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
		// A drawable with no bitmap reports 0, which matches neither the key nor the icon
		// resource.
		return drawable.getBitmap() == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}
}
