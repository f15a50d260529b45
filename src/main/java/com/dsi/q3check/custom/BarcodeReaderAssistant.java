/*
 * Handles a scanned QR code in one of three flows, chosen by system config keys: asset scan,
 * QR-started audit or bin check. The first two parse customer, object and optional location IDs
 * into the ServerManager, then either fetch the customer's objects or start the audit; asset scan
 * first asks through a two-button dialog. The bin flow reads the bin ID and asks whether the bin
 * is in order. On the negative path it shows a form for remedial action, comment and photo.
 * Answers and dialogs live in static fields so the save buttons and Close can share them.
 */
package com.dsi.q3check.custom;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dsi.q3check.Globals;
import com.dsi.q3check.MainActivity;
import com.dsi.q3check.R;
import com.dsi.q3check.ServerComm;
import com.dsi.q3check.ServerManager;
import com.dsi.q3check.custom.GUI.EditText_Ext;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeReaderAssistant {
    private String m_strQrCode;
    ServerManager m_objServer;

    /**
     * Static so Close can cancel whichever dialog is open without an instance; each new scan
     * replaces them.
     */
    public static Dialog initialDialog;
    public static Dialog NegativeDialog;

    public static int nAuditID;
    public static int nBinID;

    /**
     * Set to 1 when the bin is confirmed from the first dialog and 0 when the negative form is
     * saved; Close reads it to pick which dialog to cancel.
     */
    public static int nAuditResult;
    public static EditText RemedialAction;
    public static EditText Comment;

    /**
     * Recreated empty by each bin scan in Initialize.
     */
    public ArrayList<File> arFilePhotImg;

    public static File photoFile;

    /**
     * Asset scan is checked first, so it wins when both config keys are set. Bin example: a code
     * of {"ID": 17} sets nBinID to 17, while text that is not JSON or lacks an integer ID shows
     * the invalid-code toast and opens no dialog.
     */
    public void Initialize(String strQrCode, ServerManager objServer) {
        if (objServer.mapSystemConfig.containsKey("enable_asset_scan")) {
            InitializeAssetScan(strQrCode, objServer);
            return;
        }
        if(objServer.mapSystemConfig.containsKey("enable_QR_start_audit")){
            InitQRStartAudit(strQrCode, objServer);
            return;
        }
        JSONObject jsData;
        try {
            jsData = new JSONObject(strQrCode);
            nBinID = jsData.getInt("ID");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(Globals.activity, "Invalid QR Code.", Toast.LENGTH_SHORT).show();
            return;
        }

        m_objServer = objServer;
        m_strQrCode = strQrCode;

        arFilePhotImg = new ArrayList<>();

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.bin_layout);
        // CitAudit systems get the emptied wording; every other system type gets the
        // health-and-safety wording.
        if (Globals.GetSystemType() == Globals.eSystemTypes.CitAudit) {
            initialDialog.setTitle("This bin has been emptied\n") ;
        } else {
            initialDialog.setTitle("The bin is checked and everything is in accordance to the Health and Safety regulations.\n") ;
        }

        Button bntYes = initialDialog.findViewById(R.id.btn_binYes);
        bntYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        // Yes leaves this dialog open; with nAuditResult at 1, it is Close that later cancels it.
        bntYes.setOnClickListener(view -> {
            nAuditResult = 1;
            Globals.activity.objServer.SendBinInfo();
        });
        Button bntNo = initialDialog.findViewById(R.id.btn_binNo);
        bntNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        // No dismisses this dialog before opening the negative form, so only NegativeDialog
        // remains for Close to cancel.
        bntNo.setOnClickListener(view -> {
            initialDialog.dismiss();
            ShowNegativeScreen();
        });

        // The title view is made multi-line so the long bin statement wraps instead of being cut
        // to one line.
        TextView title = (TextView) initialDialog.findViewById(android.R.id.title);
        title.setSingleLine(false);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

        initialDialog.show();
    }

    /**
     * Expects {"data": {"CustomerID": .., "ObjectID": .., "LocationID": ..}}. For example, data
     * without LocationID stores -1 as the location, while a missing CustomerID or ObjectID shows
     * the invalid-code toast and stops.
     */
    public void InitQRStartAudit(String strQrCode, ServerManager objServer){
        JSONObject jsData;
        try {
            jsData = new JSONObject(strQrCode);
            objServer.QRInfoCustomerID = jsData.getJSONObject("data").getInt("CustomerID");
            objServer.QRInfoObjectID = jsData.getJSONObject("data").getInt("ObjectID");
            if(jsData.getJSONObject("data").has("LocationID"))
                objServer.QRInfoLocationID = jsData.getJSONObject("data").getInt("LocationID");

            else
                objServer.QRInfoLocationID = -1;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(Globals.activity, "Invalid QR Code.", Toast.LENGTH_SHORT).show();
            return;
        }

        m_objServer = objServer;
        m_strQrCode = strQrCode;

        try {
            // If the client's objects are not loaded yet, the client is marked and its objects are
            // fetched first. Otherwise the audit starts at once (an unknown client fails there).
            if (objServer.GetClientByID(jsData.getJSONObject("data").getInt("CustomerID")) != null && (objServer.GetClientByID(jsData.getJSONObject("data").getInt("CustomerID")).arObjects == null || objServer.GetClientByID(jsData.getJSONObject("data").getInt("CustomerID")).arObjects.length == 0)) {
                objServer.MarkClientByClientId(jsData.getJSONObject("data").getInt("CustomerID"));
                objServer.GetClientObjectsParam(ServerComm.GET_OBJECTS_FOR_QR);
            } else {
                // StartAuditByQR works from the QRInfo IDs stored above, and the main activity
                // opens the new audit only when it returns true.
                if (objServer.StartAuditByQR())
                    Globals.activity.OnNewAudit();
                else
                    Toast.makeText(Globals.activity, "Invalid QR Code.", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Toast.makeText(Globals.activity, "Invalid QR Code.\r\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the same data object as InitQRStartAudit, then shows a dialog sized to its content
     * that asks whether to report on the asset or view its details. Nothing is fetched or started
     * until a button is pressed.
     */
    public void InitializeAssetScan(String strQrCode, ServerManager objServer) {
        JSONObject jsData;
        try {
            jsData = new JSONObject(strQrCode);
            objServer.QRInfoCustomerID = jsData.getJSONObject("data").getInt("CustomerID");
            objServer.QRInfoObjectID = jsData.getJSONObject("data").getInt("ObjectID");
            if(jsData.getJSONObject("data").has("LocationID"))
                objServer.QRInfoLocationID = jsData.getJSONObject("data").getInt("LocationID");
            else
                objServer.QRInfoLocationID = -1;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(Globals.activity, "Invalid QR Code.", Toast.LENGTH_SHORT).show();
            return;
        }

        m_objServer = objServer;
        m_strQrCode = strQrCode;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(initialDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        initialDialog.getWindow().setAttributes(lp);

        RelativeLayout mainLayoutTopT = (RelativeLayout) initialDialog.findViewById(R.id.mainLayoutTopT);

        LinearLayout layoutButtons;
        layoutButtons = new LinearLayout(Globals.activity);
        // One LayoutParams with margin_5 on every side is shared by the button row and both
        // buttons.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins((int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5));
        layoutButtons.setPadding((int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5));
        layoutButtons.setLayoutParams(param);
        layoutButtons.setOrientation(LinearLayout.HORIZONTAL);

        Button btnAssetReport = new Button(Globals.activity);
        btnAssetReport.setText("Asset Report");
        btnAssetReport.setPadding((int) Globals.activity.getResources().getDimension(R.dimen.margin_25), (int) Globals.activity.getResources().getDimension(R.dimen.margin_25), (int) Globals.activity.getResources().getDimension(R.dimen.margin_25), (int) Globals.activity.getResources().getDimension(R.dimen.margin_25));
        btnAssetReport.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnAssetReport.setLayoutParams(param);
        btnAssetReport.setOnClickListener(view -> {
            // Works like the QR audit path. With no objects loaded for the customer, it marks the
            // customer, fetches with GET_OBJECTS_FOR_QR and closes. Otherwise it starts the audit
            // and closes only when StartAuditByQR returns true, so on false the dialog stays up.
            // Any exception is printed and leaves the dialog open.
            try {
                if (objServer.GetClientByID(jsData.getJSONObject("data").getInt("CustomerID")).arObjects == null || objServer.GetClientByID(jsData.getJSONObject("data").getInt("CustomerID")).arObjects.length == 0) {
                    objServer.MarkClientByClientId(jsData.getJSONObject("data").getInt("CustomerID"));
                    objServer.GetClientObjectsParam(ServerComm.GET_OBJECTS_FOR_QR);
                    initialDialog.cancel();
                } else {
                    if (objServer.StartAuditByQR()) {
                        Globals.activity.OnNewAudit();
                        initialDialog.cancel();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        Button btnAssetDetails = new Button(Globals.activity);
        btnAssetDetails.setText("Asset Details");
        btnAssetDetails.setPadding((int) Globals.activity.getResources().getDimension(R.dimen.margin_25), (int) Globals.activity.getResources().getDimension(R.dimen.margin_25), (int) Globals.activity.getResources().getDimension(R.dimen.margin_25), (int) Globals.activity.getResources().getDimension(R.dimen.margin_25));
        btnAssetDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnAssetDetails.setLayoutParams(param);
        btnAssetDetails.setOnClickListener(view -> {
            try {
                // Details always mark the customer and fetch with GET_INFO_FOR_LOCATION, whatever
                // objects are already loaded.
                objServer.MarkClientByClientId(jsData.getJSONObject("data").getInt("CustomerID"));
                objServer.GetClientObjectsParam(ServerComm.GET_INFO_FOR_LOCATION);
                initialDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        layoutButtons.addView(btnAssetReport);
        layoutButtons.addView(btnAssetDetails);

        mainLayoutTopT.addView(layoutButtons);

        initialDialog.show();
    }

    /**
     * Builds the reject form from scratch on every call. Back and outside taps cannot close it, so
     * it stays up until code cancels it, as Close does when nAuditResult is 0.
     */
    public static void ShowNegativeScreen() {
        NegativeDialog = new Dialog(Globals.activity, R.style.Dialog);
        NegativeDialog.setCanceledOnTouchOutside(false);
        NegativeDialog.setCancelable(false);
        NegativeDialog.setContentView(R.layout.reject_bin_layout);

        RemedialAction = new EditText_Ext(Globals.activity);
        RemedialAction.setLines(1);
        RemedialAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        RemedialAction.setGravity(Gravity.CENTER_HORIZONTAL);
        RemedialAction.setHint(Globals.activity.getString(R.string.RemedialAction));

        Comment = new EditText_Ext(Globals.activity);
        Comment.setLines(1);
        Comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        Comment.setGravity(Gravity.CENTER_HORIZONTAL);
        Comment.setHint(Globals.activity.getString(R.string.Comment));

        final LinearLayout mainLayout = (LinearLayout) NegativeDialog.findViewById(R.id.mainLayout);
        // Indexes 0 and 1 put the two fields above whatever the layout file already holds.
        mainLayout.addView(RemedialAction, 0);
        mainLayout.addView(Comment, 1);

        Button attachButton = NegativeDialog.findViewById(R.id.btnAtach);
        attachButton.setVisibility(View.VISIBLE);
        attachButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        attachButton.setOnClickListener(view -> {
            // resolveActivity returns null when no app can take a photo, and then the button does
            // nothing.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (cameraIntent.resolveActivity(Globals.activity.getPackageManager()) != null) {
                // Create the File where the photo should go
                try {
                    photoFile = Globals.activity.createImageFile();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(Globals.activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string must match a FileProvider declared in the manifest, or
                    // getUriForFile throws. The flag passes URI permission to the camera app, and
                    // the result comes back to the activity under REQUEST_BIN_PHOTO.
                    Uri photoURI = FileProvider.getUriForFile(Globals.activity, "com.dsi.q3check.provider", photoFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Globals.activity.startActivityForResult(cameraIntent, MainActivity.REQUEST_BIN_PHOTO);
                }
            }
        });

        Button saveButton = (Button) NegativeDialog.findViewById(R.id.btnDone);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        // Saving sets nAuditResult to 0 before SendBinInfo, so Close cancels this form rather than
        // the first dialog.
        saveButton.setOnClickListener(v -> {
            nAuditResult = 0;
            Globals.activity.objServer.SendBinInfo();
        });
        NegativeDialog.show();
    }

    /**
     * Cancels the dialog matching the last answer: 0 cancels the reject form, and any other value
     * cancels the first dialog. Both fields are static, so this acts on the most recently built
     * dialogs.
     */
    public static void Close() {
        if (nAuditResult == 0)
            NegativeDialog.cancel();
        else
            initialDialog.cancel();
    }
}
