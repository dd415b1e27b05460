/*
 * Builds a scrolling list of video files for the player, drawn over a translucent blue background.
 * The constructor fills an array of eight path lists, putting MediaStore video paths into slot 2,
 * and sorts each list. It hands the array to an inner adapter that treats the lists as one
 * sequence laid end to end. Each row shows metadata, a thumbnail or a lock icon, and a compress
 * button. A tap goes to a registered OnClickListener with the path, the duration in seconds and a
 * lock flag. A long press, or a press on the compress button, posts a message to the parent
 * Handler.
 */
package com.talnetor.player;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.itransvideo.EncryptPlayer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FileListView extends ListView {
	public static final int MSG_START_SERACH = 14;
	private static final String TAG = "FileListView";
	private static final int BASE = 0;
	private static final String mPath = Utils.storageDirectory(
			"h264_medias");
	/**
	 * Row positions run through these lists in index order, so a list's slot decides where its
	 * entries appear and, in the adapter, which title colour they get.
	 */
	private ArrayList<String>[] mUrls = new ArrayList[8];
	private Context mContext = null;
	private ProgressDialog pdDialog = null;
	private Handler ParentHandler = null;
	/**
	 * Incremented in getView each time a row's compress button is made visible, so it counts row
	 * builds rather than distinct files.
	 */
	private int TotalNumberNeedZip = 0;
	protected FileListView.OnClickListener mOnClickListener = null;

	public FileListView(Context context, Handler parentHandler, int msgStartCompress) {
		super(context);
		mContext = context;
		ParentHandler = parentHandler;
		// The message code is kept per instance because the compress button posts it to the parent
		// handler.
		MSG_START_COMPRESS = msgStartCompress;

		// Every slot gets an empty list before loading, so the adapter and getUrlString can call
		// size() on all eight without null checks.
		for (int i = 0; i < mUrls.length; i++)
			mUrls[i] = new ArrayList<String>();
		// Slot 1 is passed as the exclude list, and it is still empty at this point.
		loadVideoFromMStore(mUrls[2],mUrls[1]);

		// This replaces the MediaStore display-name order with plain string order of the full
		// paths, which is the order the rows show.
		for (int i = 0; i < mUrls.length; i += 1)
			if (mUrls[i].size() > 0)
				Collections.sort(mUrls[i]);

		setBackgroundDrawable(new ColorDrawable(Color.argb(0x80, 0x6d, 0xaa, 0xe9)));
		setAdapter(new FileListAdapter(context, mUrls));
		this.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(mOnClickListener!=null){
					// Both tags are set on the row layout in getView: the duration in seconds, and
					// 1 for a locked file or 0 otherwise.
					int duration=(Integer)v.getTag();
					int  NeedZip=(Integer)v.getTag(R.id.tag_Needzip);
					mOnClickListener.onItemClick(position, getUrlString(position, mUrls),duration,NeedZip);
				}
			}

		});
		this.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// The handler must be non-null here; it is the one passed to the constructor.
				Message msg = ParentHandler.obtainMessage();
				// The parent handler receives MSG_FILE_PROCESS_MENU with the item's path as obj on a
				// long press.
				msg.what = FullscreenActivity.MSG_FILE_PROCESS_MENU;
				String url = getUrlString(position, mUrls);
				msg.obj = url;
				ParentHandler.sendMessage(msg);
				return true;
			}

		});
	}

	public int getNeedZipNumber() {
		return TotalNumberNeedZip;
	}

	/**
	 * Returns the frame that MediaMetadataRetriever picks by default, or null if the source can't
	 * be opened or decoded; the retriever is released on every path.
	 */
	public Bitmap getVideoThumbnailByExternal(String fname) {
		Environment.getExternalStorageDirectory();
		Bitmap pic = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fname);
			pic = retriever.getFrameAtTime();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pic;
	}

	/**
	 * Fills para as {width, height, duration in seconds, bitrate in kbps} and returns a two-line
	 * summary. For example, a duration of "125400" ms becomes 125 s, and a bitrate of "2000000"
	 * becomes 2000 kbps. All four values are parsed before any is stored, so if one is missing the
	 * exception is logged, para keeps its previous contents and "" is returned.
	 */
	private String getPlayTime(String mUri, int[] para) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		String videoinfo = "";
		try {
			if (mUri != null) {
				HashMap<String, String> headers = null;
				if (headers == null) {
					headers = new HashMap<String, String>();
					headers.put("User-Agent",
							"Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
				}
				mmr.setDataSource(mUri, headers);
			}
			String duration = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			String width = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String bitrate = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

			int iwidth = Integer.parseInt(width);
			int iheight = Integer.parseInt(height);
			int iDuration = Integer.parseInt(duration) / 1000;
			int iBitrate = Integer.parseInt(bitrate) / 1000;
			para[0] = iwidth;
			para[1] = iheight;
			para[2] = iDuration;
			para[3] = iBitrate;
			videoinfo = "Width: " + width + "\t  " + "Height: "
					+ height + "\n" + "Duration: " + String.valueOf(iDuration)
					+ "s" + " \t " + "Bitrate: " + String.valueOf(iBitrate)
					+ "kbps";
		} catch (Exception e) {
			Log.e("TAG", "MediaMetadataRetriever exception " + e);
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return videoinfo;
	}

	/**
	 * Maps a flat row position onto the lists. With sizes [0, 3, 5, ...] and position 4, the loop
	 * skips list 0 (pos stays 4), then list 1 (pos becomes 1), and returns list 2's entry 1. It
	 * returns null when the position is past the total.
	 */
	private String getUrlString(int position, List<String>[] list) {
		String url = null;
		int pos = position;

		for (int i = 0; i < list.length; i++) {
			if (pos < list[i].size()) {
				url = list[i].get(pos);
				break;
			}
			pos -= list[i].size();
		}
		return url;
	}

	/**
	 * Copies .h264 and .mp4 files from the asset root into a hidden .default folder, then adds
	 * every matching file in that folder to urls.
	 */
	private void loadVideoFromAssets(ArrayList<String> urls) {
		ArrayList<String> mAssets = new ArrayList<String>();
		AssetManager mAm = mContext.getAssets();
		try {
			String[] list = mAm.list("");
			for (String fname : list) {
				// If the name has no dot, lastIndexOf gives -1 and the whole name becomes the
				// suffix, so a file named just "mp4" also matches.
				String suffix = fname.substring(fname.lastIndexOf('.') + 1,
						fname.length());
				if (suffix.equalsIgnoreCase("h264")
						|| suffix.equalsIgnoreCase("mp4")) {
					mAssets.add(fname);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// copy video from assets to directory
		String path = mPath + "/.default/";
		File dirf = new File(path);

		// While the stored flag is still 0, any files already in the folder are deleted before the
		// copy.
		int mFirstSyncData = Utils.getOnlineInfo(mContext, "mFirstSyncData",
				0x0);
		if (mFirstSyncData == 0 && dirf.exists()) {
			File files[] = dirf.listFiles();
			if (files != null) {
				for (File file : files) {
					Log.i(TAG, "[#OK]dele: [FILE] " + file.getName());
					file.delete();
				}
			}
		}

		if (!dirf.exists()) {
			dirf.mkdirs();
		}
		// Existing files are skipped, so a copy left partial by an exception is not redone on a
		// later call.
		for (String fn : mAssets) {
			File file = new File(path + fn);
			if (!file.exists()) {
				try {
					InputStream in = mAm.open(fn);
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int nbyte;
					while ((nbyte = in.read(buffer)) > 0) {
						out.write(buffer, 0, nbyte);
					}
					in.close();
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i(TAG, "[#OK]copy: [FILE] " + fn);
			}
		}
		// Setting the flag after the copy means later calls keep the folder's files instead of
		// clearing it first.
		Utils.putOnlineInfo(mContext, "mFirstSyncData", 0x1);
		// load video from directory
		File files[] = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				String fname = file.getName();
				String suffix = fname.substring(fname.lastIndexOf('.') + 1,
						fname.length());
				if (suffix.equalsIgnoreCase("h264")
						|| suffix.equalsIgnoreCase("mp4")) {
					urls.add(file.getPath());
					Log.i(TAG, "[#OK]load: [FILE] " + fname);
				}
			}
		}
	}

	/**
	 * Adds each file directly in the media folder whose extension matches one of these 13,
	 * ignoring case. The break stops a file from being added twice.
	 */
	private void loadVideoFromSDCard(ArrayList<String> urls) {
		ArrayList<String> mSuffix = new ArrayList<String>();

		mSuffix.add("264");
		mSuffix.add("h264");
		mSuffix.add("jsv");
		mSuffix.add("avc");
		mSuffix.add("3gp");
		mSuffix.add("mp4");
		mSuffix.add("mkv");
		mSuffix.add("avi");
		mSuffix.add("ts");
		mSuffix.add("265");
		mSuffix.add("h265");
		mSuffix.add("hevc");
		mSuffix.add("hm10");

		File files[] = new File(mPath).listFiles();
		if (files != null) {
			for (File file : files) {
				String fname = file.getName();
				String suffix = fname.substring(fname.lastIndexOf('.') + 1,
						fname.length());

				for (String suff : mSuffix) {
					if (suffix.equalsIgnoreCase(suff)) {
						urls.add(file.getPath());
						break;
					}
				}
			}
		}
	}
 
	/**
	 * The row's DATA column supplies the path. Paths whose file is gone, and paths equal to an
	 * exclude entry, are dropped. Any failure, including a null cursor, is swallowed, leaving
	 * whatever rows were already added.
	 */
	private void loadVideoFromMStore(ArrayList<String> urls,
			ArrayList<String> exclude) {
		ContentResolver cr = mContext.getContentResolver();
		try {
			Cursor cursor = cr.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null,
					null, MediaStore.Video.Media.DISPLAY_NAME);
			if (cursor.moveToFirst()) {
				do {
					String url = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

					File f = new File(url);
					if (!f.exists())
						continue;
					if (exclude != null) {
						for (int i = 0; i < exclude.size(); i += 1)
							if (exclude.get(i).equals(url)) {
								url = null;
								break;
							}
					}
					if (url != null) {
						urls.add(url);
						Log.i(TAG, "[#OK]load: [FILE] " + url);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
		}
	}

	private void loadVideoFromLSFile(ArrayList<String> urls) {
		File files[] = new File(mPath).listFiles();
		if (files != null) {
			for (File file : files) {
				String fname = file.getName();
				String suffix = fname.substring(fname.lastIndexOf('.') + 1,
						fname.length());

				if (suffix.equalsIgnoreCase("lst")) {
					try {
						InputStream in = new FileInputStream(file.getPath());
						BufferedReader br = new BufferedReader(
								new InputStreamReader(in));
						String line;
						while ((line = br.readLine()) != null) {
							if ((line = line.trim()).startsWith("http://")
									&& line.endsWith(".m3u8")) {
								urls.add(line);
								Log.i(TAG, "[#OK]load: [HTTP] " + line);
							} else {
								Log.i(TAG, "[#KO]load: [HTTP] " + line);
							}
						}
						br.close();
						in.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the per-pixel bitrate is strictly above 1.5 times the fixed reference
	 * value.
	 */
	boolean bitrateChech(float bitrate_per_Pix) {
		boolean ret = false;
		float stard = 0.0038580247F;
		if (bitrate_per_Pix > stard * 1.5) {
			ret = true;
		}
		return ret;
	}

	private class FileListAdapter extends BaseAdapter {
		private Context mContext = null;
		private List<String>[] mList = null;
		private float mTextSize = 0.0F;
		/**
		 * Colours are chosen by list slot modulo 3, so a row from slot 2 gets cyan.
		 */
		private final int[] mColor = { Color.rgb(4, 4, 4), Color.rgb(52, 52, 52), Color.rgb(0, 255, 255) };

		public FileListAdapter(Context context, List<String>[] list) {
			mContext = context;
			mTextSize = Utils.getTextSize(mContext);
			mList = list;
		}

		/**
		 * Walks the lists the same way getUrlString does and returns the text after the last '/'.
		 * A position past the end leaves title null and throws.
		 */
		private String getTitleString(int position) {
			String title = null;
			int pos = position;

			for (int i = 0; i < mList.length; i++) {
				if (pos < mList[i].size()) {
					title = mList[i].get(pos);
					break;
				}
				pos -= mList[i].size();
			}
			return title.substring(title.lastIndexOf('/') + 1, title.length());
		}

		/**
		 * Falls back to the first colour when the position is past the end.
		 */
		private int getTitleColor(int position) {
			int pos = position;

			for (int i = 0; i < mList.length; i++) {
				if (pos < mList[i].size()) {
					return mColor[i % mColor.length];
				}
				pos -= mList[i].size();
			}
			return mColor[0];
		}

		@Override
		public int getCount() {
			int size = 0;
			for (int i = 0; i < mList.length; i++) {
				size += mList[i].size();
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			return getTitleString(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		// A locked file carries the "LOCKED" marker 24 bytes before its end
		private boolean IsLocked(String fileName) {
			boolean Ret = false;
			// Any exception, such as a missing or short file, leaves the result false.
			try {
				FileInputStream fin = new FileInputStream(fileName);
				int length = fin.available();
				fin.skip(length - 24);
				byte[] buffer = new byte[6];
				fin.read(buffer, 0, 6);
				if (buffer[0] == 'L' && buffer[1] == 'O' && buffer[2] == 'C'
						&& buffer[3] == 'K' && buffer[4] == 'E' && buffer[5] == 'D')
					Ret = true;
				fin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return Ret;
		}

		/**
		 * Returns null when there is no dot or the dot is the last character. For example,
		 * "a.rmvb" gives "rmvb" and "clip." gives null.
		 */
		public String getExtensionName(String filename) {
			if ((filename != null) && (filename.length() > 0)) {
				int dot = filename.lastIndexOf('.');
				if ((dot > -1) && (dot < (filename.length() - 1))) {
					return filename.substring(dot + 1);
				}
			}
			return null;
		}

		public boolean IsRealVideo(String filename) {
			boolean ret = false;
			String ext = getExtensionName(filename);
			if (ext != null && (ext.equalsIgnoreCase("rm") || ext.equalsIgnoreCase("rmvb"))) {
				ret = true;
			}
			return ret;
		}

		/**
		 * The size comes from available() on a fresh stream; a missing path is created as an empty
		 * file and reported as 0.
		 */
		private long getFileSize(String filePath) throws Exception {
			long size = 0;

			File file = new File(filePath);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				size = fis.available();
				fis.close();
			} else {
				file.createNewFile();
			}
			return size;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new layout is inflated for each call, and convertView is not reused.
			View layout = View.inflate(mContext, R.layout.custom_list_new, null);

			ImageView face = layout.findViewById(R.id.legendImage);
			TextView name = layout.findViewById(R.id.legendName);
			TextView mark = layout.findViewById(R.id.legendBorn);
			ImageView CompressButton = layout.findViewById(R.id.Nation);
			CompressButton .setVisibility(View.INVISIBLE);
			int[] para = new int[4];
			String url = getUrlString(position, mUrls);
			name.setText(getTitleString(position));
			String videoInfo = getPlayTime(url, para);
			// Until getPlayTime succeeds, para holds zeros, so an unreadable file is tagged with
			// duration 0.
			CompressButton.setTag(Integer.valueOf(para[2]));
			layout.setTag(Integer.valueOf(para[2]));
			layout.setTag(R.id.tag_Needzip, Integer.valueOf(0));
			CompressButton.setTag(R.id.tag_Needzip, Integer.valueOf(0));
			// Locked files show fixed icons and are never decoded for a thumbnail.
			if (IsLocked(url)) {
				layout.setTag(R.id.tag_Needzip, Integer.valueOf(1));
				CompressButton.setTag(R.id.tag_Needzip, Integer.valueOf(1));
				CompressButton.setImageResource(R.drawable.key);
				face.setImageResource(R.drawable.icon);

			} else {
				Bitmap pic = getVideoThumbnailByExternal(url);
				face.setImageBitmap(pic);

			}
			mark.setText(videoInfo);

			CompressButton.setTag(R.id.tag_fileUrl,url );
			CompressButton.setTag(R.id.tag_fileDuration,Integer.toString(para[2]));
 
			try {
				// Shifting by 12 divides by 4096: a 10,000,000-byte file gives 2441. If this
				// fails, the tag stays unset and the button's click would then fail when it parses
				// the size.
				CompressButton.setTag(R.id.tag_fileSize,Integer.toString((int) (getFileSize(url)>>12)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only .rm and .rmvb files hide the button; every other file gets it.
			if (!IsRealVideo(url)) {
				CompressButton.setVisibility(View.VISIBLE);
				TotalNumberNeedZip++;
				CompressButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Message msg = ParentHandler.obtainMessage();
						msg.what = MSG_START_COMPRESS;
						String url = (String) (arg0
								.getTag(R.id.tag_fileUrl));
						msg.obj = url;
 
						String fileSize = (String) (arg0
								.getTag(R.id.tag_fileSize));
						int size = Integer.parseInt(fileSize);
						msg.arg1 = size;

						int NeedZip=
								(Integer)(arg0 .getTag(R.id.tag_Needzip));
						// Inverts the lock tag, so a locked file sends arg2 = 0 and an unlocked
						// one sends 1.
						msg.arg2=1- NeedZip;
						ParentHandler.sendMessage(msg);

					}
				});

			}

			return layout;
		}
	};


	/**
	 * Receives the row position, its path, the duration in seconds from getPlayTime, and 1 if the
	 * file is locked or 0 if not.
	 */
	public interface OnClickListener {
		void onItemClick(int position, String file, int Duration, int needZip);
	}
  
 
	public void setOnClickListener(FileListView.OnClickListener l) {
		mOnClickListener = l;
	}

	private int MSG_START_COMPRESS;  
	 
 
	}
