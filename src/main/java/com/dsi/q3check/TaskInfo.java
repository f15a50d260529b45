/*
 * Holds one task, either read from the server or being filled in as a new task. LoadData parses
 * the task JSON, taking only ID, Subject, DueDate and Completed as required. SendImages uploads
 * each photo in arFilePhotImg as its own multipart post and blocks until every post has answered,
 * so it belongs off the UI thread. ClearImages then deletes the files and empties the list, so it
 * runs after the upload.
 */
package com.dsi.q3check;

import URLS.URLS_2;

import com.dsi.q3check.communication.CommPacket;
import com.dsi.q3check.communication.Misc.MySSLSocketFactory;
import com.dsi.q3check.custom.CustomTaskField;
import com.dsi.q3check.custom.CustomTaskGroupView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task: one of the user's tasks, or the new task being filled in (its form groups and fields,
 * and the photos taken for it).
 */
public class TaskInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int nId;
	public int nClientID;
	public int nObjectID;
	public String Subject = "";
	public String strTitle = "";
	public String dueDate = "";
	public boolean bCompleted;
	public boolean bForAudit;
	public int BatchNumber;
	public boolean bHide;
	public int nAssigneeUserID;
	public String CreatedBy = "";
	public String Customer = "";
	public String Object = "";
	public String Location = "";
	public String Target = "";
	public String Area = "";
	public ArrayList<String> arImageUrls = new ArrayList<String>();

	public ArrayList<CustomTaskGroupView> arGroupViews;
	public ArrayList<CustomTaskField> arTaskCafs;
	public ArrayList<File> arFilePhotImg = new ArrayList<File>();

	/**
	 * The form lists start empty and are never touched by LoadData.
	 */
	public TaskInfo() {
		arGroupViews = new ArrayList<CustomTaskGroupView>();
		arTaskCafs = new ArrayList<CustomTaskField>();
	}

	/**
	 * Reads a task: {ID, Subject, DueDate, Completed (1 = done), Title?, ForAudit? (1 = done by an
	 * audit), BatchNumber?, AssigneeUserID?, CustomerID?, ObjectID?, CreatedBy?, Customer?,
	 * Object?, Location?, Target?, Area?, Images?: [url]}. Missing texts become "".
	 */
	public boolean LoadData(JSONObject jsonTask) {
		try {
			nId = jsonTask.getInt("ID");
			Subject = jsonTask.getString("Subject");
			dueDate = jsonTask.getString("DueDate");
			// Completed is required, and only the value 1 means done; any other number reads as
			// not completed.
			bCompleted = jsonTask.getInt("Completed") == 1;
			// The opt reads give "" for missing texts and 0 for missing numbers, so an absent
			// CustomerID or ObjectID becomes 0.
			strTitle = jsonTask.optString("Title");
			bForAudit = jsonTask.optInt("ForAudit") == 1;
			BatchNumber = jsonTask.optInt("BatchNumber");
			nAssigneeUserID = jsonTask.optInt("AssigneeUserID");
			nClientID = jsonTask.optInt("CustomerID");
			nObjectID = jsonTask.optInt("ObjectID");
			CreatedBy = jsonTask.optString("CreatedBy");
			Customer = jsonTask.optString("Customer");
			Object = jsonTask.optString("Object");
			Location = jsonTask.optString("Location");
			Target = jsonTask.optString("Target");
			Area = jsonTask.optString("Area");
			arImageUrls = new ArrayList<String>();
			// optJSONArray gives null when Images is missing or not an array, and the loop guard
			// then adds nothing.
			JSONArray jsonImages = jsonTask.optJSONArray("Images");
			for (int i = 0; jsonImages != null && i < jsonImages.length(); i++)
				arImageUrls.add(jsonImages.getString(i));
		} catch (JSONException e) {
			e.printStackTrace();
			// The fields read before the failing key keep their new values.
			return false;
		}
		return true;
	}

	/**
	 * Uploads the task's photos one by one as TaskID + Picture and waits for each answer. With
	 * bStopOnError the upload ends at the first photo the server does not accept; otherwise the
	 * remaining photos are still sent.
	 */
	public void SendImages(boolean bStopOnError) {
		for (int i = 0; i < arFilePhotImg.size(); i++) {
			boolean bSent = false;
			// One client per photo, shut down in finally whether the upload succeeded or threw.
			HttpClient httpClient = MySSLSocketFactory.getHttpClient(CommPacket.CONNECTION_TIMEOUT);
			try {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addTextBody("TaskID", "" + nId);
				builder.addPart("Picture", new FileBody(arFilePhotImg.get(i)));

				HttpPost httpPost = new HttpPost(URLS_2.SERVER_URL + CommonURLs.URL_SEND_TASK_IMAGE);
				httpPost.addHeader("key", "YOUR_API_KEY");
				httpPost.setEntity(builder.build());

				HttpResponse response = httpClient.execute(httpPost);
				JSONObject json = new JSONObject(CommPacket.ConvertResponseToString(response.getEntity().getContent()));
				// A photo counts as sent only when Status.Error is 0; any exception, from the
				// network or from parsing the answer, leaves bSent false.
				bSent = json.getJSONObject("Status").getInt("Error") == 0;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			// Nothing is returned either way, and the photos stay in the list whether they were
			// sent or not.
			if (!bSent && bStopOnError)
				return;
		}
	}

	/** Deletes the photo files and empties the list. */
	public void ClearImages() {
		for (int i = 0; i < arFilePhotImg.size(); i++) {
			// Null entries are skipped; the result of delete is not checked, so the list is
			// emptied even if a file remains on disk.
			if (arFilePhotImg.get(i) != null)
				arFilePhotImg.get(i).delete();
		}
		arFilePhotImg.clear();
	}
}
