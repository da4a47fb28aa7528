/*
 * Downloads the file named by the intent's "url" extra into a folder named after the app on
 * external storage. It posts percent-progress notifications and, on success, broadcasts the saved
 * path with the update-downloaded action. IntentService runs onHandleIntent on a worker thread,
 * one intent at a time. A "DownloadCancel" receiver is registered for the run, and the copy loop
 * checks isCancelled between chunks. A cancelled run deletes the partial file and sends no
 * completion broadcast.
 */
package com.draredex.mimgulf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {
	public DownloadService() {
		super("DownloadService");
	}
	/**
	 * Read by the copy loop on the worker thread; volatile so a write made on another thread is
	 * seen between chunks.
	 */
	volatile boolean isCancelled=false;
	public PbxHelper helper;
   
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Built first because showNotification and the log calls below depend on it.
    	helper=new PbxHelper(getApplicationContext());
    	try
		{
    		registerReceiver(cancelReceiver, new IntentFilter("DownloadCancel"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    	String path=intent.getStringExtra("url");
    	String downloadedUpdatePath=Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name).toString();
    	try {
			URL url = new URL(path);
			URLConnection conexion = url.openConnection();
			conexion.connect();

			// getContentLength returns -1 when the server sends no length; the loop then skips
			// progress notifications instead of dividing by it.
			int lenghtOfFile = conexion.getContentLength();
			// The name comes from the URL itself; the same folder-plus-name path is rebuilt for
			// writing, deletion and the broadcast.
			String fileName = URLUtil.guessFileName(path, null, MimeTypeMap.getFileExtensionFromUrl(path));
                                       
			File folder = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name));
			
			folder.mkdirs();

			// A second request through openStream fetches the body; the first connection only
			// supplied the length.
			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/"+fileName);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			// Copies 1024-byte chunks. With 512000 of 1024000 bytes read, progress is
			// 512000*100/1024000 = "50 % downloaded"; total is a long so total*100 cannot overflow
			// an int.
			while ((count = input.read(data)) != -1) {
				if(isCancelled)
				{
					helper.logMessage("cancelled");
					break;
				}
				total += count;
				if(lenghtOfFile > 0){
					showNotification((int) (total * 100 / lenghtOfFile)+" % downloaded");
				}
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			if(isCancelled){
				try {
					
					File partial = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/"+fileName);
					partial.delete();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The "isCancelled" preference is reset whether or not the run was cancelled.
			PbxHelper.prefsEditor.putBoolean("isCancelled", false);
			PbxHelper.prefsEditor.commit();
			if(!isCancelled){
				showNotification("Downloaded Successfully");
				
				Intent downloaded = new Intent(getString(R.string.updatedownloaded));
				downloaded.putExtra("path", Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/"+fileName);
				sendBroadcast(downloaded);
			}
		} catch (IOException e) {
			showNotification("Error occured while downloading");
			
			helper.logMessage(e.getMessage());
			e.printStackTrace();
		}      
		
       
    }
    /**
     * Tapping the notification opens HomeActivity with SINGLE_TOP, reusing an instance already on
     * top.
     */
    public void showNotification(String msg) {
		Intent notificationIntent = new Intent(getApplicationContext(),HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		helper.showNotification(getString(R.string.draredex_notification), msg,
				msg, notificationIntent);
	}
	private BroadcastReceiver cancelReceiver = new DownloadCancelReceiver(this);
	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(cancelReceiver);
		} catch (Exception w) {
			w.printStackTrace();
		}

	}

}
