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

import com.dsi.q3check.DataModels.SubSystem;
import com.dsi.q3check.communication.BackgroundCommService;
import com.dsi.q3check.custom.BarcodeReaderAssistant;
import com.dsi.q3check.custom.DashboardFilter;
import com.dsi.q3check.custom.GUI.SeekArc;
import com.dsi.q3check.webview.WebViewActivity;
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
		PAGE_LOGIN, PAGE_SUBSYSTEMS, PAGE_CLIENTS, PAGE_OBJECTS, PAGE_NEW_AUDIT, PAGE_VIEW_AUDITS, PAGE_DASHBOARD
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
		case PAGE_DASHBOARD:
			ShowDashboard();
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
	}

	// objects of the active customer

	void ShowObjects() {
		AddText(objServer.GetActiveClient().strName);
		AddButton(getString(R.string.Refresh), v -> objServer.GetInfo(ServerComm.GET_CLIENT, false, false, 0, 0, "", false));
		AddButton(getString(R.string.Dashboard), v -> OpenDashboard());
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
