/*
 * Builds and runs the dialog that registers the tag numbered objServer.strTagID to a customer and,
 * unless the active client's config has register_only_customer_to_tag, also to a type, an object,
 * an optional location, multi-target and area choices, and custom audit fields. Initialize builds
 * the fixed rows into arViews. RefreshCafs then rebuilds the dialog's mainLayout from arViews and
 * the CAF lists. Spinner listeners and Handler callbacks for asynchronous server replies swap
 * those lists and call RefreshCafs again. The save button validates the type fields, fills the
 * server's tagInfo and calls SendTagInfo. Initialize must run first, because every other method
 * uses initialDialog, arViews and the spinners it creates.
 */
package com.dsi.q3check.custom.Tags;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.q3check.ClientInfo;
import com.dsi.q3check.Globals;
import com.dsi.q3check.MainActivity;
import com.dsi.q3check.ObjectInfo;
import com.dsi.q3check.R;
import com.dsi.q3check.ServerComm;
import com.dsi.q3check.ServerManager;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.GUI.SpinnerAdapter;
import com.dsi.q3check.custom.TwoWayHashmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the state of one registration dialog. The static dialog and CAF lists are shared by every
 * instance, and each call to Initialize replaces them.
 */
public class TagRegisterCustom {
    /**
     * Starts as a detached, empty layout. OnObjectSelected treats a layout with no parent as a
     * sign that the location row still has to be built.
     */
    LinearLayout layoutFieldLoc = new LinearLayout(Globals.activity);
    /**
     * Region and area double dropdown, set only when the selected object has risk areas.
     */
    CustomAuditField cafMultiTargets = null;
    /**
     * Single region dropdown, used when the selected object has no risk areas.
     */
    CustomAuditField cafRiskAreas = null;
    /**
     * CAF taken from the area CAF reply whose label matches the client's AssignNFCtoAreaCAF
     * setting. It is kept so that the next reply can remove it first.
     */
    CustomAuditField cafArea = null;
    public Spinner spinLocation;
    public Spinner spinType;
    public Spinner spinObject;
    public Spinner spinClient;
    /**
     * Fixed rows in display order: the save button, customer, type, object, location and
     * multi-target rows. RefreshCafs re-adds them to the layout in this order.
     */
    ArrayList<View> arViews;
    /**
     * Receives the EXTERNAL_GET_AREA_CAFS reply requested from the area spinner in
     * OnObjectSelected.
     */
    Handler handler;
    ServerManager m_objServer;
    public static Dialog initialDialog;
    public static ArrayList<CustomAuditField> arCafsIndividual;
    /**
     * Fields of the selected tag type, taken from the client's mapTagTypes. In customer-only mode
     * it is the tagInfo's own arTagCafs list.
     */
    public static ArrayList<CustomAuditField> arCafs;

    /**
     * Builds the dialog for objServer's active client and shows it. The object and location
     * spinners are first filled from arClients[0] and its first object, so at least one client
     * with one object must exist. Most later changes arrive through spinner listeners and server
     * replies, not through direct calls.
     */
    public void Initialize(final ServerManager objServer) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only the area CAF reply is handled. Any other message is ignored.
                switch (msg.what) {
                    case ServerComm.EXTERNAL_GET_AREA_CAFS:
                        if (Globals.activity.objServer.isResultOK()) {
                            // An empty reply leaves the current area CAF in place.
                            if (objServer.arAreaCafs.size() > 0) {
                                if (cafArea != null) {
                                    // Drops the previous area CAF so that repeated area choices do
                                    // not pile up fields. Any failure during removal is swallowed.
                                    try {
                                        arViews.remove(cafArea.GetLayoutField());
                                        arCafsIndividual.remove(cafArea);
                                        cafArea = null;
                                    }catch (Exception e){}
                                }

                                // This request is sent only when the client config contains
                                // AssignNFCtoAreaCAF (see OnObjectSelected), so the setting is
                                // expected to be present here.
                                String strAssignNFCtoAreaCAF = objServer.GetActiveClient().mapClientConfig.get("AssignNFCtoAreaCAF");
                                for (CustomAuditField caf : objServer.arAreaCafs) {
                                    // Labels are compared ignoring case. Only the first match is
                                    // used, because of the break.
                                    if (strAssignNFCtoAreaCAF.equalsIgnoreCase(caf.strLabel)) {
                                        cafArea = caf;
                                        cafArea.isTagAreaCaf = true;
                                        // The area CAF is marked as a tag area field and given no
                                        // extra functionality before it is shown among the
                                        // individual fields.
                                        cafArea.nFunctionality = CustomAuditField.CAF_Functionalities.NONE;
                                        cafArea.bBiggerMargins = true;
                                        arCafsIndividual.add(cafArea);
                                        RefreshCafs();
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Shows the server's last error and reports the last exception back to
                            // the server under the request's name.
                            Toast.makeText(Globals.activity, "Operation failed!\r\n" + Globals.activity.objServer.GetLastError(), Toast.LENGTH_LONG).show();
                            Globals.activity.objServer.SendError("EXTERNAL_GET_AREA_CAFS", Globals.activity.objServer.GetLastException());
                        }
                        break;
                }
            }
        };
        this.m_objServer = objServer;
        arViews = new ArrayList<>();
        arCafs = new ArrayList<>();
        arCafsIndividual = new ArrayList<>();
        // setCanceledOnTouchOutside(false) keeps a stray tap outside the window from closing the
        // dialog mid-registration.
        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.setCanceledOnTouchOutside(false);

        initialDialog.setContentView(R.layout.tag_layout);

        initialDialog.setTitle("Register TAG # " + objServer.strTagID);

        // Lets a long tag number wrap onto several centred lines in the title instead of being cut
        // off.
        TextView title = (TextView) initialDialog.findViewById(android.R.id.title);
        title.setSingleLine(false);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        title.setGravity(Gravity.CENTER);

        final LinearLayout dialogLayout = (LinearLayout) initialDialog.findViewById(R.id.mainLayout);

        Button btnTagSave = (Button) initialDialog.findViewById(R.id.btn_tagSave);
        btnTagSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnTagSave.setOnClickListener(v -> {
            // Stops at the first type field that fails CheckValue and shows its label followed by
            // its error text. In that case nothing is sent.
            for (int i = 0; i < arCafs.size(); i++) {
                if (!arCafs.get(i).CheckValue()) {
                    String errText = arCafs.get(i).strLabel + arCafs.get(i).strValueError;
                    Toast.makeText(Globals.activity, errText, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Both IDs start at zero on every save, so a registration without multi-targets, or
            // with a value that fails to parse, sends 0 and not the value from an earlier save.
            Globals.activity.objServer.tagInfo.nMultitargetID = 0;
            Globals.activity.objServer.tagInfo.nRiskAreaID = 0;

            // A dialog opened in customer-only mode has no object spinner, whichever customer is chosen.
            if (spinObject != null && !objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag")) {
                // Maps the customer spinner position to a client ID, then uses the object spinner
                // position as an index into that client's object list.
                int nClientID = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId;

                Globals.activity.objServer.tagInfo.strObjectID = "" + Globals.activity.objServer.GetObjectInfoByClient(nClientID).get(spinObject.getSelectedItemPosition()).nId;
                ObjectInfo selectedObject = Globals.activity.objServer.GetObjectByIDFromAll(Globals.activity.objServer.GetObjectInfoByClient(nClientID).get(spinObject.getSelectedItemPosition()).nId);
                ClientInfo activeClient = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()];

                if (activeClient.bHaveMultiTargets && activeClient.mapMultiTargets != null) {
                    // The double dropdown gives the target ID through GetValue and the area ID
                    // through GetValue2. If either fails to parse, the stack trace is printed and
                    // the remaining IDs stay 0.
                    if (selectedObject.mapRiskAreas != null && cafMultiTargets != null) {
                        try {
                            Globals.activity.objServer.tagInfo.nMultitargetID = Integer.parseInt(cafMultiTargets.GetValue());
                            Globals.activity.objServer.tagInfo.nRiskAreaID = Integer.parseInt(cafMultiTargets.GetValue2());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Without risk areas only the target ID comes from the single region
                            // dropdown, and nRiskAreaID stays 0.
                            Globals.activity.objServer.tagInfo.nMultitargetID = Integer.parseInt(cafRiskAreas.GetValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The location spinner shows only the names, so the ID is found by matching the
                // selected text against the map values. The first entry with equal text wins.
                LinkedHashMap<Integer, String> mapCustomLocation = selectedObject.mapCustomLocation;
                if (mapCustomLocation != null) {
                    String strSelected = spinLocation.getSelectedItem().toString();
                    for (Map.Entry<Integer, String> location : mapCustomLocation.entrySet()) {
                        if (strSelected.equals(location.getValue())) {
                            Globals.activity.objServer.tagInfo.nLocationID = location.getKey();
                            break;
                        }
                    }
                }
            }
            // The customer ID is sent in every mode, including customer-only mode.
            Globals.activity.objServer.tagInfo.strCustomerID = "" + Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId;
            // Customer-only mode has no type spinner.
            if (spinType != null)
                Globals.activity.objServer.tagInfo.strTagType = spinType.getSelectedItem().toString();

            // tagInfo gets references to the dialog's live lists, not snapshots, so the values
            // entered in the fields go with the request.
            Globals.activity.objServer.tagInfo.arTagCafs = arCafs;
            Globals.activity.objServer.tagInfo.arTagCafsIndividual = arCafsIndividual;

            Globals.activity.objServer.SendTagInfo();
        });
        // The button is the first row. RefreshCafs inserts every later view before the last child,
        // so the button always ends up at the bottom.
        arViews.add(btnTagSave);

        LinearLayout.LayoutParams layoutParamsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsMain.setMargins(10, 10, 10, 0);

        LinearLayout linearCustomer = new LinearLayout(Globals.activity);
        linearCustomer.setOrientation(LinearLayout.HORIZONTAL);
        linearCustomer.setWeightSum(100f);
        linearCustomer.setGravity(Gravity.CENTER_VERTICAL);
        linearCustomer.setLayoutParams(layoutParamsMain);
        // Label and spinner split each row 40 to 60 of the weight sum of 100, and both widths are
        // 0 so that the weights decide them.
        LinearLayout.LayoutParams viewparam = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewparam.weight = 40;
        LinearLayout.LayoutParams spinparam = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinparam.weight = 60;

        TextView lblCustomer = new TextView(Globals.activity);
        lblCustomer.setText("Customer");
        lblCustomer.setLayoutParams(viewparam);
        lblCustomer.setId(MainActivity.generateViewId());
        lblCustomer.setGravity(Gravity.LEFT);
        lblCustomer.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        linearCustomer.addView(lblCustomer);
        spinClient = new Spinner(Globals.activity);
        spinClient.setBackgroundResource(R.drawable.item_rounded_gray);


        SpinnerAdapter arrayAdapterClient = new SpinnerAdapter(Globals.activity,
                android.R.layout.simple_spinner_item, objServer.arClientNames);
        arrayAdapterClient.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinClient.setLayoutParams(spinparam);
        spinClient.setBackgroundResource(R.drawable.item_rounded_gray);
        linearCustomer.addView(spinClient);

        spinClient.setAdapter(arrayAdapterClient);
        // Android also calls this for the spinner's first selection, so the object list for the
        // first customer is loaded once the dialog is laid out.
        spinClient.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs when the object list for the newly selected customer has arrived from the
                // server.
                Handler handlerObjects = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case ServerComm.EXTERNAL_GET_OBJECTS:
                                if (objServer.isResultOK()) {
                                    // In customer-only mode the object and type spinners are never
                                    // created, so they must not be touched here, even when the
                                    // customer chosen since has no such mode.
                                    if (spinObject != null && !objServer.arClients[spinClient.getSelectedItemPosition()].mapClientConfig.containsKey("register_only_customer_to_tag")) {
                                        // Refills the object spinner for the chosen client and
                                        // selects the first object. OnObjectSelected is then
                                        // called directly to rebuild the location and multi-target
                                        // rows for that object.
                                        SpinnerAdapter arrayAdapterObjects = new SpinnerAdapter(Globals.activity,
                                                android.R.layout.simple_spinner_item, objServer.GetObjectsByClient(Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId));
                                        arrayAdapterObjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spinObject.setAdapter(arrayAdapterObjects);
                                        spinObject.setSelection(0);

                                        OnObjectSelected();

                                        // The object row's container is made visible only when
                                        // that container is not itself one of the arViews rows.
                                        if (spinObject.getParent() != null && !arViews.contains((ViewGroup) spinObject.getParent())) {
                                            ((ViewGroup) spinObject.getParent()).setVisibility(View.VISIBLE);
                                        }

                                        // GetActiveClient already returns the new customer here,
                                        // because SetActiveClient ran before the request was sent.
                                        ArrayList<String> arrTypes = new ArrayList<>(objServer.GetActiveClient().mapTagTypes.keySet());
                                        SpinnerAdapter arrayAdapterType = new SpinnerAdapter(Globals.activity,
                                                android.R.layout.simple_spinner_item, arrTypes);
                                        arrayAdapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spinType.setAdapter(arrayAdapterType);
                                    }

                                    // Removes the old type fields and individual fields from the
                                    // layout before arCafs is switched to the new client's list.
                                    // Otherwise views of the previous client would stay on screen.
                                    if (arCafs != null) {
                                        for (int i = 0; i < arCafs.size(); i++) {
                                            View layoutField = arCafs.get(i).GetLayoutField();
                                            if (layoutField != null) {
                                                dialogLayout.removeView(layoutField);
                                            }
                                        }
                                    }
                                    if (arCafsIndividual != null) {
                                        for (int i = 0; i < arCafsIndividual.size(); i++) {
                                            View layoutField = arCafsIndividual.get(i).GetLayoutField();
                                            if (layoutField != null) {
                                                dialogLayout.removeView(layoutField);
                                            }
                                        }
                                    }

                                    // The type fields are the lists held in the client's
                                    // mapTagTypes. Setting bBiggerMargins changes those shared
                                    // fields. In customer-only mode there is no type and the
                                    // fields stay.
                                    if (spinType != null && !objServer.arClients[spinClient.getSelectedItemPosition()].mapClientConfig.containsKey("register_only_customer_to_tag"))
                                        arCafs = objServer.GetActiveClient().mapTagTypes.get(spinType.getSelectedItem().toString());

                                    // If the chosen type has no list, arCafs is null, no refresh
                                    // happens and the old views stay removed.
                                    if (arCafs != null) {
                                        for (CustomAuditField caf : arCafs) {
                                            caf.bBiggerMargins = true;
                                        }
                                        RefreshCafs();
                                    }
                                } else {
                                    Toast.makeText(Globals.activity, "Operation failed!\r\n" + objServer.GetLastError(), Toast.LENGTH_LONG).show();
                                    objServer.SendError("EXTERNAL_GET_OBJECTS", objServer.GetLastException());
                                }
                                break;
                        }
                    }
                };
                // The active client is switched before the request, because the reply handler and
                // GetClientObjectsExternal both rely on it.
                Globals.activity.objServer.SetActiveClient(spinClient.getSelectedItemPosition());
                objServer.GetClientObjectsExternal(handlerObjects);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        arViews.add(linearCustomer);

        // Customer-only mode stops here. spinType, spinObject and spinLocation are never created,
        // and the null checks in the save button and the reply handler rely on that.
        if (objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag")) {
            arCafs = objServer.tagInfo.arTagCafs;
            RefreshCafs();
            initialDialog.show();
            return;
        }

        LinearLayout linearType = new LinearLayout(Globals.activity);
        linearType.setOrientation(LinearLayout.HORIZONTAL);
        linearType.setWeightSum(100f);
        linearType.setLayoutParams(layoutParamsMain);
        linearType.setGravity(Gravity.CENTER_VERTICAL);
        TextView lblType = new TextView(Globals.activity);
        lblType.setText("Type");
        lblType.setLayoutParams(viewparam);
        lblType.setId(MainActivity.generateViewId());
        lblType.setGravity(Gravity.LEFT);
        lblType.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        linearType.addView(lblType);
        spinType = new Spinner(Globals.activity);
        spinType.setLayoutParams(spinparam);
        spinType.setBackgroundResource(R.drawable.item_rounded_gray);
        linearType.addView(spinType);

        // Type names are the keys of the active client's mapTagTypes, shown in that map's own
        // iteration order.
        ArrayList<String> arrTypes = new ArrayList<>(objServer.GetActiveClient().mapTagTypes.keySet());
        SpinnerAdapter arrayAdapterType = new SpinnerAdapter(Globals.activity,
                android.R.layout.simple_spinner_item, arrTypes);
        arrayAdapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinType.setAdapter(arrayAdapterType);

        spinType.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Takes the previous type's fields out of the layout before the new type's list
                // replaces arCafs.
                if (arCafs != null) {
                    for (int i = 0; i < arCafs.size(); i++) {
                        View layoutField = arCafs.get(i).GetLayoutField();
                        if (layoutField != null) {
                            dialogLayout.removeView(layoutField);
                        }
                    }
                }

                // Looks up the fields for the selected type name. A name with no entry leaves
                // arCafs null and skips the refresh.
                arCafs = objServer.GetActiveClient().mapTagTypes.get(spinType.getSelectedItem().toString());

                if (arCafs != null) {
                    for (CustomAuditField caf : arCafs) {
                        // Each field of the chosen type gets the wider margins before it is drawn.
                        caf.bBiggerMargins = true;
                    }
                    RefreshCafs();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        arViews.add(linearType);

        LinearLayout linearObject = new LinearLayout(Globals.activity);
        linearObject.setOrientation(LinearLayout.HORIZONTAL);
        linearObject.setWeightSum(100f);
        linearObject.setLayoutParams(layoutParamsMain);
        linearObject.setGravity(Gravity.CENTER_VERTICAL);
        TextView lblObject = new TextView(Globals.activity);
        // The object row's label depends on the system type: Task for AGSOne, Form for
        // CITPestConnect and Location for every other system.
        if (Globals.GetSystemType() == Globals.eSystemTypes.AGSOne)
            lblObject.setText("Task");
        else if (Globals.GetSystemType() == Globals.eSystemTypes.CITPestConnect)
            lblObject.setText("Form");
        else
            lblObject.setText("Location");
        lblObject.setLayoutParams(viewparam);
        lblObject.setId(MainActivity.generateViewId());
        lblObject.setGravity(Gravity.LEFT);
        lblObject.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        linearObject.addView(lblObject);
        spinObject = new Spinner(Globals.activity);
        spinObject.setBackgroundResource(R.drawable.item_rounded_gray);
        spinObject.setLayoutParams(spinparam);
        // Each change of object rebuilds the location and multi-target rows through
        // OnObjectSelected.
        spinObject.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                OnObjectSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        linearObject.addView(spinObject);

        // Until a customer is chosen, the object list comes from the first client, arClients[0].
        SpinnerAdapter arrayAdapterObject = new SpinnerAdapter(Globals.activity,
                android.R.layout.simple_spinner_item, objServer.GetObjectsByClient(objServer.arClients[0].nId));
        arrayAdapterObject.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinObject.setAdapter(arrayAdapterObject);

        arViews.add(linearObject);

        // The location row is built at start only if the first client's first object has custom
        // locations. Otherwise OnObjectSelected builds it later, labelled Site.
        ObjectInfo defaultObject = objServer.arClients[0].arObjects[0];
        if (defaultObject.mapCustomLocation != null) {
            layoutFieldLoc = new LinearLayout(Globals.activity);
            layoutFieldLoc.setOrientation(LinearLayout.HORIZONTAL);
            layoutFieldLoc.setWeightSum(100f);
            layoutFieldLoc.setLayoutParams(layoutParamsMain);
            layoutFieldLoc.setGravity(Gravity.CENTER_VERTICAL);
            TextView lblLoc = new TextView(Globals.activity);
            lblLoc.setText("Location");
            lblLoc.setLayoutParams(viewparam);
            lblLoc.setId(MainActivity.generateViewId());
            lblLoc.setGravity(Gravity.LEFT);
            lblLoc.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            layoutFieldLoc.addView(lblLoc);
            spinLocation = new Spinner(Globals.activity);
            spinLocation.setLayoutParams(spinparam);
            spinLocation.setBackgroundResource(R.drawable.item_rounded_gray);
            layoutFieldLoc.addView(spinLocation);

            // The spinner holds the location names in the map's insertion order. The save button
            // maps the chosen name back to its key.
            String[] locationArray = defaultObject.mapCustomLocation.values().toArray(new String[defaultObject.mapCustomLocation.size()]);
            SpinnerAdapter arrayAdapterLoc = new SpinnerAdapter(Globals.activity,
                    android.R.layout.simple_spinner_item, locationArray);
            arrayAdapterLoc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinLocation.setAdapter(arrayAdapterLoc);

            arViews.add(layoutFieldLoc);
        }

        if (!objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag"))
            arCafs = objServer.tagInfo.arTagCafs;

        // Shows the fixed rows together with the type fields and the tag fields before the first
        // customer selection triggers its own refresh.
        RefreshCafs();

        initialDialog.show();
    }

    /**
     * Rebuilds the rows that depend on the selected object: location, multi-target or region, and
     * the individual CAFs, then redraws the dialog. Any exception is printed and leaves the dialog
     * as it was at that point.
     */
    public void OnObjectSelected() {
        try {
            // Object lookup uses both spinner positions, client first and then object.
            ObjectInfo selectedObject = Globals.activity.objServer.GetObjectByIndex(spinClient.getSelectedItemPosition(), spinObject.getSelectedItemPosition());
            if (selectedObject == null) {
                Globals.ShowMessage(Globals.activity, "Could not get active object!");
                return;
            }
            // Starts a fresh individual CAF list, so an area CAF loaded for the previous object is
            // no longer drawn.
            arCafsIndividual = new ArrayList<>();

            LinearLayout.LayoutParams layoutParamsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsMain.setMargins(10, 10, 10, 0);

            LinearLayout.LayoutParams viewparam = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewparam.weight = 40;
            LinearLayout.LayoutParams spinparam = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            spinparam.weight = 60;

            LinkedHashMap<Integer, String> mapCustomLocation;
            mapCustomLocation = selectedObject.mapCustomLocation;
            if (mapCustomLocation != null) {
                // The row is rebuilt only when it is not attached to a layout, for example the
                // empty placeholder before the first refresh or a row removed earlier. An attached
                // row is reused, and only its spinner's adapter is replaced.
                if (layoutFieldLoc.getParent() == null) {
                    layoutFieldLoc = new LinearLayout(Globals.activity);
                    layoutFieldLoc.setOrientation(LinearLayout.HORIZONTAL);
                    layoutFieldLoc.setWeightSum(100f);
                    layoutFieldLoc.setLayoutParams(layoutParamsMain);
                    layoutFieldLoc.setGravity(Gravity.CENTER_VERTICAL);
                    TextView lblLoc = new TextView(Globals.activity);
                    lblLoc.setText("Site");
                    lblLoc.setLayoutParams(viewparam);
                    lblLoc.setId(MainActivity.generateViewId());
                    lblLoc.setGravity(Gravity.LEFT);
                    lblLoc.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                    layoutFieldLoc.addView(lblLoc);
                    spinLocation = new Spinner(Globals.activity);
                    spinLocation.setLayoutParams(spinparam);
                    spinLocation.setBackgroundResource(R.drawable.item_rounded_gray);
                    layoutFieldLoc.addView(spinLocation);
                    arViews.add(layoutFieldLoc);
                }

                String[] locationArray = mapCustomLocation.values().toArray(new String[mapCustomLocation.size()]);
                SpinnerAdapter arrayAdapterLoc = new SpinnerAdapter(Globals.activity,
                        android.R.layout.simple_spinner_item, locationArray);
                arrayAdapterLoc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinLocation.setAdapter(arrayAdapterLoc);
            } else {
                // Objects without custom locations lose the location row. The spinner object
                // itself is kept.
                arViews.remove(layoutFieldLoc);
            }

            // The previous region fields are taken out of arViews before new ones are built.
            // cafRiskAreas is dropped only if its view is attached to a layout.
            if (cafMultiTargets != null && cafMultiTargets.GetLayoutField() != null) {
                arViews.remove(cafMultiTargets.GetLayoutField());
                cafMultiTargets = null;
            }
            if (cafRiskAreas != null && cafRiskAreas.GetLayoutField() != null && cafRiskAreas.GetLayoutField().getParent() != null) {
                arViews.remove(cafRiskAreas.GetLayoutField());
                cafRiskAreas = null;
            }

            final ClientInfo activeClient = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()];
            // Multi-target fields appear only when the client has multi-targets and the object's
            // audit config does not opt out with no_multitarget_object.
            if (activeClient.bHaveMultiTargets &&
                    activeClient.mapMultiTargets != null &&
                    !selectedObject.mapAuditConfig.containsKey("no_multitarget_object")) {

                if (selectedObject.mapRiskAreas != null) {
                    String multiTargetLabel;
                    // Uses the object's own targets when it has any, and the client's targets
                    // otherwise.
                    TwoWayHashmap<Integer, String> mapMultiTargetsForCaf = selectedObject.mapMultiTargets;
                    if (selectedObject.mapMultiTargets == null)
                        mapMultiTargetsForCaf = activeClient.mapMultiTargets;

                    // The region and area labels come from the string resources unless the client
                    // config sets MultiTargetLabel or AreaLabel.
                    multiTargetLabel = Globals.activity.getString(R.string.Region);
                    if (activeClient.mapClientConfig.containsKey("MultiTargetLabel"))
                        multiTargetLabel = activeClient.mapClientConfig.get("MultiTargetLabel");

                    String areaLabel = Globals.activity.getString(R.string.Area);
                    if (activeClient.mapClientConfig.containsKey("AreaLabel"))
                        areaLabel = activeClient.mapClientConfig.get("AreaLabel");

                    cafMultiTargets = new CustomAuditField(CustomAuditField.Types.DOUBLE_DROPDOWN, multiTargetLabel, mapMultiTargetsForCaf, false);
                    TwoWayHashmap mapMultiTargets_ = new TwoWayHashmap();
                    // The Select placeholder under key 0 is put into the map returned by
                    // deepCopyOriginal. That map and the object's risk areas fill the double
                    // spinner, while the constructor got mapMultiTargetsForCaf.
                    mapMultiTargets_ = TwoWayHashmap.deepCopyOriginal(mapMultiTargetsForCaf);
                    mapMultiTargets_.put(0, "--- " + Globals.activity.getString(R.string.Select) + " ---");
                    cafMultiTargets.InitDoubleSpinner(mapMultiTargets_, selectedObject.mapRiskAreas, areaLabel);
                    // strValueName and strValue2Name set the names that TargetID and AreaID are
                    // sent under.
                    cafMultiTargets.strValueName = "TargetID";
                    cafMultiTargets.strValue2Name = "AreaID";
                    cafMultiTargets.bBiggerMargins = true;
                    cafMultiTargets.contextParent = initialDialog.getContext();
                    arViews.add(cafMultiTargets.GetView(true, cafMultiTargets.GetValue(), false));
                    // Only clients with AssignNFCtoAreaCAF load area CAFs when an area is chosen.
                    if (activeClient.mapClientConfig.containsKey("AssignNFCtoAreaCAF")) {
                        cafMultiTargets.spinControlChild.setOnItemSelectedListener(new OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                try {
                                    String riskArea = ((Spinner) parent).getSelectedItem().toString();
                                    // Looks up the risk area map of the selected target, then
                                    // turns the chosen area name back into its ID with getSwapped.
                                    // A non-numeric target value throws, and the exception is only
                                    // printed.
                                    Integer riskAreaID = selectedObject.mapRiskAreas.get(Integer.parseInt(cafMultiTargets.GetValue())).getSwapped(riskArea);

                                    // The area ID is stored on the active audit, with true passed
                                    // to GetActiveAudit, before the area CAFs are requested.
                                    Globals.activity.objServer.GetActiveAudit(true).nRiskAreaId = riskAreaID;

                                    // Load the area CAFs
                                    m_objServer.externalActiveClient = activeClient;
                                    m_objServer.externalActiveObject = selectedObject;
                                    m_objServer.GetInformationExternal(ServerComm.EXTERNAL_GET_AREA_CAFS, handler);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }

                        });
                    }
                } else {
                    TwoWayHashmap<Integer, String> mapMultiTargetsCaf = activeClient.mapMultiTargets;

                    String multiTargetLabel;
                    if (selectedObject.mapMultiTargets != null) {
                        mapMultiTargetsCaf = selectedObject.mapMultiTargets;
                    }

                    multiTargetLabel = Globals.activity.getString(R.string.Region);
                    if (activeClient.mapClientConfig.containsKey("MultiTargetLabel"))
                        multiTargetLabel = activeClient.mapClientConfig.get("MultiTargetLabel");

                    // The placeholder is put first, so with an insertion-ordered map it heads the
                    // list. putAll then adds the real targets after it, and a target under key 0
                    // would replace it.
                    TwoWayHashmap<Integer, String> mapMultiTargetsForCaf = new TwoWayHashmap<>();
                    mapMultiTargetsForCaf.put(0, "--- " + Globals.activity.getString(R.string.Select) + " ---");
                    mapMultiTargetsForCaf.putAll(mapMultiTargetsCaf);

                    // Builds the single region dropdown from the placeholder and the targets, and
                    // adds its view to the fixed rows.
                    cafRiskAreas = new CustomAuditField(CustomAuditField.Types.TYPE_DROPDOWN, multiTargetLabel, mapMultiTargetsForCaf, false);
                    cafRiskAreas.strValueName = "TargetID";
                    cafRiskAreas.bBiggerMargins = true;
                    cafRiskAreas.contextParent = initialDialog.getContext();
                    arViews.add(cafRiskAreas.GetView(true, cafRiskAreas.GetValue(), false));
                }
            }

            RefreshCafs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears mainLayout and adds all rows again. Each add goes at index childCount - 1. Trace:
     * empty gives -1, which appends the button; the customer row goes in at 0, before the button;
     * the type row at 1. Each later view thus lands just above the first one, the save button.
     */
    public void RefreshCafs() {
        final LinearLayout dialogLayout = (LinearLayout) initialDialog.findViewById(R.id.mainLayout);
        dialogLayout.removeAllViews();

        for (int i = 0; i < arViews.size(); i++) {
            dialogLayout.addView(arViews.get(i), dialogLayout.getChildCount() - 1);
        }

        // Individual fields and type fields are reset with ResetValue before being drawn, so
        // values entered earlier are cleared on every refresh.
        for (int i = 0; i < arCafsIndividual.size(); i++) {
            arCafsIndividual.get(i).ResetValue();
            dialogLayout.addView(arCafsIndividual.get(i).GetView(true, arCafsIndividual.get(i).GetValue(), false), dialogLayout.getChildCount() - 1);
        }

        for (int i = 0; i < arCafs.size(); i++) {
            arCafs.get(i).ResetValue();
            dialogLayout.addView(arCafs.get(i).GetView(true, arCafs.get(i).GetValue(), false), dialogLayout.getChildCount() - 1);
        }

        // The tag's own fields come last and are not reset, so their entered values survive a
        // refresh.
        for (int i = 0; i < Globals.activity.objServer.tagInfo.arTagCafs.size(); i++) {
            dialogLayout.addView(Globals.activity.objServer.tagInfo.arTagCafs.get(i).GetView(true, Globals.activity.objServer.tagInfo.arTagCafs.get(i).GetValue(), false), dialogLayout.getChildCount() - 1);
        }
    }

    /**
     * Cancels the shared static dialog.
     */
    public void Close() {
        initialDialog.cancel();
    }
}
