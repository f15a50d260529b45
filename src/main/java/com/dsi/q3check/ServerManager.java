/*
 * Keeps the session state and starts every server request. Each request method goes through Start,
 * which builds a ServerComm bound to the activity, a handler and this manager, sets the operation
 * and records it in the static lastComm. The caller then sets any extra parameters and calls
 * execute. isResultOK and the GetLast* methods read lastComm, so they describe the most recently
 * started request, which may be a later one than the result being handled. The active customer,
 * object, audit and task are indexes into arClients, that customer's arObjects, arAudits and
 * arTasks, with -1 meaning none; the getters return null for any index out of range.
 */
package com.dsi.q3check;

import android.app.Activity;
import android.os.Handler;
import android.widget.EditText;

import com.dsi.q3check.DataModels.AmazonPerWeekTableData;
import com.dsi.q3check.DataModels.ManagersDashboardData;
import com.dsi.q3check.DataModels.NewsInfo;
import com.dsi.q3check.DataModels.NfcTagInfo;
import com.dsi.q3check.DataModels.ParliamentV2DashData;
import com.dsi.q3check.DataModels.SantanderV3TableData;
import com.dsi.q3check.DataModels.UniversalBarChartData;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.CustomTaskField;
import com.dsi.q3check.custom.DashboardFilter;
import com.dsi.q3check.custom.TwoWayHashmap;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The session: the logged-in user, the customers with their objects, the audit being made and
 * the data the screens show. Every server request starts here as a ServerComm whose result goes
 * to the handler as Message{what = operation, arg1}. Serialised whole for offline use, so what
 * cannot be serialised is transient.
 */
public class ServerManager implements Serializable {

	/**
	 * Fixed version marker; changing it makes saved offline sessions fail to deserialise.
	 */
	private static final long serialVersionUID = 1L;

	public static enum TagActions {
		START_AUDIT, CAF_SCAN, SHOW_TASK_LIST, TRAINING_OR_VISIT, COLLECTION_OR_WASH, VISIT_OR_AUDIT, SHOW_RESULT, ADD_TO_AUDIT, END_ACTIVITY_START_QUERY, REGISTER_TAG, NO_ACTION
	}

	/**
	 * Transient, so it is null after the session is restored and must be set again before Start is
	 * used, since most requests post their result to it.
	 */
	public transient Handler m_hndMain;
	/**
	 * Every ServerComm is built with this activity, so it too must be reassigned after
	 * deserialisation.
	 */
	public transient Activity m_activity;
	// static: the last request stays known when the offline session replaces this one
	private static ServerComm lastComm;

	// user
	public int nUserId;
	public String strUserName = "";
	public String strPassword = "";
	public String AndroidID = "";
	public int nUserRights;
	public boolean bBinsEnabled;
	public int nAllowedAuditTypes;
	public int LastAuditRequestID;
	public int LastNFCRequestID;
	public String UserEmail = "";
	public String WSAddress;
	public Map<String, String> mapUserConfig = new LinkedHashMap<String, String>();
	public TwoWayHashmap<String, String> mapSystemConfig = new TwoWayHashmap<String, String>();
	public ErrorInfo lastError;
	public String strRecoverPassMail = "";
	public String strRecoverPassCode = "";
	public int nRecoverPassUserID;
	public String strNewPassword = "";
	public String supportSubject = "";
	public String supportMessage = "";

	// customers and objects
	public ClientInfo[] arClients = new ClientInfo[0];
	public ArrayList<String> arClientNames = new ArrayList<String>();
	/**
	 * -1 means no customer chosen; GetActiveClient returns null for it and for any index beyond
	 * arClients.
	 */
	public int nActiveClientIndex = -1;
	public int nActiveObjectIndex = -1;
	public int nActiveClientIndexLast = -1;
	public int nActiveObjectIndexLast = -1;
	public ArrayList<String> arAllCLientsCities = new ArrayList<String>();
	public ClientInfo externalActiveClient;
	public ObjectInfo externalActiveObject;
	/**
	 * These stay -1 until a QR code is read; StartAuditByQR looks the customer and object up by
	 * them and copies the location into the new audit.
	 */
	public int QRInfoCustomerID = -1;
	public int QRInfoObjectID = -1;
	public int QRInfoLocationID = -1;
	public ArrayList<CustomAuditField> arInfoCafs;
	public int[] arUncompletedObjectAreas;

	// audits
	public AuditInfo currAuditInfo = new AuditInfo();
	public AuditInfo[] arAudits;
	public int nActiveAuditIndex = -1;
	public LinkedHashMap<Integer, AuditInfo[]> mapSantanderAuditInfo;
	public ArrayList<Integer> arLocationIDsToShow;
	public ArrayList<Integer> arSubLocationIDsToShow;
	public ArrayList<CustomAuditField> arAreaCafs;
	public int nAddedAreaStartGroup;
	public Map<Integer, CustomAuditField> mapCafFunctions = new LinkedHashMap<Integer, CustomAuditField>();
	public CustomAuditField cafTrainingAudit;
	public transient EditText txtSelfSignedComment;
	public transient ArrayList<EditText> arAdditionalTextFields;
	public ArrayList<File> arFilePhotImg = new ArrayList<File>();
	public Map<String, File> mapFileSignImg;
	public String strEmailToSend = "";
	public String strAuditStarted = "";
	public Calendar calAuditStarted;
	public String strAuditEnded = "";
	public int currMark;
	public int maxMark;
	public String strVodafonePdfUrl;

	// tasks
	public ArrayList<TaskInfo> arTasks = new ArrayList<TaskInfo>();
	public int nSelectedTask;
	public int nActiveTaskIndex = -1;
	public TaskInfo curTaskForAudit;
	public TaskInfo curTaskNotify;
	public TwoWayHashmap<Integer, String> mapUsersForTask = new TwoWayHashmap<Integer, String>();
	public ArrayList<CustomTaskField> arCTFsToSend = new ArrayList<CustomTaskField>();

	// NFC tags
	public String strTagID = "";
	public NfcTagInfo tagInfo;
	public TwoWayHashmap<String, NfcTagInfo> mapNFCTags = new TwoWayHashmap<String, NfcTagInfo>();
	public TwoWayHashmap<Integer, ArrayList<CustomAuditField>> mapCafsToSubLocation = new TwoWayHashmap<Integer, ArrayList<CustomAuditField>>();
	public ArrayList<NfcTagInfo> arScannedTags = new ArrayList<NfcTagInfo>();
	public Calendar calTagScanTime;
	public String visit_or_audit = "";
	public Map<String, Object> tempData = new HashMap<String, Object>();

	// dashboard
	public boolean bInitDashboard;
	public ArrayList<CReport> arReports = new ArrayList<CReport>();
	public ArrayList<DashboardFilter> filters = new ArrayList<DashboardFilter>();
	// GetReport reads it for every report, the bins report too, which may come before any dashboard
	public HashMap<Integer, ArrayList<DashboardFilter>> mapReportFilters = new HashMap<Integer, ArrayList<DashboardFilter>>();
	public ArrayList<String> arObjectTypes = new ArrayList<String>();
	public String strObjectType = "";
	public TwoWayHashmap<Integer, String> mapROMsFilter;
	public TwoWayHashmap<Integer, String> mapROMLocationsFilter;
	public ArrayList<DatePeriodInfo> arDatePeriods;
	public boolean bHaveDatePeriods;
	public int nDatePeriod = -1;
	public LinkedHashMap<String, String> mapNotCompletedLocations = new LinkedHashMap<String, String>();
	public ManagersDashboardData objManagersDashboardData;
	public Calendar calBinsDate = Calendar.getInstance();
	// the bins report of calBinsDate: the customer's bins and, by bin, the hours of their scans
	public Integer[] arBinIds = new Integer[0];
	public HashMap<Integer, double[]> mapBinsHours = new HashMap<Integer, double[]>();
	public double dbCleaningLevelScore;
	public AmazonPerWeekTableData amazonTable1Data;
	public SantanderV3TableData objSantanderV3TableData;
	public ArrayList<UniversalBarChartData> arSantanderV3ReportsData;
	public ParliamentV2DashData objParliamentV2DashData;

	// news
	public ArrayList<NewsInfo> arNews = new ArrayList<NewsInfo>();

	/**
	 * Stores only the activity and handler; every other field keeps its initialiser, so arClients
	 * starts as an empty array rather than null.
	 */
	public ServerManager(Activity activity, Handler hndMain) {
		m_activity = activity;
		m_hndMain = hndMain;
	}

	/** Runs operation nOp in the background; the result goes to hnd as Message{what = nOp}. */
	private ServerComm Start(int nOp, Handler hnd) {
		// Start does not execute the request, so callers can set extra ServerComm parameters in
		// between; lastComm is assigned here, before execute, so status queries refer to this
		// request at once.
		ServerComm comm = new ServerComm(m_activity, hnd, this);
		comm.SetParams(nOp);
		lastComm = comm;
		return comm;
	}

	public void LogIn(String strUser, String strPass, int nFlag) {
		// The flag is passed as its decimal text because all execute parameters are strings.
		Start(ServerComm.LOG_IN, m_hndMain).execute(strUser, strPass, "" + nFlag);
	}

	/**
	 * Starts operation nOp. For GET_AUDITS, bFailed asks for the failed audits and bByBar for the
	 * audits behind a dashboard bar of month nMonth, audit type nAuditType and object type
	 * strObjectType. bFromAudit marks an audit opened from within the audit form.
	 */
	public void GetInfo(int nOp, boolean bFailed, boolean bByBar, int nMonth, int nAuditType, String strObjectType, boolean bFromAudit) {
		// All parameters are set on comm before execute so they are in place when the background
		// work reads them.
		ServerComm comm = Start(nOp, m_hndMain);
		comm.bFetchFailedAudit = bFailed;
		comm.bFetchAuditByBar = bByBar;
		comm.nMonth = nMonth;
		// The audit type is sent as its number in text, for example 4 becomes "4".
		comm.strAuditTypes = "" + nAuditType;
		comm.strObjectType = strObjectType;
		// Also kept on the manager so later screens can read the object type the last GetInfo
		// used.
		this.strObjectType = strObjectType;
		bAuditFromAudit = bFromAudit;
		comm.execute();
	}
	/**
	 * Set only by GetInfo here; it stays at its last value until the next GetInfo call.
	 */
	public boolean bAuditFromAudit;

	public void GetReport(int nReportType) {
		ServerComm comm = Start(ServerComm.GET_REPORT, m_hndMain);
		// The report type must be set before execute, as with GetInfo's parameters.
		comm.nReportType = nReportType;
		comm.execute();
	}

	public void SendBinInfo() {
		Start(ServerComm.SEND_BIN_INFO, m_hndMain).execute();
	}

	public void SendTagInfo() {
		Start(ServerComm.SEND_TAG_INFO, m_hndMain).execute();
	}

	public void SendBinWeight() {
		Start(ServerComm.SEND_TAG_BIN_WEIGHT, m_hndMain).execute();
	}

	public void GetClientObjectsParam(int nOp) {
		// The operation comes from the caller and the result goes to the main handler, unlike the
		// External variants, which post to the handler they are given.
		Start(nOp, m_hndMain).execute();
	}

	public void GetClientObjectsExternal(Handler hnd) {
		Start(ServerComm.EXTERNAL_GET_OBJECTS, hnd).execute();
	}

	public void GetInformationExternal(int nOp, Handler hnd) {
		Start(nOp, hnd).execute();
	}

	/** Reports an exception to the server (SEND_ERROR). */
	public void SendError(String strWhere, Exception ex) {
		// The stack trace is collected as text; with a null exception the description is the empty
		// string.
		StringWriter sw = new StringWriter();
		if (ex != null)
			ex.printStackTrace(new PrintWriter(sw));
		lastError = new ErrorInfo();
		lastError.UserID = nUserId;
		lastError.ErrorString = strWhere;
		lastError.ErrorDescription = sw.toString();
		// -1 stands for no active customer or object, so errors raised before any selection can
		// still be reported.
		lastError.CustomerID = GetActiveClient() != null ? GetActiveClient().nId : -1;
		lastError.ObjectID = GetActiveObject() != null ? GetActiveObject().nId : -1;
		// lastError is filled before the request starts because SEND_ERROR reports those fields;
		// the request also replaces lastComm, so GetLastError afterwards describes the error
		// report, not the failure that caused it.
		Start(ServerComm.SEND_ERROR, m_hndMain).execute();
	}

	public boolean isResultOK() {
		// False before any request has been started.
		return lastComm != null && lastComm.isResultOK();
	}

	public String GetLastError() {
		// The defaults "", null and 0 cover the case of no request yet.
		return lastComm == null ? "" : lastComm.GetLastError();
	}

	public Exception GetLastException() {
		return lastComm == null ? null : lastComm.GetLastException();
	}

	public int GetLastErrorType() {
		return lastComm == null ? 0 : lastComm.GetLastErrorType();
	}

	// customers and objects

	public ClientInfo GetActiveClient() {
		// Also guards an empty arClients, where any index is out of range.
		if (nActiveClientIndex < 0 || nActiveClientIndex >= arClients.length)
			return null;
		return arClients[nActiveClientIndex];
	}

	public void SetActiveClient(int index) {
		// The object index refers to the previous customer's arObjects, so it is cleared only when
		// the customer changes; selecting the same customer again keeps the chosen object.
		if (index != nActiveClientIndex)
			nActiveObjectIndex = -1;
		nActiveClientIndex = index;
	}

	public ClientInfo GetClientByID(int nClientID) {
		// Returns the first customer with that id, or null.
		for (ClientInfo c : arClients) {
			if (c.nId == nClientID)
				return c;
		}
		return null;
	}

	public void MarkClientByClientId(int nClientID) {
		// The loop does not stop at a match, so with duplicate ids the last one becomes active;
		// with no match the active customer is unchanged.
		for (int i = 0; i < arClients.length; i++) {
			if (arClients[i].nId == nClientID)
				SetActiveClient(i);
		}
	}

	public ObjectInfo GetActiveObject() {
		ClientInfo c = GetActiveClient();
		if (c == null || c.arObjects == null || nActiveObjectIndex < 0 || nActiveObjectIndex >= c.arObjects.length)
			return null;
		return c.arObjects[nActiveObjectIndex];
	}

	public void SetActiveObject(int index) {
		// No range check here; GetActiveObject returns null for an index that does not fit the
		// active customer's arObjects.
		nActiveObjectIndex = index;
	}

	public ObjectInfo GetObjectByID(int nObjectID) {
		// Searches only the active customer's objects; GetObjectByIDFromAll searches every
		// customer.
		ClientInfo c = GetActiveClient();
		if (c != null && c.arObjects != null) {
			for (ObjectInfo o : c.arObjects) {
				if (o.nId == nObjectID)
					return o;
			}
		}
		return null;
	}

	public ObjectInfo GetObjectByIDFromAll(int nObjectID) {
		for (ClientInfo c : arClients) {
			// Customers whose objects are not loaded are skipped rather than ending the search.
			if (c.arObjects == null)
				continue;
			for (ObjectInfo o : c.arObjects) {
				if (o.nId == nObjectID)
					return o;
			}
		}
		return null;
	}

	public ObjectInfo GetObjectByIndex(int nClientIndex, int nObjectIndex) {
		if (nClientIndex < 0 || nClientIndex >= arClients.length)
			return null;
		// nObjectIndex counts only shown objects: with objects A, B (hidden) and C, index 1 gives
		// C, not B.
		List<ObjectInfo> ar = GetObjectInfoByClient(arClients[nClientIndex].nId);
		return nObjectIndex >= 0 && nObjectIndex < ar.size() ? ar.get(nObjectIndex) : null;
	}

	/** The shown objects of a customer, in the order of its object list. */
	public List<ObjectInfo> GetObjectInfoByClient(int nClientID) {
		ArrayList<ObjectInfo> ar = new ArrayList<ObjectInfo>();
		ClientInfo c = GetClientByID(nClientID);
		if (c != null && c.arObjects != null) {
			for (ObjectInfo o : c.arObjects) {
				// Any value under "hide_object" hides the object; only a missing key shows it.
				if (!o.mapAuditConfig.containsKey("hide_object"))
					ar.add(o);
			}
		}
		return ar;
	}

	public List<String> GetObjectsByClient(int nClientID) {
		ArrayList<String> ar = new ArrayList<String>();
		for (ObjectInfo o : GetObjectInfoByClient(nClientID))
			ar.add(o.strName);
		return ar;
	}

	/** The shown objects of the active customer in city group nGroup (arCities without its heading). */
	public List<ObjectInfo> GetObjectsByCity(int nGroup) {
		ArrayList<ObjectInfo> ar = new ArrayList<ObjectInfo>();
		// Group 0 reads arCities entry 1, because entry 0 is the heading; this needs an active
		// customer.
		String strCity = GetActiveClient().arCities.get(nGroup + 1);
		for (ObjectInfo o : GetObjectInfoByClient(GetActiveClient().nId)) {
			if (strCity.equals(o.strCity))
				ar.add(o);
		}
		return ar;
	}

	/**
	 * nChild indexes the city-filtered list of GetObjectsByCity, not arObjects.
	 */
	public ObjectInfo GetObjectByChildIndex(int nGroup, int nChild) {
		return GetObjectsByCity(nGroup).get(nChild);
	}

	/**
	 * Makes the QR code's customer and object active, the audit at the QR code's location; false
	 * when there is no such customer or it has no such object.
	 */
	public boolean StartAuditByQR() {
		ClientInfo c = GetClientByID(QRInfoCustomerID);
		if (c == null || c.arObjects == null)
			return false;
		// The index i is into arObjects, hidden objects included, which is the list
		// GetActiveObject reads.
		for (int i = 0; i < c.arObjects.length; i++) {
			if (c.arObjects[i].nId == QRInfoObjectID) {
				MarkClientByClientId(QRInfoCustomerID);
				SetActiveObject(i);
				// ResetData replaces currAuditInfo, so it must run before the location is set, or
				// the location would be lost.
				ResetData();
				currAuditInfo.nLocationsId = QRInfoLocationID;
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes the scanned tag's customer and object active; false when there is no such customer or
	 * its loaded objects have no such object.
	 */
	public boolean SetActiveTagObject() {
		// Needs tagInfo to be set by a scan; the index chosen below is into arObjects, hidden
		// objects included.
		ClientInfo c = GetClientByID(tagInfo.nClientID);
		if (c == null || c.arObjects == null)
			return false;
		for (int i = 0; i < c.arObjects.length; i++) {
			if (c.arObjects[i].nId == tagInfo.nObjectID) {
				MarkClientByClientId(tagInfo.nClientID);
				SetActiveObject(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes the scanned tag's object ready for a new audit (a training audit where bTraining) at
	 * the tag's location, target and area; false when it is not among the loaded objects.
	 */
	public boolean StartAuditByTag(boolean bTraining) {
		if (!SetActiveTagObject())
			return false;
		// As in StartAuditByQR, the reset comes before the tag's values are written into the new
		// audit.
		ResetData();
		currAuditInfo.nLocationsId = tagInfo.nLocationID;
		// the tag's 0 is none; the audit's is -1
		if (tagInfo.nMultitargetID > 0) {
			// The area is used only when a target is set: a tag with target 0 and area 5 leaves
			// both at the audit's defaults.
			currAuditInfo.nMultitargetID = tagInfo.nMultitargetID;
			if (tagInfo.nRiskAreaID > 0)
				currAuditInfo.nRiskAreaId = tagInfo.nRiskAreaID;
		}
		// The training flag is written last so ResetData cannot clear it.
		currAuditInfo.bTraining = bTraining;
		return true;
	}

	// audits

	public AuditInfo GetActiveAudit(boolean bNew) {
		// A new audit is always the one being made, whatever nActiveAuditIndex holds.
		if (bNew)
			return currAuditInfo;
		if (arAudits == null || nActiveAuditIndex < 0 || nActiveAuditIndex >= arAudits.length)
			return null;
		return arAudits[nActiveAuditIndex];
	}

	/** Makes the audit with id nAuditID of arAudits the one GET_AUDIT_INFO loads. */
	public void SetActiveAudit(int nAuditID) {
		// Needs arAudits to be loaded; with duplicate ids the last match wins, and with none the
		// index stays as it was.
		for (int i = 0; i < arAudits.length; i++) {
			if (arAudits[i].nId == nAuditID)
				nActiveAuditIndex = i;
		}
	}

	public AuditInfo GetAuditByChildIndex(int nChild) {
		// No range check: nChild indexes arAudits directly.
		return arAudits[nChild];
	}

	/** An audit of an area whose "before" audit was started is its "after" audit. */
	public boolean IsAfterAudit(int nRiskAreaId) {
		// With no list loaded, no audit counts as an "after" audit.
		if (arUncompletedObjectAreas != null) {
			for (int n : arUncompletedObjectAreas) {
				if (n == nRiskAreaId)
					return true;
			}
		}
		return false;
	}

	/** Clears what the finished audit left behind. */
	public void ResetData() {
		// The photo list is replaced without deleting its files.
		currAuditInfo = new AuditInfo();
		arFilePhotImg = new ArrayList<File>();
		mapFileSignImg = null;
		strEmailToSend = "";
		strAuditStarted = "";
		strAuditEnded = "";
		// The start time is taken at reset, so a later audit start must reset again to get a fresh
		// time.
		calAuditStarted = Calendar.getInstance();
		txtSelfSignedComment = null;
		arAdditionalTextFields = null;
		curTaskForAudit = null;
		cafTrainingAudit = null;
	}

	// tasks

	public void SetActiveTask(int index) {
		nActiveTaskIndex = index;
	}

	/** The chosen task of the list, or the new task of the active object. */
	public TaskInfo GetActiveTask() {
		// Falls back to the active object's new task when no task is chosen or the index is out of
		// range, so an active object is needed then.
		if (nActiveTaskIndex >= 0 && nActiveTaskIndex < arTasks.size())
			return arTasks.get(nActiveTaskIndex);
		return GetActiveObject().newTaskInfo;
	}

	// dashboard filters

	public boolean DoesFilterExists(String strName) {
		return GetFilterByName(strName) != null;
	}

	public DashboardFilter GetFilterByName(String strName) {
		// The first filter with that name wins.
		for (DashboardFilter f : filters) {
			if (f.strFilterName.equals(strName))
				return f;
		}
		return null;
	}

	public int GetFilterPosition(String strName) {
		// -1 when no filter has that name.
		for (int i = 0; i < filters.size(); i++) {
			if (filters.get(i).strFilterName.equals(strName))
				return i;
		}
		return -1;
	}

	/** The chosen value of a filter, or the literal "" when it has none. */
	public String GetFilterValueByName(String strName) {
		DashboardFilter f = GetFilterByName(strName);
		// A selection index of 0 counts as no choice and gives "".
		if (f == null || f.nSelectedIndex == 0 || f.GetFilterValue() == null)
			return "";
		return f.GetFilterValue();
	}

	/** The fields of SEND_ERROR's report. */
	public static class ErrorInfo implements Serializable {
		public int UserID;
		public String ErrorString;
		public String ErrorDescription;
		public int CustomerID;
		public int ObjectID;
	}
}
