package com.dsi.q3check;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.q3check.DataModels.NewsInfo;
import com.dsi.q3check.DataModels.SubSystem;
import com.dsi.q3check.communication.BackgroundCommService;
import com.dsi.q3check.communication.SocketCommManager;
import com.dsi.q3check.custom.AlarmForBeacons;
import com.dsi.q3check.custom.BarcodeReaderAssistant;
import com.dsi.q3check.webview.WebViewActivity;

import URLS.URLS_2;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's one screen: each page is built in code into layoutMain. Every ServerComm result
 * comes back to OnResult through Globals.hndMain as Message{what = operation, arg1}.
 */
public class MainActivity extends Activity {

	public static enum Pages {
		PAGE_LOGIN, PAGE_SUBSYSTEMS, PAGE_CLIENTS, PAGE_OBJECTS, PAGE_NEW_AUDIT, PAGE_VIEW_AUDITS, PAGE_DASHBOARD, PAGE_NEWS, PAGE_SUPPORT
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

	LinearLayout layoutMain;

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
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Globals.density = dm.density;
		Globals.width = dm.widthPixels;
		Globals.height = dm.heightPixels;
		Globals.txtSize = 16;
		Globals.txtSizeMedium = 18;
		Globals.txtSizeLarge = 20;
		Globals.txtExtraSizeLarge = 24;
		Globals.txtSizeDash = 14;
		Globals.txtSizeDashLabels = 12;
		Globals.txtSizeDashLabelsSmall = 10;
		nCustomFieldsWidth = dm.widthPixels / 10;
		Globals.Init();
		Globals.ReInitURLs();

		objServer = new ServerManager(this, Globals.hndMain);
		barAssist = new BarcodeReaderAssistant();
		gps = new GPSTracker(this);

		ScrollView scroll = new ScrollView(this);
		layoutMain = new LinearLayout(this);
		layoutMain.setOrientation(LinearLayout.VERTICAL);
		int nPad = (int) getResources().getDimension(R.dimen.margin_10);
		layoutMain.setPadding(nPad, nPad, nPad, nPad);
		scroll.addView(layoutMain);
		setContentView(scroll);
		ShowPage(Pages.PAGE_LOGIN);
	}

	/** Builds page p into layoutMain. */
	public void ShowPage(Pages p) {
		CurrPage = p;
		layoutMain.removeAllViews();
		switch (p) {
		case PAGE_LOGIN:
			ShowLogin();
			break;
		case PAGE_SUBSYSTEMS:
			ShowSubSystems();
			break;
		case PAGE_CLIENTS:
			ShowClients();
			break;
		case PAGE_OBJECTS:
			ShowObjects();
			break;
		case PAGE_NEWS:
			ShowNews();
			break;
		case PAGE_SUPPORT:
			ShowSupport();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		switch (CurrPage) {
		case PAGE_CLIENTS:
		case PAGE_SUBSYSTEMS:
			ShowPage(Pages.PAGE_LOGIN);
			break;
		case PAGE_LOGIN:
			super.onBackPressed();
			break;
		default:
			ShowPage(Pages.PAGE_CLIENTS);
			break;
		}
	}

	/** Handles the result of server operation nOperation. */
	void OnResult(int nOperation, int nArg1) {
		switch (nOperation) {
		case ServerComm.LOG_IN:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			startService(new Intent(this, BackgroundCommService.class));
			new AlarmForBeacons(this);
			ConnectChat();
			ShowPage(Globals.arSubSystems.size() > 0 ? Pages.PAGE_SUBSYSTEMS : Pages.PAGE_CLIENTS);
			break;
		case ServerComm.SYNC_DATA:
			if (!objServer.isResultOK())
				ShowError();
			ShowPage(Pages.PAGE_CLIENTS);
			break;
		case ServerComm.GET_OBJECTS:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			ShowPage(Pages.PAGE_OBJECTS);
			break;
		case ServerComm.GET_CLIENT:
			if (!objServer.isResultOK())
				ShowError();
			ShowPage(CurrPage);
			break;
		case ServerComm.GET_NEWS:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			ShowPage(Pages.PAGE_NEWS);
			break;
		case ServerComm.SEND_SUPPORT_TICKET:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			Globals.ShowMessage(this, getString(R.string.TicketSent));
			ShowPage(Pages.PAGE_CLIENTS);
			break;
		case ServerComm.FORGOTTEN_PASSWORD_STEP1:
			if (objServer.isResultOK())
				ShowNewPasswordDialog();
			else
				ShowError();
			break;
		case ServerComm.FORGOTTEN_PASSWORD_STEP2:
			if (objServer.isResultOK())
				Globals.ShowMessage(this, getString(R.string.PasswordChanged));
			else
				ShowError();
			break;
		default:
			break;
		}
	}

	void ShowError() {
		Globals.ShowMessage(this, objServer.GetLastError());
	}

	// log-in

	void ShowLogin() {
		final EditText txtUser = AddEdit(getString(R.string.UserName), false);
		final EditText txtPassword = AddEdit(getString(R.string.Password), true);
		AddButton(getString(R.string.LogIn), v -> {
			Globals.arSubSystems.clear();
			objServer.LogIn(txtUser.getText().toString(), txtPassword.getText().toString(), 0);
		});
		AddButton(getString(R.string.ForgottenPassword), v -> {
			final EditText txtName = new EditText(this);
			txtName.setHint(R.string.UserName);
			txtName.setText(txtUser.getText());
			new AlertDialog.Builder(this).setTitle(R.string.ForgottenPassword).setView(txtName)
					.setPositiveButton(R.string.Send, (d, w) -> {
						objServer.strRecoverPassMail = txtName.getText().toString();
						objServer.GetInfo(ServerComm.FORGOTTEN_PASSWORD_STEP1, false, false, 0, 0, "", false);
					}).show();
		});
	}

	/** Step 2: the code sent to the user's e-mail, and the new password. */
	void ShowNewPasswordDialog() {
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		final EditText txtCode = new EditText(this);
		txtCode.setHint(R.string.RecoveryCode);
		final EditText txtNew = new EditText(this);
		txtNew.setHint(R.string.NewPassword);
		txtNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		l.addView(txtCode);
		l.addView(txtNew);
		new AlertDialog.Builder(this).setTitle(R.string.ForgottenPassword).setView(l)
				.setPositiveButton(R.string.Save, (d, w) -> {
					if (!txtCode.getText().toString().equals(objServer.strRecoverPassCode)) {
						Globals.ShowMessage(this, getString(R.string.WrongRecoveryCode));
						return;
					}
					objServer.strNewPassword = txtNew.getText().toString();
					objServer.GetInfo(ServerComm.FORGOTTEN_PASSWORD_STEP2, false, false, 0, 0, "", false);
				}).show();
	}

	void ShowSubSystems() {
		for (final SubSystem sub : Globals.arSubSystems) {
			AddButton(sub.strTitle, v -> {
				Globals.subSystem = sub;
				startActivity(new Intent(this, WebViewActivity.class));
			});
		}
	}

	// customers

	void ShowClients() {
		AddButton(getString(R.string.Sync), v -> objServer.GetInfo(ServerComm.SYNC_DATA, false, false, 0, 0, "", false));
		for (int i = 0; i < objServer.arClients.length; i++) {
			final int nIndex = i;
			AddButton(objServer.arClients[i].strName, v -> {
				objServer.SetActiveClient(nIndex);
				objServer.GetInfo(ServerComm.GET_OBJECTS, false, false, 0, 0, "", false);
			});
		}
		AddButton(getString(R.string.News), v -> OpenNews());
		AddButton(getString(R.string.Support), v -> ShowPage(Pages.PAGE_SUPPORT));
		AddButton(getString(R.string.Chat), v -> ShowChat());
	}

	// objects of the active customer

	void ShowObjects() {
		AddText(objServer.GetActiveClient().strName);
		AddButton(getString(R.string.Refresh), v -> objServer.GetInfo(ServerComm.GET_CLIENT, false, false, 0, 0, "", false));
	}

	// news

	/** Loads the news of the user's customers and shows them (also for a "NewsNotify" notification). */
	public void OpenNews() {
		objServer.GetInfo(ServerComm.GET_NEWS, false, false, 0, 0, "", false);
	}

	void ShowNews() {
		for (NewsInfo news : objServer.arNews) {
			AddText(news.strTitle);
			AddText(news.strText);
			AddText(news.strDate);
		}
	}

	// support ticket

	void ShowSupport() {
		final EditText txtSubject = AddEdit(getString(R.string.Subject), false);
		final EditText txtMessage = AddEdit(getString(R.string.Message), false);
		AddButton(getString(R.string.Send), v -> {
			objServer.supportSubject = txtSubject.getText().toString();
			objServer.supportMessage = txtMessage.getText().toString();
			objServer.GetInfo(ServerComm.SEND_SUPPORT_TICKET, false, false, 0, 0, "", false);
		});
	}

	// chat

	/** After log-in: the chat's connection, to the log-in's websocket address or the build's. */
	void ConnectChat() {
		if (Globals.socketManager != null)
			Globals.socketManager.Close();
		Globals.socketManager = new SocketCommManager(objServer, TextUtils.isEmpty(objServer.WSAddress) ? URLS_2.WEB_SOCKET_SERVER_URL : objServer.WSAddress);
	}

	/** Opens the chat window, then joins again so that the server sends it the whole chat. */
	void ShowChat() {
		Globals.chatWindow.Initialize(objServer);
		Globals.socketManager.Join();
	}

	// the update notice

	@Override
	protected void onResume() {
		super.onResume();
		ShowVersionDialog();
	}

	/** Once, the notice that BackgroundCommService's version check found a newer version. */
	void ShowVersionDialog() {
		if (!Globals.bShowVersionDialog)
			return;
		Globals.bShowVersionDialog = false;
		Globals.ShowMessage(this, getString(R.string.NewVersionAvailable));
	}

	// views

	TextView AddText(String strText) {
		TextView tv = new TextView(this);
		tv.setText(strText);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		layoutMain.addView(tv);
		return tv;
	}

	EditText AddEdit(String strHint, boolean bPassword) {
		EditText et = new EditText(this);
		et.setHint(strHint);
		et.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		if (bPassword)
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layoutMain.addView(et);
		return et;
	}

	Button AddButton(String strText, View.OnClickListener l) {
		Button b = new Button(this);
		b.setText(strText);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		b.setOnClickListener(l);
		layoutMain.addView(b);
		return b;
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
