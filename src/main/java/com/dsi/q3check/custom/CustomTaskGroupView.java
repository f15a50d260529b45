/*
 * Reads one group entry of the server's JSON, its name and hidden flag, and builds the header row
 * shown above that group's fields. The constructor keeps the defaults, an empty name and not
 * hidden, when a key is absent. Hidden counts as set only when its integer is exactly 1. GetView
 * makes a new row on each call from Globals.activity, so the activity must exist by then. The
 * padding and text size come from the caller and Globals.txtSize.
 */
package com.dsi.q3check.custom;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dsi.q3check.Globals;
import com.dsi.q3check.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A group of task fields: its header row. nGroupID is the group's index in the server's list; the
 * fields of the group carry the same nGroupID.
 */
public class CustomTaskGroupView implements Serializable {

    public int nGroupID;
    public String strName = "";
    public boolean bHidden = false;

    public CustomTaskGroupView(JSONObject group, int index) throws JSONException {
        nGroupID = index;
        if (group.has("Name"))
            strName = group.getString("Name");
        if (group.has("Hidden"))
            bHidden = group.getInt("Hidden") == 1;
    }

    /**
     * White name on the group background, like CustomAuditField's group rows.
     */
    public View GetView(boolean bBiggerPaddings) {
        LinearLayout groupLayout = new LinearLayout(Globals.activity);
        groupLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 20 px top margin keeps each group header apart from the fields of the group above
        // it.
        lpLayoutParams.setMargins(10, 20, 10, 0);
        groupLayout.setLayoutParams(lpLayoutParams);
        // The caller chooses the left inset: 15 px when bBiggerPaddings is set, otherwise 5 px.
        if (bBiggerPaddings)
            groupLayout.setPadding(15, 0, 0, 0);
        else
            groupLayout.setPadding(5, 0, 0, 0);
        groupLayout.setBackgroundDrawable(Globals.activity.getResources().getDrawable(R.drawable.group_back));

        TextView txtLabel = new TextView(Globals.activity);
        txtLabel.setText(strName);
        txtLabel.setGravity(Gravity.LEFT);
        txtLabel.setTextColor(Color.WHITE);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        groupLayout.addView(txtLabel);

        return groupLayout;
    }
}
