/*
 * Copies the patient database file to external storage while a progress dialog shows, then tells
 * the user how it went and closes. The copy runs on a background thread and talks to the UI only
 * through messages to the handler: START opens the dialog, ERROR or DONE dismisses it and shows a
 * result box, and CLOSE finishes the activity.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.widgets.dialog.MMMMessageBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * class for copying the DB file to SD card
 *
 */
public class CopyDBToSdCard  extends Activity {

	LinearLayout.LayoutParams lp;
	LinearLayout ll;
	Handler handler;
	ProgressDialog pd;

	private static final int START = 0;
	private static final int ERROR = 1;
	private static final int DONE = 2;
	private static final int CLOSE = 3;
	
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		
		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		this.setContentView(ll);
		
		// we need a handler so we can stop the ProgressDialog
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what == START){
					pd = ProgressDialog.show(CopyDBToSdCard.this, getResources().getString(R.string.CopyDBHDr), getResources().getString(R.string.CopyDBInfo), true, false);
				}
				if(msg.what == ERROR){
					// pd exists here because copyDb sends START before it can send ERROR or DONE,
					// and the handler takes messages in the order they were sent from that thread.
					pd.dismiss();
					MMMMessageBox mb = new MMMMessageBox(CopyDBToSdCard.this,
							getResources().getString(R.string.CopyDBHDr),
							getResources().getString(R.string.CopyDBErrorText),
							handler,
							CLOSE);
					mb.show();
				}
				if(msg.what == DONE){
					pd.dismiss();
					MMMMessageBox mb = new MMMMessageBox(CopyDBToSdCard.this,
							getResources().getString(R.string.CopyDBHDr),
							getResources().getString(R.string.CopyDBDoneText),
							handler,
							CLOSE);
					mb.show();
				}
				if(msg.what == CLOSE){
					finish();
				}
			}
		};
		
		// The copy runs off the UI thread, so the progress dialog shows while it lasts.
		new Thread(new Runnable() {
			public void run() {
				try {
					copyDb();
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(ERROR);
				}
			}
		}).start();
	}

	/**
	 * copies the DB,
	 * @throws IOException
	 */
	private  void copyDb() throws IOException{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try{
			handler.sendEmptyMessage(START);
			fis = new FileInputStream(PatientDBHelper.getInstance(this, MMMApplication.getConfiguration()).getDatabaseFileFullPath());
			// The name and folder are fixed, so each run overwrites the same file on external
			// storage.
			fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory()+"/dbexported.sqlite"));
			byte data[]      = new byte[1024];
			int   bytesRead  = 0;
			// Copies in 1024-byte chunks until read returns -1 at end of file; a 2500-byte file
			// takes writes of 1024, 1024 and 452 bytes.
			while ((bytesRead = fis.read(data)) > 0) {
				// just stream the data to file and it's written to the SD card
				fos.write(data, 0, bytesRead);
			}
			handler.sendEmptyMessage(DONE);
		}catch(Exception e){
			e.printStackTrace();
			handler.sendEmptyMessage(ERROR);
		}finally{
			if(fis!=null){
				fis.close();
			}
			if(fos!=null){
				fos.close();
			}
		}
	}
}
