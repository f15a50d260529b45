/*
 * Shows a modal dialog in which the user types a bin's weight and sends it through the server
 * manager. Initialize builds the dialog into the empty_layout container: a title, a decimal number
 * box and an OK button. It then shows the dialog at once. OK ignores an empty entry. Otherwise it
 * stores the text in tempData and calls SendBinWeight, and it leaves the dialog open. Close
 * cancels the dialog held in the static field, so it closes whichever dialog was opened last.
 */
package com.dsi.q3check.custom.Tags;

import android.app.Dialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dsi.q3check.Globals;
import com.dsi.q3check.R;
import com.dsi.q3check.ServerManager;
import com.dsi.q3check.custom.GUI.EditText_Ext;

/**
 * The NFC "collection or wash" dialog: the bin's weight goes to tempData["bin_weight"] and is sent
 * with SEND_TAG_BIN_WEIGHT. The dialog stays open until Close(), after the server's answer.
 */
public class TagEnterWeightOfTheBin {

    /**
     * Static, so Close on any instance, or code holding the class, reaches the last dialog that
     * Initialize opened.
     */
    public static Dialog initialDialog;
    ServerManager m_objServer;
    private EditText editWeight;

    public void Initialize(ServerManager objServer) {
        m_objServer = objServer;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside does not dismiss the dialog, so it cannot close by accident while the
        // send is pending.
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        // The attributes are copied and then set to WRAP_CONTENT, so the window sizes itself to
        // the form rather than filling the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(initialDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        initialDialog.getWindow().setAttributes(lp);

        // The form is added into this container of empty_layout; the layout must contain the id
        // mainLayoutTopT.
        RelativeLayout mainLayoutTopT = (RelativeLayout) initialDialog.findViewById(R.id.mainLayoutTopT);

        int nMargin = (int) Globals.activity.getResources().getDimension(R.dimen.margin_5);
        LinearLayout layoutMain = new LinearLayout(Globals.activity);
        layoutMain.setOrientation(LinearLayout.VERTICAL);
        layoutMain.setPadding(nMargin, nMargin, nMargin, nMargin);
        layoutMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView txtTitle = new TextView(Globals.activity);
        txtTitle.setText("Weight of the bin");
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutMain.addView(txtTitle);

        editWeight = new EditText_Ext(Globals.activity);
        // A number keyboard with a decimal point and no sign, so a value like 12.5 can be typed
        // but -3 cannot.
        editWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editWeight.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        editWeight.setGravity(Gravity.CENTER_HORIZONTAL);
        layoutMain.addView(editWeight);

        Button btnOk = new Button(Globals.activity);
        btnOk.setText("OK");
        btnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnOk.setOnClickListener(view -> {
            // An empty weight is not sent.
            String strWeight = editWeight.getText().toString();
            if (strWeight.length() == 0)
                return;
            // The weight is stored before SendBinWeight is called, so the key is already set when
            // that send runs. A second OK overwrites it.
            m_objServer.tempData.put("bin_weight", strWeight);
            m_objServer.SendBinWeight();
        });
        layoutMain.addView(btnOk);

        mainLayoutTopT.addView(layoutMain);

        initialDialog.show();
    }

    /**
     * The null check covers a Close before any Initialize. cancel, rather than dismiss, also fires
     * any cancel listener.
     */
    public void Close() {
        if (initialDialog != null)
            initialDialog.cancel();
    }
}
