package com.dsi.q3check;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Spinner;

import com.dsi.q3check.custom.BarcodeReaderAssistant;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

	public static enum Pages {
		PAGE_LOGIN, PAGE_CLIENTS, PAGE_OBJECTS, PAGE_NEW_AUDIT, PAGE_VIEW_AUDITS, PAGE_DASHBOARD
	}

	/** A dropdown shown under a question (the red-select choice). */
	public static class CustomField implements Serializable {
		public transient Spinner spinner;
	}

	public static int nCustomFieldsWidth;

	public ServerManager objServer;
	public Pages CurrPage = Pages.PAGE_LOGIN;
	public boolean isAuditsListed;
	public boolean bAuditByTag;
	public File photoFile;
	public GPSTracker gps;
	public BarcodeReaderAssistant barAssist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.activity = this;
		Globals.hndMain = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				OnResult(msg.what, msg.arg1);
			}
		};
		Globals.Init();
		Globals.ReInitURLs();
		objServer = new ServerManager(this, Globals.hndMain);
		barAssist = new BarcodeReaderAssistant();
		gps = new GPSTracker(this);
	}

	void OnResult(int nOperation, int nArg1) {
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	public void SetMarkView(boolean bShow) {
	}

	public void OnNewAudit() {
	}

	public void InitializeNewAuditLayout(boolean isNew, boolean bRefresh) {
	}

	public void CheckForPermissions() {
	}

	public File createImageFile() throws IOException {
		String strStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return File.createTempFile("JPEG_" + strStamp + "_", ".jpg", dir);
	}
}
