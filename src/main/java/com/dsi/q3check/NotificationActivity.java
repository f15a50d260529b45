/*
 * Handles a tap on a task or news notification whose payload arrives as JSON in the
 * NotificationMessage extra. For a SignOff intent it shows a dialog asking whether to mark the
 * task completed. On yes it queues a task-status packet through AuditFIFO and removes the
 * notification. Any other intent forwards the unchanged message to MainActivity with the
 * ShowViewer action. Strings and the user id are read through Globals.activity, which must already
 * be set.
 */
package com.dsi.q3check;

import URLS.URLS_2;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dsi.q3check.communication.AuditFIFO;
import com.dsi.q3check.communication.CommPacket;
import com.dsi.q3check.communication.HttpData;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationActivity extends Activity {

	/**
	 * Copied from the server object when signing off, and sent as the UserID field.
	 */
	int nUserID;
	/**
	 * Built only for messages whose Action is missing or is not NewsNotify. Its id is used in the
	 * dialog title, in the packet and as the notification id.
	 */
	TaskInfo taskInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		try {
			JSONObject jsonMessage = new JSONObject(intent.getStringExtra("NotificationMessage"));
			// NewsNotify is matched case-insensitively and carries no task, so no TaskInfo is made
			// for it. Any other message without TaskID throws JSONException and ends in the catch.
			if (!jsonMessage.has("Action") || jsonMessage.getString("Action").compareToIgnoreCase("NewsNotify") != 0) {
				taskInfo = new TaskInfo();
				taskInfo.nId = jsonMessage.getInt("TaskID");
			}

			// The task notification's sign-off: mark the task completed here, without the app.
			if ("SignOff".equals(intent.getAction())) {
				nUserID = Globals.activity.objServer.nUserId;
				SignOff();
				return;
			}

			String strMessage = intent.getStringExtra("NotificationMessage");

			// These flags bring an existing MainActivity to the front instead of stacking a new
			// one.
			Intent in = new Intent(NotificationActivity.this, MainActivity.class);
			in.setAction("ShowViewer");
			in.putExtra("NotificationMessage", strMessage);
		    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
		            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    startActivity(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// This activity shows no layout of its own.
	@Override
	public void setContentView(int layoutResID) {
	}
	
	public void SignOff() {
		final Dialog dlg = new Dialog(this, R.style.Dialog);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(R.layout.task_signoff);
		dlg.setTitle(Globals.activity.getString(R.string.MarkTask) + " # " + taskInfo.nId + " " + Globals.activity.getString(R.string.asCompleted));
		
		Button btn = (Button)dlg.findViewById(R.id.btn_taskYes);
 		btn.setOnClickListener(new View.OnClickListener() {
 		    @Override
 		    public void onClick(View v) {
 		    	ArrayList<CommPacket> listPacketsAudit = new ArrayList<>();
				// The packet goes to AuditFIFO.SaveToFile instead of being sent from here. A
				// failure to save is only logged, and the dialog still closes.
				CommPacket packetMarkTaskComplete = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_MARK_TASK, CommPacket.PacketType.PT_TASK);
				packetMarkTaskComplete.arData.add(new HttpData("TaskID", HttpData.DataType.DT_TEXT, "" + taskInfo.nId));
				packetMarkTaskComplete.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + nUserID));
				packetMarkTaskComplete.arData.add(new HttpData("NewStatus", HttpData.DataType.DT_TEXT, "" + 3));
				listPacketsAudit.add(packetMarkTaskComplete);
				try {
					AuditFIFO.SaveToFile(listPacketsAudit, true);
				} catch (Exception e) {
					 e.printStackTrace();
				}
				
				NotificationManager mNotifyMgr =(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE );
				// Uses the task id as the notification id, so it removes the notification raised
				// for this task.
				mNotifyMgr.cancel(taskInfo.nId);

				dlg.cancel();
				NotificationActivity.this.finish();
 		    }
		});
		btn = (Button)dlg.findViewById(R.id.btn_taskNo);
 		// Declining closes the dialog and this activity without saving anything.
 		btn.setOnClickListener(new View.OnClickListener() {
 		    @Override
 		    public void onClick(View v) {
 		        dlg.cancel();
 		       NotificationActivity.this.finish();
 		    }
		});

		dlg.show();
	}
}
