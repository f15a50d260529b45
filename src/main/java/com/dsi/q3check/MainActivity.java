package com.dsi.q3check;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.q3check.DataModels.NewsInfo;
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
import com.dsi.q3check.custom.Tasks.TaskViewer;
import com.dsi.q3check.custom.TwoWayHashmap;
import com.dsi.q3check.custom.DashboardFilter;
import com.dsi.q3check.custom.GUI.SeekArc;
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
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * The app's one screen: each page is built in code into layoutMain. Every ServerComm result
 * comes back to OnResult through Globals.hndMain as Message{what = operation, arg1}.
 */
public class MainActivity extends Activity {

	public static enum Pages {
		PAGE_LOGIN, PAGE_SUBSYSTEMS, PAGE_CLIENTS, PAGE_OBJECTS, PAGE_NEW_AUDIT, PAGE_VIEW_AUDITS, PAGE_DASHBOARD, PAGE_NEW_TASK, PAGE_NEWS, PAGE_SUPPORT, PAGE_LOCATION_INFO, PAGE_BINS
	}

	/** A dropdown shown under a question (the red-select choice). */
	public static class CustomField implements Serializable {
		public transient Spinner spinner;
	}

	public static int nCustomFieldsWidth;

	/** Request code of the camera taking a photo for the new task. */
	static final int REQUEST_TASK_PHOTO = 15605;
	/** Request code of the scanner reading a QR code; it answers the text read in the extra SCAN_RESULT. */
	static final int REQUEST_QR_SCAN = 15602;
	static final String ACTION_SCAN_QR = "com.dsi.q3check.SCAN_QR";
	/** Request code of the camera taking a photo of a rejected bin (BarcodeReaderAssistant). */
	static final int REQUEST_BIN_PHOTO = 15603;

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
		OnTaskIntent(getIntent());
	}

	/** singleTop: TaskViewer and NotificationActivity come back to this activity here. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		OnTaskIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_TASK_PHOTO:
			if (resultCode == RESULT_OK) {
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
		default:
			break;
		}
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
		switch (CurrPage) {
		case PAGE_CLIENTS:
		case PAGE_SUBSYSTEMS:
			ShowPage(Pages.PAGE_LOGIN);
			break;
		case PAGE_LOGIN:
			super.onBackPressed();
			break;
		case PAGE_BINS:
		case PAGE_DASHBOARD:
			ShowPage(Pages.PAGE_OBJECTS);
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
		case ServerComm.GET_ALL_TASKS:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			if (objServer.arTasks.size() == 0) {
				Globals.ShowMessage(this, getString(R.string.NoTasks));
				break;
			}
			new TaskViewer().Initialize(objServer);
			break;
		case ServerComm.GET_OBJECTS_FOR_TASK:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			StartTaskAudit();
			break;
		case ServerComm.GET_TASK_FIELDS:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			objServer.GetInfo(ServerComm.GET_USERS_FOR_TASK, false, false, 0, 0, "", false);
			break;
		case ServerComm.GET_USERS_FOR_TASK:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			InitNewTaskFields();
			ShowPage(Pages.PAGE_NEW_TASK);
			break;
		case ServerComm.CREATE_TASK:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			ShowPage(Pages.PAGE_OBJECTS);
			objServer.GetInfo(ServerComm.GET_ALL_TASKS, false, false, 0, 0, "", false);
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
		case ServerComm.GET_REPORT:
			if (nArg1 == 10000) {
				if (objServer.isResultOK())
					ShowPage(Pages.PAGE_BINS);
				else
					ShowError();
				break;
			}
			if (nArg1 != 0)
				break;
			if (!objServer.isResultOK())
				ShowError();
			else if (objServer.GetActiveClient().bLoydsDashboard) {
				objServer.GetInfo(ServerComm.GET_MANAGERS_REPORTS, false, false, 0, 0, "", false);
				break;
			}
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
			BarcodeReaderAssistant.Close();
			if (!objServer.isResultOK())
				ShowError();
			break;
		case ServerComm.GET_OBJECTS_FOR_QR:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			if (objServer.StartAuditByQR())
				OnNewAudit();
			else
				Toast.makeText(this, getString(R.string.InvalidQRCode), Toast.LENGTH_SHORT).show();
			break;
		case ServerComm.GET_INFO_FOR_LOCATION:
			if (!objServer.isResultOK()) {
				ShowError();
				break;
			}
			ShowPage(Pages.PAGE_LOCATION_INFO);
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
		AddButton(getString(R.string.Tasks), v -> {
			objServer.curTaskNotify = null;
			objServer.GetInfo(ServerComm.GET_ALL_TASKS, false, false, 0, 0, "", false);
		});
		AddButton(getString(R.string.ScanQR), v -> ScanQR());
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
		AddButton(getString(R.string.NewTask), v -> ChooseTaskObject());
		AddButton(getString(R.string.Dashboard), v -> OpenDashboard());
		if (objServer.bBinsEnabled)
			AddButton(getString(R.string.Bins), v -> objServer.GetReport(10000));
	}

	// QR codes and bins

	/** Asks the scanner for a QR code; onActivityResult hands its text to barAssist. */
	void ScanQR() {
		try {
			startActivityForResult(new Intent(ACTION_SCAN_QR), REQUEST_QR_SCAN);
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
			new DatePickerDialog(this, (view, nYear, nMonth, nDay) -> {
				objServer.calBinsDate.set(nYear, nMonth, nDay);
				objServer.GetReport(10000);
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
		});
		layoutMain.addView(Graphs.GetBinsTable(objServer.arBinIds, objServer.mapBinsHours));
	}

	// tasks

	/** The actions TaskViewer ("CompleteTask", "TaskStartAudit") and NotificationActivity ("ShowViewer") start this activity with. */
	void OnTaskIntent(Intent intent) {
		String strAction = intent.getAction();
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
		CommPacket packetMarkTaskComplete = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_MARK_TASK, CommPacket.PacketType.PT_TASK);
		packetMarkTaskComplete.arData.add(new HttpData("TaskID", HttpData.DataType.DT_TEXT, "" + task.nId));
		packetMarkTaskComplete.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
		packetMarkTaskComplete.arData.add(new HttpData("NewStatus", HttpData.DataType.DT_TEXT, "" + 3));
		listPackets.add(packetMarkTaskComplete);
		try {
			AuditFIFO.SaveToFile(listPackets, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A new audit of the active task's object, which completes the task when it is sent. */
	void StartTaskAudit() {
		TaskInfo task = objServer.GetActiveTask();
		ClientInfo c = objServer.GetActiveClient();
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
			if (jsonMessage.has("Action") && jsonMessage.getString("Action").compareToIgnoreCase("NewsNotify") == 0) {
				objServer.GetInfo(ServerComm.GET_NEWS, false, false, 0, 0, "", false);
				return;
			}
			objServer.curTaskNotify = new TaskInfo();
			objServer.curTaskNotify.nId = jsonMessage.getInt("TaskID");
			objServer.GetInfo(ServerComm.GET_ALL_TASKS, false, false, 0, 0, "", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Chooses the object of the active customer that gets the new task. */
	void ChooseTaskObject() {
		ClientInfo c = objServer.GetActiveClient();
		final ArrayList<Integer> arIndexes = new ArrayList<>();
		ArrayList<String> arNames = new ArrayList<>();
		for (int i = 0; c.arObjects != null && i < c.arObjects.length; i++) {
			if (!c.arObjects[i].mapAuditConfig.containsKey("hide_object")) {
				arIndexes.add(i);
				arNames.add(c.arObjects[i].strName);
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.NewTask).setItems(arNames.toArray(new String[0]), (d, w) -> {
			objServer.SetActiveObject(arIndexes.get(w));
			NewTask();
		}).show();
	}

	/** The new-task form of the active object: its fields (GET_TASK_FIELDS), then the users to assign it to. */
	public void NewTask() {
		objServer.SetActiveTask(-1);
		objServer.GetInfo(ServerComm.GET_TASK_FIELDS, false, false, 0, 0, "", false);
	}

	/** The form's own fields, sent as they are named: the assignee and, where the object has areas, the target and area. */
	void InitNewTaskFields() {
		objServer.arCTFsToSend = new ArrayList<CustomTaskField>();
		CustomTaskField assignee = new CustomTaskField(CustomTaskField.Types.TYPE_DROPDOWN, getString(R.string.Assignee), objServer.mapUsersForTask, false);
		assignee.strValueName = "AssigneeUserID";
		assignee.Value = "" + objServer.nUserId;
		objServer.arCTFsToSend.add(assignee);

		ClientInfo c = objServer.GetActiveClient();
		ObjectInfo o = objServer.GetActiveObject();
		TwoWayHashmap<Integer, String> mapTargets = o.mapMultiTargets != null ? o.mapMultiTargets : c.mapMultiTargets;
		if (c.bHaveMultiTargets && mapTargets != null && o.mapRiskAreas != null) {
			TwoWayHashmap<Integer, String> mapTargetsSelect = new TwoWayHashmap<Integer, String>();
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
		for (CustomTaskField f : objServer.arCTFsToSend)
			layoutMain.addView(f.GetView(true, (String) f.Value, true, true));
		for (CustomTaskGroupView group : task.arGroupViews) {
			if (group.bHidden)
				continue;
			layoutMain.addView(group.GetView(true));
			for (CustomTaskField f : task.arTaskCafs) {
				if (f.nGroupID == group.nGroupID && !f.bIsHidden)
					layoutMain.addView(f.GetView(true, (String) f.Value, true, true));
			}
		}
		AddText(getString(R.string.PhotosTaken, task.arFilePhotImg.size()));
		AddButton(getString(R.string.AttachPhoto), v -> TakeTaskPhoto());
		AddButton(getString(R.string.Save), v -> SaveNewTask());
	}

	void TakeTaskPhoto() {
		CheckForPermissions();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) == null)
			return;
		try {
			photoFile = createImageFile();
		} catch (IOException e) {
			Globals.ShowMessage(this, e.getMessage());
			return;
		}
		Uri photoURI = FileProvider.getUriForFile(this, "com.dsi.q3check.provider", photoFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_TASK_PHOTO);
	}

	/** Stops at the first required field left empty; else CREATE_TASK sends the form and its photos. */
	void SaveNewTask() {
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
		objServer.GetReport(0);
	}

	/**
	 * Drops what another customer's dashboard left and adds the filters every dashboard starts
	 * with: month, year and audit type (the managers' line too where the customer has one).
	 */
	void InitDashboard() {
		ClientInfo c = objServer.GetActiveClient();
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
		AddDashboardFilter("Month", ar, true, 0);

		ar = new ArrayList<String>();
		ar.add("--- " + getString(R.string.Year) + " ---");
		for (int i = 2014; i <= Calendar.getInstance().get(Calendar.YEAR); i++)
			ar.add("" + i);
		AddDashboardFilter("Year", ar, true, 2013);

		// posted as the audit type: 0 self, 1 joint, 2 client
		ar = new ArrayList<String>();
		ar.add("--- " + getString(R.string.AuditType) + " ---");
		ar.add(c.mapAuditTypesNames.containsKey(1) ? c.mapAuditTypesNames.get(1) : getString(R.string.SelfAudits));
		ar.add(c.mapAuditTypesNames.containsKey(2) ? c.mapAuditTypesNames.get(2) : getString(R.string.JointAudits));
		if (c.bHaveClientOption)
			ar.add(c.mapAuditTypesNames.containsKey(4) ? c.mapAuditTypesNames.get(4) : getString(R.string.ClientAudits));
		AddDashboardFilter("JointFilter", ar, true, -1);

		// the managers' lines come with the customer's dashboard-manager-filter config
		if (c.bLoydsDashboard) {
			try {
				JSONArray jsonLines = new JSONArray(c.mapClientConfig.get("dashboard-manager-filter"));
				ar = new ArrayList<String>();
				ar.add("--- " + getString(R.string.ManagerLine) + " ---");
				for (int i = 0; i < jsonLines.length(); i++)
					ar.add(jsonLines.getString(i));
				DashboardFilter f = AddDashboardFilter("ManagerLineFilter", ar, false, 0);
				f.isStringValueType = true;
				f.arFiltersToReset.add("ManagerFilter");
				f.arFiltersToReset.add("ManagerLocationsFilter");
			} catch (Exception e) {
			}
		}
	}

	/** A filter whose entry 0 means none chosen; a numeric one posts entry i as i + nBase. */
	DashboardFilter AddDashboardFilter(String strName, ArrayList<String> arValues, boolean bNumeric, int nBase) {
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
		ArrayList<Integer> arFiltered = new ArrayList<Integer>();
		for (CReport r : objServer.arReports) {
			if (objServer.mapReportFilters != null && objServer.mapReportFilters.containsKey(r.nReportType) && !arFiltered.contains(r.nReportType)) {
				arFiltered.add(r.nReportType);
				for (DashboardFilter f : objServer.mapReportFilters.get(r.nReportType))
					AddFilter(f);
			}
			if (r.view.getParent() != null)
				((ViewGroup) r.view.getParent()).removeView(r.view);
			// charts and gauges fill their card, which therefore needs a height
			layoutMain.addView(r.view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					HasChart(r.view) ? Globals.height / 2 : LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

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
		sp.setSelection(f.nSelectedIndex);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == f.nSelectedIndex)
					return;
				f.nSelectedIndex = position;
				for (String strName : f.arFiltersToReset) {
					if (objServer.DoesFilterExists(strName))
						objServer.GetFilterByName(strName).nSelectedIndex = 0;
				}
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
