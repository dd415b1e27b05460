/*
 * Lists files in a FileListView and lets the user lock or unlock one with a six-character
 * password, play it, delete it, or, in processOneFile, upload numbered slices to a server and
 * append the returned downloads into one file. Locking XORs up to 127 leading bytes with the
 * password and appends a 24-byte trailer: the text LOCKED, the XOR length, a video-type flag and
 * the MD5 of the password. Unlocking checks that digest, reverses the XOR and cuts the trailer.
 * FileListView and the background threads report through mHandler, so dialogs, progress updates
 * and the restart in refresh run on the main thread. The fields urls and password, set by dialogs
 * and messages, carry the chosen file and password into ZipVideo and the players.
 */
package com.talnetor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.itransvideo.EncryptPlayer.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends Activity{

	private final static String TAG = "transcoding";
	private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final boolean TOGGLE_ON_CLICK = true;
    private static final int BASE = 0x0;
    public static final int ITEM0 = BASE + 1;
    public static final int ITEM1 = BASE + 2;
    /**
     * Path of the file being acted on; set by handler messages and the list click, then read by
     * dialogs, ZipVideo's worker thread and the players.
     */
    static String urls;
	private FileListView mListView;
	private String newCompressedFile;
	/**
	 * Once a dialog sets it, it is exactly six characters: longer input is cut and shorter input
	 * is padded with '0'.
	 */
	private String  password;
	
    /**
     * Used as both the connect and the read timeout in uploadFile, 20 seconds.
     */
    private static final int TIME_OUT = 20 * 1000;
    private static final String CHARSET = "utf-8";
    
    private File tsFile;
    private Context mContext = null; 	
    private String tsfilename = "test.ts";
    private String testFolder = "sdcard/test/";
	private String info = "";
	int sliceNumber = 0;
	/**
	 * Divisor for progress percentages; it starts at 1 and is set to arg1 + 1, so a non-negative
	 * arg1 never makes it zero.
	 */
	int videoDurations = 1;
	boolean bNeedShowSummary = true;
	/**
	 * Copied from MSG_START_COMPRESS arg2; ZipVideo locks when it is 1 and unlocks for any other
	 * value.
	 */
	int needlock;
    
    private ProgressDialog pdDialog = null;
    public final static int MSG_START_COMPRESS 	= 1;
    public final static int MSG_FINISHED_COMPRESS = 2;
    public final static int MSG_PROGRESS = 3;
    public final static int MSG_FILE_PROCESS_MENU = 4;
    public final static int MSG_PASSWORD_IS_WRONG = 5;
    public final static int MSG_START_SERACH = 14;
    
    
    /*
     * Locks a file that is not locked: XORs its first bytes (at most 127) with the password and
     * appends "LOCKED", that count and the isRealVideo byte. On a locked file it undoes the XOR
     * with the stored count and cuts the 24-byte trailer that writeMD5toFile completed.
     */
    public int  LockFile(String fileName, boolean isRealVideo, byte[] password) {
    	// The trailer is checked before the file is opened for writing, so the choice between
    	// locking and unlocking rests on the file as it was.
    	boolean locked = IsLocked(fileName);
    	try {
    		RandomAccessFile file = new RandomAccessFile(fileName, "rw");
    		long length = file.length();
    		// Unlocking reuses the stored count, so exactly the bytes XORed earlier are restored,
    		// since XOR with the same password bytes undoes itself. A 50-byte file gets count 50;
    		// a 1000-byte file gets 127.
    		int offset = locked ? getOffset(fileName) : (int) Math.min(127, length);
    		byte[] head = new byte[offset];
    		file.readFully(head);
    		for (int i = 0; i < offset; i++)
    			head[i] ^= password[i % password.length];
    		file.seek(0);
    		file.write(head);
    		if (locked) {
    			// Removes LOCKED, the count, the flag and the 16-byte digest together; a 1024-byte
    			// locked file goes back to 1000 bytes.
    			file.setLength(length - 24);
    		} else {
    			// Only 8 trailer bytes are written here; writeMD5toFile adds the digest
    			// afterwards. The count is at most 127, so it reads back as a positive byte in
    			// getOffset.
    			file.seek(length);
    			file.write(new byte[]{'L', 'O', 'C', 'K', 'E', 'D', (byte) offset, (byte) (isRealVideo ? 1 : 0)});
    		}
    		file.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	// Returns 0 whether or not the file was changed; an IOException is only printed.
    	return 0;
    }
    /**
     * startPlayer calls these three before launching TalnetorPlayer, so the native side holds the
     * offset, type flag and password when playback begins.
     */
    public native void putStartToPlayer(boolean isRealVideo);
    public native void putOffsetToPlayer(int offset);
    public native void setPSToPlayer(byte[] password);
    static{
        System.loadLibrary("ffmpeg");
        System.loadLibrary("");
        System.loadLibrary("main");
    }

	/**
	 * The length comes from FileInputStream.available on a freshly opened file, not from
	 * File.length.
	 */
	private int getOneFileLength(String filename) throws IOException
	{
    	int fileLen;
    	File dF=new File(filename);   
    	FileInputStream fis = new FileInputStream(dF);
    	fileLen=fis.available();
    	return fileLen;
	}

	
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * activity, the main thread; worker threads post here to touch the UI.
     */
    private Handler mHandler = new Handler(){        
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
	            switch(msg.what){
	            case MSG_START_COMPRESS:
	            	// arg1 + 1 keeps the divisor at least 1; an arg1 of 99 gives 100.
	            	videoDurations = msg.arg1 + 1;
	            	urls = (String) msg.obj;
	            	needlock = msg.arg2;
	            	getPassword();
	                break;
	            case MSG_FINISHED_COMPRESS:
	            	refresh();
	                break;
	            case MSG_PROGRESS:
	            	// Converts a raw position into a percent for the 0 to 100 bar: arg1 30 with
	            	// videoDurations 120 gives 25.
	            	int prog = (int) (msg.arg1*100.0/videoDurations);
	            	pdDialog.setProgress(prog);
	            	break;
	            case MSG_FILE_PROCESS_MENU:
	            	urls = (String) msg.obj;
	            	select();
					break; 				
	            case MSG_PASSWORD_IS_WRONG:
	            	ShowPassWordIsWrong();
	            	break;
	            case MSG_START_SERACH:
	            	prog = (int) (msg.arg1*100.0/videoDurations);
	            	pdDialog.setProgress(prog);
	            	break;
				default:
	            }
            } catch (Exception e) {
            	// A progress message that arrives before showProgressBar finds pdDialog null; the
            	// exception is logged here rather than ending the app.
            	if (e.getMessage() != null)
            		Log.i(TAG, e.getMessage());
            	else
            		Log.i(TAG, "error in handleMessage when hanlde " + msg.what);
            }
        };
    };

    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returns false so the touch is not consumed and the view still handles it.
            return false;
        }
    };

    Handler mHideHandler = new Handler();

    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    
    /**
     * Asks for the password before a lock or unlock; only Confirm starts ZipVideo, and Cancel
     * leaves the file untouched.
     */
    private void getPassword() {
    	//dialog参数设置  
		final EditText passwordInput = new EditText(this);  
		passwordInput.setFocusable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	    builder.setTitle("Input 6-digit password").setIcon(
	     android.R.drawable.btn_star).setView(passwordInput).setNegativeButton(
	    		 "Cancel", null);  
	    builder.setPositiveButton("Confirm",   
	     new DialogInterface.OnClickListener() {  
	      public void onClick(DialogInterface dialog, int which) {  
	    	  password = passwordInput.getText().toString();
	    	  // Normalises to six characters: "abcdefgh" becomes "abcdef", and "12" becomes
	    	  // "12000000", then "120000".
	    	  if (password.length() > 6)
	    		  password = password.substring(0, 6);
	    	  if (password.length() < 6){
	    	    	String pad = "000000";
	    	    	password = password + pad;
	    	    	password = password.substring(0, 6);
	    	  }
	    	  ZipVideo();
	      }   
	     });
	     builder.show();
	}
    
    /*
     * Menu for the selected file: delete it or play it with the default player
     */
	private void select()	{
		// Offers two actions on urls: delete the file and rebuild the list, or hand it to an
		// external viewer.
		info = "menu ";
		Dialog dialog = new AlertDialog.Builder(this)   
		.setIcon(android.R.drawable.btn_star)   
		.setTitle("Menu")
		
		.setPositiveButton("Delete file",  
		   new DialogInterface.OnClickListener()  
		   {  
	            public void onClick (DialogInterface dialog, int which){
	            	FullscreenActivity.deleteGeneralFile(urls);
	       			refresh();
	            }  
		   })  
		.setNegativeButton("Play by Default player",   
		    new DialogInterface.OnClickListener()   
		    {   
		        public void onClick(DialogInterface dialog, int whichButton)   
		        { 
		    		startDefaultPlayer(urls);
		        }   
		    })   
		.create();
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A cancelled result for request code 0 reopens the file menu; other results are ignored.
		if (requestCode == 0 && resultCode == RESULT_CANCELED) {
			select();
			return;
		}
	}

	/**
	 * Replaces urls with newCompressedFile after confirmation and reports the outcome in a second
	 * dialog whose button rebuilds the list.
	 */
	private void replaceFile(){
    	new AlertDialog.Builder(mContext)
		.setTitle("note")
		.setMessage(urls + " will be replaced by the new compressed file")
		.setPositiveButton("" ,   
			   new DialogInterface.OnClickListener()  
			   {  
				public void onClick (DialogInterface arg0, int arg1) {
					// The old file is deleted first because copyFile refuses to write over an
					// existing file.
					FullscreenActivity.deleteGeneralFile(urls);
					if (FullscreenActivity.copyFile(newCompressedFile, urls)) {
						new AlertDialog.Builder(mContext)
						.setTitle("Replace file successful.")
						.setPositiveButton("" ,   
						   new DialogInterface.OnClickListener()  
						   {  
							public void onClick (DialogInterface arg0, int arg1) {
								refresh();
							}
						   }).show();
					 } else {
						 new AlertDialog.Builder(mContext)
						 .setTitle("Fail to Replace file !!")
						 .setPositiveButton("Done " ,   
						    new DialogInterface.OnClickListener()  
						    {  
						     public void onClick (DialogInterface arg0, int arg1) {
						     	refresh();
						     }
						    }).show();
					}
				}
			   })
		.setNegativeButton("cancel",
		   new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				return;
			} })
		.show();
    }
	
    private void refresh(){
		// Finishes this instance and starts a new one, so the file list is rebuilt from scratch.
		finish();
		bNeedShowSummary = true;
        Intent intent = new  Intent(this, FullscreenActivity.class);  
        startActivity(intent);
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The flag is cleared after the first call, so getNeedZipNumber runs once per instance,
		// when the window first gains focus.
		if (hasFocus && bNeedShowSummary){
			mListView.getNeedZipNumber();
			bNeedShowSummary = false;
		}
	}
    private byte[] GetMD5(String data)
    {
    	// If hashing fails the one-byte default is returned, which can never equal the 16 bytes
    	// read by readMD5toFile.
    	byte[] thedigest = {0};
		try {
			byte[] bytesOfMessage = data.getBytes("UTF-8");
	    	MessageDigest md = MessageDigest.getInstance("MD5");
	    	thedigest = md.digest(bytesOfMessage);
		} catch (UnsupportedEncodingException e) {
		} catch (NoSuchAlgorithmException e) {
		}
    	return thedigest;    	
    }
  
    /**
     * Returns true only when the source exists, the paths differ, the destination is not an
     * existing file, and the whole copy finishes without an IOException.
     */
    private static boolean copyFile(String srcPath, String destPath) 
    {
        boolean flag = false;
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) { 
            System.out.println("");
        } else {
	        if (destPath.equals(srcPath)){ 
	            System.out.println("");
 	        } else {
	            File destFile = new File(destPath);
	            if (destFile.exists() && destFile.isFile()) {
	                System.out.println("");
	            } else {
		            int byteread = 0; 
		            try {
		                FileInputStream fis = new FileInputStream(srcPath);
		                FileOutputStream fos = new FileOutputStream(destFile);
		                byte[] buf = new byte[1024];
		                // Copies in 1 KB chunks until read returns -1 at end of file.
		                while ((byteread = fis.read(buf)) != -1) {
		            		fos.write(buf, 0, byteread);
		                }
		            	fis.close();
		            	fos.close();
		                flag = true;
		            } catch (IOException e) {
		            } 
		            if (flag) {
		            	System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\u0279\ufffd!");
		            } 
	            }
	        }
        }   
        return flag;        
    }

 
	private static boolean deleteFile(File file) {
		return file.delete();
	}


    /**
     * Deletes only regular files; a missing path or a directory returns false.
     */
    public static boolean deleteGeneralFile(String path) {
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
            System.out.println("");
        }
        if (file.isFile()) {
            flag = deleteFile(file);
        }
        if (flag) {
        	System.out.println("");
        }
        return flag;
    }
    
    /**
     * The bar runs from 0 to 100 because mHandler turns raw progress into percentages before
     * setting it.
     */
    private void showProgressBar(int max){
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdDialog.setTitle("In progress....");
		pdDialog.setIcon(R.drawable.ic_launcher);
		pdDialog.setProgress(0);
		pdDialog.setMax(100);
		pdDialog.setIndeterminate(false);
		pdDialog.setCancelable(false);
		pdDialog.show();
    }
    
    /**
     * Returns the text after the last dot: "clip.mp4" gives "mp4", while "clip" or "clip." gives
     * null.
     */
    public String getExtensionName(String filename) { 
        if ((filename != null) && (filename.length() > 0)) { 
            int dot = filename.lastIndexOf('.'); 
            if ((dot >-1) && (dot < (filename.length() - 1))) { 
                return filename.substring(dot + 1); 
            } 
        } 
        return null; 
    } 
   
    /**
     * A null extension gives false; the result becomes the flag byte in the trailer and is passed
     * to the native player.
     */
    public boolean IsRealVideo(String filename)
    {
    	boolean ret = false;
    	String ext = getExtensionName(filename);
    	if (ext != null && (ext.equalsIgnoreCase("") || ext.equalsIgnoreCase("")))
    		ret = true;
    	return ret;
    }
    
    /**
     * The last 16 bytes of a locked file are the password digest written by writeMD5toFile; on an
     * error the buffer is returned as it stands.
     */
    private byte[] readMD5toFile(String fileName){        
        byte[] ps = new byte[16];
    	try
        {
            FileInputStream fin=new FileInputStream(fileName);
            int length=fin.available();
            fin.skip(length- 16);
            fin.read(ps,0,16);
            fin.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }        	
        return ps;
    }
    
    /**
     * Handles two layouts: a file LockFile has just marked, with an 8-byte trailer, and one whose
     * trailer already holds a digest.
     */
    private void writeMD5toFile(String fileName){        
        byte[] word = GetMD5(password);
        try {  
        	FileInputStream in = new FileInputStream(fileName);  
        	int length = in.available();
            // Right after LockFile the marker starts 8 bytes from the end, before its count and
            // flag bytes.
            in.skip(length - 8);
            byte[] word1 = new byte[6];
            in.read(word1, 0, 6);
            if (word1[0] =='L' && word1[1] =='O' &&
            	word1[2] =='C' && word1[3] =='K' &&
            	word1[4] =='E' && word1[5] =='D'	) {
        		in.close();  
                // Opened in append mode, so the 16 digest bytes follow the flag byte and the
                // trailer becomes 24 bytes.
                FileOutputStream fous = new FileOutputStream(fileName, true);
            	for (int i=0; i<16; i++) { 
            		fous.write(word[i]);  
            	}  
            	fous.close();
            	// Returning here keeps the second check from finding the marker again and writing
            	// the digest twice.
            	return;
	        } else {
        		in.close();  
        	}	
        } catch(Exception ex) {  
        	ex.printStackTrace();  
        } 
        try {  
        	FileInputStream in = new FileInputStream(fileName);  
        	int length = in.available();
            // With a digest already present the marker is 24 bytes from the end, and the last 16
            // bytes are overwritten in place.
            in.skip(length - 24);
            byte[] word1 = new byte[6];
            in.read(word1, 0, 6);
            if (word1[0] =='L' && word1[1] =='O' &&
            	word1[2] =='C' && word1[3] =='K' &&
            	word1[4] =='E' && word1[5] =='D'	) {
        		in.close();  
	        	RandomAccessFile randomFile = new RandomAccessFile(fileName, "");
	        	long fileLength = randomFile.length();  
	        	randomFile.seek(fileLength - 16);  
	        	randomFile.write(word);  
	        	randomFile.close();
	        } else {
        		in.close();  
        	}	
        } catch(Exception ex) {  
        	ex.printStackTrace();  
        } 
    }
    
    /**
     * Runs the lock or unlock on a worker thread, then posts the result so refresh or the
     * wrong-password dialog runs on the main thread.
     */
    void ZipVideo()
    {
		showProgressBar(videoDurations);
		new Thread(new Runnable() {
			public void run() {
            	// Locking needs no password check: the head is XORed, then the new password's
            	// digest completes the trailer.
            	if (needlock == 1) {
            		LockFile(urls, IsRealVideo(urls), password.getBytes());
            		writeMD5toFile(urls);
	            	pdDialog.cancel();
	                Message msg = mHandler.obtainMessage();
	                msg.what = MSG_FINISHED_COMPRESS;
	                mHandler.sendMessage(msg);      		
            	} else {
            		byte[] ps = readMD5toFile(urls);
            		byte[] word = GetMD5(password);
            		// Unlocking goes ahead only if the stored digest equals the digest of the
            		// entered password; LockFile then restores the head and cuts the trailer.
            		if (Arrays.equals(word, ps)) {
	            		LockFile(urls, IsRealVideo(urls), password.getBytes());
	                	pdDialog.cancel();
		                Message msg = mHandler.obtainMessage();
		                msg.what = MSG_FINISHED_COMPRESS;
		                mHandler.sendMessage(msg);
            		} else {
                    	pdDialog.cancel();
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_PASSWORD_IS_WRONG;
                        mHandler.sendMessage(msg);
            		}
            	}
			}
		}).start();

    }

	
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
        super.onCreateOptionsMenu(menu);  
        // Adds a single "refresh" item, which onOptionsItemSelected handles by restarting the
        // activity.
        menu.add(BASE ,ITEM0,BASE,"refresh");
        return true;  
    }
    
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case ITEM0:
    		refresh();
    		break;
    	default:
    	}
        return super.onOptionsItemSelected(item);    
}
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        mContext = this; 
        // A window feature must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The list gets mHandler and MSG_START_COMPRESS, so it can start a lock or unlock through
        // handleMessage.
        mListView =  new FileListView(this, mHandler, MSG_START_COMPRESS);
		setContentView(R.layout.filelistwithad);
		LinearLayout lin = findViewById(R.id.list_Lin);
		lin.addView(mListView);
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// The app data directory becomes the base for newCompressedFile and for the .ts file that
		// processOneFile and get write.
		testFolder = getApplicationInfo().dataDir; 

        newCompressedFile = testFolder+ "";
		mListView.setOnClickListener(new FileListView.OnClickListener() {
			@Override
			public void onItemClick(int index, String strSelect, int videoDuration, int needzip) {
				Log.i(TAG, "!!! onItemClick : " + strSelect);
				// A locked file is played straight from its locked form once the password digest
				// matches; the file on disk is not changed. An unlocked file goes to the external
				// viewer.
				if (IsLocked(strSelect)) {
					urls = strSelect;
					final EditText passwordInput = new EditText(mContext);
					passwordInput.setFocusable(true);
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("Input password").setIcon(
							android.R.drawable.btn_star).setView(passwordInput).setNegativeButton(
									"Cancel", null);
					builder.setPositiveButton("Confirm",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									password = passwordInput.getText().toString();
									if (password.length() > 6)
										password = password.substring(0, 6);
									if (password.length() < 6){
										String pad = "000000";
										password = password + pad;
										password = password.substring(0, 6);
									}
									byte[] ps = readMD5toFile(urls);
									byte[] word = GetMD5(password);
									if (Arrays.equals(word, ps))
										startPlayer(urls);
									else {
										// Sent through mHandler so this path shows the same dialog
										// as ZipVideo's wrong-password case.
										Message msg = mHandler.obtainMessage();
										msg.what = MSG_PASSWORD_IS_WRONG;
										mHandler.sendMessage(msg);										
									}
								}
							});
					builder.show();
				} else {
					startDefaultPlayer(strSelect);
				}
			}
		});
    }

    /**
     * Clears the old output file, then, if sliceNumber is positive, uploads numbered slices on a
     * worker thread with a progress bar that runs up to sliceNumber.
     */
    private void processOneFile(String filename) {

		Toast.makeText(mContext, "start split file", Toast.LENGTH_LONG).show();
		// get appends each download to this file, so an old copy must be removed first or the new
		// results would follow its contents.
		tsFile = new File(testFolder + tsfilename);
		if (tsFile.exists()) {
			tsFile.delete();
		}

		Toast.makeText(mContext, "start translate", Toast.LENGTH_SHORT).show();
		if (sliceNumber > 0) {
			pdDialog = new ProgressDialog(mContext);
			pdDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pdDialog.setTitle("");
			pdDialog.setMessage("");
			pdDialog.setIcon(R.drawable.ic_launcher);
			pdDialog.setProgress(0);
			pdDialog.setMax(sliceNumber);
			pdDialog.setIndeterminate(false);
			pdDialog.setCancelable(true);
			pdDialog.show();


			new Thread(new Runnable() {
				public void run() {

					// Handles slices 1 to sliceNumber - 1 and stops at the first missing one. Each
					// slice is deleted after its upload, and an exception is logged without ending
					// the loop.
					for (int i = 1; i < sliceNumber; i++) {
						pdDialog.setProgress(i);
						String filename = "sdcard/test/ZWG_TEST-" + i + "";
						File file = new File(filename);
						if (!file.exists()) 
							break;
						String RequestURL = "";
						try {
							Log.i(TAG, "process file:" + filename);
							uploadFile(file, filename, RequestURL);
							file.delete();
						} catch (JSONException e) {
							e.printStackTrace();
							Log.i(TAG, e.getLocalizedMessage());
						} catch (InterruptedException e) {
							e.printStackTrace();
							Log.i(TAG, e.getLocalizedMessage());
						}
					}
					pdDialog.cancel();
					Log.i(TAG, "");
				}
			}).start();
		}
    }

	/**
	 * Posts the file as multipart form data, then polls the returned download_url until the result
	 * is saved; returns the response text, or null after a URL or IO error.
	 */
	public String uploadFile(File file, String filename, String RequestURL)
			throws JSONException, InterruptedException {
		Log.e(TAG, "uploadFile ");
		String result = null;
		String BOUNDARY = ""; 
		String PREFIX = "\r\n" +  "--";
		String LINE_END = "\r\n"; 
		String boundaryTemplate = PREFIX + BOUNDARY + LINE_END;
		
	
		String translate_para = "-s 480x320 -copyts -vcodec h264 -acodec aac -strict -2 -f mpegts";
	
		// Body order: the param part with the transcoding options, the file part header, the raw
		// file bytes, then the ender part with the closing boundary.
		String pPostData = boundaryTemplate
			+"Content-Disposition:form-data; name=\"param\" ;" + LINE_END 
			+ LINE_END + translate_para;

		String pPostTop = boundaryTemplate
				+ "Content-Disposition: form-data; name=\"file\"; filename=\""
				+ filename + "\"" + LINE_END + "Content-Type:video/mpeg" + LINE_END
				+ LINE_END;
	
		String ender = boundaryTemplate + "Content-Disposition:form-data; name=\"Ender\"" + LINE_END
				+ LINE_END +"ender" + PREFIX + BOUNDARY + "--" + "\r\n";

		try {
			URL url = new URL(RequestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + BOUNDARY + LINE_END);
			// The declared length adds the lengths of the three text parts to the file size, the
			// same pieces written below.
			conn.setRequestProperty("Content-Length",
					Long.toString(pPostTop.length() + ender.length() + pPostData.length() + file.length()));

			if (file != null) {

				DataOutputStream dos = new DataOutputStream(conn
						.getOutputStream());
				StringBuffer sb = new StringBuffer();

				sb.append(pPostData);
				sb.append(pPostTop);
				dos.write((sb.toString()).getBytes());
				InputStream is = new FileInputStream(file);
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}

				is.close();
				StringBuffer end = new StringBuffer();
				end.append(ender);
				dos.write(end.toString().getBytes());
				dos.flush();
				int res = conn.getResponseCode();
				Log.e(TAG, "response code:" + res);
				Log.e(TAG, "upload success");
				InputStream input = conn.getInputStream();
				StringBuffer sb1 = new StringBuffer();
				int ss;

				// Each byte of the response becomes one char, and the text is then parsed as JSON.
				while ((ss = input.read()) != -1) {
					sb1.append((char) ss);
				}
				result = sb1.toString();

				Log.e(TAG, "result : " + result);
				JSONObject json = new JSONObject(result);
				int ret = -1;
				// The loop ends only when get returns 0, pausing 3 seconds between tries; a
				// missing download_url key throws JSONException to the caller.
				while (true) {
					ret = get((String) json.get("download_url"));
					Thread.sleep(3000);
					if (ret == 0) {
						break;

					}
				}
				return result;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Downloads the URL and appends it to the output file; returns 0 only after HTTP 200 and a
	 * completed write, otherwise -1.
	 */
	public int get(String newfile) {

		int t = newfile.lastIndexOf("/");
		String newfilename = newfile.substring(t + 1, newfile.length());

		HttpURLConnection conn = null;
		int ret = -1;
		try {
			URL url = new URL(newfile);
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);
			conn.setUseCaches(false);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream data = getStringFromInputStream(is);
				try {
					// Append mode makes downloads from successive slices join into one file in
					// order.
					FileOutputStream fos = new FileOutputStream(new File(testFolder + tsfilename), true);
					data.writeTo(fos);
					fos.close();
					ret = 0;
					Log.i(TAG, "write file ok:" + newfilename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.i(TAG, "get file error:" + newfilename);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return ret;
	}

	/**
	 * Reads the whole stream into memory in 1 KB chunks and closes it before returning.
	 */
	private ByteArrayOutputStream getStringFromInputStream(InputStream is)
			throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;

		while ((len = is.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		is.close();

		return baos;
	}
    
    /**
     * The native setters run before the player activity starts, so it finds the offset, type flag
     * and password already set.
     */
    private void startPlayer(String videofile){ 
		int offset = getOffset(videofile);
		//用于设置播放器头文件的偏移量,
		putOffsetToPlayer(offset);
		//用于表示文件类型
		putStartToPlayer(IsRealVideo(videofile));
		//密码设置
		setPSToPlayer(password.getBytes());
    	Intent intent = new Intent(); 
    	Bundle bundle = new Bundle(); 
    	bundle.putString("TITLE", ""); 
    	// TalnetorPlayer receives the locked file's path under the PATH key.
    	bundle.putString("PATH", videofile); 
    	intent.putExtras(bundle); 
    	intent.setClass(this, TalnetorPlayer.class); 
    	startActivity(intent);
    }

    private void startDefaultPlayer(String url){
    	// The file is opened by whatever app handles ACTION_VIEW for video/mp4, whatever its real
    	// extension.
    	Uri uri = Uri.fromFile(new File(url)); 
    	Intent intent = new Intent(Intent.ACTION_VIEW); 
        Log.v("URI:::::::::",uri.toString());
    	intent.setDataAndType(uri, "video/mp4"); 
    	startActivity(intent);
    }
    
    private void ShowPassWordIsWrong() {
		// Shown through mHandler after a failed digest check; the button only closes the dialog.
		new AlertDialog.Builder(mContext)
		.setTitle("Password is Wrong !!")
		.setPositiveButton("Done " ,   
		   new DialogInterface.OnClickListener()  
		   {  
		    public void onClick (DialogInterface arg0, int arg1) {
			       return;
		    }
		   }).show();
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
    
    /**
     * Reads 6 bytes at 24 from the end: for a 1024-byte file, bytes 1000 to 1005. Any exception
     * leaves the result false.
     */
    private boolean IsLocked(String fileName) {
    	boolean Ret = false;
        try
        {
            FileInputStream fin=new FileInputStream(fileName);
            int length=fin.available();
            fin.skip(length - 24);
            byte[] word = new byte[6];
            fin.read(word, 0, 6);
            if (word[0] =='L' && word[1] =='O' &&
            	word[2] =='C' && word[3] =='K' &&
            	word[4] =='E' && word[5] =='D'	)
            	Ret = true;
            fin.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    	return Ret;
    }
    
	/**
	 * The count is the 7th trailer byte, 18 from the end (24 - 6): for a 1024-byte file, byte
	 * 1006. It is only meaningful once IsLocked is true.
	 */
	private int getOffset(String fileName){
		int offset = 0;
        try
        {
            FileInputStream fin=new FileInputStream(fileName);
            int length=fin.available();
            fin.skip(length - 18);
            byte[] word = new byte[1];
            fin.read(word, 0, 1);
            fin.close();
            offset = word[0];
        } catch(Exception e) {
            e.printStackTrace();
        }
        return offset;
	}
}
