/*
 * Shows a full-screen dialog with the server manager's task list in a left column and the selected
 * task's details in a right column. Initialize builds the dialog and both scrolling columns, picks
 * the starting row and hands it to onTaskClick. onTaskClick redraws the list through InitGrid,
 * stores the index in objServer.nSelectedTask and asks the server for that task's information. On
 * a successful reply it redraws the list and ShowDetails fills the right column with fields,
 * images and a completion button. InitGrid runs AnalizeBatches before drawing, so each batch's
 * hide flags are current when rows are built.
 */
package com.dsi.q3check.custom.Tasks;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.q3check.Globals;
import com.dsi.q3check.MainActivity;
import com.dsi.q3check.R;
import com.dsi.q3check.ServerComm;
import com.dsi.q3check.ServerManager;
import com.dsi.q3check.TaskInfo;
import com.dsi.q3check.custom.CustomTaskField;

import java.util.ArrayList;

public class TaskViewer {
    ServerManager objServer;
    /**
     * layoutLeft receives the task rows and layoutRight the details. Both are created in
     * Initialize, so InitGrid, ShowDetails and onTaskClick must not run before it.
     */
    LinearLayout layoutLeft, layoutRight;

    /**
     * Static, so every TaskViewer shares the dialog from the latest Initialize call. ShowDetails
     * gives its context to the task fields, and Close cancels it.
     */
    public static Dialog initialDialog;

    /**
     * Sets up the dialog and the two columns, selects the first task to show, then shows the
     * dialog. Globals.activity must already be set, because every view and the dialog are built
     * from it.
     */
    public void Initialize(ServerManager objServer_){

        objServer = objServer_;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the window's current attributes first, so only width and height change and the
        // dialog covers the whole screen.
        layoutParams.copyFrom(initialDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        initialDialog.getWindow().setAttributes(layoutParams);

        // The content of empty_layout must contain mainLayoutTopT, because the horizontal layout
        // is attached to it below.
        RelativeLayout MainTopLayout = (RelativeLayout)initialDialog.findViewById(R.id.mainLayoutTopT);

        //MAIN TABLE LAYOUT
        LinearLayout layoutH = new LinearLayout(Globals.activity); //horizontal layout holding the task list and the details
        layoutH.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Both children have width 0 and share the weight sum of 32. The list gets 12/32 (37.5%)
        // of the width and the details get 20/32 (62.5%).
        layoutH.setWeightSum(32);

        ScrollView scrolllayoutLeft = new ScrollView(Globals.activity);
        LinearLayout.LayoutParams scrollParamsL = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollParamsL.weight = 12;
        scrollParamsL.setMargins(15, 10, 10, 10);
        scrolllayoutLeft.setLayoutParams(scrollParamsL);

        layoutH.addView(scrolllayoutLeft);

        ScrollView scrolllayoutRight = new ScrollView(Globals.activity);
        LinearLayout.LayoutParams scrollParamsR = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollParamsR.weight = 20;
        scrollParamsR.setMargins(20, 30, 30, 30);

        scrolllayoutRight.setLayoutParams(scrollParamsR);

        layoutH.addView(scrolllayoutRight);

        layoutLeft = new LinearLayout(Globals.activity);
        layoutLeft.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutLeft.setOrientation(LinearLayout.VERTICAL);
        scrolllayoutLeft.addView(layoutLeft);

        layoutRight = new LinearLayout(Globals.activity);
        layoutRight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutRight.setOrientation(LinearLayout.VERTICAL);
        scrolllayoutRight.addView(layoutRight);

        MainTopLayout.addView(layoutH);

        // Starts on the first task unless a notified task is set. In that case it starts on that
        // task's position in arTasks. For example, ids [7, 12, 9] and a notified id of 12 give
        // index 1. If no id matches, the index stays 0.
        int nActive = 0;

        if(objServer.curTaskNotify != null) {
            int nCnt = 0;
            for (int i = 0; i < objServer.arTasks.size(); i++) {
                if (objServer.arTasks.get(i).nId == objServer.curTaskNotify.nId) {
                    nCnt = i;

                    break;
                }
            }

            nActive = nCnt;
        }

        // Draws the list and sends the request. The details column stays empty until the server
        // replies.
        onTaskClick(nActive);

        initialDialog.show();
    }

    /**
     * Rebuilds the whole list with row nActive highlighted. Old rows are cleared first, so
     * repeated calls do not stack duplicate rows.
     */
    public void InitGrid(int nActive){

        layoutLeft.removeAllViews();
        objServer.SetActiveTask(nActive);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke(4, Globals.activity.getResources().getColor(R.color.BorderColor));
        gradientDrawable.setCornerRadius(8);

        layoutLeft.setBackground(gradientDrawable);

        // Must run before the loop, because the loop skips tasks by the bHide values this call
        // sets.
        AnalizeBatches();

        for(int i = 0; i < objServer.arTasks.size(); i++) {
            final TaskInfo objTask = objServer.arTasks.get(i);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20, 10, 20, 10);

            LinearLayout layoutContainer = new LinearLayout(Globals.activity);
            layoutContainer.setOrientation(LinearLayout.HORIZONTAL);
            // The two cells in each row have weight 3 out of 6, so subject and due date each take
            // half the row.
            layoutContainer.setWeightSum(6);
            layoutContainer.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams padingParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            padingParams.setMargins(0, 0, 0, 5);
            padingParams.weight = 3;

            // The header row is built once, ahead of the first task. A fresh container is then
            // made for that task's own row, so the header never shares a row with a task.
            if(i == 0){//add headers
                TextView txtPadding = new TextView(Globals.activity);

                TextView txtSubject = new TextView(Globals.activity);
                txtSubject.setText(Globals.activity.getString(R.string.Subject));
                txtSubject.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                txtSubject.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                txtSubject.setLayoutParams(padingParams);

                layoutContainer.addView(txtSubject);

                TextView txtDueDate = new TextView(Globals.activity);
                txtDueDate.setText(Globals.activity.getString(R.string.DueDate));
                txtDueDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                txtDueDate.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                txtDueDate.setLayoutParams(padingParams);

                layoutContainer.addView(txtDueDate);

                layoutLeft.addView(layoutContainer);

                layoutContainer = new LinearLayout(Globals.activity);
                layoutContainer.setOrientation(LinearLayout.HORIZONTAL);
                layoutContainer.setWeightSum(6);
                layoutContainer.setLayoutParams(layoutParams);

                // For a shown task this background is replaced by the completed or open drawable
                // below. The padding stays.
                layoutContainer.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner));
                layoutContainer.setPadding(5, 5, 5, 5);

            }

            // Hidden tasks get no row, but i still counts them. The header is still added when
            // task 0 is hidden, because it is built before this check.
            if(objTask.bHide){
                continue;
            }

            if(objTask.bCompleted)
            {
                layoutContainer.setBackground(Globals.activity.getResources().getDrawable(R.drawable.task_completed));
            }
            else {
                layoutContainer.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner));
            }

            // The tag holds the task's index in arTasks, not its visible row number. Clicks
            // therefore find the right task even when hidden rows are skipped. The container and
            // both text views carry the same tag and listener, so a click anywhere on the row
            // selects it.
            layoutContainer.setTag(i);
            layoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTaskClick((Integer)v.getTag());
                }
            });

            // Chooses one of four looks: completed or open, each in a selected or plain form.
            if(i == nActive)
            {
                if(objTask.bCompleted)
                {
                    layoutContainer.setBackground(Globals.activity.getResources().getDrawable(R.drawable.task_completed_selected));
                }
                else{
                    layoutContainer.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner_selected));
                }
            }

            // Each row cell gets new params with a right margin of 5. The header cells use a
            // bottom margin of 5 instead.
            padingParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            padingParams.setMargins(0, 0, 5, 0);
            padingParams.weight = 3;
            //add row
            TextView txtSubject = new TextView(Globals.activity);
            // For the Cordant system type, a non-empty strTitle is shown in place of Subject.
            // strTitle is read with length(), so it must not be null there. Other system types
            // always show Subject.
            if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant) {
                if (objTask.strTitle.length() > 0) {
                    txtSubject.setText(objTask.strTitle);
                } else {
                    txtSubject.setText(objTask.Subject);
                }
            }
            else{
                txtSubject.setText(objTask.Subject);
            }
            txtSubject.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            txtSubject.setLayoutParams(padingParams);
            txtSubject.setGravity(Gravity.LEFT);
            txtSubject.setTag(i);

            // Only an open selected task gets the highlight text colour. A selected completed task
            // keeps the default colour and relies on its background drawable.
            if(i == nActive && !objTask.bCompleted){
                if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant) {
                    txtSubject.setTextColor(Globals.activity.getResources().getColor(R.color.ButtonColorPressed));
                }
                else{
                    txtSubject.setTextColor(Globals.activity.getResources().getColor(R.color.ButtonTextColor));
                }
            }

            txtSubject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTaskClick((Integer)v.getTag());
                }
            });

            layoutContainer.addView(txtSubject);

            padingParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            padingParams.setMargins(0, 0, 5, 0);
            padingParams.weight = 3;

            TextView txtDueDate = new TextView(Globals.activity);
            // The due date is shown as stored, with no formatting, aligned to the end of the row.
            txtDueDate.setText(objTask.dueDate);
            txtDueDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            txtDueDate.setLayoutParams(padingParams);
            txtDueDate.setTag(i);
            txtDueDate.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            if(i == nActive && !objTask.bCompleted){
                if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant) {
                    txtDueDate.setTextColor(Globals.activity.getResources().getColor(R.color.ButtonColorPressed));
                }
                else{
                    txtDueDate.setTextColor(Globals.activity.getResources().getColor(R.color.ButtonTextColor));
                }
            }

            txtDueDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTaskClick((Integer)v.getTag());
                }
            });

            layoutContainer.addView(txtDueDate);

            layoutLeft.addView(layoutContainer);
        }
    }

    /**
     * Redraws the list at once, so the highlight moves before the server answers. It then requests
     * the task's information. On failure a toast shows the error and the error is reported, and
     * the right column keeps whatever it showed before.
     */
    public void onTaskClick(int nIndex){

        final int nSelectedIndex = nIndex;

        InitGrid(nSelectedIndex);
        // The handler acts only on EXTERNAL_GET_TASK_INFO messages and ignores any other what
        // value. nSelectedIndex is final so the anonymous class can capture it.
        Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message Messages) {
                int MsgId = Messages.what;

                // 126: reply to the external task info request
                if(MsgId == ServerComm.EXTERNAL_GET_TASK_INFO){
                    // The result is checked on the activity's server manager,
                    // Globals.activity.objServer, not on the objServer field.
                    if (Globals.activity.objServer.isResultOK()) {
                        InitGrid(nSelectedIndex);
                        ShowDetails();
                    } else {
                        Toast.makeText(Globals.activity, "Operation failed!\r\n" + Globals.activity.objServer.GetLastError(), Toast.LENGTH_LONG).show();
                        Globals.activity.objServer.SendError("EXTERNAL_GET_TASK_INFO", Globals.activity.objServer.GetLastException());
                    }
                }
            }
        };

        // Stored before the request because ShowDetails reads nSelectedTask to pick the task to
        // display.
        objServer.nSelectedTask = nSelectedIndex;
        objServer.GetInformationExternal(ServerComm.EXTERNAL_GET_TASK_INFO, uiHandler);
    }

    /**
     * Rebuilds the right column for the task at objServer.nSelectedTask. The order is: creator,
     * customer and object; then location, region and area when present; then the assignee picker;
     * then groups with their fields; then images; and last the completion button.
     */
    public void ShowDetails(){

        layoutRight.removeAllViews();
        layoutRight.setGravity(Gravity.RIGHT);

        final TaskInfo objTaskInfo = objServer.arTasks.get(objServer.nSelectedTask);
        // True when the logged-in user is the task's assignee. It is passed as the last argument
        // to every GetView call in this method.
        boolean bAssigne = (objTaskInfo.nAssigneeUserID == objServer.nUserId ? true : false);

        // Creator, customer and object are always added, even when their values are empty.
        CustomTaskField CreatedBy = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.CreatedBy),null,null,false);
        CreatedBy.bBiggerMargins = true;
        layoutRight.addView(CreatedBy.GetView(false, objTaskInfo.CreatedBy, false, bAssigne));

        CustomTaskField CreatedByCustomer = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Customer),null,null,false);
        CreatedByCustomer.bBiggerMargins = true;
        layoutRight.addView(CreatedByCustomer.GetView(false, objTaskInfo.Customer, false, bAssigne));

        CustomTaskField CreatedByObject = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Object),null,null,false);
        CreatedByObject.bBiggerMargins = true;
        layoutRight.addView(CreatedByObject.GetView(false, objTaskInfo.Object, false, bAssigne));

        // Location, region and area appear only when their value is non-null and non-empty.
        if(objTaskInfo.Location != null && objTaskInfo.Location.length() > 0) {
            CustomTaskField CreatedByLocation = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Location), null, null, false);
            CreatedByLocation.bBiggerMargins = true;
            layoutRight.addView(CreatedByLocation.GetView(false, objTaskInfo.Location, false, bAssigne));
        }

        if(objTaskInfo.Target != null && objTaskInfo.Target.length() > 0) {
            CustomTaskField CreatedByTargett = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Region), null, null, false);
            CreatedByTargett.bBiggerMargins = true;
            layoutRight.addView(CreatedByTargett.GetView(false, objTaskInfo.Target, false, bAssigne));
        }

        if(objTaskInfo.Area != null && objTaskInfo.Area.length() > 0) {
            CustomTaskField CreatedByArea = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Area), null, null, false);
            CreatedByArea.bBiggerMargins = true;
            layoutRight.addView(CreatedByArea.GetView(false, objTaskInfo.Area, false, bAssigne));
        }

        // An assignee id of 0 means no assignee picker is shown. Otherwise the id is passed as a
        // string, for example 42 becomes "42", together with the users in mapUsersForTask.
        if(objTaskInfo.nAssigneeUserID != 0)
        {
            CustomTaskField Assignee = new CustomTaskField(CustomTaskField.Types.TYPE_DROPDOWN, Globals.activity.getString(R.string.Assignee),objServer.mapUsersForTask,false);
            Assignee.bBiggerMargins = true;
            Assignee.strValueName = "assignee";
            Assignee.nFunctionality = CustomTaskField.CAF_Functionalities.CHANGE_TASK_ASSIGNEE;

            layoutRight.addView(Assignee.GetView(true, "" + objTaskInfo.nAssigneeUserID, true, bAssigne));
        }

        // Groups are drawn in arGroupViews order. Each group is followed by its fields, which are
        // matched by nGroupID and kept in arTaskCafs order. A field whose group is hidden, or
        // whose nGroupID matches no group, is never shown.
        for(int i = 0; i < objTaskInfo.arGroupViews.size(); i++){

            if(objTaskInfo.arGroupViews.get(i).bHidden)
                continue;

            layoutRight.addView(objTaskInfo.arGroupViews.get(i).GetView(true));

            for(int j = 0; j < objTaskInfo.arTaskCafs.size(); j++) {
                if (objTaskInfo.arTaskCafs.get(j).nGroupID == objTaskInfo.arGroupViews.get(i).nGroupID) {

                    // The dialog's context is given to every field in the group, including hidden
                    // ones.
                    objTaskInfo.arTaskCafs.get(j).contextParent = initialDialog.getContext();
                    if(objTaskInfo.arTaskCafs.get(j).bIsHidden == false) {
                        objTaskInfo.arTaskCafs.get(j).bBiggerMargins = true;
                        objTaskInfo.arTaskCafs.get(j).bBiggerPaddings = true;

                        // The field's Value is cast to String, so a value of any other type would
                        // throw ClassCastException here.
                        layoutRight.addView(objTaskInfo.arTaskCafs.get(j).GetView(false, (String) objTaskInfo.arTaskCafs.get(j).Value,false, bAssigne));
                    }
                }
            }
        }

        //add images here
        for(int i = 0; i < objServer.GetActiveTask().arImageUrls.size(); i++){
            // The images come from GetActiveTask(), the task InitGrid set through SetActiveTask
            // with the same index. Each entry is loaded as a URL in its own WebView.
            String strImageName = objServer.GetActiveTask().arImageUrls.get(i);

            // A failure for one image is printed and skipped, so the remaining images and the
            // button are still added.
            try{
                WebView imageWebView = new WebView(Globals.activity);
                LinearLayout.LayoutParams imageWebViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageWebViewParams.setMargins(20,20,20,20);
                imageWebView.setLayoutParams(imageWebViewParams);
                imageWebView.loadUrl(strImageName);

                WebSettings imageWebSettings = imageWebView.getSettings();
                // Together, overview mode and the wide viewport scale the loaded page down to fit
                // the view's width.
                imageWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                imageWebSettings.setLoadWithOverviewMode(true);
                imageWebSettings.setUseWideViewPort(true);
                imageWebView.setBackgroundColor(Globals.activity.getResources().getColor(R.color.transparent));

                layoutRight.addView(imageWebView);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        LinearLayout layoutButton = new LinearLayout(Globals.activity); //Button horizontal Layout
        LinearLayout.LayoutParams layoutButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The large top margin of 100 separates the button from the last field or image.
        layoutButtonParams.setMargins(10, 100, 10, 50);

        layoutButton.setLayoutParams(layoutButtonParams);
        layoutButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Completed tasks get neither the button nor its container.
        if(objTaskInfo.bCompleted == false) {
            LinearLayout.LayoutParams paramsB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            Button btnFinish = new Button(Globals.activity);
            btnFinish.setLayoutParams(paramsB);
            btnFinish.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            btnFinish.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

            // bForAudit chooses both the button label and the action sent to MainActivity.
            if(objTaskInfo.bForAudit){
                btnFinish.setText(Globals.activity.getString(R.string.CompleteTaskAudit));
            }
            else{
                btnFinish.setText(Globals.activity.getString(R.string.CompleteTask));

            }

            btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Globals.activity, MainActivity.class);
                    if(objTaskInfo.bForAudit)
                        intent.setAction("TaskStartAudit");
                    else
                        intent.setAction("CompleteTask");
                    // CLEAR_TOP together with SINGLE_TOP delivers the intent to the existing
                    // MainActivity instance instead of stacking a new one. REORDER_TO_FRONT brings
                    // it forward. The dialog is closed after the activity is started.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    Globals.activity.startActivity(intent);
                    Close();
                }
            });

            layoutButton.addView(btnFinish);

            layoutRight.addView(layoutButton);
        }

    }

    /**
     * Within each BatchNumber above 0, the first incomplete task in list order stays visible. Any
     * later incomplete task in that batch is hidden, while completed tasks are always shown. For
     * example, batch 5 with [A completed, B open, C open] shows A and B, hides C. Tasks with
     * BatchNumber 0 or less keep whatever bHide they already had.
     */
    public void AnalizeBatches(){

        // Holds each batch number that already has a visible open task. The first open task seen
        // in a batch adds the number, and later open tasks of that batch are hidden.
        ArrayList<Integer> arBatches = new ArrayList<Integer>();

        for(int i = 0; i < objServer.arTasks.size(); i++){
            TaskInfo objTask = objServer.arTasks.get(i);

            if(objTask.BatchNumber > 0){
                // The lookup is a linear search of the list, so the cost grows with the number of
                // distinct open batches.
                if(arBatches.contains(objTask.BatchNumber) && objTask.bCompleted == false){
                    objTask.bHide = true;
                }
                else{
                    objTask.bHide = false;
                    if(objTask.bCompleted == false)
                        arBatches.add(objTask.BatchNumber);
                }
            }
        }
    }

    public void Close(){
        // Cancels the shared static dialog, which is the one built by the most recent Initialize
        // call.
        initialDialog.cancel();
    }
}
