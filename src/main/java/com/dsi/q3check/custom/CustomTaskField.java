/*
 * Describes one task field and builds its controls. A field is made by a constructor or
 * CustomTaskFieldFromJson; a DOUBLE_DROPDOWN also needs InitDoubleSpinner, and contextParent is
 * optional. GetView then creates new controls and keeps them in the transient fields, and
 * GetValue, GetValue2 and CheckValue read those controls. Before GetView, or after
 * deserialization, the controls are null and the getters fall back to Value and Value2. The option
 * and code arrays, and the area ids in arChildValues, are parallel to spinner positions.
 */
package com.dsi.q3check.custom;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.q3check.Globals;
import com.dsi.q3check.R;
import com.dsi.q3check.custom.GUI.EditText_Ext;
import com.dsi.q3check.custom.GUI.SpinnerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One field of a task: shown read-only in the task viewer, filled in the new-task form and posted
 * as strValueName = GetValue() (plus strValue2Name = GetValue2() for a DOUBLE_DROPDOWN). Value is
 * a String: a text field's text, or the code of a dropdown's chosen option (its text when the
 * options have no codes).
 */
public class CustomTaskField implements Serializable {

    public enum Types {
        TYPE_TEXT,
        TYPE_DROPDOWN,
        DOUBLE_DROPDOWN
    }

    /**
     * CHANGE_TASK_ASSIGNEE makes a new dropdown choice write the active task's assignee.
     */
    public enum CAF_Functionalities {
        NONE,
        CHANGE_TASK_ASSIGNEE
    }

    public Types nType;
    public String strLabel = "";
    /**
     * The form field name, from the JSON Name or ID; it stays "" when neither is present.
     */
    public String strValueName = "";
    public String strValue2Name = "";
    /**
     * arrayOptions and arrayOptionValues are parallel; when codes are present they must be at
     * least as long as the options.
     */
    private String[] arrayOptions;
    private int[] arrayOptionValues;
    /**
     * The initial value, and what GetValue returns when no control exists.
     */
    public Object Value;
    /**
     * The chosen area id, kept from one refresh to the next so the area dropdown can reselect it.
     */
    private Object Value2;
    /**
     * Not serialized; when null, Globals.activity is used.
     */
    public transient Context contextParent;
    public int nGroupID;
    public boolean bBiggerMargins = false;
    public boolean bBiggerPaddings = false;
    /**
     * Hidden fields always pass CheckValue.
     */
    public boolean bIsHidden = false;
    private boolean bIsRequired;
    /**
     * Set by CheckValue on failure and never cleared by it.
     */
    public String strValueError = "";
    public CAF_Functionalities nFunctionality = CAF_Functionalities.NONE;

    //Used only with DOUBLE_DROPDOWN type: target id -> its areas (area id <-> name)
    private TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapRiskAreas;
    private String strLabel2 = "";
    /**
     * Area ids parallel to the area dropdown's entries, rebuilt by every FillChildSpinner call.
     */
    private int[] arChildValues;

    /**
     * Transient and replaced on every GetView call; only the latest controls are read.
     */
    private transient EditText editControl;
    private transient Spinner spinControl, spinControlChild;
    /**
     * The target dropdown's last position, used to tell a real change from the spinner's first
     * report.
     */
    private transient int lastPos;

    /**
     * arrayOptionValues[i] is the code posted for options[i]; without codes the option text is
     * posted.
     */
    public CustomTaskField(Types nType, String label, String[] options, int[] optionValues, boolean bIsRequired) {
        this.nType = nType;
        this.strLabel = label;
        // Cloned so the caller's arrays are not shared; null options give an empty list.
        this.arrayOptions = options != null ? options.clone() : new String[0];
        // Codes are dropped when there are no options.
        this.arrayOptionValues = (options != null && optionValues != null) ? optionValues.clone() : null;
        this.bIsRequired = bIsRequired;
    }

    /**
     * The map's keys are the codes of its values.
     */
    public CustomTaskField(Types nType, String label, TwoWayHashmap<Integer, String> options, boolean bIsRequired) {
        // A null map gives a field with no options and no codes.
        this(nType, label,
                options != null ? options.values().toArray(new String[0]) : null,
                options != null ? CustomAuditField.toPrimitive(options.keySet().toArray(new Integer[0])) : null,
                bIsRequired);
    }

    /**
     * Builds a field from one entry of a group's Fields. Type text/textarea gives a text field,
     * select a dropdown whose first entry is the Select placeholder (code 0); any other type, or
     * a JSON error, gives null.
     */
    public static CustomTaskField CustomTaskFieldFromJson(JSONObject parent) {
        try {
            // A missing Required, or any value other than 1, means not required; a non-numeric
            // value throws and gives null.
            boolean bRequired = parent.has("Required") && parent.getInt("Required") == 1;
            String strType = parent.getString("Type");
            CustomTaskField field;

            if (strType.compareTo("text") == 0 || strType.compareTo("textarea") == 0) {
                field = new CustomTaskField(Types.TYPE_TEXT, parent.getString("Label"), null, null, bRequired);
            } else if (strType.compareTo("select") == 0) {
                JSONArray arOptions = parent.getJSONArray("Options");
                // One extra slot for the placeholder. Example: 2 options give arrays of length 3,
                // with codes [0, c1, c2].
                String[] options = new String[arOptions.length() + 1];
                int[] codes = new int[arOptions.length() + 1];
                // Globals.activity must be non-null here.
                options[0] = Globals.activity.getString(R.string.Select);
                codes[0] = 0;
                for (int i = 1; i <= arOptions.length(); i++) {
                    options[i] = arOptions.getJSONObject(i - 1).getString("Option");
                    codes[i] = arOptions.getJSONObject(i - 1).getInt("Code");
                }
                field = new CustomTaskField(Types.TYPE_DROPDOWN, parent.getString("Label"), options, codes, bRequired);
            } else
                return null;

            // Name wins over ID. Example: only "ID": 17 gives "17".
            if (parent.has("Name"))
                field.strValueName = parent.getString("Name");
            else if (parent.has("ID"))
                field.strValueName = "" + parent.getInt("ID");
            // A JSON null is skipped, so Value does not become the text "null".
            if (parent.has("Value") && !parent.isNull("Value"))
                field.Value = parent.getString("Value");
            if (parent.has("Hidden"))
                field.bIsHidden = parent.getInt("Hidden") == 1;
            return field;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes this DOUBLE_DROPDOWN a target dropdown (mapMultiTargets: target id -> name) and an area
     * dropdown below it, labelled strLabelChild, listing the chosen target's areas.
     */
    public void InitDoubleSpinner(TwoWayHashmap<Integer, String> mapMultiTargets, TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapRiskAreas, String strLabelChild) {
        // Replaces any options given to the constructor with the targets and their ids.
        this.arrayOptions = mapMultiTargets.values().toArray(new String[0]);
        this.arrayOptionValues = CustomAuditField.toPrimitive(mapMultiTargets.keySet().toArray(new Integer[0]));
        this.mapRiskAreas = mapRiskAreas;
        this.strLabel2 = strLabelChild;
    }

    /**
     * Builds the field's row(s) showing value. The controls can be changed only when isNew; the
     * assignee dropdown (CHANGE_TASK_ASSIGNEE) only when the user is the task's assignee too.
     * With isRefreshing, what was typed or chosen in the previous view is kept instead.
     */
    public View GetView(boolean isNew, String value, boolean isRefreshing, boolean bAssignee) {
        // On refresh the old controls are read before they are replaced; this needs a previous
        // view.
        if (isRefreshing && (editControl != null || spinControl != null)) {
            Value = GetValue();
            Value2 = GetValue2();
        } else
            Value = value;

        Context ctx = contextParent != null ? contextParent : Globals.activity;
        // Example: isNew is true and the field has CHANGE_TASK_ASSIGNEE, but bAssignee is false,
        // so the control is disabled.
        boolean bEnabled = isNew && (nFunctionality != CAF_Functionalities.CHANGE_TASK_ASSIGNEE || bAssignee);

        LinearLayout layoutField = new LinearLayout(ctx);
        layoutField.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (bBiggerMargins)
            lpLayoutParams.setMargins(10, 10, 10, 0);
        else
            lpLayoutParams.setMargins(0, 10, 0, 0);
        layoutField.setLayoutParams(lpLayoutParams);

        // Cleared so the getters never read controls from an older view.
        editControl = null;
        spinControl = null;
        spinControlChild = null;

        // A text field returns early, with no selection listener.
        if (nType == Types.TYPE_TEXT) {
            editControl = new EditText_Ext(ctx);
            editControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            editControl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if (Value != null)
                editControl.setText(Value.toString());
            editControl.setEnabled(bEnabled);
            layoutField.addView(NewRow(ctx, strLabel, editControl));
            return layoutField;
        }

        spinControl = NewSpinner(ctx, arrayOptions, arrayOptionValues, Value);
        spinControl.setEnabled(bEnabled);
        layoutField.addView(NewRow(ctx, strLabel, spinControl));

        if (nType == Types.DOUBLE_DROPDOWN) {
            spinControlChild = new Spinner(ctx);
            spinControlChild.setEnabled(bEnabled);
            // Must follow the target spinner's setup, since the area list depends on its
            // selection.
            FillChildSpinner(Value2);
            layoutField.addView(NewRow(ctx, strLabel2, spinControlChild));
        }

        // The spinner reports its first selection once laid out; only a change made afterwards
        // counts.
        lastPos = spinControl.getSelectedItemPosition();
        spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // The spinner's first report after layout repeats lastPos and is ignored.
                if (i == lastPos)
                    return;
                lastPos = i;
                // When the target changes, the area list is rebuilt and its first entry is
                // selected.
                if (nType == Types.DOUBLE_DROPDOWN)
                    FillChildSpinner(null);
                // Another user chosen: the task is handed over to them.
                if (nFunctionality == CAF_Functionalities.CHANGE_TASK_ASSIGNEE && arrayOptionValues != null)
                    Globals.activity.objServer.GetActiveTask().nAssigneeUserID = arrayOptionValues[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return layoutField;
    }

    /**
     * The text, or the chosen option's code (its text without codes); "" when nothing is chosen.
     */
    public String GetValue() {
        if (nType == Types.TYPE_TEXT && editControl != null)
            return editControl.getText().toString();
        if (nType != Types.TYPE_TEXT && spinControl != null) {
            int nPos = spinControl.getSelectedItemPosition();
            // -1 when the list is empty.
            if (nPos < 0)
                return "";
            // Example: codes [0, 12, 15] with position 2 give "15"; without codes the option text
            // is returned.
            return arrayOptionValues != null ? "" + arrayOptionValues[nPos] : arrayOptions[nPos];
        }
        // Used before GetView or after deserialization, when no control exists.
        return Value != null ? Value.toString() : "";
    }

    /**
     * The chosen area's id of a DOUBLE_DROPDOWN, else "".
     */
    public String GetValue2() {
        if (nType != Types.DOUBLE_DROPDOWN)
            return "";
        if (spinControlChild == null)
            return Value2 != null ? Value2.toString() : "";
        int nPos = spinControlChild.getSelectedItemPosition();
        // The bounds check covers an empty area list or a position beyond arChildValues.
        if (nPos < 0 || arChildValues == null || nPos >= arChildValues.length)
            return "";
        return "" + arChildValues[nPos];
    }

    /**
     * False, with strValueError, when a required field that is not hidden is empty or still on
     * its first (placeholder) option.
     */
    public boolean CheckValue() {
        if (!bIsRequired || bIsHidden)
            return true;
        boolean bEmpty;
        if (nType != Types.TYPE_TEXT && spinControl != null)
            bEmpty = spinControl.getSelectedItemPosition() < 1;
        else
            bEmpty = GetValue().length() < 1;
        // A DOUBLE_DROPDOWN also needs an area chosen.
        if (nType == Types.DOUBLE_DROPDOWN && GetValue2().length() < 1)
            bEmpty = true;
        if (bEmpty) {
            strValueError = " field is required";
            return false;
        }
        return true;
    }

    private LinearLayout NewRow(Context ctx, String strText, View control) {
        LinearLayout layoutRow = new LinearLayout(ctx);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        // The label gets 40 of the 100 weight units and the control the other 60.
        layoutRow.setWeightSum(100f);
        layoutRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView txtLabel = new TextView(ctx);
        txtLabel.setText(strText);
        txtLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 40f));
        txtLabel.setGravity(Gravity.START);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        if (bBiggerPaddings) {
            txtLabel.setPadding(5, 5, 5, 5);
            control.setPadding(5, 5, 5, 5);
        }
        // Zero width lets the weight alone size the control.
        control.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 60f));

        layoutRow.addView(txtLabel);
        layoutRow.addView(control);
        return layoutRow;
    }

    /**
     * A dropdown of options with the option whose code (or text) is value chosen, else the first.
     */
    private Spinner NewSpinner(Context ctx, String[] options, int[] codes, Object value) {
        Spinner spinner = new Spinner(ctx);
        spinner.setBackgroundResource(R.drawable.item_rounded_gray);
        SetOptions(spinner, options, codes, value);
        return spinner;
    }

    private static void SetOptions(Spinner spinner, String[] options, int[] codes, Object value) {
        SpinnerAdapter adapter = new SpinnerAdapter(spinner.getContext(), R.layout.simple_spinner_style, options);
        adapter.setDropDownViewResource(R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
        int nPos = 0;
        // Codes are compared as text. Example: Value "15" with codes [0, 12, 15] selects position
        // 2; no match selects 0.
        for (int i = 0; value != null && i < options.length; i++) {
            if ((codes != null ? "" + codes[i] : options[i]).equals(value.toString())) {
                nPos = i;
                break;
            }
        }
        // An empty adapter gets no setSelection call.
        if (options.length > 0)
            spinner.setSelection(nPos);
    }

    /**
     * Lists the areas of the chosen target, with the area whose id is value2 chosen.
     */
    private void FillChildSpinner(Object value2) {
        TwoWayHashmap<Integer, String> mapAreas = null;
        // -1 when the target list is empty, and then the area list stays empty.
        int nPos = spinControl.getSelectedItemPosition();
        if (mapRiskAreas != null && arrayOptionValues != null && nPos >= 0)
            mapAreas = mapRiskAreas.get(arrayOptionValues[nPos]);
        String[] arAreas = mapAreas != null ? mapAreas.values().toArray(new String[0]) : new String[0];
        arChildValues = mapAreas != null ? CustomAuditField.toPrimitive(mapAreas.keySet().toArray(new Integer[0])) : new int[0];
        spinControlChild.setBackgroundResource(R.drawable.item_rounded_gray);
        SetOptions(spinControlChild, arAreas, arChildValues, value2);
    }
}
