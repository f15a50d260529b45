/*
 * Models one custom audit field. It is parsed from a server JSON object, turned into Android views
 * for entering or viewing an answer, then validated and read back as the strings sent with the
 * audit. CustomAuditFieldFromJson sets the type, options, codes and configuration flags. GetView
 * then stores the incoming value and dispatches on nType to a builder that creates the label row,
 * the control and any activation checkbox, comment box and photo controls. CheckValue, GetValue,
 * GetValue2 and GetCommentValue mostly read the live controls, so they rely on an earlier GetView.
 * Function fields and several dropdown functionalities reach into shared state on
 * Globals.activity.objServer to update other fields, lock questions or switch question groups and
 * rebuild the audit layout.
 */
package com.dsi.q3check.custom;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dsi.q3check.Globals;
import com.dsi.q3check.MainActivity;
import com.dsi.q3check.QuestionInfo;
import com.dsi.q3check.R;
import com.dsi.q3check.ServerComm;
import com.dsi.q3check.custom.GUI.EditText_Ext;
import com.dsi.q3check.custom.GUI.InstantAutoComplete;
import com.dsi.q3check.custom.GUI.MultiAutoComplete;
import com.dsi.q3check.custom.GUI.SpinnerAdapter;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAuditField implements Serializable
{
    /**
     * Set to this in each constructor. The photo button stores it in Globals.currPhotoCaf just
     * before the camera intent starts.
     */
    public final CustomAuditField thisCAF;
    /**
     * The kind of control GetView builds. The JSON parser creates only TYPE_TEXT, TYPE_DROPDOWN
     * and CHECK_BOX directly, then may switch a field to MULTI_AUTO_COMPLETE or AUTO_COMPLETE
     * through the multiselect and oil_check configs.
     */
    public enum Types {
        TYPE_TEXT,
        TYPE_DROPDOWN,
        STATIC_TEXT,
        AUTO_COMPLETE,
        CHECK_BOX,
        GROUP_BOX,
        MULTI_AUTO_COMPLETE,
        DATE_TIME,
        DOUBLE_DROPDOWN
    }

    public Types nType;
    public String strLabel = "";
    public String strValueName = "";
    public String strValue2Name = "";
    /**
     * Option texts shown by dropdowns and auto-completes. Index i pairs with arrayOptionValues[i],
     * and parsed selects hold a placeholder at index 0, so spinner positions double as indexes
     * here.
     */
    private String[] arrayOptions;
    /**
     * Server codes matching arrayOptions position by position, or null. With null, a dropdown's
     * GetValue sends the selected option text instead of a code.
     */
    public int[] arrayOptionValues;
    /**
     * The current answer, whose runtime type varies: a String from the parser or GetView, an
     * Integer spinner position after CheckValue or a dropdown refresh, a Boolean after a checkbox
     * refresh, or an Editable after a text refresh. Readers therefore go through toString or
     * guarded casts.
     */
    public Object Value;
    // The double dropdown's child position; "0" until one is read, as a read-only view parses it.
    private Object Value2 = "0";
    /**
     * Saved comment text from a comment addition, or the comment box text captured on refresh. It
     * is shown whenever the comment box is rebuilt.
     */
    private Object CommentValue;
    /**
     * Amount from an oil_litters or oil_kg addition. It is shown in the first amount box of an
     * oil-check field.
     */
    public Object oilValueToDisplay;
    /**
     * Parsed as an audit id by the click handlers that static and group labels get under the
     * view-audit functionality.
     */
    public Object constValue;
    /**
     * Context that the date and time dialogs open in. It is transient, so after deserialisation it
     * must be set again before the date button is tapped.
     */
    public transient Context contextParent;
    /**
     * Each constructor overwrites this default. When false, CheckValue accepts the field without
     * any check unless it also validates dates.
     */
    private boolean bIsRequired = true;
    public boolean bBiggerMargins = false;
    public boolean bBiggerPaddings = false;
    public boolean bBoldLabel = false;
    public boolean bNewFieldName_performed_by_caf_ids = false;

    /**
     * Image files attached to this field. The attach button refuses a new capture once the list
     * holds 15 files, and ClearImages deletes them from storage.
     */
    public ArrayList<File> arFilePhotImg = new ArrayList<>();
    public transient ArrayList<Bitmap> arPhotImg = new ArrayList<>();
    /**
     * Display format of the date button. GetValue sends calDateTime in yyyy-MM-dd HH:mm:ss
     * instead, so the shown text is never parsed back.
     */
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
    /**
     * Date and time chosen by the user. It is created when a date field is built with an empty
     * Value, and it is changed by the picker dialogs.
     */
    private Calendar calDateTime;

    /**
     * Text of the last suggestion the user tapped in any auto-complete control of this field.
     */
    String my_var;
    /**
     * Fleet auto-completes of an oil-check field, in the order they were added, with index i
     * paired with arEditOilFields[i]. Every build appends to both lists, and only ResetAnswer
     * empties them.
     */
    public transient ArrayList<InstantAutoComplete> arAutoCompleteFields = new ArrayList<>();
    public transient ArrayList<EditText> arEditOilFields = new ArrayList<>();
    private transient LinearLayout layoutField;

    /**
     * Controls are transient and are created again by every build. On refresh, a builder first
     * copies the old control's value into Value and then replaces the control.
     */
    transient InstantAutoComplete autospinControl;
    transient Spinner spinControl;
    public transient Spinner spinControlChild;
    transient MultiAutoComplete multiAutoControl;
    public transient EditText editControl;
    transient CheckBox chCheckControl;
    public transient EditText editComments;
    transient Button timePickerControl;
    public boolean isTagAreaCaf = false;
    private boolean bIsDateField = false;
    /**
     * Set by the checkbox_activation config. In entry mode the main control is then attached only
     * while the extra checkbox cbShowHide is ticked.
     */
    private boolean bCheckBoxActivation = false;

    public boolean bOilCheck = false;
    public boolean bHaveComments = false;
    private boolean bHavePhotoes = false;
    private transient Button btnAtachPhoto;

    /**
     * Base width in pixels for photo WebViews and oil amount boxes. It is copied from MainActivity
     * on construction and again on each GetView.
     */
    int nCustomFieldsWidth;

    private int nID = 0, nParentID = 0;

    /**
     * Mode flags saved by GetView. isNew false means view mode, where controls are disabled.
     * isRefreshing means an existing view is being rebuilt, so values typed so far must carry
     * over.
     */
    boolean isNew, isRefreshing;
    /**
     * Set by GetView and toggled by OnAnswerChecked and RemoveSelfView. A hidden text or dropdown
     * field passes CheckValue whatever its content.
     */
    public boolean bIsShown = false;
    /**
     * Reason for the last failed check, set by CheckValue and by GetValue for auto-completes.
     */
    public String strValueError = "";
    /**
     * Photo URLs from the JSON additions. In view mode AddPhotos shows each one in a WebView.
     */
    public ArrayList<String> arImageUrl = new ArrayList<>();

    /**
     * Codes whose selection shows the comment box and photo button under ADDITIONS_ON_CODE.
     */
    public ArrayList<Integer> arAdditionsOnCode = null;

    /**
     * Extra behaviour chosen by configs. A field holds only one, so when several configs set it,
     * the one listed last in the JSON wins.
     */
    public enum CAF_Functionalities {
        NONE,
        CHANGE_TASK_STATUS,
        ARRIVA_LOCK_QUESTION_ON_NA,
        SANTANDER_VIEW_AUDIT_ON_CLICK,
        HIDE_INACTIVE_GROUPS_FOR_FLOOR,
        HIDE_CAF_ON_ANSWERS_ABOVE,
        HIDE_CAF_ON_ANSWERS_BELOW,
        CAF_ACTIVE_GROUPS,
        CHECHKBOX_TRAINING_AUDIT,
        ADDITIONS_ON_CODE,
        VALUE_BASED_ON_FUNCTION
    }

    /**
     * Answer threshold for the two HIDE_CAF_ON_ANSWERS modes, taken from the show_below or
     * show_above config.
     */
    public int nFunctionalityValue = 0;
    public String strHint = "";

    /**
     * For CAF_ACTIVE_GROUPS, maps an option code to the ids of the question groups that stay
     * active when that code is chosen.
     */
    public LinkedHashMap<Integer, Integer[]> mapFunctionality = new LinkedHashMap<Integer, Integer[]>();

    public CAF_Functionalities nFunctionality = CAF_Functionalities.NONE;

    transient LinearLayout.LayoutParams lpParamsLabel, lpParamsControl;
    transient LinearLayout layoutTextAndControl;
    private transient LinearLayout doubleLayout;

    //Used only with DOUBLE_DROPDOWN type
    TwoWayHashmap<Integer, String> mapMultiTargets;
    /**
     * Keyed by the parent target key. Each value maps child keys to the child option texts that
     * the second spinner lists.
     */
    TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapRiskAreas;

    /**
     * Expression text in which each $id$ has become xidx, the form its variables take.
     */
    public String strFunction = "";
    /**
     * Built from strFunction by the parser and again by readObject. The source fields' text
     * watchers set its variables and evaluate it.
     */
    public transient Expression calcFunction;

    /**
     * Last spinner position handled. The double-dropdown parent handler and the ADDITIONS_ON_CODE
     * and CAF_ACTIVE_GROUPS listeners share lastPos and ignore a repeat callback for the same
     * position.
     */
    int lastPos = -1, lastPos2 = -1;

    /**
     * Every config key of the field, with the value the parser picked: the data entry, else V,
     * else "1". Checks such as containsKey("check_kg") read it.
     */
    public LinkedHashMap<String, String> mapCAFConfig = new LinkedHashMap<String, String>();


    /**
     * When true, closing the date dialog opens a time dialog as well.
     */
    public boolean bChooseTime = false;

    /**
     * Activation checkbox, rebuilt by each AddCheckBoxAndComments call. It stays null in view mode
     * or without the activation config.
     */
    transient CheckBox cbShowHide = null;
    public String strLabel2 = "";//Used only with DOUBLE_DROPDOWN type

    /**
     * External listener stored by SetOnItemSelected and attached to each newly built dropdown
     * spinner.
     */
    transient AdapterView.OnItemSelectedListener spinnerlistener = null;

    /**
     * Clones the option arrays, so later changes to the caller's arrays do not reach the field.
     * Null options also drop the codes. The id stays 0 until SetID is called.
     */
    public CustomAuditField(Types nType, String label, String[] options, int[] optionValues, boolean bIsRequired) {
        nCustomFieldsWidth = MainActivity.nCustomFieldsWidth;
        this.nType = nType;
        this.strLabel = label;

        // Text fields start from an empty answer. Other types leave Value null until GetView or
        // the parser sets it.
        if(nType == Types.TYPE_TEXT)
            this.Value = "";

        if(options != null)
        {
            this.arrayOptions = options.clone();
            if(optionValues != null)
                this.arrayOptionValues = optionValues.clone();
            else
                this.arrayOptionValues = null;
        }
        else{
            this.arrayOptionValues = null;
            this.arrayOptions = null;
        }
        this.bIsRequired = bIsRequired;

        thisCAF = this;
    }

    /**
     * Same as the first constructor, but sets the id first. The parser uses this form for most
     * fields.
     */
    public CustomAuditField(Types nType, String label, String[] options, int[] optionValues, boolean bIsRequired, int nID) {
        nCustomFieldsWidth = MainActivity.nCustomFieldsWidth;
        this.nType = nType;
        this.strLabel = label;

        SetID(nID);

        if(nType == Types.TYPE_TEXT)
            this.Value = "";

        if(options != null)
        {
            this.arrayOptions = options.clone();
            if(optionValues != null)
                this.arrayOptionValues = optionValues.clone();
            else
                this.arrayOptionValues = null;
        }
        else{
            this.arrayOptionValues = null;
            this.arrayOptions = null;
        }
        this.bIsRequired = bIsRequired;

        thisCAF = this;
    }

    /**
     * Builds the option texts from the map's values and the codes from its keys. Value starts
     * null, even for text fields.
     */
    public CustomAuditField(Types nType, String label, TwoWayHashmap<Integer, String> options, boolean bIsRequired) {
        nCustomFieldsWidth = MainActivity.nCustomFieldsWidth;
        this.nType = nType;
        this.strLabel = label;

        if(options != null)
        {
            this.arrayOptions = options.values().toArray(new String[options.size()]);
            // toPrimitive unboxes each key, so a null key throws.
            this.arrayOptionValues = toPrimitive(options.keySet().toArray(new Integer[options.keySet().size()]));
        }
        else{
            this.arrayOptionValues = null;
            this.arrayOptions = null;
        }
        this.bIsRequired = bIsRequired;

        thisCAF = this;
    }

    /**
     * calcFunction is not serialised: a field read back (the offline data) builds it again from
     * strFunction, whose variables are its "x<id>x" names.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Only function fields carry an expression. For every other field calcFunction stays null
        // after reading.
        if(nFunctionality == CAF_Functionalities.VALUE_BASED_ON_FUNCTION)
        {
            ExpressionBuilder expressionBuilder = new ExpressionBuilder(strFunction);
            // The regex finds each xidx name, such as x12x and x15x in x12x+x15x, and declares it
            // as a variable so that build accepts the expression.
            Matcher matcher = Pattern.compile("x\\d+x").matcher(strFunction);
            while (matcher.find())
                expressionBuilder.variable(matcher.group());
            calcFunction = expressionBuilder.build();
        }
    }

    public void SetID(int nID)
    {
        this.nID = nID;
    }

    public int GetID()
    {
        return nID;
    }
    public void SetParentID(int nID)
    {
        this.nParentID = nID;
    }

    public int GetParentID()
    {
        return nParentID;
    }

    /**
     * A double dropdown wraps layoutField in doubleLayout, so its outer view is returned. The
     * result is null before the first build.
     */
    public View GetLayoutField()
    {
        if(nType == Types.DOUBLE_DROPDOWN)
            return doubleLayout;
        else
            return layoutField;
    }

    /**
     * Detaches the outermost view from whatever parent holds it. Nothing happens if the field was
     * never built or is not attached.
     */
    public void RemoveFromParent()
    {
        if(nType == Types.DOUBLE_DROPDOWN)
        {
            if(doubleLayout != null && doubleLayout.getParent() != null)
                ((ViewGroup)doubleLayout.getParent()).removeView(doubleLayout);
        }
        else {
            if(layoutField != null && layoutField.getParent() != null)
                ((ViewGroup)layoutField.getParent()).removeView(layoutField);
        }
    }


    /**
     * Empties and drops layoutField only. doubleLayout and the control references are kept.
     */
    public void Delete()
    {
        if(layoutField != null)
        {
            layoutField.removeAllViews();
            layoutField = null;
        }
    }

    /**
     * Returns null for types other than text, textarea, function_result, select and checkbox. It
     * also returns null when a needed key such as Type or Label is missing or a number fails to
     * parse, since both exceptions are caught.
     */
    public static CustomAuditField CustomAuditFieldFromJson(JSONObject parent)
    {
        try {
            CustomAuditField field = null;

            // Required is true only for the integer 1. A missing key makes the field optional.
            boolean bRequired = false;
            if(parent.has("Required"))
            {
                if(parent.getInt("Required") == 1)
                    bRequired = true;
            }
            int nId = 0;
            if(parent.has("ID"))
                nId = parent.getInt("ID");

            // function_result fields are plain text fields. The function config below makes them
            // computed and disabled.
            if(parent.getString("Type").compareTo("text") == 0 || parent.getString("Type").compareTo("textarea") == 0 || parent.getString("Type").compareTo("function_result") == 0) {
                field = new CustomAuditField(Types.TYPE_TEXT, parent.getString("Label"), null, null, bRequired, nId);
                if(parent.has("Value"))
                {
                    field.Value = parent.getString("Value");
                }
            }
            else if(parent.getString("Type").compareTo("select") == 0){
                if(parent.has("Options")) {
                    JSONArray arOptions = parent.getJSONArray("Options");
                    // One extra slot holds the placeholder at index 0 with code 0, so JSON option
                    // i lands at index i+1. Example:
                    // [{Option:"Yes",Code:"1"},{Option:"No",Code:"2"}] gives options [placeholder,
                    // Yes, No] and codes [0, 1, 2].
                    String[] options = new String[arOptions.length() + 1];
                    int[] codes = new int[arOptions.length() + 1];

                    options[0] = Globals.activity.getString(R.string.Select);
                    codes[0] = 0;

                    for (int i = 1; i < arOptions.length() + 1; i++) {
                        options[i] = arOptions.getJSONObject(i - 1).getString("Option");
                        if (codes != null && arOptions.getJSONObject(i - 1).has("Code")) {
                            // Code is read as a string and parsed. A non-numeric code throws
                            // NumberFormatException, and the whole field comes back null.
                            codes[i] = Integer.parseInt(arOptions.getJSONObject(i - 1).getString("Code"));
                        }
                        else {
                            // An option without a Code drops the code table, and later codes are not
                            // read. GetValue then sends the selected option text instead of a code.
                            codes = null;
                        }
                    }
                    field = new CustomAuditField(Types.TYPE_DROPDOWN, parent.getString("Label"), options, codes, bRequired, nId);
                }
                else
                {
                    // Without Options the select holds a single option, its stored Value, and the
                    // answer is index 0. A view of the field can therefore show the saved text.
                    final String[] options = new String[1];
                    final int[] codes = new int[1];

                    options[0] = parent.getString("Value");
                    codes[0] = 0;

                    field = new CustomAuditField(Types.TYPE_DROPDOWN, parent.getString("Label"), options, codes, bRequired);
                    // Here ID is read with getInt. If ID is missing, the JSONException makes the
                    // method return null, while the optional ID read above would have left it 0.
                    field.SetID(parent.getInt("ID"));

                    field.Value = 0;
                }
            }
            else if(parent.getString("Type").compareTo("checkbox") == 0) {
                // The checkbox id is also read with getInt, so a checkbox without ID is dropped.
                field = new CustomAuditField(Types.CHECK_BOX, parent.getString("Label"), null, null, bRequired, parent.getInt("ID"));
                if(parent.has("Value"))
                {
                    field.Value = parent.getString("Value");
                }
            }

            // Each config is an object with key K and a value in data or V. Fields that failed to
            // parse skip this block.
            if (field != null && parent.has("Configs")) {
                JSONArray configs = parent.getJSONArray("Configs");
                for (int i = 0; i < configs.length(); i++) {
                    JSONObject jsonObject = configs.getJSONObject(i);
                    // A data value of "true" counts as absent, and a key with no value gets "1".
                    // Presence tests on mapCAFConfig then work for plain flags.
                    if (jsonObject.has("data") && !jsonObject.isNull("data") && jsonObject.getString("data").compareTo("true") != 0)
                        field.mapCAFConfig.put(jsonObject.getString("K"), jsonObject.getString("data"));
                    else if (jsonObject.has("V") && !jsonObject.isNull("V"))
                        field.mapCAFConfig.put(jsonObject.getString("K"), jsonObject.getString("V"));
                    else
                        field.mapCAFConfig.put(jsonObject.getString("K"), "1");

                    // Each recognised key below sets a flag or overrides nFunctionality or nType.
                    // With several such keys, the later key in the array decides.
                    if(configs.getJSONObject(i).getString("K").compareTo("lock_questions") == 0)
                        field.nFunctionality = CAF_Functionalities.ARRIVA_LOCK_QUESTION_ON_NA;

                    // The function value names its source fields as $id$, for example $12$+$15$.
                    if(configs.getJSONObject(i).getString("K").compareTo("function") == 0)
                    {
                        field.nFunctionality = CAF_Functionalities.VALUE_BASED_ON_FUNCTION;
                        field.strFunction = configs.getJSONObject(i).getString("V");

                        //First replace all '$' for 'x'
                        field.strFunction = field.strFunction.replace('$', 'x');

                        ArrayList<String> arIds = new ArrayList<String>();

                        //Get ids for caf with start and end with 'x'
                        int lastIndex = field.strFunction.indexOf('x');
                        // Pairs successive x characters. In x12x+x15x the first pair gives 12, and
                        // the next search starts after the closing x, giving 15.
                        while (lastIndex >= 0) {
                            int endIndex = field.strFunction.indexOf('x', lastIndex + 1);
                            arIds.add(field.strFunction.substring(lastIndex + 1, endIndex));
                            lastIndex = field.strFunction.indexOf('x', endIndex + 1);
                        }

                        ExpressionBuilder expressionBuilder = new ExpressionBuilder(field.strFunction);
                        for(int j = 0; j < arIds.size(); j++)
                        {
                            // Registers this field as the result of each source id, so the
                            // source's text watcher can find it. A source named by two functions
                            // keeps only the last field registered.
                            Globals.activity.objServer.mapCafFunctions.put(Integer.valueOf(arIds.get(j)), field);
                            expressionBuilder.variable("x" +  arIds.get(j) + "x");
                        }
                        field.calcFunction = expressionBuilder.build();
                    }

                    // multiselect changes the control type but keeps the select's options and
                    // codes.
                    if(configs.getJSONObject(i).getString("K").compareTo("multiselect") == 0)
                        field.nType = Types.MULTI_AUTO_COMPLETE;

                    // show_below keeps the field visible while the question's answer is at most V.
                    // OnAnswerChecked applies the rule.
                    if(configs.getJSONObject(i).getString("K").compareTo("show_below") == 0) {
                        field.nFunctionality = CAF_Functionalities.HIDE_CAF_ON_ANSWERS_ABOVE;
                        field.nFunctionalityValue = configs.getJSONObject(i).getInt("V");
                    }
                    // show_above shows the field while the answer is at least V but not equal to
                    // the answer count from GetAnswersNumber.
                    if(configs.getJSONObject(i).getString("K").compareTo("show_above") == 0) {
                        field.nFunctionality = CAF_Functionalities.HIDE_CAF_ON_ANSWERS_BELOW;
                        field.nFunctionalityValue = configs.getJSONObject(i).getInt("V");
                    }
                    // Makes CheckValue parse the text as dd/MM/yyyy, even when the field is
                    // optional.
                    if(configs.getJSONObject(i).getString("K").compareTo("validate_date") == 0)
                        field.bIsDateField = true;

                    if(configs.getJSONObject(i).getString("K").compareTo("placeholder") == 0)
                    {
                        field.strHint = configs.getJSONObject(i).getString("V");
                    }

                    if(configs.getJSONObject(i).getString("K").compareTo("checkbox_activation") == 0)
                    {
                        field.bCheckBoxActivation = true;
                    }

                    if(configs.getJSONObject(i).getString("K").compareTo("comments") == 0)
                    {
                        //Initialise comments control
                        field.bHaveComments = true;
                    }

                    if(configs.getJSONObject(i).getString("K").compareTo("photo") == 0)
                    {
                        field.bHavePhotoes = true;
                    }
                    if(configs.getJSONObject(i).getString("K").compareTo("additions_on_code") == 0)
                    {
                        field.arAdditionsOnCode = new ArrayList<Integer>();

                        JSONArray arConfig = configs.getJSONObject(i).getJSONArray("V");
                        for(int j = 0; j < arConfig.length(); j ++)
                            field.arAdditionsOnCode.add(arConfig.getInt(j));

                        field.nFunctionality = CAF_Functionalities.ADDITIONS_ON_CODE;
                    }
                    // oil_check turns the field into an auto-complete with amount boxes. If
                    // multiselect is also present, the later of the two keys sets the type.
                    if(configs.getJSONObject(i).getString("K").compareTo("oil_check") == 0) {
                        field.bOilCheck = true;
                        field.nType = Types.AUTO_COMPLETE;
                    }
                    if(configs.getJSONObject(i).getString("K").compareTo("active_groups") == 0)
                    {
                        field.nFunctionality = CAF_Functionalities.CAF_ACTIVE_GROUPS;
                        // V holds a JSON object as a string that maps option codes to arrays of
                        // group ids. For example, {"3":[10,11]} stores 3 -> [10, 11].
                        final JSONObject jsonConfig = new JSONObject(configs.getJSONObject(i).getString("V"));

                        Iterator<String> iter = jsonConfig.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            final JSONArray arConfig = jsonConfig.getJSONArray(key);

                            Integer[] ar = new Integer[arConfig.length()];
                            for(int z = 0; z < arConfig.length(); z++)
                                ar[z] = arConfig.getInt(z);

                            field.mapFunctionality.put(Integer.parseInt(key), ar);
                        }
                    }
                }
            }

            // Additions are the extras saved with an answer, such as its comment, oil amount and
            // photo URLs.
            if(field != null && parent.has("Additions"))
            {
                JSONArray arAdditions = parent.getJSONArray("Additions");
                for(int i = 0; i < arAdditions.length(); i++)
                {
                    if(arAdditions.getJSONObject(i).getString("Type").compareTo("comment") == 0)
                        field.CommentValue = arAdditions.getJSONObject(i).getString("Value");

                    // oil_litters and oil_kg share one slot, so the later addition wins.
                    if(arAdditions.getJSONObject(i).getString("Type").compareTo("oil_litters") == 0)
                        field.oilValueToDisplay = arAdditions.getJSONObject(i).getString("Value");

                    if(arAdditions.getJSONObject(i).getString("Type").compareTo("oil_kg") == 0)
                        field.oilValueToDisplay = arAdditions.getJSONObject(i).getString("Value");

                    if(arAdditions.getJSONObject(i).getString("Type").compareTo("photo") == 0)
                        field.arImageUrl.add(arAdditions.getJSONObject(i).getString("Value"));
                }
            }
            return field;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows or hides the field in layoutList at position index after a question's answer changes.
     * Only the two HIDE_CAF_ON_ANSWERS modes react. A field not yet built is built here from its
     * current Value.
     */
    public void OnAnswerChecked(QuestionInfo question, LinearLayout layoutList, int index, boolean isNew)
    {
        if(nFunctionality == CAF_Functionalities.HIDE_CAF_ON_ANSWERS_ABOVE)
        {
             // Example with threshold 2: answers 0 to 2 show the field, and 3 or higher hide it.
             if(question.nAnswer > nFunctionalityValue) {
                 if(layoutField != null && layoutField.getParent() != null) {
                     layoutList.removeView(layoutField);
                 }
                 bIsShown = false;
             }
             else {
                 // Re-inserts the existing view when it was detached, so typed text survives. A
                 // view that is still attached is left where it is.
                 if (layoutField != null && layoutField.getParent() == null)
                     layoutList.addView(layoutField, index);
                 else if (layoutField == null) {
                     layoutList.addView(GetView(isNew, "" + this.Value, true), index);
                 }
                 bIsShown = true;
             }
        }
        else if(nFunctionality == CAF_Functionalities.HIDE_CAF_ON_ANSWERS_BELOW)
        {
            // Example with threshold 2 when GetAnswersNumber returns 4: answers 2 and 3 show the
            // field, while 0, 1 and 4 hide it.
            if(question.nAnswer >= nFunctionalityValue && question.GetAnswersNumber(question.eAnswerTypeQuestion) != question.nAnswer) {
                if (layoutField != null && layoutField.getParent() == null)
                    layoutList.addView(layoutField, index);
                else if (layoutField == null) {
                    layoutList.addView(GetView(isNew, "" + this.Value, true), index);
                }

                bIsShown = true;
            }
            else {
                if (layoutField != null && layoutField.getParent() != null)
                    layoutList.removeView(layoutField);
                bIsShown = false;
            }
        }
    }

    /**
     * Unboxes element by element. A null element throws NullPointerException.
     */
    public static int[] toPrimitive(Integer[] array) {
        final int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i].intValue();
        }
        return result;
    }

    /**
     * The label parameter is stored as Value, the answer the builder shows. Every call creates
     * fresh layouts and controls, so callers must attach the returned view again.
     */
    public View GetView(boolean isNew, String label, boolean isRefreshing)
    {
        nCustomFieldsWidth = MainActivity.nCustomFieldsWidth;
        this.Value = label;

        this.isNew = isNew;
        this.isRefreshing = isRefreshing;
        bIsShown = true;

        // CreateLayouts also replaces layoutField and the shared label and control params that
        // every builder uses.
        layoutTextAndControl = CreateLayouts();

        if(nType == Types.TYPE_TEXT)
        {
            return GetCustomTextField();
        }
        // Static and group rows return the row itself, so layoutField stays an empty container for
        // these types.
        if(nType == Types.STATIC_TEXT)
        {
            return GetStaticTextField();
        }
        else if(nType == Types.GROUP_BOX)
        {
            return GetGroupTextField();
        }
        else if(nType == Types.TYPE_DROPDOWN)
        {
            return GetDropDownField();
        }
        else if(nType == Types.AUTO_COMPLETE)
        {
            return GetAutoCompleteField();
        }
        else if(nType == Types.CHECK_BOX)
        {
            return GetCheckBoxField();
        }
        else if(nType == Types.MULTI_AUTO_COMPLETE)
        {
            return GetMultiAutoCompleteField();
        }
        else if(nType == Types.DATE_TIME)
        {
            return GetDateTimeField();
        }
        else if(nType == Types.DOUBLE_DROPDOWN)
        {
            return GetDoubleDropDownField();
        }

        // A type with no builder, including a null nType, returns null.
        return null;
    }


    /**
     * Removes the view only from the given list. A view held by another parent stays, but bIsShown
     * is cleared anyway.
     */
    public void RemoveSelfView(LinearLayout layoutList)
    {
        try {
            if (layoutField != null && layoutField.getParent() != null)
                layoutList.removeView(layoutField);
            bIsShown = false;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public String GetAutoCompleteValueIndex(int nPos)
    {
        // Reads oil-check auto-complete number nPos, where 0 is the first control and each Add tap
        // appends one. The method returns the text's position in arrayOptions as a string, or "-1"
        // when the trimmed text matches no option.
        String str = arAutoCompleteFields.get(nPos).getText().toString();
        List<String> lst = new ArrayList<String>(Arrays.asList(arrayOptions));
        if (lst.size() == 0) {
            autospinControl.setError("Invalid value.");
        }
        return "" + lst.indexOf(str.trim());
    }

    /**
     * Turns a stored answer into display text and keeps the argument as Value. Text, static and
     * date answers pass through unchanged, and dropdown answers are positions. Auto-complete and
     * checkbox fields read their live control instead of the argument.
     */
    public String GetValueAsText(String value)
    {
        this.Value = value;
        if(this.nType == Types.TYPE_TEXT) {


            // An empty text field whose activation checkbox is ticked yields a single space, so
            // that the answer is not empty.
            if(bCheckBoxActivation && GetActivationValue() && (value == null || value.toString().length()== 0) )
                value = " ";

            return value;
        }
        else if(this.nType == Types.STATIC_TEXT)
        {
            return value;
        }
        else if(nType == Types.TYPE_DROPDOWN)
        {
            if(nFunctionality == CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
            {
                ArrayList<String> arOptions = new ArrayList<String>(Arrays.asList(arrayOptions));
                SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, arOptions);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Floor fields store a floor id. The id is mapped to the floor name for the
                // current location, and the name's position among the options picks the text.
                return arrayOptions[adapter.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.get(Globals.activity.objServer.currAuditInfo.nLocationsId).get(Integer.parseInt(value.toString())))];
            }else {
                // Example: value "2" returns arrayOptions[2]. A non-numeric value throws
                // NumberFormatException to the caller.
                return arrayOptions[Integer.parseInt(value.toString())];
            }
        }
        else if(nType == Types.AUTO_COMPLETE)
        {
            return autospinControl.getText().toString();
        }
        else if(nType == Types.MULTI_AUTO_COMPLETE)
        {
            return multiAutoControl.getText().toString();
        }
        else if(nType == Types.CHECK_BOX)
        {
            if(chCheckControl.isChecked())
                return "1";
            else
                return "0";
        }
        else if(nType == Types.GROUP_BOX)
            return "-1";
        else if(nType == Types.DATE_TIME)
        {
            return value;
        }

        return "";
    }

    /**
     * Validates the live control and copies its value into Value. On failure it sets strValueError
     * and returns false.
     */
    public boolean CheckValue()
    {
        if(bIsRequired == false && bIsDateField == false)
            return true;

        if(nType == Types.TYPE_TEXT)
        {
            // A hidden field is never required.
            if(bIsShown == false)
                return true;
            Value = editControl.getText().toString();
            if(Value.toString().length() < 1)
            {
                strValueError = " field is required";
                return false;
            }
            else if (bIsDateField)
            {
                // SimpleDateFormat is lenient by default, and parse ignores any text after the
                // date. Out-of-range days roll over, and only text without a leading
                // day/month/year fails.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                try {
                    dateFormat.parse(Value.toString());
                } catch (Exception e) {
                    strValueError = " field is not in the correct format (dd/mm/yyyy)";
                    return false;
                }
            }
            return true;
        }
        else if(nType == Types.TYPE_DROPDOWN)
        {
            if(bIsShown == false)
                return true;
            // Position 0 is the placeholder, so selecting it counts as no answer.
            Value = spinControl.getSelectedItemPosition();
            if((Integer)Value < 1)
            {
                strValueError = " field is required";
                return false;
            }
            return true;
        }
        else if(nType == Types.DOUBLE_DROPDOWN)
        {
            if(bIsShown == false)
                return true;
            Value = spinControl.getSelectedItemPosition();
            if((Integer)Value < 1)
            {
                strValueError = " field is required";
                return false;
            }
            // The child is checked only after the parent passes, and Value2 is updated only then.
            Value2 = spinControlChild.getSelectedItemPosition();
            if((Integer)Value2 < 1)
            {
                strValueError = " field is required";
                return false;
            }
            return true;
        }
        else if(nType == Types.AUTO_COMPLETE)
        {
            // The text is split on ", ", and each token must match an option exactly after
            // trimming. Blank tokens are skipped, so an empty box passes.
            List<String> lst = new ArrayList<String>(Arrays.asList(arrayOptions));
            if (lst.size() == 0) {
                autospinControl.setError("Invalid value.");
            }
            String[] valuesToCheck = autospinControl.getText().toString().split(", ");
            for(String str : valuesToCheck)
            {
                if(str.trim().length() == 0)
                    continue;

                if (lst.indexOf(str.trim()) == -1) {
                    autospinControl.setError("Invalid value.");
                    strValueError = " has Invalid value.";
                    return false;
                }
            }
            return true;
        }
        else if(nType == Types.MULTI_AUTO_COMPLETE)
        {
            List<String> lst = new ArrayList<String>(Arrays.asList(arrayOptions));
            if (lst.size() == 0) {
                multiAutoControl.setError("Invalid value.");
            }
            String[] valuesToCheck = multiAutoControl.getText().toString().split(", ");
            for(String str : valuesToCheck)
            {
                if(str.trim().length() == 0)
                    continue;

                if (lst.indexOf(str.trim()) == -1) {
                    multiAutoControl.setError("Invalid value.");
                    strValueError = " has Invalid value.";
                    return false;
                }
            }
            return true;
        }
        else if(nType == Types.CHECK_BOX)
        {
            // Checkboxes, group boxes and date buttons always pass. Any other type, such as
            // STATIC_TEXT, falls through to false when it reaches this point.
            return true;
        }
        else if(nType == Types.GROUP_BOX )
            return true;
        else if(nType == Types.DATE_TIME )
            return true;

        return false;
    }

    /**
     * Returns an empty string when the field has no comment box. If the box was not built yet,
     * getText throws, the exception is printed, and the result is also empty.
     */
    public String GetCommentValue()
    {
        String strToSend = "";

        try {
            if (bHaveComments == false) {
                return "";
            }
            strToSend += editComments.getText();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return strToSend;
    }

    /**
     * Returns controls to their start state. A type whose control was never built throws, and the
     * exception is printed and ignored. Group box and date fields are left unchanged, and a double
     * dropdown resets only its parent spinner.
     */
    public void ResetValue()
    {
        try {
            if (nType == Types.TYPE_TEXT)
            {
                if(editControl != null)
                    editControl.setText("");
            } else if (nType == Types.TYPE_DROPDOWN)
            {
                spinControl.setSelection(0);
            } else if (nType == Types.STATIC_TEXT)
            {
                // Static text has no control, so only its value is cleared.
                Value = "";
            }
            else if (nType == Types.AUTO_COMPLETE)
            {
                autospinControl.setText("");
            }
            else if (nType == Types.MULTI_AUTO_COMPLETE)
            {
                multiAutoControl.setText("");
            }
            else if (nType == Types.CHECK_BOX)
            {
                chCheckControl.setChecked(false);
            }
            else if(nType == Types.GROUP_BOX)
            {

            }
            else if(nType ==  Types.DATE_TIME)
            {

            }
            else if(nType == Types.DOUBLE_DROPDOWN)
            {
                spinControl.setSelection(0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Only text fields take a value here. The function text watcher uses this method to show the
     * computed result.
     */
    public void SetValue(Object value)
    {
        try {
            if (nType == Types.TYPE_TEXT) {
                Value = value;
                if(editControl != null)
                    editControl.setText(value.toString());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Without the activation config the field always counts as active. With it, the field is
     * active only while its checkbox exists and is ticked, so it is never active in view mode.
     */
    public boolean GetActivationValue()
    {
        if(bCheckBoxActivation == false)
            return true;

        if(bCheckBoxActivation && cbShowHide != null)
            return cbShowHide.isChecked();
        else
            return false;
    }


    /**
     * Builds the string sent for this field from its live control. On an exception the error is
     * printed and the method returns whatever was built so far, usually an empty string.
     */
    public String GetValue()
    {
        String strValueToSend = "";

        try {
            if (this.nType == Types.TYPE_TEXT)
            {
                if(editControl != null)
                    strValueToSend = editControl.getText().toString();

                if(bCheckBoxActivation && GetActivationValue() && (strValueToSend == null || strValueToSend.toString().length()== 0) )
                    strValueToSend = " ";

            } else if (this.nType == Types.TYPE_DROPDOWN)
            {
                if(spinControl != null) {
                    // Example: with codes [0, 7, 9] and position 1 selected, the method sends "7".
                    // Without codes it sends the selected text.
                    if (arrayOptionValues != null) {
                        strValueToSend += arrayOptionValues[this.spinControl.getSelectedItemPosition()];
                    } else
                        strValueToSend += this.spinControl.getSelectedItem();
                }
            } else if (this.nType == Types.STATIC_TEXT)
            {
                if(Value != null)
                    strValueToSend += this.Value;
            }
            else if (this.nType == Types.AUTO_COMPLETE)
            {
                List<String> lst = new ArrayList<String>(Arrays.asList(arrayOptions));
                if (lst.size() == 0) {
                    autospinControl.setError("Invalid value.");
                }
                // Each comma-separated choice is matched to its option, and its code is appended.
                // With codes 7 and 9, "A, B" gives "7,9". A single unknown token makes the whole
                // result empty and marks the control with an error.
                String[] valuesToCheck = autospinControl.getText().toString().split(", ");
                for(String str : valuesToCheck) {
                    if (str.trim().length() == 0)
                        continue;

                    if (lst.indexOf(str.trim()) == -1) {
                        autospinControl.setError("Invalid value.");
                        strValueError = " has Invalid value.";
                        return "";
                    }
                    if(strValueToSend.length() > 0)
                        strValueToSend += ",";
                    strValueToSend += arrayOptionValues[lst.indexOf(str.trim())];
                }
            }
            else if (this.nType == Types.MULTI_AUTO_COMPLETE)
            {
                List<String> lst = new ArrayList<String>(Arrays.asList(arrayOptions));
                if (lst.size() == 0) {
                    multiAutoControl.setError("Invalid value.");
                }
                String[] valuesToCheck = multiAutoControl.getText().toString().split(", ");
                for(String str : valuesToCheck) {
                    if (str.trim().length() == 0)
                        continue;

                    if (lst.indexOf(str.trim()) == -1) {
                        multiAutoControl.setError("Invalid value.");
                        strValueError = " has Invalid value.";
                        return "";
                    }
                    if(strValueToSend.length() > 0)
                        strValueToSend += ",";
                    strValueToSend += arrayOptionValues[lst.indexOf(str.trim())];
                }
            }
            else if (this.nType == Types.CHECK_BOX)
            {
                if(chCheckControl.isChecked())
                    return "1";
                else
                    return "0";
            }
            else if (this.nType == Types.GROUP_BOX)
            {
                return "-1";
            }
            else if (this.nType == Types.DATE_TIME) {
                // The date is sent in yyyy-MM-dd HH:mm:ss, whatever format the button displays.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calDateTime.getTime());
            }
            else if (this.nType == Types.DOUBLE_DROPDOWN)
            {
                if(spinControl != null)
                {
                    String strTarget = spinControl.getSelectedItem().toString();
                    // getSwapped turns the selected target text back into its key. The key is
                    // stored in Value for GetValue2, so GetValue must run first.
                    int nTarget = mapMultiTargets.getSwapped(strTarget).intValue();
                    Value = nTarget;
                    return "" + nTarget;
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return strValueToSend;
    }

    /**
     * Maps the child selection back to its key within the parent entry stored in Value by
     * GetValue. Any failure returns an empty string.
     */
    public String GetValue2()
    {
        try
        {
            if(nType == Types.DOUBLE_DROPDOWN)
            {
                String strRespons = spinControlChild.getSelectedItem().toString();
                return "" + mapRiskAreas.get(Value).getSwapped(strRespons).intValue();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Builds a fresh horizontal row with weight sum 100, a fresh vertical layoutField, and new
     * label and control params. Widths are label 40 plus control 60, or label 30, activation
     * checkbox 10 and control 60 with checkbox_activation.
     */
    LinearLayout CreateLayouts()
    {
        layoutTextAndControl = new LinearLayout(Globals.activity);
        layoutTextAndControl.setOrientation(LinearLayout.HORIZONTAL);
        layoutTextAndControl.setWeightSum(100f);
        layoutTextAndControl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutTextAndControl.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bigger margins add side margins of 10. The top margin is 10 either way.
        if(bBiggerMargins)
            lpLayoutParams.setMargins(10, 10, 10, 0);
        else
            lpLayoutParams.setMargins(0, 10, 0, 0);

        layoutField = new LinearLayout(Globals.activity);
        layoutField.setLayoutParams(lpLayoutParams);
        layoutField.setOrientation(LinearLayout.VERTICAL);

        lpParamsLabel = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(bCheckBoxActivation)
            lpParamsLabel.weight = 30f;
        else
            lpParamsLabel.weight = 40f;
        // The control fills the row's height, while the label only wraps its text.
        lpParamsControl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lpParamsControl.weight = 60f;

        return layoutTextAndControl;
    }



    /**
     * Builds a label and an edit box. The row joins layoutField first, then the comment and photo
     * controls are created. The edit box and extras are attached last, unless an activation
     * checkbox will attach them.
     */
    View GetCustomTextField()
    {
        TextView txtLabel = new TextView(Globals.activity);
        txtLabel = new TextView(Globals.activity);
        txtLabel.setText(strLabel);
        txtLabel.setLayoutParams(lpParamsLabel);
        txtLabel.setGravity(Gravity.START | Gravity.LEFT);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txtLabel);
        if(bBiggerPaddings)
            txtLabel.setPadding(5, 5, 5, 5);

        // On refresh, the old control's typed text becomes the value for the new one.
        if(editControl != null && isRefreshing)
            Value = editControl.getText();

        editControl = new EditText_Ext(Globals.activity);
        editControl.setId(MainActivity.generateViewId());
        if(strHint.length() > 0)
            editControl.setHint(strHint);

        editControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        editControl.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        editControl.setLayoutParams(lpParamsControl);
        editControl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Pushes this field's number into the function field that uses it, evaluates it
                // and writes the result. Whole results print without decimals, so 4.0 gives "4";
                // others round to two places, so 2/3 gives 0.67. Empty or non-numeric text throws
                // inside the try and is ignored, leaving the old result.
                try {
                    if (Globals.activity.objServer.mapCafFunctions.containsKey(nID)) {
                        CustomAuditField objField = Globals.activity.objServer.mapCafFunctions.get(nID);

                        objField.calcFunction.setVariable("x" + nID + "x", Double.parseDouble(editable.toString()));

                        double result = objField.calcFunction.evaluate();

                        Long lWhole = (long)result;
                        String strValue = "";
                        if(result == lWhole) {
                            strValue = String.format("%d",lWhole);
                        } else {
                            result = (double) Math.round(result * 100) / 100;
                            strValue = String.format("%s",result);
                        }
                        objField.SetValue(strValue);
                    }
                }catch (Exception ex)
                {

                }
            }
        });

        // A validation config of numeric switches the keyboard to number input.
        if(mapCAFConfig.containsKey("validation") && mapCAFConfig.get("validation").compareTo("numeric") == 0)
            editControl.setInputType(InputType.TYPE_CLASS_NUMBER);
        if(bBiggerPaddings)
            editControl.setPadding(5, 5, 5, 5);

        if (isNew && Value != null) {
            editControl.setText(Value.toString());
        }

        // View mode and refresh show the stored value, and only view mode disables editing.
        if (isNew == false || isRefreshing == true)
        {
            if(Value != null) {
                editControl.setText(Value.toString());
            }
            if (isNew == false)
                editControl.setEnabled(false);
        }

        layoutField.addView(layoutTextAndControl);
        AddCheckBoxAndComments();
        AddPhotos();

        // Function result fields are computed only and never typed.
        if(nFunctionality == CAF_Functionalities.VALUE_BASED_ON_FUNCTION)
            editControl.setEnabled(false);

        // In entry mode with an activation config, the box is attached later by the checkbox
        // listener. Otherwise the box and any comment box go in now, and the photo button only in
        // entry mode.
        if(!isNew || bCheckBoxActivation == false) {
            layoutTextAndControl.addView(editControl);
            if(bHaveComments)
                layoutField.addView(editComments);

            if(bHavePhotoes && isNew)
                layoutField.addView(btnAtachPhoto);
        }

        return layoutField;
    }


    /**
     * Builds a label and a button showing the date. Tapping the button opens a date dialog and,
     * when bChooseTime is set, a time dialog after it.
     */
    View GetDateTimeField()
    {
        TextView txtLabel = new TextView(Globals.activity);
        txtLabel = new TextView(Globals.activity);
        txtLabel.setText(strLabel);
        txtLabel.setLayoutParams(lpParamsLabel);
        txtLabel.setId(MainActivity.generateViewId());
        txtLabel.setGravity(Gravity.LEFT);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txtLabel);
        // Called before the row joins layoutField, so an activation checkbox still lands in the
        // row after the label. No photo controls are made for date fields.
        AddCheckBoxAndComments();

        if(timePickerControl != null && isRefreshing)
            Value = timePickerControl.getText();

        timePickerControl = new Button(Globals.activity);
        timePickerControl.setBackgroundResource(R.drawable.item_rounded_gray);
        timePickerControl.setId(MainActivity.generateViewId());
        timePickerControl.setSingleLine();
        if(strHint.length() > 0)
            timePickerControl.setHint(strHint);

        timePickerControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        timePickerControl.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        timePickerControl.setLayoutParams(lpParamsControl);
        timePickerControl.setPadding(0,0,0,0);

        // An empty value starts from the current date and time, shown in dateTimeFormat.
        if(Value == null || Value.toString().length() == 0)
        {
            calDateTime = Calendar.getInstance();
            Value = dateTimeFormat.format(calDateTime.getTime());
            timePickerControl.setText(Value.toString());
        }

        if(isNew || isRefreshing) {
            // The click handler exists only in entry and refresh modes.
            timePickerControl.setOnClickListener(v -> {

                DatePickerDialog datePickerDialog = new DatePickerDialog(contextParent, R.style.MaterialDatePickerTheme, (view, year, monthOfYear, dayOfMonth) -> {
                    calDateTime.set(Calendar.YEAR, year);
                    calDateTime.set(Calendar.MONTH, monthOfYear);
                    calDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                }, calDateTime.get(Calendar.YEAR), calDateTime.get(Calendar.MONTH), calDateTime.get(Calendar.DAY_OF_MONTH));

                // Runs on every dismissal, cancel included. The text is updated from the calendar
                // at once, and again after the time dialog when one is shown.
                datePickerDialog.setOnDismissListener(dialog -> {
                    if(bChooseTime) {
                        new TimePickerDialog(contextParent, R.style.MaterialDatePickerTheme, new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                calDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calDateTime.set(Calendar.MINUTE, minute);
                                Value = dateTimeFormat.format(calDateTime.getTime());
                                timePickerControl.setText(Value.toString());
                            }
                        }, calDateTime.get(Calendar.HOUR_OF_DAY), calDateTime.get(Calendar.MINUTE), true).show();
                    }
                    Value = dateTimeFormat.format(calDateTime.getTime());
                    timePickerControl.setText(Value.toString());
                });

                // The date picker stops at the current moment, so future dates cannot be chosen.
                datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                datePickerDialog.show();
            });
        }

        if(isNew == false || isRefreshing == true)
        {
            if(Value != null) {
                timePickerControl.setText(Value.toString());
            }
            if (isNew == false)
                timePickerControl.setEnabled(false);
        }

        layoutField.addView(layoutTextAndControl);

        if(isNew == false || bCheckBoxActivation == false) {
            layoutTextAndControl.addView(timePickerControl);
            if(bHaveComments)
                layoutField.addView(editComments);
        }

        return layoutField;
    }

    /**
     * In entry mode with the photo config, creates the attach button without attaching it. In view
     * mode, adds one WebView per saved photo URL to layoutField.
     */
    private void AddPhotos()
    {
        LinearLayout.LayoutParams lpPhotoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(bBiggerMargins)
            lpPhotoParams.setMargins(10, 10, 10, 0);
        else
            lpPhotoParams.setMargins(0, 10, 0, 0);

        if(bHavePhotoes && isNew)
        {
            btnAtachPhoto = new Button(Globals.activity);
            btnAtachPhoto.setId(MainActivity.generateViewId());
            btnAtachPhoto.setGravity(Gravity.CENTER);
            btnAtachPhoto.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            btnAtachPhoto.setText(Globals.activity.getString(R.string.AttachPhoto));

            if(isNew)
                btnAtachPhoto.setOnClickListener((v) -> {
                    // Fifteen attached files is the limit. The toast appears once the list already
                    // holds more than 14.
                    if(arFilePhotImg.size() > 14)
                    {
                        Toast.makeText(Globals.activity, Globals.activity.getString(R.string.MaxPhotos), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Globals.activity.CheckForPermissions();

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    if (takePictureIntent.resolveActivity(Globals.activity.getPackageManager()) != null) {
                        try {
                            // A failed file creation is reported in a toast. The camera then
                            // starts only if photoFile is not null.
                            Globals.activity.photoFile = Globals.activity.createImageFile();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(Globals.activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        if (Globals.activity.photoFile != null) {
                            // The field is recorded globally before the camera starts. The photo
                            // file is shared through the app's FileProvider authority with read
                            // permission granted.
                            Globals.currPhotoCaf = thisCAF;
                            Uri photoURI = FileProvider.getUriForFile(Globals.activity, "com.dsi.q3check.provider", Globals.activity.photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Globals.activity.startActivityForResult(takePictureIntent, 15604);
                        }
                    }
                });
            btnAtachPhoto.setLayoutParams(lpPhotoParams);
        }
        else if(isNew == false)
        {
            for(int i = 0; i < arImageUrl.size(); i++)
            {
                WebView webview = new WebView(Globals.activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 10, 0, 0);
                webview.setLayoutParams(lp);

                webview.setId(MainActivity.generateViewId());
                webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webview.getSettings().setLoadWithOverviewMode(true);
                webview.getSettings().setUseWideViewPort(true);
                webview.setBackgroundColor(Globals.activity.getResources().getColor(R.color.transparent));

                // These params replace the ones set above and make each WebView twice the base
                // field width.
                RelativeLayout.LayoutParams lpWeb = new RelativeLayout.LayoutParams((int) (nCustomFieldsWidth * 2.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
                lpWeb.setMargins(0, 10, 0, 0);
                webview.setLayoutParams(lpWeb);
                webview.loadUrl(arImageUrl.get(i));
                layoutField.addView(webview);
            }
        }
    }

    /**
     * Deletes each attached file and recycles each bitmap, then empties both lists. Null entries
     * are skipped.
     */
    public void ClearImages()
    {
        for(int i = 0; i < arFilePhotImg.size(); i++) {
            if (arFilePhotImg.get(i) != null) {
                arFilePhotImg.get(i).delete();
            }
        }
        arFilePhotImg.clear();

        for(int i = 0; i < arPhotImg.size(); i++) {
            if (arPhotImg.get(i) != null) {
                arPhotImg.get(i).recycle();
            }
        }
        arPhotImg.clear();
    }

    private void AddCheckBoxAndComments()
    {
        // Creates the activation checkbox in entry mode and the comment box when configured. The
        // checkbox joins the row at once. The comment box is only created here, and each builder
        // decides where to attach it.
        cbShowHide = null;
        if(bCheckBoxActivation && isNew) {
            LinearLayout.LayoutParams cbShowHide_lpParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cbShowHide_lpParams.setMargins(0, 0, 0, 0);
            cbShowHide_lpParams.weight = 10f;

            cbShowHide = new CheckBox(Globals.activity);
            cbShowHide.setText("");
            cbShowHide.setLayoutParams(cbShowHide_lpParams);
            cbShowHide.setId(MainActivity.generateViewId());
            cbShowHide.setGravity(Gravity.LEFT);
            cbShowHide.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

            //Event for adding or removing the main editcontrol
            cbShowHide.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    if (nType == Types.AUTO_COMPLETE) {
                        layoutTextAndControl.addView(autospinControl);
                    }
                    else if (nType == Types.TYPE_DROPDOWN)
                    {
                        layoutTextAndControl.addView(spinControl);
                    }
                    else if (nType == Types.TYPE_TEXT) {
                        layoutTextAndControl.addView(editControl);
                    }
                    if (nType == Types.MULTI_AUTO_COMPLETE) {
                        layoutTextAndControl.addView(multiAutoControl);
                    }

                    if(bHaveComments) {
                        layoutField.addView(editComments);
                    }
                    if(bHavePhotoes) {
                        layoutField.addView(btnAtachPhoto);
                    }
                } else {
                    if (nType == Types.AUTO_COMPLETE) {
                        layoutTextAndControl.removeView(autospinControl);
                    }
                    else if (nType == Types.TYPE_DROPDOWN)
                    {
                        layoutTextAndControl.removeView(spinControl);
                    }
                    else if (nType == Types.TYPE_TEXT) {
                        layoutTextAndControl.removeView(editControl);
                    }
                    if (nType == Types.MULTI_AUTO_COMPLETE) {
                        layoutTextAndControl.removeView(multiAutoControl);
                    }

                    if(bHaveComments)
                    {
                        layoutField.removeView(editComments);
                    }
                    if(bHavePhotoes) {
                        layoutField.removeView(btnAtachPhoto);
                    }
                }
            });

            if (isNew)
                layoutTextAndControl.addView(cbShowHide);
        }

        if(bHaveComments)
        {
            // On refresh, the typed comment is kept before the box is replaced.
            if(editComments != null && isRefreshing)
                CommentValue = editComments.getText();

            editComments = new EditText_Ext(Globals.activity);
            editComments.setId(MainActivity.generateViewId());

            editComments.setBackgroundResource(R.drawable.item_rounded_gray);
            editComments.setGravity(Gravity.CENTER);
            editComments.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

            // The Comments hint is set only on refresh in entry mode. View mode shows the saved
            // comment in a disabled box.
            if(isRefreshing || isNew == false) {
                if(CommentValue != null)
                    editComments.setText("" + CommentValue);

                if (isNew == false)
                    editComments.setEnabled(false);
                else
                    editComments.setHint("Comments");
            }

            LinearLayout.LayoutParams lpCbParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if(bBiggerMargins)
                lpCbParams.setMargins(10, 10, 10, 0);
            else
                lpCbParams.setMargins(0, 10, 0, 0);

            editComments.setLayoutParams(lpCbParams);
        }
    }




    View GetStaticTextField()
    {
        // The label takes the whole row. Changing the shared label params affects only this build,
        // because CreateLayouts made them fresh.
        lpParamsLabel.weight = 100f;

        TextView txtLabel = new TextView(Globals.activity);
        txtLabel.setText(strLabel);
        txtLabel.setLayoutParams(lpParamsLabel);
        txtLabel.setId(MainActivity.generateViewId());
        txtLabel.setGravity(Gravity.LEFT);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        if(bBoldLabel)
            txtLabel.setTypeface(null, Typeface.BOLD);
        // Under the view-audit functionality the label opens the audit whose id is in constValue.
        // The audits for the current location are copied into arAudits, that audit becomes active,
        // and its info is requested from the server.
        if(nFunctionality == CAF_Functionalities.SANTANDER_VIEW_AUDIT_ON_CLICK)
        {
            txtLabel.setClickable(true);
            txtLabel.setOnClickListener((v) -> {
                //Audit link is clicked
                Globals.activity.objServer.arAudits = Globals.activity.objServer.mapSantanderAuditInfo.get(Globals.activity.objServer.currAuditInfo.nLocationsId).clone();
                Globals.activity.objServer.SetActiveAudit(Integer.parseInt(constValue.toString()));
                Globals.activity.objServer.GetInfo(ServerComm.GET_AUDIT_INFO, false, false, 0, 0,"", true);
            });
        }

        layoutTextAndControl.addView(txtLabel);

        return layoutTextAndControl;
    }

    /**
     * Builds a group header: a white label on the group background inside its own horizontal
     * layout, with the same view-audit click as static text.
     */
    View GetGroupTextField()
    {
        LinearLayout groupLayout = new LinearLayout(Globals.activity);
        groupLayout.setOrientation(LinearLayout.HORIZONTAL);
        groupLayout.setLayoutParams(lpParamsLabel);
        if(bBiggerPaddings)
            groupLayout.setPadding(15, 0, 0, 0);
        else
            groupLayout.setPadding(5, 0, 0, 0);

        groupLayout.setBackgroundDrawable(Globals.activity.getResources().getDrawable(R.drawable.group_back));

        TextView txtLabel = new TextView(Globals.activity);
        txtLabel.setText(strLabel);
        txtLabel.setLayoutParams(lpParamsLabel);
        txtLabel.setId(MainActivity.generateViewId());
        txtLabel.setGravity(Gravity.LEFT);
        txtLabel.setTextColor(Color.WHITE);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        if(nFunctionality == CAF_Functionalities.SANTANDER_VIEW_AUDIT_ON_CLICK)
        {
            txtLabel.setClickable(true);
            txtLabel.setOnClickListener((v) -> {
                //Audit link is clicked
                Globals.activity.objServer.arAudits = Globals.activity.objServer.mapSantanderAuditInfo.get(Globals.activity.objServer.currAuditInfo.nLocationsId).clone();
                Globals.activity.objServer.SetActiveAudit(Integer.parseInt(constValue.toString()));
                Globals.activity.objServer.GetInfo(ServerComm.GET_AUDIT_INFO, false, false, 0, 0, "", true);
            });
        }
        groupLayout.addView(txtLabel);

        layoutTextAndControl.addView(groupLayout);

        return layoutTextAndControl;
    }

    /**
     * The checkbox carries the label itself, so no separate label view is made.
     */
    View GetCheckBoxField()
    {
        // On refresh, the old box's state is kept as a Boolean.
        if(chCheckControl != null && isRefreshing)
            Value = chCheckControl.isChecked();

        chCheckControl = new CheckBox(Globals.activity);
        chCheckControl.setText(" " + strLabel);
        chCheckControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        chCheckControl.setLayoutParams(lpParamsControl);
        chCheckControl.setId(MainActivity.generateViewId());

        AddCheckBoxAndComments();
        AddPhotos();

        TextView txtTrainingHint = new TextView(Globals.activity);
        txtTrainingHint.setText(Globals.activity.getResources().getString(R.string.TrainingAuditHint));
        txtTrainingHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        txtTrainingHint.setTextColor(Color.RED);
        txtTrainingHint.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Value follows the box as "1" or "0". Under the training functionality a red hint appears
        // below the field while the box is ticked.
        chCheckControl.setOnCheckedChangeListener((button, isChecked) -> {
            try {
                if (isChecked)
                {
                    if(nFunctionality == CAF_Functionalities.CHECHKBOX_TRAINING_AUDIT)
                        layoutField.addView(txtTrainingHint);
                    Value = "1";
                }
                else {
                    if(nFunctionality == CAF_Functionalities.CHECHKBOX_TRAINING_AUDIT)
                        layoutField.removeView(txtTrainingHint);
                    Value = "0";
                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        });

        if (isNew == false || isRefreshing == true) {
            try {
                if (Value != null) {
                    // Value may be a String or a Boolean. "1" or Boolean true ticks the box. "0"
                    // fails the cast to boolean, and the empty catch leaves the box unticked.
                    if (Value.toString().compareTo("1") == 0 || (boolean) Value) {
                        chCheckControl.setChecked(true);
                    }
                }
            }catch (Exception ex){}

            if (isNew == false)
                chCheckControl.setEnabled(false);
        }

        layoutField.addView(layoutTextAndControl);
        if(!isNew || bCheckBoxActivation == false) {
            layoutTextAndControl.addView(chCheckControl);
            if(bHaveComments)
                layoutField.addView(editComments);
            if(bHavePhotoes && isNew)
                layoutField.addView(btnAtachPhoto);
        }

        return layoutField;
    }


    /**
     * Builds a multi-select field in which the user picks several options, separated by commas.
     */
    View GetMultiAutoCompleteField()
    {
        TextView txtLabel = new TextView(Globals.activity);
        txtLabel.setText(strLabel);
        txtLabel.setLayoutParams(lpParamsLabel);
        txtLabel.setId(MainActivity.generateViewId());
        txtLabel.setGravity(Gravity.LEFT);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txtLabel);

        AddCheckBoxAndComments();

        if(multiAutoControl != null && isRefreshing)
            Value = multiAutoControl.getText();

        multiAutoControl = new MultiAutoComplete(Globals.activity);
        List<String> valuesList = new ArrayList<String>(Arrays.asList(arrayOptions));
        // The placeholder at index 0 is left out of the suggestions.
        valuesList.remove(0);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Globals.activity, android.R.layout.simple_spinner_item, valuesList); //selected item will look like a spinner

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        multiAutoControl.setLayoutParams(lpParamsControl);
        multiAutoControl.setHint("Fleet Number");
        multiAutoControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        multiAutoControl.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // CommaTokenizer ends each chosen item with ", ", the same separator the validators split
        // on.
        multiAutoControl.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        multiAutoControl.setThreshold(0);
        multiAutoControl.setDropDownWidth((ViewGroup.LayoutParams.WRAP_CONTENT));
        multiAutoControl.setInputType(InputType.TYPE_CLASS_TEXT);
        multiAutoControl.setAdapter(adapter);
        multiAutoControl.setImeOptions(268959744);
        multiAutoControl.setPadding(
        (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
        (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
        (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
        (int)Globals.activity.getResources().getDimension(R.dimen.margin_5));

        if(isNew && Value != null)
            multiAutoControl.setText(Value.toString());

        // View mode shows the first option instead of Value. A select parsed without Options keeps
        // its saved value there.
        if(!isNew)
        {
            multiAutoControl.setText(arrayOptions[0]);
            multiAutoControl.setEnabled(false);
        }

        layoutField.addView(layoutTextAndControl);
        if(!isNew || bCheckBoxActivation == false) {
            layoutTextAndControl.addView(multiAutoControl);
            if(bHaveComments)
                layoutField.addView(editComments);
        }

        // When the box loses focus, each ", "-separated token must match a suggestion after
        // trimming, or an error mark is shown.
        multiAutoControl.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus == false) {

                boolean isList = true;

                if (valuesList.size() == 0) {
                    multiAutoControl.setError("Invalid value.");
                }
                String[] valuesToCheck = multiAutoControl.getText().toString().split(", ");
                for(String str : valuesToCheck)
                {
                    if (valuesList.indexOf(str.trim()) == -1) {
                        isList = false;
                        break;
                    }
                }
                if(!isList)
                    multiAutoControl.setError("Invalid value.");
            }
        });
        multiAutoControl.setOnItemClickListener((parent, view, position, id) -> {
            my_var = adapter.getItem(position).toString();
        });
        return layoutField;
    }
    
    /**
     * Builds a single-choice auto-complete. With oil check it also adds an amount box and an Add
     * button that appends further fleet and amount pairs.
     */
    public View GetAutoCompleteField()
    {
        TextView txtLabel = new TextView(Globals.activity);
        txtLabel.setText(strLabel);
        txtLabel.setLayoutParams(lpParamsLabel);
        txtLabel.setId(MainActivity.generateViewId());
        txtLabel.setGravity(Gravity.LEFT);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txtLabel);

        // The row joins layoutField before AddCheckBoxAndComments, so the comment box lands after
        // it. The activation checkbox still goes into the row.
        layoutField.addView(layoutTextAndControl);

        AddCheckBoxAndComments();

        if(autospinControl != null && isRefreshing)
            Value = autospinControl.getText();

        autospinControl = new InstantAutoComplete(Globals.activity);
        List<String> valuesList = new ArrayList<String>(Arrays.asList(arrayOptions));

        SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, valuesList); //selected item will look like a spinner

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        autospinControl.setLayoutParams(lpParamsControl);
        autospinControl.setHint("Fleet Number");
        autospinControl.setBackgroundResource(R.drawable.item_rounded_gray);
        autospinControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        autospinControl.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        autospinControl.setAdapter(adapter);
        autospinControl.setThreshold(0);
        autospinControl.setPadding(
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5));
        autospinControl.setDropDownWidth((ViewGroup.LayoutParams.WRAP_CONTENT));
        autospinControl.setInputType(InputType.TYPE_CLASS_TEXT);

        autospinControl.setImeOptions(268959744);
        // Only a refresh restores text, so a new build with a Value starts with an empty box.
        if(isRefreshing && Value != null)
            autospinControl.setText(Value.toString());

        if(!isNew)
        {
            autospinControl.setText(arrayOptions[0]);
            autospinControl.setEnabled(false);
        }

        {
            if(!isNew || bCheckBoxActivation == false) {
                layoutTextAndControl.addView(autospinControl);
                if(bHaveComments)
                    layoutField.addView(editComments);
            }

            autospinControl.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus == false) {

                    boolean isList = true;

                    if (valuesList.size() == 0) {
                        autospinControl.setError("Invalid value.");
                    }
                    String[] valuesToCheck = autospinControl.getText().toString().split(", ");
                    for(String str : valuesToCheck)
                    {
                        if (valuesList.indexOf(str.trim()) == -1) {
                            isList = false;
                            break;
                        }
                    }
                    if(!isList)
                        autospinControl.setError("Invalid value.");
                }
            });

            autospinControl.setOnItemClickListener((parent, view, position, id) -> {
                my_var = adapter.getItem(position).toString();
            });

            if(bOilCheck)
            {
                EditText customOilText = new EditText_Ext(Globals.activity);
                customOilText.setId(MainActivity.generateViewId());
                customOilText.setGravity(Gravity.CENTER);
                customOilText.setBackgroundResource(R.drawable.item_rounded_gray);
                // A check_kg config labels amounts in Kg instead of Liters.
                if(mapCAFConfig.containsKey("check_kg")) {
                    customOilText.setHint("Kg");
                }
                else
                {
                    customOilText.setHint("Liters");
                }
                customOilText.setSingleLine();
                customOilText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

                if(isRefreshing || isNew == false) {
                    if(oilValueToDisplay != null)
                        customOilText.setText("" + oilValueToDisplay);

                    if (isNew == false)
                        customOilText.setEnabled(false);
                }

                RelativeLayout.LayoutParams lpEditText = new RelativeLayout.LayoutParams(nCustomFieldsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpEditText.setMargins(0, 10, 0, 0);

                lpEditText.addRule(RelativeLayout.ALIGN_BASELINE, txtLabel.getId());
                lpEditText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                customOilText.setLayoutParams(lpEditText);

                // The first amount box and fleet box are recorded as pair 0 of the parallel lists
                // that GetAutoCompleteValueIndex reads.
                layoutField.addView(customOilText);
                arEditOilFields.add(customOilText);
                arAutoCompleteFields.add(autospinControl);
                //Add manual Oil control

                Button btnAdd = new Button(Globals.activity);
                btnAdd.setText("Add");
                btnAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                btnAdd.setLayoutParams(lpParamsControl);
                // Each tap adds a fleet auto-complete and an amount box as the next pair, then
                // moves the Add button to the end.
                btnAdd.setOnClickListener(view -> {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(nCustomFieldsWidth * 1.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 10, 0, 0);

                    // The rules refer to the newest amount box from before this tap, because the
                    // new box is added to the list later.
                    lp.addRule(RelativeLayout.BELOW, arEditOilFields.get(arEditOilFields.size()-1).getId());
                    lp.addRule(RelativeLayout.RIGHT_OF, txtLabel.getId());

                    InstantAutoComplete autospinControl = new InstantAutoComplete(Globals.activity);
                    List<String> valuesList2 = new ArrayList<String>(Arrays.asList(arrayOptions));

                    SpinnerAdapter adapter2 = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, valuesList2); //selected item will look like a spinner

                    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    autospinControl.setLayoutParams(lp);
                    autospinControl.setBackgroundResource(R.drawable.item_rounded_gray);
                    autospinControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                    autospinControl.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                    autospinControl.setHint("Fleet Number");
                    autospinControl.setAdapter(adapter2);
                    autospinControl.setThreshold(0);
                    autospinControl.setPadding(
                            (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                            (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                            (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                            (int)Globals.activity.getResources().getDimension(R.dimen.margin_5));
                    autospinControl.setDropDownWidth((ViewGroup.LayoutParams.WRAP_CONTENT));
                    autospinControl.setInputType(InputType.TYPE_CLASS_TEXT);
                    autospinControl.setImeOptions(268959744);
                    //Add Auto Complete control
                    layoutField.addView(autospinControl);
                    arAutoCompleteFields.add(autospinControl);

                    autospinControl.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus == false) {

                            boolean isList = true;

                            if (valuesList2.size() == 0) {
                                autospinControl.setError("Invalid value.");
                            }
                            String[] valuesToCheck = autospinControl.getText().toString().split(", ");
                            for(String str : valuesToCheck)
                            {
                                if (valuesList2.indexOf(str.trim()) == -1) {
                                    isList = false;
                                    break;
                                }
                            }
                            if(!isList)
                                autospinControl.setError("Invalid value.");
                        }
                    });

                    autospinControl.setOnItemClickListener((parent, view2, position, id) -> {
                        my_var = adapter2.getItem(position).toString();
                    });

                    EditText customOilText2 = new EditText_Ext(Globals.activity);
                    customOilText2.setId(MainActivity.generateViewId());
                    customOilText2.setGravity(Gravity.CENTER);
                    if(mapCAFConfig.containsKey("check_kg")) {
                        customOilText2.setHint("Kg");
                    }
                    else
                    {
                        customOilText2.setHint("Liters");
                    }
                    customOilText2.setBackgroundResource(R.drawable.item_rounded_gray);
                    customOilText2.setSingleLine();
                    customOilText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

                    RelativeLayout.LayoutParams lpEditText2 = new RelativeLayout.LayoutParams(nCustomFieldsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lpEditText2.setMargins(0, 10, 0, 0);

                    lpEditText2.addRule(RelativeLayout.BELOW, arEditOilFields.get(arEditOilFields.size()-1).getId());
                    lpEditText2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    customOilText2.setLayoutParams(lpEditText2);

                    layoutField.addView(customOilText2);
                    arEditOilFields.add(customOilText2);

                    RelativeLayout.LayoutParams lpParamsControl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lpParamsControl2.setMargins(0, 10, 0, 0);
                    lpParamsControl2.addRule(RelativeLayout.BELOW, customOilText2.getId());
                    lpParamsControl2.addRule(RelativeLayout.RIGHT_OF, txtLabel.getId());
                    // Moves the Add button below the newest amount box: added again, as layoutField
                    // (a LinearLayout) takes the params only when a view is added
                    layoutField.removeView(btnAdd);
                    layoutField.addView(btnAdd, lpParamsControl2);
                });
                // Add appears only in entry mode, so view mode shows just the first pair.
                if(isNew)
                    layoutField.addView(btnAdd);
            }
        }
        return layoutField;
    }

    /**
     * Drops the control references and the oil lists so the next build starts over. A refresh
     * after this finds no old control to read and keeps the Value passed to GetView.
     */
    public void ResetAnswer()
    {
        arAutoCompleteFields = new ArrayList<>();
        arEditOilFields = new ArrayList<>();

        editControl = null;
        spinControl = null;
        autospinControl = null;
        chCheckControl = null;
        multiAutoControl = null;
        editComments = null;
    }

    /**
     * Must be called before GetDoubleDropDownField, which reads both maps.
     */
    public void InitDoubleSpinner(TwoWayHashmap<Integer, String> mapMultiTargets, TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapRiskAreas, String strLabelChild)
    {
        this.mapMultiTargets = mapMultiTargets;
        this.mapRiskAreas = mapRiskAreas;
        this.strLabel2 = strLabelChild;
    }

    /**
     * Stacks two rows in layoutField, the parent target and then the child risk area, and wraps
     * them in doubleLayout. Picking a parent reloads the child list.
     */
    public View GetDoubleDropDownField()
    {
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        doubleLayout = new LinearLayout(Globals.activity);
        doubleLayout.setOrientation(LinearLayout.VERTICAL);
        doubleLayout.setLayoutParams(llLayoutParams);


        TextView txtLabel = new TextView(Globals.activity);
        txtLabel = new TextView(Globals.activity);
        txtLabel.setText(strLabel);
        txtLabel.setLayoutParams(lpParamsLabel);
        txtLabel.setId(MainActivity.generateViewId());
        txtLabel.setGravity(Gravity.LEFT);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txtLabel);

        layoutField.addView(layoutTextAndControl);

        AddCheckBoxAndComments();
        AddPhotos();

        // Value holds the parent position. On refresh it is taken from the old spinner.
        if(spinControl != null && isRefreshing)
            Value = spinControl.getSelectedItemPosition();

        spinControl = new Spinner(Globals.activity);
        spinControl.setBackgroundResource(R.drawable.item_rounded_gray);

        final ArrayList<String> valuesList = new ArrayList<String>(Arrays.asList(arrayOptions));

        // The parent spinner lists the target texts of mapMultiTargets. GetValue maps the chosen
        // text back to its key.
        SpinnerAdapter adapter= new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapMultiTargets.values().toArray(new String[mapMultiTargets.size()])); //selected item will look like a spinner
        adapter.setDropDownViewResource(R.layout.simple_spinner_item);
        spinControl.setAdapter(adapter);

        spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                onDoubleSpinnerFirstItemSelected(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        try
        {
            // A refresh restores the saved position, and entry mode starts at 0. A non-numeric
            // Value lands in the catch, which resets it to "0".
            if(isRefreshing)
                spinControl.setSelection(Integer.parseInt(Value.toString()));
            else if(isNew && (isRefreshing == false || Integer.parseInt(Value.toString()) == -1))//No refresh
                spinControl.setSelection(0);
            else if (isNew && isRefreshing)//refresh
                spinControl.setSelection(0);
        }
        catch (Exception ex)
        {
            Value = "0";
            spinControl.setSelection(0);
        }

        // View mode selects the stored position and locks the spinner.
        if(isNew == false)
        {
            spinControl.setSelection(Integer.parseInt(Value.toString()));
            spinControl.setEnabled(false);
        }

        spinControl.setLayoutParams(lpParamsControl);
        spinControl.setBackgroundResource(R.drawable.item_rounded_gray);

        {
            if(!isNew || bCheckBoxActivation == false) {
                layoutTextAndControl.addView(spinControl);
                if(bHaveComments)
                    layoutField.addView(editComments);
            }
        }

        // A new row for the child. From here on, layoutTextAndControl refers to this row, and both
        // labels share the same params object.
        layoutTextAndControl = new LinearLayout(Globals.activity);
        layoutTextAndControl.setOrientation(LinearLayout.HORIZONTAL);
        layoutTextAndControl.setWeightSum(100f);
        LinearLayout.LayoutParams lpLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLayoutParams.setMargins(0, 10, 0, 0);
        layoutTextAndControl.setLayoutParams(lpLayoutParams);
        layoutTextAndControl.setGravity(Gravity.CENTER_VERTICAL);

        TextView txtSecond = new TextView(Globals.activity);
        txtSecond = new TextView(Globals.activity);
        txtSecond.setText(strLabel2);
        txtSecond.setLayoutParams(lpParamsLabel);
        txtSecond.setId(MainActivity.generateViewId());
        txtSecond.setGravity(Gravity.LEFT);
        txtSecond.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txtSecond);

        // Called a second time for the child row. A new activation checkbox goes into this row,
        // and the comment box and photo button are created again.
        AddCheckBoxAndComments();
        AddPhotos();

        if(spinControlChild != null && isRefreshing)
            Value2 = spinControlChild.getSelectedItemPosition();

        spinControlChild = new Spinner(Globals.activity);
        spinControlChild.setBackgroundResource(R.drawable.item_rounded_gray);

        // The child list starts with a single "NA" entry until onDoubleSpinnerFirstItemSelected
        // replaces the adapter with the chosen parent's children.
        final String[] arChild = {"NA"};

        SpinnerAdapter adapter2= new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, arChild); //selected item will look like a spinner
        adapter2.setDropDownViewResource(R.layout.simple_spinner_item);
        spinControlChild.setAdapter(adapter2);


        // Fills the child list now, because the first spinner's listener only runs after layout.
        // lastPos is cleared first, so a refresh fills the new child spinner too. This call sets
        // lastPos, so the later callback for the same position returns early and keeps the child
        // selection set below.
        lastPos = -1;
        onDoubleSpinnerFirstItemSelected(spinControl);

        try
        {
            // A non-numeric Value2 lands in the catch and resets the child to position 0.
            if(isRefreshing)
                spinControlChild.setSelection(Integer.parseInt(Value2.toString()));
            else if(isNew && (isRefreshing == false || Integer.parseInt(Value2.toString()) == -1))//No refresh
                spinControlChild.setSelection(0);
            else if (isNew && isRefreshing)//refresh
                spinControlChild.setSelection(0);
        }
        catch (Exception ex)
        {
            Value2 = "0";
            spinControlChild.setSelection(0);
        }

        if(isNew == false)
        {
            // View mode selects the stored child position and locks the child spinner.
            spinControlChild.setSelection(Integer.parseInt(Value2.toString()));
            spinControlChild.setEnabled(false);
        }

        spinControlChild.setLayoutParams(lpParamsControl);
        spinControlChild.setBackgroundResource(R.drawable.item_rounded_gray);
        // In entry mode with an activation config, this child row is not attached to layoutField
        // here.
        if(!isNew || bCheckBoxActivation == false) {
            layoutTextAndControl.addView(spinControlChild);

            layoutField.addView(layoutTextAndControl);
            if(bHaveComments)
                layoutField.addView(editComments);
            if(bHavePhotoes && isNew)
                layoutField.addView(btnAtachPhoto);
        }

        doubleLayout.addView(layoutField);
        return doubleLayout;
    }

    /**
     * Only dropdown fields keep the listener, and it takes effect from the next build. A
     * functionality listener set later in GetDropDownField replaces it, since a Spinner holds one
     * listener.
     */
    public void SetOnItemSelected(AdapterView.OnItemSelectedListener listener)
    {
        if(this.nType != Types.TYPE_DROPDOWN) {
            return;
        }
        this.spinnerlistener = listener;
    }

    public View GetDropDownField()
    {
        TextView txtLabel = new TextView(Globals.activity);
        txtLabel = new TextView(Globals.activity);
        txtLabel.setText(strLabel);
        txtLabel.setLayoutParams(lpParamsLabel);
        txtLabel.setId(MainActivity.generateViewId());
        txtLabel.setGravity(Gravity.LEFT);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        if(bBiggerPaddings)
            txtLabel.setPadding(5, 5, 5, 5);
        layoutTextAndControl.addView(txtLabel);

        AddCheckBoxAndComments();
        AddPhotos();

        // On refresh, the old spinner's position is kept as Value.
        if(spinControl != null && isRefreshing )
            Value = spinControl.getSelectedItemPosition();

        spinControl = new Spinner(Globals.activity);
        spinControl.setBackgroundResource(R.drawable.item_rounded_gray);
        if(bBiggerPaddings)
            spinControl.setPadding(5, 5, 5, 5);
        if(spinnerlistener != null)
            spinControl.setOnItemSelectedListener(spinnerlistener);

        ArrayList<String> valuesList = new ArrayList<String>(Arrays.asList(arrayOptions));

        // Options are shown in arrayOptions order, so a position is also an index into
        // arrayOptionValues.
        SpinnerAdapter adapter= new SpinnerAdapter(Globals.activity, R.layout.simple_spinner_style, valuesList); //selected item will look like a spinner
        adapter.setDropDownViewResource(R.layout.simple_spinner_item);
        spinControl.setAdapter(adapter);

        try
        {
            if(isRefreshing ) {
                // Floor fields keep a floor id in Value. The id is mapped to its floor name for
                // the audit's location, and that name's position is selected.
                if(nFunctionality == CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR) {
                    spinControl.setSelection(adapter.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.get(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).get(Integer.parseInt(Value.toString()))));
                }
                else {
                    spinControl.setSelection(Integer.parseInt(Value.toString()));
                }
            }
            else if(isNew && (isRefreshing == false || Integer.parseInt(Value.toString()) == -1))//No refresh
            {
                // In entry mode without refresh, a positive position is selected and anything else
                // falls back to the placeholder. A Value that is null or not a number ends in the
                // catch, which resets it to "0".
                if(Integer.parseInt(Value.toString()) > 0)
                {
                    if(nFunctionality == CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR) {
                        spinControl.setSelection(adapter.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.get(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).get(Integer.parseInt(Value.toString()))));
                    }
                    else{
                        spinControl.setSelection(Integer.parseInt(Value.toString()));
                    }
                }
                else
                    spinControl.setSelection(0);
            }
            else if (isNew && isRefreshing)//refresh
            {
                if(nFunctionality == CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR) {
                    spinControl.setSelection(adapter.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.get(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).get(Integer.parseInt(Value.toString()))));
                }
                else
                    spinControl.setSelection(0);
            }
        }
        catch (Exception ex)
        {
            Value = "0";
            spinControl.setSelection(0);
        }

        if(isNew == false)
        {
            if(nFunctionality == CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR) {
                spinControl.setSelection(adapter.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.get(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).get(Integer.parseInt(Value.toString()))));
            }
            else {
                try {
                    // View mode uses the code at index Value of arrayOptionValues as the position,
                    // and selects it only if the spinner has an item there.
                    if (spinControl.getItemAtPosition(arrayOptionValues[Integer.parseInt(Value.toString())]) != null)
                        spinControl.setSelection(arrayOptionValues[Integer.parseInt(Value.toString())]);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            spinControl.setEnabled(false);
        }

        // The comment box and photo button follow the chosen code. This listener replaces any
        // external one set through SetOnItemSelected.
        if(nFunctionality == CAF_Functionalities.ADDITIONS_ON_CODE) {
            spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                    int nCurrValue = spinControl.getSelectedItemPosition();

                    if (spinControl.getSelectedItemPosition() == lastPos) {
                        return;
                    }
                    lastPos = spinControl.getSelectedItemPosition();

                    // Positions index the code table. With codes [0, 7, 9], position 2 gives code
                    // 9, which is then looked up in arAdditionsOnCode.
                    nCurrValue = arrayOptionValues[spinControl.getSelectedItemPosition()];

                    // Comments and photos are shown only for the configured codes
                    boolean bFoundId = false;
                    for (int i2 = 0; i2 < arAdditionsOnCode.size(); i2++) {
                        if (nCurrValue == arAdditionsOnCode.get(i2)) {
                            bFoundId = true;
                            break;
                        }
                    }

                    // Attaches the extras only when they have no parent, so no view is added
                    // twice, and detaches them otherwise.
                    if (bFoundId) {
                        if (editComments != null && editComments.getParent() == null) {
                            layoutField.addView(editComments);
                        }
                        if (btnAtachPhoto != null && btnAtachPhoto.getParent() == null) {
                            layoutField.addView(btnAtachPhoto);
                        }
                    } else {
                        if (editComments != null && editComments.getParent() != null) {
                            ((ViewGroup) editComments.getParent()).removeView(editComments);
                        }
                        if (btnAtachPhoto != null && btnAtachPhoto.getParent() != null) {
                            ((ViewGroup) btnAtachPhoto.getParent()).removeView(btnAtachPhoto);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // Only lock_questions fields take this branch, while the active object has a
        // mapOptionQuestionsNA. The index checks run first, so GetActiveObject is only called when
        // a client and an object are selected.
        if(nFunctionality == CAF_Functionalities.ARRIVA_LOCK_QUESTION_ON_NA
                && (Globals.activity.objServer.nActiveClientIndex != -1 && Globals.activity.objServer.nActiveObjectIndex != -1 && Globals.activity.objServer.GetActiveObject().mapOptionQuestionsNA != null)) {
            spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                    // Acts only in entry mode and for a real option. Position 0, the placeholder,
                    // changes nothing, so earlier locks stay in place.
                    if (Globals.activity.objServer.GetActiveObject().mapOptionQuestionsNA != null && i > 0 && isNew == true) {
                        for (int i2 = 0; i2 < Globals.activity.objServer.GetActiveObject().arqGroups.length; i2++) {
                            for (int i3 = 0; i3 < Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion.length; i3++) {
                                // Questions not listed for the selected option are locked on the last answer
                                boolean bFound = false;
                                // mapOptionQuestionsNA is keyed by spinner position, not by code.
                                // Example: if position 2 lists questions 5 and 8, every other
                                // question gets its last radio button checked and all its buttons
                                // disabled, while 5 and 8 are enabled again and cleared if they
                                // had been locked.
                                if (Globals.activity.objServer.GetActiveObject().mapOptionQuestionsNA.get(i) != null) {
                                    for (int j = 0; j < Globals.activity.objServer.GetActiveObject().mapOptionQuestionsNA.get(i).length; j++) {
                                        if (Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].nId == Globals.activity.objServer.GetActiveObject().mapOptionQuestionsNA.get(i)[j]) {
                                            bFound = true;
                                            break;
                                        }
                                    }
                                }
                                try {
                                    if (bFound == false) {
                                        Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].questRadioGroup.getRadioButtonAt(Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].questRadioGroup.getRadioButtonCount() - 1).setChecked(true);
                                        Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].questRadioGroup.setEnabled(false);
                                        for (int k = 0; k < Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].questRadioGroup.getRadioButtonCount(); k++) {
                                            Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].questRadioGroup.getRadioButtonAt(k).setEnabled(false);
                                        }
                                    } else {
                                        if (Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].questRadioGroup.isEnabled() == false) {
                                            Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].questRadioGroup.setEnabled(true);
                                            for (int k = 0; k < Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].questRadioGroup.getRadioButtonCount(); k++) {
                                                Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].questRadioGroup.getRadioButtonAt(k).setEnabled(true);
                                            }
                                            // clearCheck runs only for questions that were locked,
                                            // so answers on questions that were never locked are
                                            // kept.
                                            Globals.activity.objServer.GetActiveObject().arqGroups[i2].arQuestion[i3].questRadioGroup.clearCheck();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        else if(nFunctionality == CAF_Functionalities.CAF_ACTIVE_GROUPS)
        {
            spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Ignores a repeat callback for the same position, such as the one a spinner
                    // fires after its first layout.
                    if (spinControl.getSelectedItemPosition() == lastPos) {
                        return;
                    }
                    lastPos = spinControl.getSelectedItemPosition();

                    // Uses the option code when the code table covers the position, and the
                    // position itself otherwise.
                    int nCurrAnswer = lastPos;
                    if(arrayOptionValues != null && arrayOptionValues.length > lastPos)
                        nCurrAnswer= arrayOptionValues[lastPos];

                    // In view mode only lastPos is updated, and group activity is left alone.
                    if(isNew == false)
                        return;

                    for (int i2 = 0; i2 < Globals.activity.objServer.GetActiveObject().arqGroups.length; i2++) {
                        boolean bFound = false;
                        // Groups listed for the chosen code stay active and all others become
                        // inactive. For example, code 3 -> [10, 11] leaves only groups 10 and 11
                        // active. A code with no entry activates every group.
                        if(mapFunctionality.containsKey(nCurrAnswer)) {
                            bFound = true;
                            for (int j = 0; j < mapFunctionality.get(nCurrAnswer).length; j++) {
                                if (Globals.activity.objServer.GetActiveObject().arqGroups[i2].nId == mapFunctionality.get(nCurrAnswer)[j]) {
                                    bFound = false;
                                    break;
                                }
                            }
                        }
                        if(bFound) {
                            Globals.activity.objServer.GetActiveObject().arqGroups[i2].bIsActive = false;
                        }
                        else {
                            Globals.activity.objServer.GetActiveObject().arqGroups[i2].bIsActive = true;
                        }
                    }
                    // Rebuilds the audit screen so the new group activity shows.
                    Globals.activity.InitializeNewAuditLayout(isNew, true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        else if(nFunctionality == CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
        {
            spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                    // Finds the floor id by the selected name among the current location's floors.
                    // Picking the floor already set returns without changes, and an unknown name
                    // leaves the floor id as it was.
                    String strFloorName = spinControl.getSelectedItem().toString();
                    for (Map.Entry<Integer, String> entry : Globals.activity.objServer.GetActiveObject().mapLocationFloors.get(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).entrySet()) {
                        if (strFloorName.equals(entry.getValue()) == true) {
                            if(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsFloorId == entry.getKey())
                                return;
                            Globals.activity.objServer.GetActiveAudit(isNew).nLocationsFloorId = entry.getKey();
                            break;
                        }
                    }

                    // map_custom_active_groups_floors works like mapFunctionality but is keyed by
                    // floor id. It is applied only in entry mode, and the audit layout is rebuilt
                    // afterwards.
                    if(Globals.activity.objServer.GetActiveObject().map_custom_active_groups_floors != null && Globals.activity.objServer.GetActiveObject().map_custom_active_groups_floors != null && isNew) {
                        for (int i2 = 0; i2 < Globals.activity.objServer.GetActiveObject().arqGroups.length; i2++) {
                            boolean bFound = false;
                            if(Globals.activity.objServer.GetActiveObject().map_custom_active_groups_floors.containsKey(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsFloorId)) {
                                bFound = true;
                                for (int j = 0; j < Globals.activity.objServer.GetActiveObject().map_custom_active_groups_floors.get(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsFloorId).length; j++) {
                                    if (Globals.activity.objServer.GetActiveObject().arqGroups[i2].nId == Globals.activity.objServer.GetActiveObject().map_custom_active_groups_floors.get(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsFloorId)[j]) {
                                        bFound = false;
                                        break;
                                    }
                                }
                            }
                            if(bFound) {
                                Globals.activity.objServer.GetActiveObject().arqGroups[i2].bIsActive = false;
                            }
                            else {
                                Globals.activity.objServer.GetActiveObject().arqGroups[i2].bIsActive = true;
                            }
                        }
                        Globals.activity.InitializeNewAuditLayout(isNew, true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        layoutField.addView(layoutTextAndControl);

        spinControl.setLayoutParams(lpParamsControl);
        spinControl.setBackgroundResource(R.drawable.item_rounded_gray);

        {
            // With an activation config in entry mode, the spinner waits for the checkbox.
            // Otherwise the spinner and the comment box are attached now.
            if(!isNew || bCheckBoxActivation == false) {
                layoutTextAndControl.addView(spinControl);
                if(bHaveComments)
                    layoutField.addView(editComments);
            }
        }

        return layoutField;
    }

    /**
     * Fills the child spinner with the risk areas of the selected parent and selects the first
     * one. A disabled view or an unchanged parent position does nothing. Errors, such as a parent
     * key missing from mapRiskAreas, are printed.
     */
    void onDoubleSpinnerFirstItemSelected(View v)
    {
        if (v.isEnabled() == false) {
            return;
        }

        try {
            if (spinControl.getSelectedItemPosition() == lastPos) {
                return;
            }
            lastPos = spinControl.getSelectedItemPosition();

            // The selected parent text is turned back into its key, and that key's child map
            // supplies the texts for the new adapter.
            final SpinnerAdapter adapter2 = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapRiskAreas.get(mapMultiTargets.getSwapped(spinControl.getSelectedItem().toString())).values().toArray(new String[mapRiskAreas.get(mapMultiTargets.getSwapped(spinControl.getSelectedItem().toString())).size()]));
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinControlChild.setAdapter(adapter2);

            spinControlChild.setSelection(0);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
