/*
 * Drives the whole app as one activity. A button calls objServer.GetInfo or GetReport, the reply
 * arrives in OnResult, and OnResult checks the result before showing the next page or starting the
 * next request. State lives in objServer (the active customer, object, audit, tag and loaded
 * lists) and in Globals. Pages read that state while they are built, so it must be set before
 * ShowPage. Camera and scanner results return by request code through onActivityResult. The audit
 * form is rebuilt in place with bRefresh so typed input survives. Copies kept at build time let
 * RestoreNewAudit bring the form back after an audit is opened from it.
 */
package com.dsi.q3check;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.q3check.DataModels.IntIntPair;
import com.dsi.q3check.DataModels.NewsInfo;
import com.dsi.q3check.DataModels.NfcTagInfo;
import com.dsi.q3check.DataModels.SubSystem;
import com.dsi.q3check.communication.AuditFIFO;
import com.dsi.q3check.communication.BackgroundCommService;
import com.dsi.q3check.communication.CommPacket;
import com.dsi.q3check.communication.HttpData;
import com.dsi.q3check.communication.SocketCommManager;
import com.dsi.q3check.custom.AlarmForBeacons;
import com.dsi.q3check.custom.BarcodeReaderAssistant;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.CustomTaskField;
import com.dsi.q3check.custom.CustomTaskGroupView;
import com.dsi.q3check.custom.Tags.TagEnterWeightOfTheBin;
import com.dsi.q3check.custom.Tags.TagRegisterCustom;
import com.dsi.q3check.custom.Tasks.TaskViewer;
import com.dsi.q3check.custom.TwoWayHashmap;
import com.dsi.q3check.custom.DashboardFilter;
import com.dsi.q3check.custom.GUI.SeekArc;
import com.dsi.q3check.custom.GUI.ExpandableListAdapter;
import com.dsi.q3check.custom.GUI.ExtendedRadioGroup;
import com.dsi.q3check.custom.GUI.SpinnerAdapter;
import com.dsi.q3check.webview.WebViewActivity;

import URLS.URLS_2;

import androidx.core.content.FileProvider;

import org.json.JSONException;
import org.json.JSONObject;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The app's one screen: each page is built in code into layoutMain. Every ServerComm result
 * comes back to OnResult through Globals.hndMain as Message{what = operation, arg1}.
 */
public class MainActivity extends Activity {

	/**
	 * Selects which builder ShowPage runs, and where onBackPressed goes next.
	 */
	public static enum Pages {
		PAGE_LOGIN, PAGE_SUBSYSTEMS, PAGE_CLIENTS, PAGE_OBJECTS, PAGE_NEW_AUDIT, PAGE_VIEW_AUDITS, PAGE_DASHBOARD, PAGE_NEW_TASK, PAGE_NEWS, PAGE_SUPPORT,
		PAGE_OBJECT, PAGE_VIEW_AUDIT, PAGE_LOCATION_INFO, PAGE_BINS
	}

	/** A dropdown shown under a question (the red-select choice). */
	public static class CustomField implements Serializable {
		/**
		 * transient because a view cannot be serialized. A deserialized field has it null, which
		 * AddQuestion treats as selection 0.
		 */
		public transient Spinner spinner;
	}

	/**
	 * A tenth of the screen width, set in onCreate before any page is built.
	 */
	public static int nCustomFieldsWidth;

	/** Request code of the camera taking a photo for the new task. */
	static final int REQUEST_TASK_PHOTO = 15605;
	/** Request code of the scanner reading a QR code; it answers the text read in the extra SCAN_RESULT. */
	static final int REQUEST_QR_SCAN = 15602;
	/** The barcode scanner's intent action (its extra SCAN_MODE chooses what it reads). */
	static final String ACTION_SCAN_QR = "com.google.zxing.client.android.SCAN";
	/** Request code of the camera taking a photo of a rejected bin (BarcodeReaderAssistant). */
	public static final int REQUEST_BIN_PHOTO = 15603;
	/** Request code of the camera taking a photo of a question's answer or of the audit into arPhotosTaken. */
	static final int REQUEST_AUDIT_PHOTO = 15606;

	public ServerManager objServer;
	/**
	 * onBackPressed and several result handlers branch on this value. ShowPage sets it before
	 * building, so it always names the page on screen.
	 */
	public Pages CurrPage = Pages.PAGE_LOGIN;
	/**
	 * True while the audit list came from the dashboard. Back then returns to the dashboard
	 * instead of the object.
	 */
	public boolean isAuditsListed;
	/**
	 * Set by OnNewAudit(bByTag). It makes the form preset the tag's area values and makes
	 * OnSendAudit put the audit's tag back.
	 */
	public boolean bAuditByTag;
	/**
	 * The file the camera writes into. Each TakePhoto replaces it, so only the newest request's
	 * file is known.
	 */
	public File photoFile;
	public GPSTracker gps;
	public BarcodeReaderAssistant barAssist;
	/**
	 * Built with this activity. It is armed after log-in and cancelled on the way back to the
	 * log-in page.
	 */
	final AlarmForBeacons beaconAlarm = new AlarmForBeacons(this, this);

	LinearLayout layoutMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so code that reaches this activity through Globals can find it.
		Globals.activity = this;
		// Bound to the main looper, so results posted from background threads run OnResult on the
		// UI thread.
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
		// Globals is initialised and the addresses chosen before ServerManager is created below.
		Globals.Init();
		Globals.ReInitURLs();

		objServer = new ServerManager(this, Globals.hndMain);
		barAssist = new BarcodeReaderAssistant();
		gps = new GPSTracker(this);

		// Every page shares this one scrolling vertical layout. Lists inside it measure their full
		// height (see AddList).
		ScrollView scroll = new ScrollView(this);
		layoutMain = new LinearLayout(this);
		layoutMain.setOrientation(LinearLayout.VERTICAL);
		int nPad = (int) getResources().getDimension(R.dimen.margin_10);
		layoutMain.setPadding(nPad, nPad, nPad, nPad);
		scroll.addView(layoutMain);
		setContentView(scroll);
		ShowPage(Pages.PAGE_LOGIN);
		// After the log-in page is shown, a task or tag intent that launched the activity is
		// handled.
		OnTaskIntent(getIntent());
		OnTagIntent(getIntent());
	}

	/** singleTop: TaskViewer, NotificationActivity and a discovered NFC tag come back to this activity here. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see this newest intent.
		setIntent(intent);
		OnTaskIntent(intent);
		OnTagIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code puts the new file or the scanned text into the list its requester
		// chose. A cancelled camera, which does not return RESULT_OK, adds nothing.
		switch (requestCode) {
		case 15604:
			// the camera has written the photo of a field (CustomAuditField.AddPhotos) to photoFile
			if (resultCode == RESULT_OK && Globals.currPhotoCaf != null && photoFile != null)
				Globals.currPhotoCaf.arFilePhotImg.add(photoFile);
			break;
		case REQUEST_TASK_PHOTO:
			if (resultCode == RESULT_OK) {
				// The photo joins the active object's new task, and the form is rebuilt to show
				// the new count.
				objServer.GetActiveObject().newTaskInfo.arFilePhotImg.add(photoFile);
				ShowPage(Pages.PAGE_NEW_TASK);
			}
			break;
		case REQUEST_QR_SCAN:
			if (resultCode == RESULT_OK)
				barAssist.Initialize(data.getStringExtra("SCAN_RESULT"), objServer);
			break;
		case REQUEST_BIN_PHOTO:
			if (resultCode == RESULT_OK)
				barAssist.arFilePhotImg.add(BarcodeReaderAssistant.photoFile);
			break;
		case REQUEST_AUDIT_PHOTO:
			// arPhotosTaken was set by the photo button pressed, so photos of a question and of
			// the audit go to their own lists.
			if (resultCode == RESULT_OK)
				arPhotosTaken.add(photoFile);
			break;
		default:
			break;
		}
	}

	/** Builds page p into layoutMain. */
	public void ShowPage(Pages p) {
		// Checked on every page change, so a pending notice appears as soon as any page shows.
		ShowVersionDialog();
		// Set before building, because builders and later results read CurrPage.
		CurrPage = p;
		// Everything from the previous page is dropped. Views kept elsewhere, such as report
		// cards, must be detached before they are added again, as ShowDashboard does.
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
		case PAGE_NEW_TASK:
			ShowNewTask();
			break;
		case PAGE_NEWS:
			ShowNews();
			break;
		case PAGE_SUPPORT:
			ShowSupport();
			break;
		case PAGE_DASHBOARD:
			ShowDashboard();
			break;
		case PAGE_OBJECT:
			ShowObject();
			break;
		case PAGE_NEW_AUDIT:
			// This always builds a fresh form (bRefresh false). Rebuilds that keep input call
			// InitializeNewAuditLayout directly.
			InitializeNewAuditLayout(true, false);
			break;
		case PAGE_VIEW_AUDITS:
			ShowAudits();
			break;
		case PAGE_VIEW_AUDIT:
			// The same builder, read-only, for the active past audit.
			InitializeNewAuditLayout(false, false);
			break;
		case PAGE_LOCATION_INFO:
			ShowLocationInfo();
			break;
		case PAGE_BINS:
			ShowBins();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Maps each page to the page back leads to. The pages not listed (news, support, new task,
		// location info) go to the customer list.
		switch (CurrPage) {
		case PAGE_CLIENTS:
		case PAGE_SUBSYSTEMS:
			// Leaving the logged-in pages stops the beacon alarm set at log-in.
			beaconAlarm.CancelAlarm();
			ShowPage(Pages.PAGE_LOGIN);
			break;
		case PAGE_LOGIN:
			// Only the log-in page lets back leave the activity.
			super.onBackPressed();
			break;
		case PAGE_BINS:
		case PAGE_DASHBOARD:
			ShowPage(Pages.PAGE_OBJECTS);
			break;
		case PAGE_NEW_AUDIT:
			ShowPage(Pages.PAGE_OBJECT);
			break;
		case PAGE_OBJECT:
			ShowPage(Pages.PAGE_OBJECTS);
			break;
		case PAGE_VIEW_AUDITS:
			// A list from the dashboard goes back there. The flag is cleared so the next list
			// belongs to the object.
			if (isAuditsListed) {
				isAuditsListed = false;
				ShowPage(Pages.PAGE_DASHBOARD);
			} else
				ShowPage(Pages.PAGE_OBJECT);
			break;
		case PAGE_VIEW_AUDIT:
			// an audit opened from the form goes back to the form as it was
			if (objServer.bAuditFromAudit) {
				// Restore runs first because it puts the form's groups back into the object before
				// the rebuild reads them.
				RestoreNewAudit();
				// CurrPage is set by hand because ShowPage would build a fresh form and lose the
				// input.
				CurrPage = Pages.PAGE_NEW_AUDIT;
				InitializeNewAuditLayout(true, true);
			} else
				ShowPage(Pages.PAGE_VIEW_AUDITS);
			break;
		default:
			ShowPage(Pages.PAGE_CLIENTS);
			break;
		}
	}

	/** Handles the result of server operation nOperation. */
	void OnResult(int nOperation, int nArg1) {
		// Most cases follow one pattern: Failed() shows the error and stops, and otherwise the
		// next page or request follows. Only GET_REPORT reads nArg1.
		switch (nOperation) {
		case ServerComm.LOG_IN:
			if (Failed())
				break;
			// After a good log-in, the background service, the beacon alarm and the chat
			// connection all start.
			startService(new Intent(this, BackgroundCommService.class));
			beaconAlarm.SetAlarm();
			ConnectChat();
			// Users with sub-systems choose among them first; others go straight to the customers.
			ShowPage(Globals.arSubSystems.size() > 0 ? Pages.PAGE_SUBSYSTEMS : Pages.PAGE_CLIENTS);
			break;
		case ServerComm.SYNC_DATA:
			if (!objServer.isResultOK())
				ShowError();
			// A failed sync shows its error and still returns to the customers.
			ShowPage(Pages.PAGE_CLIENTS);
			break;
		case ServerComm.GET_OBJECTS:
			if (Failed())
				break;
			ShowPage(Pages.PAGE_OBJECTS);
			break;
		case ServerComm.GET_CLIENT:
			if (!objServer.isResultOK())
				ShowError();
			// The current page is rebuilt whether or not the reload worked.
			ShowPage(CurrPage);
			break;
		case ServerComm.GET_QUESTIONS:
			if (Failed())
				break;
			ShowPage(Pages.PAGE_NEW_AUDIT);
			break;
		case ServerComm.GET_QUESTIONS_FOR_CURRENT_AUDIT:
			if (Failed())
				break;
			// the groups of the audit just sent stay before the added ones, out of the form
			for (int i = 0; i < objServer.nAddedAreaStartGroup; i++)
				objServer.GetActiveObject().arqGroups[i].bIsActive = false;
			ShowPage(Pages.PAGE_NEW_AUDIT);
			break;
		case ServerComm.SEND_AUDIT:
			if (Failed())
				break;
			OnAuditSent();
			break;
		case ServerComm.GET_STARTED_AREAS:
			if (Failed())
				break;
			ShowOtherAreas();
			break;
		case ServerComm.GET_AUDITS:
			if (Failed())
				break;
			// the dashboard lists its audits here too
			isAuditsListed = CurrPage == Pages.PAGE_DASHBOARD || (CurrPage == Pages.PAGE_VIEW_AUDITS && isAuditsListed);
			ShowPage(Pages.PAGE_VIEW_AUDITS);
			break;
		case ServerComm.GET_AUDIT_INFO:
			// the form stays, as it was
			if (!objServer.isResultOK() && objServer.bAuditFromAudit)
				RestoreNewAudit();
			if (Failed())
				break;
			ShowPage(Pages.PAGE_VIEW_AUDIT);
			// The PDF lookup follows the page, so its button lands below the shown audit.
			objServer.GetInfo(ServerComm.GET_PDF, false, false, 0, 0, "", objServer.bAuditFromAudit);
			break;
		case ServerComm.GET_PDF:
			// offered only where the server has a PDF of the audit
			if (objServer.isResultOK() && CurrPage == Pages.PAGE_VIEW_AUDIT && objServer.strVodafonePdfUrl != null && objServer.strVodafonePdfUrl.length() > 0)
				AddButton(getString(R.string.DownloadPdf), v -> DownloadPdf());
			break;
		case ServerComm.GET_ALL_TASKS:
			if (Failed())
				break;
			// An empty task list ends with a message; the viewer opens only when there are tasks.
			if (objServer.arTasks.size() == 0) {
				Globals.ShowMessage(this, getString(R.string.NoTasks));
				break;
			}
			new TaskViewer().Initialize(objServer);
			break;
		case ServerComm.GET_OBJECTS_FOR_TASK:
			if (Failed())
				break;
			StartTaskAudit();
			break;
		case ServerComm.GET_TASK_FIELDS:
			if (Failed())
				break;
			// The task fields are followed by the users to assign, and the form appears only after
			// both have arrived.
			objServer.GetInfo(ServerComm.GET_USERS_FOR_TASK, false, false, 0, 0, "", false);
			break;
		case ServerComm.GET_USERS_FOR_TASK:
			if (Failed())
				break;
			InitNewTaskFields();
			ShowPage(Pages.PAGE_NEW_TASK);
			break;
		case ServerComm.CREATE_TASK:
			if (Failed())
				break;
			ShowPage(Pages.PAGE_OBJECTS);
			// After a task is created, the object list shows and the task list reloads.
			objServer.GetInfo(ServerComm.GET_ALL_TASKS, false, false, 0, 0, "", false);
			break;
		case ServerComm.GET_NEWS:
			if (Failed())
				break;
			ShowPage(Pages.PAGE_NEWS);
			break;
		case ServerComm.SEND_SUPPORT_TICKET:
			if (Failed())
				break;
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
		case ServerComm.GET_REPORT:
			// 10000 is the bins report requested by ShowObjects and ShowBins; its success shows
			// the bins page.
			if (nArg1 == 10000) {
				if (objServer.isResultOK())
					ShowPage(Pages.PAGE_BINS);
				else
					ShowError();
				break;
			}
			// Other non-zero report codes stop here. Only report 0, the dashboard run, goes on.
			if (nArg1 != 0)
				break;
			if (!objServer.isResultOK())
				ShowError();
			else if (objServer.GetActiveClient().bLoydsDashboard) {
				objServer.GetInfo(ServerComm.GET_MANAGERS_REPORTS, false, false, 0, 0, "", false);
				break;
			}
			// Also reached after an error, so the dashboard shows whatever did load.
			ShowPage(Pages.PAGE_DASHBOARD);
			break;
		case ServerComm.GET_MANAGERS_REPORTS:
			if (!objServer.isResultOK())
				ShowError();
			ShowPage(Pages.PAGE_DASHBOARD);
			break;
		case ServerComm.GET_NOT_COMPLETED_LOCATIONS:
			if (objServer.isResultOK())
				ShowNotCompletedLocations();
			else
				ShowError();
			break;
		case ServerComm.SEND_BIN_INFO:
			// The bin dialog closes whether or not the send worked.
			BarcodeReaderAssistant.Close();
			if (!objServer.isResultOK())
				ShowError();
			break;
		case ServerComm.GET_OBJECTS_FOR_QR:
			if (Failed())
				break;
			// StartAuditByQR decides whether the scanned code matches an object. Only then does a
			// new audit start.
			if (objServer.StartAuditByQR())
				OnNewAudit();
			else
				Toast.makeText(this, getString(R.string.InvalidQRCode), Toast.LENGTH_SHORT).show();
			break;
		case ServerComm.GET_INFO_FOR_LOCATION:
			if (Failed())
				break;
			ShowPage(Pages.PAGE_LOCATION_INFO);
			break;
		case ServerComm.GET_TAG_INFO:
			// There is no failure check here because OnTagInfo falls back to the offline tag list
			// itself.
			OnTagInfo();
			break;
		case ServerComm.GET_OBJECTS_FOR_TAG:
			if (Failed())
				break;
			OnTagObjects();
			break;
		case ServerComm.SEND_TAG_INFO:
			// The registration dialog closes whether or not the send worked.
			tagRegister.Close();
			if (objServer.isResultOK())
				Globals.ShowMessage(this, getString(R.string.TagRegistered));
			else
				ShowError();
			break;
		case ServerComm.SEND_TAG_BIN_WEIGHT:
			Globals.objEnterWeightOfTheBin.Close();
			OnTagResultSent();
			break;
		case ServerComm.SEND_NFC_CAF_RESULT:
			// the customer and object active before the tag's come back
			objServer.SetActiveClient(objServer.nActiveClientIndexLast);
			objServer.SetActiveObject(objServer.nActiveObjectIndexLast);
			OnTagResultSent();
			break;
		case ServerComm.SEND_TASK_LIST:
		// These sends only need the tag's form closed and a confirmation.
		case ServerComm.SEND_TAG_QUERY_RESULT:
		case ServerComm.SEND_NFC_VISIT_OR_AUDIT:
			OnTagResultSent();
			break;
		default:
			break;
		}
	}

	/** True, with the server's text shown, when the last request failed. */
	boolean Failed() {
		if (objServer.isResultOK())
			return false;
		ShowError();
		return true;
	}

	void ShowError() {
		Globals.ShowMessage(this, objServer.GetLastError());
	}

	// log-in

	void ShowLogin() {
		final EditText txtUser = AddEdit(getString(R.string.UserName), false);
		final EditText txtPassword = AddEdit(getString(R.string.Password), true);
		AddButton(getString(R.string.LogIn), v -> {
			// Sub-systems from an earlier log-in are cleared, so the page after log-in lists only
			// this user's.
			Globals.arSubSystems.clear();
			// each log-in starts from a fresh start's session
			objServer = new ServerManager(this, Globals.hndMain);
			objServer.LogIn(txtUser.getText().toString(), txtPassword.getText().toString(), 0);
		});
		AddButton(getString(R.string.ForgottenPassword), v -> {
			final EditText txtName = new EditText(this);
			txtName.setHint(R.string.UserName);
			txtName.setText(txtUser.getText());
			new AlertDialog.Builder(this).setTitle(R.string.ForgottenPassword).setView(txtName)
					.setPositiveButton(R.string.Send, (d, w) -> {
						// The name typed goes into strRecoverPassMail. ShowNewPasswordDialog then
						// compares the typed code with objServer.strRecoverPassCode before step 2.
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
					// The code is compared on the device, and a mismatch stops before any request.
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
				// The chosen sub-system is passed through Globals, not through the intent.
				Globals.subSystem = sub;
				startActivity(new Intent(this, WebViewActivity.class));
			});
		}
	}

	// customers

	void ShowClients() {
		AddButton(getString(R.string.Sync), v -> objServer.GetInfo(ServerComm.SYNC_DATA, false, false, 0, 0, "", false));
		AddButton(getString(R.string.Tasks), v -> {
			// Cleared, so this request carries no notified task, unlike the one ShowNotification
			// makes.
			objServer.curTaskNotify = null;
			objServer.GetInfo(ServerComm.GET_ALL_TASKS, false, false, 0, 0, "", false);
		});
		AddButton(getString(R.string.ScanQR), v -> ScanQR());
		for (int i = 0; i < objServer.arClients.length; i++) {
			// Copied into a final local so each button's lambda keeps its own index.
			final int nIndex = i;
			AddButton(objServer.arClients[i].strName, v -> {
				// The customer is made active before GET_OBJECTS, whose success shows its objects.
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
		AddButton(getString(R.string.Dashboard), v -> OpenDashboard());
		if (objServer.bBinsEnabled)
			AddButton(getString(R.string.Bins), v -> objServer.GetReport(10000));
		final ClientInfo client = objServer.GetActiveClient();
		// the cities without arCities' heading entry, each with its shown objects
		ArrayList<String> arCities = new ArrayList<String>();
		HashMap<String, List<String>> mapObjects = new HashMap<String, List<String>>();
		// Starts at 1 because entry 0 of arCities is not a city. For example, arCities [heading,
		// A, B] gives A the objects of GetObjectsByCity(0) and B those of GetObjectsByCity(1).
		for (int i = 1; i < client.arCities.size(); i++) {
			ArrayList<String> arNames = new ArrayList<String>();
			for (ObjectInfo o : objServer.GetObjectsByCity(i - 1))
				arNames.add(o.strName);
			arCities.add(client.arCities.get(i));
			mapObjects.put(client.arCities.get(i), arNames);
		}
		AddList(arCities, mapObjects).setOnChildClickListener((parent, v, nGroup, nChild, id) -> {
			// The clicked child is turned back into its index in arObjects, because
			// SetActiveObject takes an index.
			objServer.SetActiveObject(Arrays.asList(client.arObjects).indexOf(objServer.GetObjectByChildIndex(nGroup, nChild)));
			ShowPage(Pages.PAGE_OBJECT);
			return true;
		});
	}

	// QR codes and bins

	/** Asks the scanner for a QR code; onActivityResult hands its text to barAssist. */
	void ScanQR() {
		try {
			startActivityForResult(new Intent(ACTION_SCAN_QR).putExtra("SCAN_MODE", "QR_CODE_MODE"), REQUEST_QR_SCAN);
		} catch (ActivityNotFoundException e) {
			Globals.ShowMessage(this, e.getMessage());
		}
	}

	/** The scanned location's details (the asset's), as the server names them. */
	void ShowLocationInfo() {
		for (CustomAuditField caf : objServer.arInfoCafs) {
			AddText(caf.strLabel);
			AddText((String) caf.Value);
		}
	}

	/** The active customer's bins by hour on calBinsDate; the date's button chooses another day. */
	void ShowBins() {
		AddText(objServer.GetActiveClient().strName);
		AddButton(new SimpleDateFormat("yyyy-MM-dd").format(objServer.calBinsDate.getTime()), v -> {
			Calendar cal = objServer.calBinsDate;
			// DatePickerDialog counts months from 0, as Calendar.MONTH does, so the values pass
			// through unchanged.
			new DatePickerDialog(this, (view, nYear, nMonth, nDay) -> {
				// The new day is written into objServer.calBinsDate and report 10000 reloads.
				// OnResult then rebuilds the page for that day.
				objServer.calBinsDate.set(nYear, nMonth, nDay);
				objServer.GetReport(10000);
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
		});
		layoutMain.addView(Graphs.GetBinsTable(objServer.arBinIds, objServer.mapBinsHours));
	}

	// NFC tags

	TagRegisterCustom tagRegister;
	/** The form of a scanned tag's fields (OnTagResultSent closes it). */
	AlertDialog dlgTag;
	/** The tag a tag-started audit was made for: SEND_AUDIT names it whatever was scanned since. */
	NfcTagInfo tagOfAudit;
	/**
	 * The tag id string saved together with tagOfAudit.
	 */
	String strTagOfAudit;

	/** Android hands over a discovered tag: its id, in hex as the server writes tag numbers, is looked up (GET_TAG_INFO). */
	void OnTagIntent(Intent intent) {
		String strAction = intent.getAction();
		// Intents without a tag id or a tag action are ignored, such as task intents or the
		// launcher.
		byte[] arId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if (arId == null || !(NfcAdapter.ACTION_TAG_DISCOVERED.equals(strAction) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(strAction)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(strAction)))
			return;
		StringBuilder sb = new StringBuilder();
		// %02X prints each byte as two uppercase hex digits, so negative bytes print unsigned. For
		// example, bytes 0x04 and -94 give "04A2".
		for (byte b : arId)
			sb.append(String.format("%02X", b));
		objServer.strTagID = sb.toString();
		// GET_TAG_INFO fills a new one
		objServer.tagInfo = null;
		// The time is taken before the request, so it marks the scan rather than the reply.
		objServer.calTagScanTime = Calendar.getInstance();
		objServer.GetInfo(ServerComm.GET_TAG_INFO, false, false, 0, 0, "", false);
	}

	/** The tag's action; where the server did not answer (no error status), as the offline tag list has it. */
	void OnTagInfo() {
		if (!objServer.isResultOK()) {
			NfcTagInfo listed = objServer.mapNFCTags.get(objServer.strTagID);
			if (objServer.GetLastErrorType() != 0 || listed == null) {
				ShowError();
				return;
			}
			// Copied so the switch below runs the listed action even though the server gave none.
			listed.action = listed.action_backup;
			objServer.tagInfo = listed;
		}
		NfcTagInfo tag = objServer.tagInfo;
		switch (tag.action) {
		case REGISTER_TAG:
			// the dialog starts with the first customer's objects
			LoadTagCustomer(objServer.arClients[0].nId);
			break;
		case START_AUDIT:
			LoadTagCustomer(tag.nClientID);
			break;
		case CAF_SCAN:
			ShowTagCafs(tag);
			break;
		case VISIT_OR_AUDIT:
		case TRAINING_OR_VISIT:
			ShowVisitChoice(tag);
			break;
		case SHOW_TASK_LIST:
			// ShowTagForm checks the task list's controls, and send queues the list.
			ShowTagForm(tag.strTaskListName, tag.arTaskControls, () -> objServer.GetInfo(ServerComm.SEND_TASK_LIST, false, false, 0, 0, "", false));
			break;
		case COLLECTION_OR_WASH:
			Globals.objEnterWeightOfTheBin = new TagEnterWeightOfTheBin();
			Globals.objEnterWeightOfTheBin.Initialize(objServer);
			break;
		case ADD_TO_AUDIT:
			AddTagToAudit(tag);
			break;
		case END_ACTIVITY_START_QUERY:
			// the questions come as the tag's fields; the answers go as the server sends fields: [{K, V}]
			ShowTagForm(tag.strToShow, tag.arTagCafs, () -> {
				// The answers are rebuilt on every send, so a second press does not add duplicate
				// entries.
				tag.arAnswers = new JSONArray();
				try {
					for (CustomAuditField caf : tag.arTagCafs)
						tag.arAnswers.put(new JSONObject().put("K", caf.strLabel).put("V", caf.GetValue()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				objServer.GetInfo(ServerComm.SEND_TAG_QUERY_RESULT, false, false, 0, 0, "", false);
			});
			break;
		case NO_ACTION:
			// The server's text, when there is one, takes the place of the default.
			Globals.ShowMessage(this, tag.strToShow.length() > 0 ? tag.strToShow : getString(R.string.TagHasNoAction));
			break;
		default:
			Globals.ShowMessage(this, tag.strToShow);
			break;
		}
	}

	/** The tag's flow goes on with customer nClientID active, its objects loaded (GET_OBJECTS_FOR_TAG where they are not). */
	void LoadTagCustomer(int nClientID) {
		ClientInfo c = objServer.GetClientByID(nClientID);
		if (c == null) {
			Globals.ShowMessage(this, getString(R.string.TagObjectNotFound));
			return;
		}
		// The customer is marked active by id. Its objects are fetched only when missing, and the
		// result then continues in OnTagObjects.
		objServer.MarkClientByClientId(nClientID);
		if (c.arObjects == null)
			objServer.GetClientObjectsParam(ServerComm.GET_OBJECTS_FOR_TAG);
		else
			OnTagObjects();
	}

	/** The actions that need the customer's objects: the registration dialog and the tag's audit. */
	void OnTagObjects() {
		NfcTagInfo tag = objServer.tagInfo;
		switch (tag.action) {
		case REGISTER_TAG:
			// the dialog's customers, as arClients orders them
			objServer.arClientNames.clear();
			for (ClientInfo c : objServer.arClients)
				objServer.arClientNames.add(c.strName);
			tagRegister = new TagRegisterCustom();
			tagRegister.Initialize(objServer);
			break;
		case START_AUDIT:
			// ShowVisitChoice set action to START_AUDIT, but TRAINING_OR_VISIT remains in
			// action_backup, so it still marks a training start.
			if (objServer.StartAuditByTag(tag.action_backup == ServerManager.TagActions.TRAINING_OR_VISIT))
				OnNewAudit(true);
			else
				Globals.ShowMessage(this, getString(R.string.TagObjectNotFound));
			break;
		default:
			break;
		}
	}

	/**
	 * The fields of the tag's sublocation to fill, photos too. The sublocation, its fields and the
	 * objects are those the log-in loaded for offline use. SEND_NFC_CAF_RESULT queues them, after
	 * the tags scanned before, with the tag's object active for the while.
	 */
	void ShowTagCafs(final NfcTagInfo tag) {
		// The offline list's placement takes the place of the location and sublocation the server
		// sent.
		NfcTagInfo listed = objServer.mapNFCTags.get(objServer.strTagID);
		if (listed != null) {
			tag.nLocationID = listed.nLocationID;
			tag.nSubLocationID = listed.nSubLocationID;
		}
		tag.arTagCafs = objServer.mapCafsToSubLocation.get(tag.nSubLocationID);
		// Without fields for the sublocation there is nothing to fill, so nothing is sent.
		if (tag.arTagCafs == null) {
			Globals.ShowMessage(this, getString(R.string.NoTagFields));
			return;
		}
		for (CustomAuditField caf : tag.arTagCafs)
			caf.arFilePhotImg = new ArrayList<File>();
		tag.calTagScanTime = objServer.calTagScanTime;
		ShowTagForm(tag.strLabel, tag.arTagCafs, () -> {
			// The active indices are saved before SetActiveTagObject changes them; the
			// SEND_NFC_CAF_RESULT handler restores them.
			objServer.nActiveClientIndexLast = objServer.nActiveClientIndex;
			objServer.nActiveObjectIndexLast = objServer.nActiveObjectIndex;
			if (objServer.SetActiveTagObject()) {
				// a form closed unsent does not count as the tag scanned before
				objServer.arScannedTags.add(tag);
				objServer.GetInfo(ServerComm.SEND_NFC_CAF_RESULT, false, false, 0, 0, "", false);
			} else
				Globals.ShowMessage(this, getString(R.string.TagObjectNotFound));
		});
	}

	/** A visit (queued as SEND_NFC_VISIT_OR_AUDIT), or the audit of the tag's object: a training audit for TRAINING_OR_VISIT. */
	void ShowVisitChoice(final NfcTagInfo tag) {
		boolean bTraining = tag.action == ServerManager.TagActions.TRAINING_OR_VISIT;
		new AlertDialog.Builder(this).setTitle(bTraining ? R.string.TrainingOrVisit : R.string.VisitOrAudit)
				.setPositiveButton(bTraining ? R.string.TrainingAudit : R.string.NewAudit, (d, w) -> {
					// After this switch, OnTagObjects starts the audit once the customer's objects
					// are loaded.
					tag.action = ServerManager.TagActions.START_AUDIT;
					LoadTagCustomer(tag.nClientID);
				})
				.setNegativeButton(R.string.Visit, (d, w) -> {
					// The choice is sent as the text "visit".
					objServer.visit_or_audit = "visit";
					objServer.GetInfo(ServerComm.SEND_NFC_VISIT_OR_AUDIT, false, false, 0, 0, "", false);
				}).show();
	}

	/** ADD_TO_AUDIT: the tag joins the equipment of the audit form shown (AuditNFCs). */
	void AddTagToAudit(NfcTagInfo tag) {
		// Allowed only while the new-audit form is on screen. Any other page, a viewed audit
		// included, refuses the tag.
		if (CurrPage != Pages.PAGE_NEW_AUDIT) {
			Globals.ShowMessage(this, getString(R.string.TagNoAuditOpen));
			return;
		}
		AuditInfo audit = objServer.GetActiveAudit(true);
		// Created on first use; later tags are appended.
		if (audit.arTagEquipment == null)
			audit.arTagEquipment = new ArrayList<NfcTagInfo>();
		audit.arTagEquipment.add(tag);
		Globals.ShowMessage(this, tag.strToShow);
	}

	/** A dialog of the tag's fields; Send stops at the first field left wrong, else runs send. */
	void ShowTagForm(String strTitle, final ArrayList<CustomAuditField> arFields, final Runnable send) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (CustomAuditField caf : arFields)
			layout.addView(caf.GetView(true, "", false));
		Button btnSend = new Button(this);
		btnSend.setText(R.string.Send);
		btnSend.setOnClickListener(v -> {
			for (CustomAuditField caf : arFields) {
				if (!caf.CheckValue()) {
					Globals.ShowMessage(this, caf.strLabel + caf.strValueError);
					return;
				}
			}
			send.run();
		});
		layout.addView(btnSend);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		// Each form replaces dlgTag, so OnTagResultSent closes only the newest one.
		dlgTag = new AlertDialog.Builder(this).setTitle(strTitle).setView(scroll).show();
	}

	/** A tag's result saved (or queued): its form closes. */
	void OnTagResultSent() {
		// On failure the form stays open, so the input is not lost.
		if (!objServer.isResultOK()) {
			ShowError();
			return;
		}
		if (dlgTag != null)
			dlgTag.dismiss();
		Globals.ShowMessage(this, getString(R.string.TagResultSaved));
	}

	// tasks

	/** The actions TaskViewer ("CompleteTask", "TaskStartAudit") and NotificationActivity ("ShowViewer") start this activity with. */
	void OnTaskIntent(Intent intent) {
		String strAction = intent.getAction();
		// An intent without an action, or with any other action, does nothing here.
		if ("CompleteTask".equals(strAction))
			MarkTaskCompleted(objServer.GetActiveTask());
		else if ("TaskStartAudit".equals(strAction)) {
			// the task's customer, with its objects loaded, then StartTaskAudit
			objServer.MarkClientByClientId(objServer.GetActiveTask().nClientID);
			objServer.GetInfo(ServerComm.GET_OBJECTS_FOR_TASK, false, false, 0, 0, "", false);
		} else if ("ShowViewer".equals(strAction))
			ShowNotification(intent.getStringExtra("NotificationMessage"));
	}

	/** Queues the task's URL_MARK_TASK packet (NewStatus 3 = completed) for BackgroundCommService, as NotificationActivity.SignOff does. */
	void MarkTaskCompleted(TaskInfo task) {
		ArrayList<CommPacket> listPackets = new ArrayList<>();
		// Built directly as a queued packet rather than as a ServerComm request.
		CommPacket packetMarkTaskComplete = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_MARK_TASK, CommPacket.PacketType.PT_TASK);
		packetMarkTaskComplete.arData.add(new HttpData("TaskID", HttpData.DataType.DT_TEXT, "" + task.nId));
		packetMarkTaskComplete.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
		// Every value is posted as text.
		packetMarkTaskComplete.arData.add(new HttpData("NewStatus", HttpData.DataType.DT_TEXT, "" + 3));
		listPackets.add(packetMarkTaskComplete);
		try {
			// A failure to save is only logged, and the user sees nothing.
			AuditFIFO.SaveToFile(listPackets, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A new audit of the active task's object, which completes the task when it is sent. */
	void StartTaskAudit() {
		TaskInfo task = objServer.GetActiveTask();
		ClientInfo c = objServer.GetActiveClient();
		// When arObjects is null the loop ends at once and the not-found message shows.
		for (int i = 0; c.arObjects != null && i < c.arObjects.length; i++) {
			if (c.arObjects[i].nId == task.nObjectID) {
				objServer.SetActiveObject(i);
				objServer.ResetData();
				objServer.curTaskForAudit = task;
				OnNewAudit();
				return;
			}
		}
		Globals.ShowMessage(this, getString(R.string.TaskObjectNotFound));
	}

	/** The notification's message: the news, or the task with id TaskID in the task list. */
	void ShowNotification(String strMessage) {
		try {
			JSONObject jsonMessage = new JSONObject(strMessage);
			// Action is compared ignoring case. Any other message is taken as a task message and
			// must carry TaskID.
			if (jsonMessage.has("Action") && jsonMessage.getString("Action").compareToIgnoreCase("NewsNotify") == 0) {
				objServer.GetInfo(ServerComm.GET_NEWS, false, false, 0, 0, "", false);
				return;
			}
			// A TaskInfo holding only the id, which the task list load that follows uses.
			objServer.curTaskNotify = new TaskInfo();
			objServer.curTaskNotify.nId = jsonMessage.getInt("TaskID");
			objServer.GetInfo(ServerComm.GET_ALL_TASKS, false, false, 0, 0, "", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The new-task form of the active object: its fields (GET_TASK_FIELDS), then the users to assign it to. */
	public void NewTask() {
		// -1 leaves no existing task active while the new one is made.
		objServer.SetActiveTask(-1);
		objServer.GetInfo(ServerComm.GET_TASK_FIELDS, false, false, 0, 0, "", false);
	}

	/** The form's own fields, sent as they are named: the assignee and, where the object has areas, the target and area. */
	void InitNewTaskFields() {
		// Rebuilt on every load, so fields of an earlier form are dropped.
		objServer.arCTFsToSend = new ArrayList<CustomTaskField>();
		CustomTaskField assignee = new CustomTaskField(CustomTaskField.Types.TYPE_DROPDOWN, getString(R.string.Assignee), objServer.mapUsersForTask, false);
		assignee.strValueName = "AssigneeUserID";
		// The assignee defaults to the user who is logged in.
		assignee.Value = "" + objServer.nUserId;
		objServer.arCTFsToSend.add(assignee);

		ClientInfo c = objServer.GetActiveClient();
		ObjectInfo o = objServer.GetActiveObject();
		// The object's targets take the place of the customer's when it has its own.
		TwoWayHashmap<Integer, String> mapTargets = o.mapMultiTargets != null ? o.mapMultiTargets : c.mapMultiTargets;
		if (c.bHaveMultiTargets && mapTargets != null && o.mapRiskAreas != null) {
			TwoWayHashmap<Integer, String> mapTargetsSelect = new TwoWayHashmap<Integer, String>();
			// Key 0 is the no-choice entry, and the real target ids follow in the map's order.
			mapTargetsSelect.put(0, "--- " + getString(R.string.Select) + " ---");
			for (Integer nTarget : mapTargets.keySet())
				mapTargetsSelect.put(nTarget, mapTargets.get(nTarget));
			CustomTaskField target = new CustomTaskField(CustomTaskField.Types.DOUBLE_DROPDOWN, getString(R.string.Region), null, null, false);
			target.InitDoubleSpinner(mapTargetsSelect, o.mapRiskAreas, getString(R.string.Area));
			target.strValueName = "TargetID";
			target.strValue2Name = "AreaID";
			objServer.arCTFsToSend.add(target);
		}
	}

	/** The form; rebuilt after a photo, keeping what was typed and chosen. */
	void ShowNewTask() {
		TaskInfo task = objServer.GetActiveObject().newTaskInfo;
		AddText(objServer.GetActiveObject().strName);
		// Each field's current value is passed back in, so a rebuild after a photo keeps it.
		for (CustomTaskField f : objServer.arCTFsToSend)
			layoutMain.addView(f.GetView(true, (String) f.Value, true, true));
		for (CustomTaskGroupView group : task.arGroupViews) {
			// Hidden groups and hidden fields are left out. A field shows under the group whose id
			// it carries.
			if (group.bHidden)
				continue;
			layoutMain.addView(group.GetView(true));
			for (CustomTaskField f : task.arTaskCafs) {
				if (f.nGroupID == group.nGroupID && !f.bIsHidden)
					layoutMain.addView(f.GetView(true, (String) f.Value, true, true));
			}
		}
		// The count of photos attached so far; every new photo rebuilds the page.
		AddText(getString(R.string.PhotosTaken, task.arFilePhotImg.size()));
		AddButton(getString(R.string.AttachPhoto), v -> TakePhoto(REQUEST_TASK_PHOTO));
		AddButton(getString(R.string.Save), v -> SaveNewTask());
	}

	/** Asks the camera for a photo into a new photoFile; onActivityResult takes it on nRequestCode. */
	void TakePhoto(int nRequestCode) {
		CheckForPermissions();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no camera app the method returns without a message.
		if (intent.resolveActivity(getPackageManager()) == null)
			return;
		try {
			photoFile = createImageFile();
		} catch (IOException e) {
			Globals.ShowMessage(this, e.getMessage());
			return;
		}
		// The file goes to the camera as a content URI through the app's FileProvider authority,
		// with read access granted.
		Uri photoURI = FileProvider.getUriForFile(this, "com.dsi.q3check.provider", photoFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, nRequestCode);
	}

	/** Stops at the first required field left empty; else CREATE_TASK sends the form and its photos. */
	void SaveNewTask() {
		// The form's own fields come first, then the task's, so the first failing field in that
		// order is the one reported.
		ArrayList<CustomTaskField> arFields = new ArrayList<CustomTaskField>(objServer.arCTFsToSend);
		arFields.addAll(objServer.GetActiveObject().newTaskInfo.arTaskCafs);
		for (CustomTaskField f : arFields) {
			if (!f.CheckValue()) {
				Globals.ShowMessage(this, f.strLabel + f.strValueError);
				return;
			}
		}
		objServer.GetInfo(ServerComm.CREATE_TASK, false, false, 0, 0, "", false);
	}

	// news

	/** Loads the news of the user's customers and shows them (also for a "NewsNotify" notification). */
	public void OpenNews() {
		objServer.GetInfo(ServerComm.GET_NEWS, false, false, 0, 0, "", false);
	}

	void ShowNews() {
		// Items show in arNews order, each as three plain lines.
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
			// Subject and message are stored on objServer, where SEND_SUPPORT_TICKET takes them.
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
		// The build's address is used when the log-in gave no WSAddress.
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

	/** Once, on resume or on a page shown, the notice that BackgroundCommService's version check found a newer version. */
	void ShowVersionDialog() {
		if (!Globals.bShowVersionDialog)
			return;
		// Cleared before showing, so the notice appears once each time the flag is set.
		Globals.bShowVersionDialog = false;
		Globals.ShowMessage(this, getString(R.string.NewVersionAvailable));
	}

	// dashboard of the active customer

	/** The customer whose dashboard filters objServer holds. */
	int nDashboardClientId = -1;

	/** Runs the dashboard's reports; the first time for a customer its filters start anew. */
	void OpenDashboard() {
		if (objServer.GetActiveClient().nId != nDashboardClientId) {
			nDashboardClientId = objServer.GetActiveClient().nId;
			InitDashboard();
			objServer.bInitDashboard = true;
		}
		// Report 0 is the dashboard run, which OnResult turns into the dashboard page.
		objServer.GetReport(0);
	}

	/**
	 * Drops what another customer's dashboard left and adds the filters every dashboard starts
	 * with: month, year and audit type (the managers' line too where the customer has one).
	 */
	void InitDashboard() {
		ClientInfo c = objServer.GetActiveClient();
		// Every dashboard-derived field goes back to empty, null or -1, so no chart, table or
		// filter of another customer survives.
		objServer.arReports.clear();
		objServer.filters = new ArrayList<DashboardFilter>();
		objServer.mapReportFilters = null;
		objServer.arObjectTypes = new ArrayList<String>();
		objServer.mapROMsFilter = null;
		objServer.mapROMLocationsFilter = null;
		objServer.arDatePeriods = null;
		objServer.bHaveDatePeriods = false;
		objServer.nDatePeriod = -1;
		objServer.objSantanderV3TableData = null;
		objServer.arSantanderV3ReportsData = null;
		objServer.objParliamentV2DashData = null;
		objServer.amazonTable1Data = null;
		objServer.objManagersDashboardData = null;
		objServer.dbCleaningLevelScore = 0;

		ArrayList<String> ar = new ArrayList<String>();
		ar.add("--- " + getString(R.string.DashMonth) + " ---");
		for (int i = 1; i <= 12; i++)
			ar.add(Globals.GetMonthByNumber(i));
		// Base 0 posts entry i as i, so entry 3 posts 3, the third month.
		AddDashboardFilter("Month", ar, true, 0);

		ar = new ArrayList<String>();
		ar.add("--- " + getString(R.string.Year) + " ---");
		// Years run from 2014 to the current year. Base 2013 makes entry 1 post 2014 and entry 2
		// post 2015.
		for (int i = 2014; i <= Calendar.getInstance().get(Calendar.YEAR); i++)
			ar.add("" + i);
		AddDashboardFilter("Year", ar, true, 2013);

		// posted as the audit type: 0 self, 1 joint, 2 client
		ar = new ArrayList<String>();
		ar.add("--- " + getString(R.string.AuditType) + " ---");
		// Custom names take the place of the defaults, looked up by type bit 1, 2 and 4.
		ar.add(c.mapAuditTypesNames.containsKey(1) ? c.mapAuditTypesNames.get(1) : getString(R.string.SelfAudits));
		ar.add(c.mapAuditTypesNames.containsKey(2) ? c.mapAuditTypesNames.get(2) : getString(R.string.JointAudits));
		if (c.bHaveClientOption)
			ar.add(c.mapAuditTypesNames.containsKey(4) ? c.mapAuditTypesNames.get(4) : getString(R.string.ClientAudits));
		// Base -1 makes entry 1 post 0, entry 2 post 1 and entry 3 post 2.
		AddDashboardFilter("JointFilter", ar, true, -1);

		// the managers' lines come with the customer's dashboard-manager-filter config
		if (c.bLoydsDashboard) {
			try {
				// The config value is a JSON array of line names. A missing key or bad JSON leaves
				// the filter out because the exception is dropped.
				JSONArray jsonLines = new JSONArray(c.mapClientConfig.get("dashboard-manager-filter"));
				ar = new ArrayList<String>();
				ar.add("--- " + getString(R.string.ManagerLine) + " ---");
				for (int i = 0; i < jsonLines.length(); i++)
					ar.add(jsonLines.getString(i));
				DashboardFilter f = AddDashboardFilter("ManagerLineFilter", ar, false, 0);
				f.isStringValueType = true;
				// Choosing a line resets these two filters to entry 0 (see AddFilter).
				f.arFiltersToReset.add("ManagerFilter");
				f.arFiltersToReset.add("ManagerLocationsFilter");
			} catch (Exception e) {
			}
		}
	}

	/** A filter whose entry 0 means none chosen; a numeric one posts entry i as i + nBase. */
	DashboardFilter AddDashboardFilter(String strName, ArrayList<String> arValues, boolean bNumeric, int nBase) {
		// Filters are kept in objServer.filters in the order added, which is the order
		// ShowDashboard shows them.
		DashboardFilter f = new DashboardFilter(objServer, strName, "", bNumeric, nBase);
		f.SetValues(arValues);
		objServer.filters.add(f);
		return f;
	}

	/** The filters, then the report cards in their order, each report's own filters above it. */
	void ShowDashboard() {
		AddText(objServer.GetActiveClient().strName);
		for (DashboardFilter f : objServer.filters)
			AddFilter(f);
		// Report types whose filters are already shown. Several cards of one type get their
		// filters once, above the first card.
		ArrayList<Integer> arFiltered = new ArrayList<Integer>();
		for (CReport r : objServer.arReports) {
			if (objServer.mapReportFilters != null && objServer.mapReportFilters.containsKey(r.nReportType) && !arFiltered.contains(r.nReportType)) {
				arFiltered.add(r.nReportType);
				for (DashboardFilter f : objServer.mapReportFilters.get(r.nReportType))
					AddFilter(f);
			}
			// Card views outlive pages. One still attached to an old layout must be detached
			// first, because addView throws for a view that already has a parent.
			if (r.view.getParent() != null)
				((ViewGroup) r.view.getParent()).removeView(r.view);
			// charts and gauges fill their card, which therefore needs a height
			layoutMain.addView(r.view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					HasChart(r.view) ? Globals.height / 2 : LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Searches the view tree depth first. One chart anywhere in a card gives the card a fixed
	 * height.
	 */
	static boolean HasChart(View v) {
		if (v instanceof BarChart || v instanceof PieChart || v instanceof LineChart || v instanceof SeekArc)
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (HasChart(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	/** A dropdown of filter f; choosing another entry runs the dashboard again with it. */
	void AddFilter(final DashboardFilter f) {
		if (f.strLabel != null && f.strLabel.length() > 0)
			AddText(f.strLabel);
		Spinner sp = new Spinner(this);
		sp.setTag(f.strFilterName);
		sp.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, f.arValues));
		// The preset position is set before the listener is attached.
		sp.setSelection(f.nSelectedIndex);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A spinner reports its preset position once it is laid out. Comparing with
				// nSelectedIndex stops that report from running the reports again.
				if (position == f.nSelectedIndex)
					return;
				f.nSelectedIndex = position;
				// The dependent filters named by this one go back to entry 0, no choice.
				for (String strName : f.arFiltersToReset) {
					if (objServer.DoesFilterExists(strName))
						objServer.GetFilterByName(strName).nSelectedIndex = 0;
				}
				// Every report runs again with the new choices, and OnResult rebuilds the page.
				objServer.GetReport(0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		layoutMain.addView(sp);
	}

	/** The locations behind a bar of not completed audits; each name lost the row number that kept it apart. */
	void ShowNotCompletedLocations() {
		ArrayList<String> ar = new ArrayList<String>();
		int i = 0;
		for (Map.Entry<String, String> e : objServer.mapNotCompletedLocations.entrySet())
			ar.add(e.getKey().substring(("" + i++).length()) + ": " + e.getValue());
		new AlertDialog.Builder(this).setTitle(R.string.NotCompletedAudits).setItems(ar.toArray(new String[0]), null)
				.setPositiveButton("OK", null).show();
	}

	void ShowObject() {
		AddText(objServer.GetActiveObject().strName);
		AddButton(getString(R.string.NewAudit), v -> {
			objServer.ResetData();
			OnNewAudit();
		});
		AddButton(getString(R.string.Audits), v -> objServer.GetInfo(ServerComm.GET_AUDITS, false, false, 0, 0, "", false));
		AddButton(getString(R.string.NewTask), v -> NewTask());
	}

	// past audits

	/** objServer.arAudits: those of the active object, or those the dashboard lists (isAuditsListed). */
	void ShowAudits() {
		if (!isAuditsListed)
			AddText(objServer.GetActiveObject().strName);
		ArrayList<String> arItems = new ArrayList<String>();
		for (AuditInfo a : objServer.arAudits) {
			// The object name is looked up per audit because a dashboard list spans objects; an
			// unknown id shows blank.
			ObjectInfo o = objServer.GetObjectByID(a.nObjectId);
			arItems.add(a.strDate + "  " + (o == null ? "" : o.strName) + "  " + FormatScore(a.dbScore));
		}
		ArrayList<String> arHeaders = new ArrayList<String>();
		arHeaders.add(getString(R.string.Audits));
		HashMap<String, List<String>> mapItems = new HashMap<String, List<String>>();
		mapItems.put(arHeaders.get(0), arItems);
		// One group holds every audit, so the child index is the audit's index in arAudits.
		AddList(arHeaders, mapItems).setOnChildClickListener((parent, v, nGroup, nChild, id) -> {
			OpenAudit(objServer.GetAuditByChildIndex(nChild));
			return true;
		});
	}

	/** Shows audit a of arAudits read-only; its questions load into its object. */
	void OpenAudit(AuditInfo a) {
		objServer.SetActiveAudit(a.nId);
		ClientInfo client = objServer.GetActiveClient();
		// The audit's object becomes active so its questions load into it. Without a match the
		// active object stays as it was.
		for (int i = 0; i < client.arObjects.length; i++) {
			if (client.arObjects[i].nId == a.nObjectId)
				objServer.SetActiveObject(i);
		}
		objServer.GetInfo(ServerComm.GET_AUDIT_INFO, false, false, 0, 0, "", false);
	}

	void DownloadPdf() {
		final String strUrl = objServer.strVodafonePdfUrl;
		// Named by the audit id, so audit 57 is saved as audit_57.pdf. The message names the file
		// under the cache directory.
		final String strFile = "audit_" + objServer.GetActiveAudit(false).nId + ".pdf";
		// The download runs off the UI thread, and its message is posted back with runOnUiThread.
		new Thread(() -> {
			final boolean bSaved = Globals.downloadFile(strUrl, strFile);
			runOnUiThread(() -> Globals.ShowMessage(this, bSaved ? getString(R.string.PdfSaved) + " " + new File(getCacheDir(), strFile).getPath() : getString(R.string.PdfNotSaved)));
		}).start();
	}

	static String FormatScore(double dbScore) {
		// Shows up to two decimals without trailing zeros and always with a dot. For example,
		// 87.456 gives "87.46%" and 90.0 gives "90%".
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(dbScore) + "%";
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

	/**
	 * The same as AddText, but into the given layout instead of layoutMain.
	 */
	TextView AddText(LinearLayout layout, String strText) {
		TextView tv = new TextView(this);
		tv.setText(strText);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		layout.addView(tv);
		return tv;
	}

	EditText AddEdit(String strHint, String strText) {
		return AddEdit(layoutMain, strHint, strText);
	}

	EditText AddEdit(LinearLayout layout, String strHint, String strText) {
		EditText et = new EditText(this);
		et.setHint(strHint);
		et.setText(strText);
		et.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		layout.addView(et);
		return et;
	}

	static String Text(EditText et) {
		// Reads a view that does not exist yet as empty. InitializeNewAuditLayout relies on this
		// before the form's first build.
		return et == null ? "" : et.getText().toString();
	}

	static String ValueOf(CustomAuditField caf) {
		// A field without a value reads as empty text.
		return caf.Value == null ? "" : caf.Value.toString();
	}

	/** The position of nValue among a dropdown's values arValues; the first where it is not among them. */
	static int PositionOf(int[] arValues, int nValue) {
		// Returns 0, the first entry, when nValue is missing or arValues is null. For example,
		// [-1, 5, 9] with 9 gives 2.
		int nPosition = 0;
		for (int i = 0; arValues != null && i < arValues.length; i++) {
			if (arValues[i] == nValue)
				nPosition = i;
		}
		return nPosition;
	}

	/** A two-level list of headers and their items, all open, as tall as its rows. */
	ExpandableListView AddList(List<String> arHeaders, HashMap<String, List<String>> mapItems) {
		ExpandableListView list = new ExpandableListView(this) {
			@Override
			protected void onMeasure(int nWidthSpec, int nHeightSpec) {
				// inside the page's ScrollView
				super.onMeasure(nWidthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
			}
		};
		list.setAdapter(new ExpandableListAdapter(this, arHeaders, mapItems));
		// Every group is expanded at once, so all rows count in the height.
		for (int i = 0; i < arHeaders.size(); i++)
			list.expandGroup(i);
		layoutMain.addView(list);
		return list;
	}

	Button AddButton(String strText, View.OnClickListener l) {
		return AddButton(layoutMain, strText, l);
	}

	Button AddButton(LinearLayout layout, String strText, View.OnClickListener l) {
		Button b = new Button(this);
		b.setText(strText);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		b.setOnClickListener(l);
		layout.addView(b);
		return b;
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	/** Starts a new audit of the active object, which its starter has made ready (ResetData first): its questions, then the form. */
	public void OnNewAudit() {
		OnNewAudit(false);
	}

	/** As OnNewAudit; bByTag: the audit is made for the scanned tag, which SEND_AUDIT then names. */
	void OnNewAudit(boolean bByTag) {
		// The tag is saved now because later scans replace objServer.tagInfo.
		bAuditByTag = bByTag;
		if (bByTag) {
			tagOfAudit = objServer.tagInfo;
			strTagOfAudit = objServer.strTagID;
		}
		// A new audit never continues another area; OnAuditSent sets this flag only when the user
		// asks.
		Globals.bContinueAuditWithAnotherArea = false;
		// offline, an object whose questions the log-in loaded (it keeps their area fields) opens
		// from them as the log-in saved them (offline_data), so no audit starts with another's
		// answers; the audit sent waits in the queue until the server answers
		ObjectInfo obj = objServer.GetActiveObject();
		if (Globals.bOfflineMode && obj.arAreaCafs != null) {
			try (ObjectInputStream is = new ObjectInputStream(openFileInput("offline_data"))) {
				ServerManager saved = (ServerManager) is.readObject();
				// The saved state is read by the current active indices. The offline file must
				// therefore hold the customers and objects in the same order as arClients now.
				ObjectInfo loaded = saved.arClients[objServer.nActiveClientIndex].arObjects[objServer.nActiveObjectIndex];
				obj.arqGroups = loaded.arqGroups;
				objServer.arAreaCafs = loaded.arAreaCafs;
				objServer.mapCafFunctions = saved.mapCafFunctions;
			} catch (Exception e) {
				Globals.ShowMessage(this, e.getMessage());
				// A read failure shows its message and opens no form.
				return;
			}
			ShowPage(Pages.PAGE_NEW_AUDIT);
		} else
			objServer.GetInfo(ServerComm.GET_QUESTIONS, false, false, 0, 0, "", false);
	}

	// the audit form: a new audit, or a past one read-only

	QuestionGroup[] arNewAuditGroups;
	/** The form's calculated fields by source and its area fields, which an audit opened from the form replaces. */
	Map<Integer, CustomAuditField> mapNewAuditCafFunctions;
	ArrayList<CustomAuditField> arNewAuditAreaCafs;
	TextView tvMark;
	CustomAuditField cafLocation, cafTargetArea;
	Spinner spinPerformedBy;
	ArrayList<Integer> arPerformedBy = new ArrayList<Integer>();
	EditText txtAccompaniedBy, txtSignedBy, txtNote, txtEmail;

	/**
	 * Builds the active object's form into layoutMain: a new audit (isNew) or the active audit
	 * read-only. bRefresh rebuilds it keeping what was entered (the fields, the answers, the groups
	 * made active).
	 */
	public void InitializeNewAuditLayout(boolean isNew, boolean bRefresh) {
		ObjectInfo obj = objServer.GetActiveObject();
		ClientInfo client = objServer.GetActiveClient();
		// Typed text is read from the old views before removeAllViews drops them. A fresh build
		// then throws it away.
		String[] arTyped = { Text(txtAccompaniedBy), Text(txtSignedBy), Text(objServer.txtSelfSignedComment), Text(txtNote), Text(txtEmail) };
		// The performed-by choice is read the same way; it is 0 when there is no earlier spinner.
		int nPerformedBy = bRefresh && spinPerformedBy != null ? spinPerformedBy.getSelectedItemPosition() : 0;
		if (!bRefresh)
			arTyped = new String[] { "", "", "", "", "" };
		layoutMain.removeAllViews();
		AddText(obj.strName).setTypeface(null, Typeface.BOLD);
		if (isNew) {
			// The form's groups and field maps are kept here; RestoreNewAudit puts them back after
			// an audit opened from the form.
			arNewAuditGroups = obj.arqGroups;
			// A copy, so replacing objServer.mapCafFunctions for a viewed audit leaves the form's
			// map intact.
			mapNewAuditCafFunctions = new LinkedHashMap<Integer, CustomAuditField>(objServer.mapCafFunctions);
			arNewAuditAreaCafs = objServer.arAreaCafs;
			// An empty placeholder until UpdateMark fills it at the end of the build.
			tvMark = AddText("");
			AddAuditPlace(obj, client, bRefresh);
			// the object's fields start empty on each new audit; the area's come with the questions
			for (CustomAuditField caf : obj.arCafs)
				layoutMain.addView(caf.GetView(true, bRefresh ? ValueOf(caf) : "", bRefresh));
			for (int i = 0; objServer.arAreaCafs != null && i < objServer.arAreaCafs.size(); i++) {
				CustomAuditField caf = objServer.arAreaCafs.get(i);
				// a tag's audit starts with the values the tag was registered with, a dropdown's by its code
				Integer nTagValue = caf != null && bAuditByTag && tagOfAudit.mapAreaCafCodes != null ? tagOfAudit.mapAreaCafCodes.get(caf.GetID()) : null;
				// For example, tag code 7 on a dropdown with values [0, 3, 7] sets Value "2",
				// while a field without options takes "7".
				if (nTagValue != null)
					caf.Value = "" + (caf.arrayOptionValues == null ? nTagValue : PositionOf(caf.arrayOptionValues, nTagValue));
				if (caf != null)
					layoutMain.addView(caf.GetView(true, ValueOf(caf), bRefresh));
			}
			// a customer with copied groups: each group after the first has its additional information, sent paired with it
			if (!bRefresh) {
				// Built only on a fresh form. A rebuild reuses the same EditTexts, so their text
				// survives.
				objServer.arAdditionalTextFields = client.bHaveCopiedGroups ? new ArrayList<EditText>() : null;
				for (int i = 1; client.bHaveCopiedGroups && i < obj.arqGroups.length; i++) {
					EditText et = new EditText(this);
					et.setHint(R.string.AdditionalInformation);
					objServer.arAdditionalTextFields.add(et);
				}
			}
		} else {
			AuditInfo audit = objServer.GetActiveAudit(false);
			AddText(audit.strDate + "  " + FormatScore(audit.dbScore));
		}

		// Inactive groups are skipped, as they are in the mark and in the send checks.
		for (QuestionGroup g : obj.arqGroups) {
			if (!g.bIsActive)
				continue;
			TextView tvGroup = AddText(g.strName);
			tvGroup.setTextColor(Color.WHITE);
			tvGroup.setBackgroundResource(R.drawable.group_back);
			for (QuestionInfo q : g.arQuestion)
				AddQuestion(q, obj, isNew, bRefresh);
			int nGroup = Arrays.asList(obj.arqGroups).indexOf(g);
			// Group k > 0 gets field k - 1, one for each group after the first.
			if (isNew && objServer.arAdditionalTextFields != null && nGroup > 0)
				layoutMain.addView(objServer.arAdditionalTextFields.get(nGroup - 1));
		}

		if (isNew) {
			AddPerformedBy(obj, client, nPerformedBy, bRefresh);
			txtAccompaniedBy = client.bHaveAccompaniedBy ? AddEdit(getString(R.string.AccompaniedBy), arTyped[0]) : null;
			// Reset before the config check, so a customer without signing leaves both null and
			// OnSendAudit skips the signature.
			txtSignedBy = null;
			objServer.txtSelfSignedComment = null;
			if (client.mapClientConfig.containsKey("add_text_to_sign")) {
				txtSignedBy = AddEdit(getString(R.string.SignedBy), arTyped[1]);
				AddSignature(bRefresh);
				objServer.txtSelfSignedComment = AddEdit(getString(R.string.SignComment), arTyped[2]);
			}
			txtNote = AddEdit(getString(R.string.Note), arTyped[3]);
			txtEmail = AddEdit(getString(R.string.EmailToSend), arTyped[4]);
			txtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			AddPhotoButton(layoutMain, R.string.AttachAuditPhoto, objServer.arFilePhotImg);
			AddButton(getString(R.string.Send), v -> OnSendAudit());
			// The mark is worked out last, after every question's answer is back on screen.
			UpdateMark();
		} else {
			AuditInfo audit = objServer.GetActiveAudit(false);
			// A viewed audit shows only the stored values that are not empty.
			if (audit.strSignedBy.length() > 0)
				AddText(getString(R.string.SignedBy) + ": " + audit.strSignedBy);
			if (audit.strSelfSignedComment.length() > 0)
				AddText(getString(R.string.SignComment) + ": " + audit.strSelfSignedComment);
			if (audit.arGroupScores != null) {
				AddText(getString(R.string.GroupScores));
				for (String strScore : audit.arGroupScores)
					AddText(strScore);
			}
			if (audit.arImageUrls.size() > 0) {
				AddText(getString(R.string.Images));
				for (String strUrl : audit.arImageUrls)
					AddText(strUrl);
			}
		}
	}

	/** The photos a photo being taken joins: a question's arQuestionImages or the audit's objServer.arFilePhotImg. */
	ArrayList<File> arPhotosTaken;

	/** A button taking photos into arPhotos through the camera, at most 15, as CustomAuditField.AddPhotos does for a field. */
	void AddPhotoButton(LinearLayout layout, int nText, final ArrayList<File> arPhotos) {
		AddButton(layout, getString(nText), v -> {
			// More than 14 means 15 photos are already taken, which is the limit.
			if (arPhotos.size() > 14) {
				Toast.makeText(this, getString(R.string.MaxPhotos), Toast.LENGTH_SHORT).show();
				return;
			}
			// The target list is set when the button is pressed, so onActivityResult adds to the
			// list of the button pressed last.
			arPhotosTaken = arPhotos;
			TakePhoto(REQUEST_AUDIT_PHOTO);
		});
	}

	/** The signer's strokes, kept through a rebuild, and the plain view they are drawn on. */
	Path pathSignature;
	Paint paintSignature;
	View viewSignature;

	/** The signer's signature under "Signed by", drawn with a finger. */
	void AddSignature(boolean bRefresh) {
		// A rebuild keeps the strokes; a fresh form starts with an empty signature.
		if (!bRefresh || pathSignature == null)
			pathSignature = new Path();
		paintSignature = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintSignature.setStyle(Paint.Style.STROKE);
		paintSignature.setStrokeWidth(3 * Globals.density);
		viewSignature = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				// The same Path is drawn here and saved later, so the saved image matches the
				// screen.
				canvas.drawPath(pathSignature, paintSignature);
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				// the page does not scroll while the signer draws
				getParent().requestDisallowInterceptTouchEvent(true);
				// A down event starts a new stroke. Every other event, moves and up included,
				// extends it with a straight segment.
				if (e.getAction() == MotionEvent.ACTION_DOWN)
					pathSignature.moveTo(e.getX(), e.getY());
				else
					pathSignature.lineTo(e.getX(), e.getY());
				// invalidate makes onDraw show the new segment.
				invalidate();
				return true;
			}
		};
		viewSignature.setBackgroundColor(Color.LTGRAY);
		// A quarter of the screen height, across the full width.
		layoutMain.addView(viewSignature, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.height / 4));
	}

	/** The signature drawn, as a PNG under index 0 of objServer.mapFileSignImg (SendImages posts it as Type 2). */
	boolean SaveSignature() {
		// Sized to the view, so stroke coordinates map one to one onto the bitmap.
		Bitmap bmp = Bitmap.createBitmap(viewSignature.getWidth(), viewSignature.getHeight(), Bitmap.Config.ARGB_8888);
		// Only the strokes are drawn. The gray background is a property of the view, so the saved
		// bitmap stays transparent behind them.
		new Canvas(bmp).drawPath(pathSignature, paintSignature);
		try {
			File f = File.createTempFile("SIGN_", ".png", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
			FileOutputStream out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// A new map every time, so only the latest signature goes with the audit.
			objServer.mapFileSignImg = new HashMap<String, File>();
			objServer.mapFileSignImg.put("0", f);
			return true;
		} catch (IOException e) {
			Globals.ShowMessage(this, e.getMessage());
			return false;
		}
	}

	/** Back from an audit opened from the form (bAuditFromAudit): the form's groups, calculated fields and area fields again. */
	void RestoreNewAudit() {
		// Cleared first, so a later back from the form itself does not restore again.
		objServer.bAuditFromAudit = false;
		objServer.GetActiveObject().arqGroups = arNewAuditGroups;
		objServer.mapCafFunctions = mapNewAuditCafFunctions;
		objServer.arAreaCafs = arNewAuditAreaCafs;
	}

	/**
	 * Where a new audit is made: the location (its last audits for a customer that shows them), the
	 * target and area, and the audit date of a customer that asks for one.
	 */
	void AddAuditPlace(ObjectInfo obj, ClientInfo client, boolean bRefresh) {
		// The audit being made; the location, target and area choices write into it.
		final AuditInfo audit = objServer.GetActiveAudit(true);
		if (obj.mapCustomLocation != null) {
			// Built once per fresh form and reused on rebuilds, so its listener and choice stay.
			if (!bRefresh || cafLocation == null) {
				TwoWayHashmap<Integer, String> mapLocations = new TwoWayHashmap<Integer, String>();
				// -1 is the no-choice entry, the same value as the audit's unset location.
				mapLocations.put(-1, "--- " + getString(R.string.Select) + " ---");
				for (Map.Entry<Integer, String> e : obj.mapCustomLocation.entrySet())
					mapLocations.put(e.getKey(), e.getValue());
				final CustomAuditField caf = new CustomAuditField(CustomAuditField.Types.TYPE_DROPDOWN, getString(R.string.Location), mapLocations, false);
				caf.SetOnItemSelected(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
						// The spinner reports its preset position on build, which matches and
						// returns. Only a real change rebuilds, and the rebuild shows the new
						// location's last audits.
						if (caf.arrayOptionValues[i] == audit.nLocationsId)
							return;
						audit.nLocationsId = caf.arrayOptionValues[i];
						InitializeNewAuditLayout(true, true);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				cafLocation = caf;
			}
			// a location set before the form (a scanned code) shows chosen
			layoutMain.addView(cafLocation.GetView(true, "" + PositionOf(cafLocation.arrayOptionValues, audit.nLocationsId), bRefresh));
		}
		// the last audits of the location; each label opens its audit
		if (client.bHaveSantanderFunctionallity && objServer.mapSantanderAuditInfo != null && objServer.mapSantanderAuditInfo.get(audit.nLocationsId) != null
				&& objServer.mapSantanderAuditInfo.get(audit.nLocationsId).length > 0) {
			AddText(getString(R.string.LastAudits));
			for (AuditInfo a : objServer.mapSantanderAuditInfo.get(audit.nLocationsId)) {
				CustomAuditField caf = new CustomAuditField(CustomAuditField.Types.STATIC_TEXT, a.strDate + "  " + FormatScore(a.dbScore), null, null, false);
				caf.nFunctionality = CustomAuditField.CAF_Functionalities.SANTANDER_VIEW_AUDIT_ON_CLICK;
				// constValue carries the id of the audit the click opens.
				caf.constValue = a.nId;
				layoutMain.addView(caf.GetView(true, "", false));
			}
		}
		// A fresh form forgets the old dropdown so it is built anew.
		cafTargetArea = bRefresh ? cafTargetArea : null;
		if (client.bHaveMultiTargets && obj.mapRiskAreas != null) {
			TwoWayHashmap<Integer, String> mapTargets = obj.mapMultiTargets != null ? obj.mapMultiTargets : client.mapMultiTargets;
			if (Globals.bContinueAuditWithAnotherArea) {
				// the target stays that of the audit before; its area was chosen
				AddText(getString(R.string.Region) + ": " + mapTargets.get(audit.nMultitargetID));
				AddText(getString(R.string.Area) + ": " + obj.mapRiskAreas.get(audit.nMultitargetID).get(audit.nRiskAreaId));
			} else {
				// a target and area set before the form (a scanned tag's) show chosen: built as on a
				// rebuild, the dropdown takes the target's position; the area is chosen after
				int nTarget = 0;
				if (cafTargetArea == null) {
					TwoWayHashmap<Integer, String> mapChoice = new TwoWayHashmap<Integer, String>();
					mapChoice.put(0, "--- " + getString(R.string.Select) + " ---");
					for (Map.Entry<Integer, String> e : mapTargets.entrySet())
						mapChoice.put(e.getKey(), e.getValue());
					cafTargetArea = new CustomAuditField(CustomAuditField.Types.DOUBLE_DROPDOWN, getString(R.string.Region), mapChoice, false);
					cafTargetArea.InitDoubleSpinner(mapChoice, obj.mapRiskAreas, getString(R.string.Area));
					// Only a target the object has areas for is preset. For example, target 12 at
					// position 3 of the dropdown gives nTarget 3.
					if (obj.mapRiskAreas.containsKey(audit.nMultitargetID))
						nTarget = PositionOf(cafTargetArea.arrayOptionValues, audit.nMultitargetID);
				}
				layoutMain.addView(cafTargetArea.GetView(true, "" + nTarget, bRefresh || nTarget > 0));
				if (nTarget > 0)
					cafTargetArea.spinControlChild.setSelection(Math.max(0, new ArrayList<Integer>(obj.mapRiskAreas.get(audit.nMultitargetID).keySet()).indexOf(audit.nRiskAreaId)));
			}
		}
		if (client.mapDailyAuditDate != null) {
			// Kept on the customer across rebuilds so the chosen date stays.
			if (!bRefresh || client.cafDate == null) {
				client.cafDate = new CustomAuditField(CustomAuditField.Types.DATE_TIME, getString(R.string.AuditDate), null, null, false);
				client.cafDate.contextParent = this;
				// Both the date and the time are asked.
				client.cafDate.bChooseTime = true;
			}
			layoutMain.addView(client.cafDate.GetView(true, "", bRefresh));
		}
	}

	/** A question with its answer, fields, comment and remedial action; read-only unless isNew. */
	void AddQuestion(final QuestionInfo q, ObjectInfo obj, final boolean isNew, boolean bRefresh) {
		final LinearLayout layoutQuestion = new LinearLayout(this);
		layoutQuestion.setOrientation(LinearLayout.VERTICAL);
		// Added to the page first and then filled; everything for the question goes into this
		// layout.
		layoutMain.addView(layoutQuestion);
		q.tvQuestion = new TextView(this);
		q.tvQuestion.setText(q.strText);
		q.tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeMedium);
		layoutQuestion.addView(q.tvQuestion);
		if (q.arStaticText != null) {
			for (String strLine : q.arStaticText)
				AddText(layoutQuestion, strLine);
		}

		// each field sits in its own holder, where show_below / show_above add or remove it
		final ArrayList<LinearLayout> arHolders = new ArrayList<LinearLayout>();
		if (q.IsTextQuestion()) {
			// On a rebuild the text typed so far is saved before the old EditText is replaced.
			if (q.questEditText != null)
				q.strAnswer = q.questEditText.getText().toString();
			q.questEditText = new EditText(this);
			q.questEditText.setHint(R.string.Answer);
			q.questEditText.setText(q.strAnswer == null ? "" : q.strAnswer);
			// Read-only for a viewed audit.
			q.questEditText.setEnabled(isNew);
			layoutQuestion.addView(q.questEditText);
		} else {
			q.questRadioGroup = new ExtendedRadioGroup(this);
			// At most six buttons to a row.
			q.questRadioGroup.setMaxInRow(6);
			// slot i answers code i + 1; where the type has an N/A code, it is the last slot
			int nSlots = q.GetAnswersNumber(q.eAnswerTypeQuestion);
			boolean bHasNA = q.GetNAAnswerNumber(q.eAnswerTypeQuestion) == nSlots;
			// For example, 5 slots with N/A number 5: slots 0 to 3 answer codes 1 to 4, and slot 4
			// is N/A.
			for (int i = 0; i < nSlots; i++) {
				RadioButton rb;
				if (bHasNA && i == nSlots - 1) {
					// hide_not_available leaves out the N/A slot, the last one, by ending the loop
					// there.
					if (q.mapQuestionConfig.containsKey("hide_not_available"))
						break;
					rb = new RadioButton(this);
					q.SetRadioButtonNA(rb, getResources(), q.eAnswerTypeQuestion);
				} else
					rb = q.GetRadioButton(i, getResources());
				rb.setId(generateViewId());
				// a locked question keeps its answer
				rb.setEnabled(isNew && (q.LockOnAnswer == 0 || q.nAnswer == 0));
				q.questRadioGroup.addButtons(rb);
			}
			// The stored answer is checked again, so a rebuild shows it.
			if (q.nAnswer > 0)
				q.questRadioGroup.checkAt(q.nAnswer - 1);
			q.questRadioGroup.setEnabled(isNew);
			q.questRadioGroup.setOnCheckedChangeListener((ViewGroup group, RadioButton rbChanged) -> {
				// Recomputed from the checked button's position: button k, counted from 0, gives
				// answer k + 1. With none checked the answer stays 0.
				q.nAnswer = 0;
				for (int i = 0; i < q.questRadioGroup.getRadioButtonCount(); i++) {
					if (q.questRadioGroup.getRadioButtonAt(i) == rbChanged && rbChanged.isChecked())
						q.nAnswer = i + 1;
				}
				// Answers that do not count (N/A, none, or no intensities) give intensity 0.
				q.answeredIntensity = IsScored(q) ? q.arIntensities[q.nAnswer - 1] : 0;
				// A locking question disables all its buttons after the first answer.
				for (int i = 0; q.LockOnAnswer != 0 && i < q.questRadioGroup.getRadioButtonCount(); i++)
					q.questRadioGroup.getRadioButtonAt(i).setEnabled(false);
				// Each field shows or hides in its own holder for the new answer. The holders line
				// up with arQuestionCafs by index.
				for (int i = 0; i < q.arQuestionCafs.size(); i++)
					q.arQuestionCafs.get(i).OnAnswerChecked(q, arHolders.get(i), 0, isNew);
				UpdateMark();
			});
			layoutQuestion.addView(q.questRadioGroup);
		}

		// The holders are added in arQuestionCafs order, which the listener above relies on.
		for (CustomAuditField caf : q.arQuestionCafs) {
			LinearLayout holder = new LinearLayout(this);
			holder.setOrientation(LinearLayout.VERTICAL);
			layoutQuestion.addView(holder);
			arHolders.add(holder);
			// oil rows are kept in lists that each build adds to: a rebuild shows the rows built before, as typed
			if (caf.bOilCheck && bRefresh && caf.GetLayoutField() != null) {
				caf.RemoveFromParent();
				holder.addView(caf.GetLayoutField());
			} else {
				if (caf.bOilCheck)
					caf.ResetAnswer();
				holder.addView(caf.GetView(isNew, ValueOf(caf), bRefresh));
			}
			// Applied once at build time, so fields show or hide for the stored answer.
			caf.OnAnswerChecked(q, holder, 0, isNew);
		}
		// a new audit starts on the question's default answer
		if (isNew && !bRefresh && q.DefaultAnswerCode > 0 && !q.IsTextQuestion())
			q.questRadioGroup.getRadioButtonAt(q.DefaultAnswerCode - 1).performClick();

		if (isNew) {
			// Passing the old EditText's text keeps it through a rebuild.
			q.Comment = AddEdit(layoutQuestion, getString(R.string.Comment), Text(q.Comment));
			q.RemedialAction = AddEdit(layoutQuestion, getString(R.string.RemedialAction), Text(q.RemedialAction));
			// the red-select choice goes with answers at or below the object's rule
			if (obj.arRedSelect != null && obj.arRedSelect.size() > 0) {
				// The old choice is read before the spinner is replaced; it is 0 on the first
				// build.
				int nSelected = q.RedSelect == null || q.RedSelect.spinner == null ? 0 : q.RedSelect.spinner.getSelectedItemPosition();
				q.RedSelect = new CustomField();
				q.RedSelect.spinner = new Spinner(this);
				q.RedSelect.spinner.setAdapter(new SpinnerAdapter(this, R.layout.simple_spinner_style, obj.arRedSelect));
				q.RedSelect.spinner.setSelection(nSelected);
				layoutQuestion.addView(q.RedSelect.spinner);
			}
			AddPhotoButton(layoutQuestion, R.string.AttachAnswerPhoto, q.arQuestionImages);
		} else {
			// A viewed audit shows its stored comment, remedial action and choice as plain lines,
			// leaving empty ones out.
			for (String strLine : new String[] { q.strComment, q.strRemedialAction, q.strRedSelect }) {
				if (strLine != null && strLine.length() > 0)
					AddText(layoutQuestion, strLine);
			}
			for (String strUrl : q.arImageUrl)
				AddText(layoutQuestion, strUrl);
		}
	}

	/** Who performed the audit, with the fields the object asks for that choice, and a training mark. */
	void AddPerformedBy(ObjectInfo obj, ClientInfo client, int nSelected, boolean bRefresh) {
		LinearLayout row = new LinearLayout(this);
		layoutMain.addView(row);
		TextView tvLabel = AddText(row, getString(R.string.PerformedBy));
		// Weights 40 and 60 split the row between the label and the dropdown.
		tvLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 40f));
		spinPerformedBy = new Spinner(this);
		spinPerformedBy.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 60f));
		// Fills arPerformedBy in the same order as the names, so position i stands for type code
		// arPerformedBy.get(i).
		ArrayList<String> arNames = PerformedByOptions(obj, client);
		// a new form starts on the object's default choice
		if (!bRefresh && arPerformedBy.contains(obj.default_performed_by_option))
			nSelected = arPerformedBy.indexOf(obj.default_performed_by_option);
		spinPerformedBy.setAdapter(new SpinnerAdapter(this, R.layout.simple_spinner_style, arNames));
		// A position beyond the current options falls back to 0.
		final int nShown = nSelected < arPerformedBy.size() ? nSelected : 0;
		spinPerformedBy.setSelection(nShown);
		// another choice rebuilds the form with its fields
		spinPerformedBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
				// The spinner reports nShown once on build. Only a different position rebuilds the
				// form.
				if (i != nShown)
					InitializeNewAuditLayout(true, true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		row.addView(spinPerformedBy);
		// The fields tied to the chosen type show under the row. For example, choosing joint (code
		// 2) shows mapPerfomedByCafs.get(2).
		if (obj.mapPerfomedByCafs != null && obj.mapPerfomedByCafs.containsKey(arPerformedBy.get(nShown))) {
			for (CustomAuditField caf : obj.mapPerfomedByCafs.get(arPerformedBy.get(nShown)))
				layoutMain.addView(caf.GetView(true, bRefresh ? ValueOf(caf) : "", bRefresh));
		}
		if (client.mapClientConfig.containsKey("enableTrainingAudit")) {
			// Built on a fresh form and reused on rebuilds, so the tick stays.
			if (!bRefresh || objServer.cafTrainingAudit == null) {
				objServer.cafTrainingAudit = new CustomAuditField(CustomAuditField.Types.CHECK_BOX, getString(R.string.TrainingAudit), null, null, false);
				objServer.cafTrainingAudit.nFunctionality = CustomAuditField.CAF_Functionalities.CHECHKBOX_TRAINING_AUDIT;
			}
			// a training audit starts with the mark set
			boolean bMarked = !bRefresh && objServer.GetActiveAudit(true).bTraining;
			layoutMain.addView(objServer.cafTrainingAudit.GetView(true, bRefresh ? ValueOf(objServer.cafTrainingAudit) : bMarked ? "1" : "", bRefresh || bMarked));
		}
	}

	/**
	 * The audit types the user may perform: IsJoint 1 self, 2 joint, 3 client (allowed-type bits 1,
	 * 2, 4), then the custom ones by their code, the object's where it has them, else the customer's.
	 */
	ArrayList<String> PerformedByOptions(ObjectInfo obj, ClientInfo client) {
		int[] arDefaults = { R.string.PerformedSelf, R.string.PerformedJoint, R.string.PerformedClient };
		ArrayList<String> arNames = new ArrayList<String>();
		arPerformedBy.clear();
		// Type i + 1 needs bit 1 << i: bit 1 for self, 2 for joint and 4 for client, and 0 allows
		// every type. For example, 5 allows self and client, giving codes [1, 3].
		for (int i = 0; i < 3; i++) {
			int nBit = 1 << i;
			if (objServer.nAllowedAuditTypes != 0 && (objServer.nAllowedAuditTypes & nBit) == 0)
				continue;
			// The name comes from the object first, then the customer, then the built-in string.
			String strName = obj.mapAuditTypesNames.get(nBit);
			if (strName == null)
				strName = client.mapAuditTypesNames.get(nBit);
			arNames.add(strName != null ? strName : getString(arDefaults[i]));
			arPerformedBy.add(i + 1);
		}
		// Custom types come after the built-in ones, under their own codes.
		LinkedHashMap<Integer, String> mapAdditional = obj.mapAdditionalAuditTypes != null ? obj.mapAdditionalAuditTypes : client.mapAdditionalAuditTypes;
		if (mapAdditional != null) {
			for (Map.Entry<Integer, String> e : mapAdditional.entrySet()) {
				arNames.add(e.getValue());
				arPerformedBy.add(e.getKey());
			}
		}
		return arNames;
	}

	/** An answer counts when its code has an intensity and is not the N/A code. */
	static boolean IsScored(QuestionInfo q) {
		// For example, with 5 intensities and N/A number 5, answers 1 to 4 count while 5 and 0 do
		// not.
		return !q.IsTextQuestion() && q.arIntensities != null && q.nAnswer > 0 && q.nAnswer <= q.arIntensities.length
				&& q.nAnswer != q.GetNAAnswerNumber(q.eAnswerTypeQuestion);
	}

	/**
	 * Each active group's mark, each custom score and the audit's score so far, in percent: the
	 * answered intensities over the highest intensities of the questions they answer. The score
	 * shows as a whole number where the object rounds it.
	 */
	void UpdateMark() {
		ObjectInfo obj = objServer.GetActiveObject();
		double dbGot = 0, dbMax = 0;
		// each custom score's answered and highest intensities, summed as a group's
		double[][] arScoreSums = new double[obj.arQuestionScoresInfo.size()][2];
		for (QuestionGroup g : obj.arqGroups) {
			if (!g.bIsActive)
				continue;
			double dbGroupGot = 0, dbGroupMax = 0;
			for (QuestionInfo q : g.arQuestion) {
				if (IsScored(q)) {
					// Only questions that count add to either sum, so an N/A answer leaves the
					// percentage unchanged. For example, answered intensities 3 and 5 against
					// highest intensities 5 and 5 give 8/10 = 80%.
					dbGroupGot += q.answeredIntensity;
					dbGroupMax += q.maxIntensity;
					for (int i = 0; i < arScoreSums.length; i++) {
						if (obj.arQuestionScoresInfo.get(i).arQuestions.contains(q.nId)) {
							arScoreSums[i][0] += q.answeredIntensity;
							arScoreSums[i][1] += q.maxIntensity;
						}
					}
				}
			}
			// A group with nothing counted gets 0 (see Percent).
			g.dbMark = Percent(dbGroupGot, dbGroupMax);
			dbGot += dbGroupGot;
			dbMax += dbGroupMax;
		}
		for (int i = 0; i < arScoreSums.length; i++)
			obj.arQuestionScoresInfo.get(i).dbScore = Percent(arScoreSums[i][0], arScoreSums[i][1]);
		double dbScore = Percent(dbGot, dbMax);
		// Math.round rounds halves up, so 79.5 shows as 80%.
		tvMark.setText(getString(R.string.Score) + ": " + FormatScore(obj.round_total_score != 0 ? Math.round(dbScore) : dbScore));
	}

	static double Percent(double dbGot, double dbMax) {
		// Gives 0 instead of dividing by zero when nothing counts.
		return dbMax > 0 ? dbGot / dbMax * 100 : 0;
	}

	/** The score stays out of the way while a text field is being typed in. */
	public void SetMarkView(boolean bShow) {
		// tvMark is null before the first form is built.
		if (tvMark != null)
			tvMark.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	/** Checks the form's fields, fills the audit from the form and queues it (SEND_AUDIT). */
	void OnSendAudit() {
		ObjectInfo obj = objServer.GetActiveObject();
		// A copy, so adding the other fields leaves obj.arCafs unchanged.
		ArrayList<CustomAuditField> arCafs = new ArrayList<CustomAuditField>(obj.arCafs);
		// the performed-by fields shown and the area fields
		int nPerformedWith = arPerformedBy.get(spinPerformedBy.getSelectedItemPosition());
		if (obj.mapPerfomedByCafs != null && obj.mapPerfomedByCafs.containsKey(nPerformedWith))
			arCafs.addAll(obj.mapPerfomedByCafs.get(nPerformedWith));
		for (int i = 0; objServer.arAreaCafs != null && i < objServer.arAreaCafs.size(); i++) {
			// Null entries are skipped, as they are in the form.
			if (objServer.arAreaCafs.get(i) != null)
				arCafs.add(objServer.arAreaCafs.get(i));
		}
		for (QuestionGroup g : obj.arqGroups) {
			// Only the fields of active groups are checked, so hidden groups do not block the
			// send.
			if (g.bIsActive) {
				for (QuestionInfo q : g.arQuestion)
					arCafs.addAll(q.arQuestionCafs);
			}
		}
		for (CustomAuditField caf : arCafs) {
			// The first failing field stops the send, and its label and error text are shown.
			if (!caf.CheckValue()) {
				Globals.ShowMessage(this, caf.strLabel + caf.strValueError);
				return;
			}
		}
		String strEmail = txtEmail.getText().toString().trim();
		// An empty address is allowed; only a typed one is checked.
		if (strEmail.length() > 0 && !Globals.ValidateEmails(strEmail)) {
			Globals.ShowMessage(this, getString(R.string.InvalidEmail));
			return;
		}
		// an answer the object's rules name needs its comment, its remedial action and, for required_images_answer_types, a photo of it
		for (QuestionGroup g : obj.arqGroups) {
			if (!g.bIsActive)
				continue;
			for (QuestionInfo q : g.arQuestion) {
				// A missing photo is reported in place of a missing comment or remedial action,
				// and a missing comment before a missing remedial action.
				int nMissing = Missing(obj.mapRequiredComments, q, q.Comment) ? R.string.CommentRequired : Missing(obj.mapRequiredRemedial, q, q.RemedialAction) ? R.string.RemedialRequired : 0;
				IntIntPair p = obj.mapRequiredPictures == null ? null : obj.mapRequiredPictures.get(q.nAnswerTypeQuestion);
				// For example, the rule {nValue 3, nValueOption -1} asks for a photo on answers 1
				// and 2, where signum(answer - 3) is -1.
				if (p != null && q.nAnswer > 0 && Integer.signum(q.nAnswer - p.nValue) == p.nValueOption && q.arQuestionImages.isEmpty())
					nMissing = R.string.AnswerPhotoRequired;
				if (nMissing != 0) {
					Globals.ShowMessage(this, getString(nMissing, q.strText));
					return;
				}
			}
		}
		// The signature is saved only when it has strokes, and a failed save stops the send.
		if (txtSignedBy != null && !pathSignature.isEmpty() && !SaveSignature())
			return;

		AuditInfo audit = objServer.GetActiveAudit(true);
		audit.nPerformedWith = nPerformedWith;
		audit.strNote = txtNote.getText().toString();
		if (txtSignedBy != null)
			audit.strSignedBy = txtSignedBy.getText().toString();
		if (txtAccompaniedBy != null)
			audit.strAccompaniedBy = txtAccompaniedBy.getText().toString();
		if (cafTargetArea != null) {
			String strTarget = cafTargetArea.GetValue(), strArea = cafTargetArea.GetValue2();
			// Target 0 is the no-choice entry and sets nothing. The area is read only together
			// with a target.
			if (strTarget.length() > 0 && Integer.parseInt(strTarget) > 0) {
				audit.nMultitargetID = Integer.parseInt(strTarget);
				if (strArea.length() > 0)
					audit.nRiskAreaId = Integer.parseInt(strArea);
			}
		}
		for (QuestionGroup g : obj.arqGroups) {
			for (QuestionInfo q : g.arQuestion) {
				// Text answers are taken from their fields now, because typing does not update
				// strAnswer.
				if (g.bIsActive && q.IsTextQuestion())
					q.strAnswer = q.questEditText.getText().toString();
			}
		}
		if (bAuditByTag) {
			// Puts back the tag the audit was started for, which later scans may have replaced.
			objServer.tagInfo = tagOfAudit;
			objServer.strTagID = strTagOfAudit;
		}
		objServer.strEmailToSend = strEmail;
		// The end time is the device's local clock at the moment of sending.
		objServer.strAuditEnded = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		objServer.GetInfo(ServerComm.SEND_AUDIT, false, false, 0, 0, "", false);
	}

	/** True where mapRule (answer type to answer code) names q's answer and et is left empty. */
	static boolean Missing(Map<Integer, Integer> mapRule, QuestionInfo q, EditText et) {
		// For example, the rule {type 4 to code 1} makes a type-4 question answered 1 with an
		// empty comment count as missing, while answer 2 does not. A type absent from the rule
		// gives null, which never equals the answer.
		return mapRule != null && Integer.valueOf(q.nAnswer).equals(mapRule.get(q.nAnswerTypeQuestion)) && Text(et).length() == 0;
	}

	/** After the send: an object audited by area may go on with another area of the same target. */
	void OnAuditSent() {
		ObjectInfo obj = objServer.GetActiveObject();
		// The object page shows first, and the dialog opens over it.
		ShowPage(Pages.PAGE_OBJECT);
		// Offered only when the object's config allows it and the last target,
		// Globals.nMultitargetID, has areas.
		if (obj.mapAuditConfig.containsKey("continue_audit_with_other_area") && obj.mapRiskAreas != null && obj.mapRiskAreas.containsKey(Globals.nMultitargetID)) {
			new AlertDialog.Builder(this).setMessage(R.string.ContinueWithAnotherArea).setCancelable(false)
					.setPositiveButton(R.string.Yes, (d, w) -> {
						// Set before the request, so the next form shows the fixed target and
						// area.
						Globals.bContinueAuditWithAnotherArea = true;
						objServer.GetInfo(ServerComm.GET_STARTED_AREAS, false, false, 0, 0, "", false);
					})
					.setNegativeButton(R.string.No, null).show();
			return;
		}
		Globals.ShowMessage(this, getString(R.string.AuditQueued));
	}

	/** The target's areas not started yet (GET_STARTED_AREAS); the one chosen adds its questions. */
	void ShowOtherAreas() {
		final ObjectInfo obj = objServer.GetActiveObject();
		final AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.Area).create();
		LinearLayout layoutAreas = new LinearLayout(this);
		layoutAreas.setOrientation(LinearLayout.VERTICAL);
		for (final Map.Entry<Integer, String> area : obj.mapRiskAreas.get(Globals.nMultitargetID).entrySet()) {
			// An area whose id is in arUncompletedObjectAreas counts as started and is left out.
			boolean bStarted = false;
			for (int n : objServer.arUncompletedObjectAreas)
				bStarted |= n == area.getKey();
			if (bStarted)
				continue;
			Button btn = new Button(this);
			btn.setText(area.getValue());
			btn.setOnClickListener(v -> {
				dlg.dismiss();
				AuditInfo audit = objServer.GetActiveAudit(true);
				audit.nMultitargetID = Globals.nMultitargetID;
				audit.nRiskAreaId = area.getKey();
				// The tag kept in Globals.tmpTagInfo becomes the active tag again for the added
				// questions.
				objServer.tagInfo = Globals.tmpTagInfo;
				// Reset before the request. After the questions load, the result handler hides the
				// groups below the value this field then holds.
				objServer.nAddedAreaStartGroup = 0;
				objServer.GetInfo(ServerComm.GET_QUESTIONS_FOR_CURRENT_AUDIT, false, false, 0, 0, "", false);
			});
			layoutAreas.addView(btn);
		}
		// With no area left, the continuation ends with a message.
		if (layoutAreas.getChildCount() == 0) {
			Globals.bContinueAuditWithAnotherArea = false;
			Globals.ShowMessage(this, getString(R.string.NoOtherArea));
			return;
		}
		dlg.setView(layoutAreas);
		dlg.show();
	}

	public void CheckForPermissions() {
		// Runtime permissions exist from API 23 on; earlier versions grant them at install.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
	}

	public File createImageFile() throws IOException {
		// The timestamp starts the name and createTempFile adds a unique suffix, so two photos
		// taken within one second do not collide.
		String strStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return File.createTempFile("JPEG_" + strStamp + "_", ".jpg", dir);
	}
}
