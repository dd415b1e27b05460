/*
 * Static helpers for a player: building paths under external storage, matching file suffixes,
 * sizing text from screen width, keeping int values in a private preferences file named
 * "H264CODEC", and loading native libraries. loadJNILibrary loads utils_jni first, then decoder
 * libraries chosen by supportNEON, then one library picked by SDK level. The static flag
 * bJNILoaded is set only when that last load succeeds, and it makes later calls skip all loading.
 * The native methods report CPU details and OMX codec data.
 */
package com.talnetor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;

final public class Utils
{
	final private static String TAG = "Utils";

	final static public boolean RELEASE_EDITION = false;

	final static public String MEDIA_MIMETYPE_VIDEO_AVC = "video/avc";
	final static public String MEDIA_MIMETYPE_VIDEO_H263 = "video/3gpp";
	final static public String MEDIA_MIMETYPE_VIDEO_MPEG2 = "video/mpeg2";
	final static public String MEDIA_MIMETYPE_VIDEO_MPEG4 = "video/mp4v-es";
	final static public String MEDIA_MIMETYPE_VIDEO_RAW = "video/raw";
	final static public String MEDIA_MIMETYPE_VIDEO_VPX = "video/x-vnd.on2.vp8";

	/**
	 * Appends each name with "/" and always ends with a slash, so ("a","b") gives "<root>/a/b/",
	 * and null or no arguments give "<root>/".
	 */
	static public String storageDirectory(String... directories)
	{
		String abs_dir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		if (null != directories && directories.length > 0)
		{
			for (String dir : directories)
			{
				abs_dir = abs_dir + "/" + dir;
			}
		}
		return abs_dir + "/";
	}

	static public boolean isSuffixFile(String fileName, String... arraySuffixs)
	{
		boolean isExist = false;
		// With no dot, lastIndexOf gives -1, so the whole name is compared; "clip.MP4" matches
		// "mp4" because case is ignored.
		String fileSuffix = fileName.substring(fileName.lastIndexOf('.') + 1,
				fileName.length());
		for (String suffix : arraySuffixs)
		{
			if (fileSuffix.equalsIgnoreCase(suffix))
			{
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	static public void saveSystemLogcat()
	{
		// The log file goes in the h264_medias folder, named with the current time in
		// milliseconds.
		String path = Utils.storageDirectory("h264_medias");
		String fileName = "logcat_" + System.currentTimeMillis() + ".log";

		String fullName = path + fileName;

		try
		{
			// Clearing waits to finish first, so the new log starts from an empty buffer; the
			// second process is left running and not awaited.
			Runtime.getRuntime().exec("logcat -c").waitFor();
			Runtime.getRuntime().exec("logcat -f " + fullName);
		} catch (IOException | InterruptedException e)
		{
		}
	}

	static public float getTextSize(Context context)
	{
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// Clamps width/90 into 12..16: 720 px gives 8, raised to 12; 1080 px gives 12; 1800 px
		// gives 20, cut to 16.
		int textSize = Math.max((width / 90), 12);
		return Math.min(textSize, 16);
	}

	public static void putOnlineInfo(Context context, String key, int value)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"H264CODEC", Context.MODE_PRIVATE);
		// 存入数据
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so a following getOnlineInfo sees the value.
		editor.commit();
	}

	public static int getOnlineInfo(Context context, String key, int defValue)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"H264CODEC", Context.MODE_PRIVATE);
		return sharedPreferences.getInt(key, defValue);
	}

	private static boolean timeBomb()
	{
		boolean bPass = false;
		return bPass;
	}

	static private boolean bJNILoaded = false;

	static public boolean loadJNILibrary()
	{
		// utils_jni is loaded outside any try, so its failure throws to the caller; supportNEON is
		// called only after it.
		if (!timeBomb() && !bJNILoaded)
		{

			System.loadLibrary("utils_jni");

			try
			{
				if (supportNEON())
				{
					System.loadLibrary("h264hp.neon");
					Log.v(TAG, "!!! loadJNILibrary : h264hp.neon library loaded ...");
				} else
				{
					System.loadLibrary("h264hp");
					Log.v(TAG, "!!! loadJNILibrary : h264hp library loaded ...");
				}
			} catch (UnsatisfiedLinkError err)
			{
				Log.e(TAG, "!!! loadJNILibrary : h264hp library not available");
			}

			try
			{
				// Without NEON the HEVC library is not loaded, only logged as unavailable.
				if (supportNEON())
				{
					System.loadLibrary("lenthevcdec");
					Log.v(TAG, "!!! loadJNILibrary : HEVC library loaded ...");
				} else
				{
					Log.e(TAG, "!!! loadJNILibrary : HEVC library not available");
				}
			} catch (UnsatisfiedLinkError err)
			{
				Log.e(TAG, "!!! loadJNILibrary : HEVC library not available");
			}

			try
			{
				if (supportNEON())
				{
					System.loadLibrary("stagefright_soft_HEVCdec");
					Log.v(TAG, "!!! loadJNILibrary : HEVC library loaded ...");
				} else
				{
					Log.e(TAG, "!!! loadJNILibrary : HEVC library not available");
				}
			} catch (UnsatisfiedLinkError err)
			{
				Log.e(TAG, "!!! loadJNILibrary : HEVC library not available");
			}

			try
			{
				// SDK levels not listed below keep this default.
				String libraryName = "sf_jni_j";
				switch (Build.VERSION.SDK_INT)
				{
				case Build.VERSION_CODES.JELLY_BEAN:
				case Build.VERSION_CODES.JELLY_BEAN_MR1:
				case Build.VERSION_CODES.JELLY_BEAN_MR2:
					libraryName = "sf_jni_j";
					break;

				case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
				case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
					libraryName = "sf_jni_i";
					break;

				case Build.VERSION_CODES.HONEYCOMB:
				case Build.VERSION_CODES.HONEYCOMB_MR1:
				case Build.VERSION_CODES.HONEYCOMB_MR2:
					libraryName = "sf_jni_h";
					break;

				case Build.VERSION_CODES.GINGERBREAD:
				case Build.VERSION_CODES.GINGERBREAD_MR1:
					libraryName = "sf_jni_g";
					break;

				case Build.VERSION_CODES.ECLAIR_MR1:
				case Build.VERSION_CODES.FROYO:
					libraryName = "sf_jni_f";
					break;
				}
				System.loadLibrary(libraryName);
				// Set only here, so a failed earlier decoder load does not cause a retry, but a
				// failed sf_jni load does.
				bJNILoaded = true;
				Log.v(TAG, "!!! loadJNILibrary : load jni library " + libraryName + " for android-" + Build.VERSION.SDK_INT + " ...");
			} catch (UnsatisfiedLinkError err)
			{
				Log.e(TAG, "!!! loadJNILibrary : jni library not available");
			}
		}

		// Returns true whether or not any library loaded.
		return true;
	}

	static public boolean IsHardwareCodec(String components)
	{
		// "OMX.qcom.video" gives true; "OMX.google.h264" or a name without the "OMX." prefix gives
		// false.
		return !(components.startsWith("OMX.google.") || components.startsWith("OMX.PV.")) && components.startsWith("OMX.");
	}

	static public native String CPUPlatform();

	static public native String CPUFeatures();

	static public native boolean supportNEON();

	static public native String[] OMXComponent(String filePath);

	static public native String[] OMXDefault(String filePath);

	static public native String[] OMXColorFormat(String filePath, String mime);

	static public native String[] OMXProfileLevels(String filePath, String mime);
}
