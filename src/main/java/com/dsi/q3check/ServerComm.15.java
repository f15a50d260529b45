package com.dsi.q3check;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import com.dsi.q3check.DataModels.IntIntPair;
import com.dsi.q3check.DataModels.QuestionScoreInfo;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.QuestionScoreRule;
import com.dsi.q3check.custom.TwoWayHashmap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AsyncTask with String params, Integer progress and no result. The method shown here writes only
 * into objServer's active client.
 */
public class ServerComm extends AsyncTask<String, Integer, Void> {
    /**
     * Must be set before LoadAuditConfig runs, since every read and write goes through its active
     * client.
     */
    ServerManager objServer;

    /**
     * Loads one audit object's config from a JSON array of {key, data} records into
     * arObjects[index] of the active client, so index must be a valid position there. Every record
     * is stored in mapAuditConfig. Keys without a branch below are stored nowhere else. A key
     * repeated later in the array overwrites what the earlier record set.
     */
    private void LoadAuditConfig(JSONArray jAudit, int index) {
        long systemTimeMillisStart = System.currentTimeMillis();

        // Log the audit config JSON in chunks for debugging
        if (Debug.isDebuggerConnected()) {
            // Logcat truncates long entries, so the text is split into 2000-character pieces.
            // Example: 4500 characters log as 0–2000, 2000–4000 and 4000–4500.
            String maxLogSizeString = "Audit Config: (" + objServer.GetActiveClient().arObjects[index].strName + ") " + jAudit;
            int maxLogSize = 2000;
            for(int i = 0; i <= maxLogSizeString.length() / maxLogSize; i++) {
                int start = i * maxLogSize;
                int end = (i+1) * maxLogSize;
                // The last piece is clamped to the string length so substring never runs past the
                // end.
                end = end > maxLogSizeString.length() ? maxLogSizeString.length() : end;
                Log.d("COMMUNICATION", maxLogSizeString.substring(start, end));
            }
        }

        // For each JSON record
        for (int r = 0; r < jAudit.length(); r++) {
            // Any exception in a record is caught at the bottom of the loop, so a bad record only
            // skips its own remaining steps and the next record still loads. Writes already made
            // for that record stay, including a freshly replaced map that may be only partly
            // filled.
            try {
                JSONObject objKey = jAudit.getJSONObject(r);

                // insert the data into the config hashmap
                if(objKey.has("data") && !objKey.isNull("data") && objKey.getString("data").compareTo("true") != 0)
                    objServer.GetActiveClient().arObjects[index].mapAuditConfig.put(objKey.getString("key"), objKey.getString("data"));
                else
                    objServer.GetActiveClient().arObjects[index].mapAuditConfig.put(objKey.getString("key"), "1");

                // The key-specific branches run after the generic put, so a key such as "cafs" is
                // kept as a string in mapAuditConfig and also parsed here. A data value that is
                // absent, null or the string "true" is stored there as "1".
                if (objKey.getString("key").compareTo("cafs") == 0) {
                    JSONArray arCafs3 = jAudit.getJSONObject(r).getJSONArray("data");
                    objServer.GetActiveClient().arObjects[index].FillCafs(arCafs3);
                } else if (objKey.getString("key").compareTo("hide_areas_for_auditing") == 0){
                    JSONArray arHideAreas = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int h = 0; h < arHideAreas.length(); h++)
                        objServer.GetActiveClient().arObjects[index].RemoveRiskAreaByID(arHideAreas.getInt(h));
                } else if (objKey.getString("key").compareTo("custom_performed_by_multi") == 0){
                    // Start from a copy of the client's custom audit types
                    if(objServer.GetActiveClient().mapCustomAuditTypes != null)
                        objServer.GetActiveClient().arObjects[index].mapCustomAuditTypes = TwoWayHashmap.deepCopyOriginal(objServer.GetActiveClient().mapCustomAuditTypes);
                    else
                        objServer.GetActiveClient().arObjects[index].mapCustomAuditTypes = new TwoWayHashmap<Integer, String>();

                    // Entries from data are added on top of the client types taken above. With no
                    // client map, they are the only entries.
                    JSONArray jAdditionalAuditTypes = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int s = 0; s < jAdditionalAuditTypes.length(); s++)
                    {
                        JSONObject jAdditionalAuditType = jAdditionalAuditTypes.getJSONObject(s);

                        objServer.GetActiveClient().arObjects[index].mapCustomAuditTypes.put(jAdditionalAuditType.getInt("Value"), jAdditionalAuditType.getString("Name"));
                    }
                } else if (objKey.getString("key").compareTo("custom_performed_by") == 0){
                    // Replaced on each custom_performed_by record. LinkedHashMap keeps the types
                    // in the order the server sent them.
                    objServer.GetActiveClient().arObjects[index].mapAdditionalAuditTypes = new LinkedHashMap<Integer,String>();
                    JSONArray jAdditionalAuditTypes = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int s = 0; s < jAdditionalAuditTypes.length(); s++)
                    {
                        JSONObject jAdditionalAuditType = jAdditionalAuditTypes.getJSONObject(s);
                        objServer.GetActiveClient().arObjects[index].mapAdditionalAuditTypes.put(jAdditionalAuditType.getInt("Value"), jAdditionalAuditType.getString("Name"));
                    }
                } else if (objKey.getString("key").compareTo("performed_by_self_label") == 0){
                    objServer.GetActiveClient().arObjects[index].mapAuditTypesNames.put(1, objKey.getString("data"));
                } else if (objKey.getString("key").compareTo("performed_by_joint_label") == 0){
                    objServer.GetActiveClient().arObjects[index].mapAuditTypesNames.put(2, objKey.getString("data"));
                } else if (objKey.getString("key").compareTo("performed_by_client_label") == 0){
                    objServer.GetActiveClient().arObjects[index].mapAuditTypesNames.put(4, objKey.getString("data"));
                } else if (objKey.getString("key").compareTo("rename_audit_types") == 0){
                    for(int s = 0; s < objKey.getJSONArray("data").length(); s++){

                        // AuditType 2 is stored under name key 4, and other types under AuditType
                        // + 1: 0 goes to 1 and 1 goes to 2. These are the same keys the three
                        // performed_by_*_label branches use. The map is not reset, so whichever of
                        // these records comes later in the array sets the name.
                        if(objKey.getJSONArray("data").getJSONObject(s).getInt("AuditType") == 2)
                            objServer.GetActiveClient().arObjects[index].mapAuditTypesNames.put(4, objKey.getJSONArray("data").getJSONObject(s).getString("Name"));
                        else
                            objServer.GetActiveClient().arObjects[index].mapAuditTypesNames.put(objKey.getJSONArray("data").getJSONObject(s).getInt("AuditType")+1, objKey.getJSONArray("data").getJSONObject(s).getString("Name"));
                    }
                } else if (objKey.getString("key").compareTo("pest_scheme_full_v2") == 0){
                    // Replaced on each record, with LocationName as key and SchemeUrl as value.
                    JSONArray jarray =  jAudit.getJSONObject(r).getJSONArray("data");
                    objServer.GetActiveClient().arObjects[index].mapLocationPests = new TwoWayHashmap<String, String>();
                    for(int i = 0; i < jarray.length();i++){
                        JSONObject objPestSchemeFull = jarray.getJSONObject(i);
                        objServer.GetActiveClient().arObjects[index].mapLocationPests.put(objPestSchemeFull.getString("LocationName"), objPestSchemeFull.getString("SchemeUrl"));
                    }
                } else if (objKey.getString("key").compareTo("performed_by_cafs") == 0 || objKey.getString("key").compareTo("performed_by_caf_ids") == 0){
                    // Both key names are accepted. The flag records which one arrived, and is
                    // copied onto every CustomAuditField built from this record.
                    boolean bNewFieldName_performed_by_caf_ids = objKey.getString("key").compareTo("performed_by_caf_ids") == 0;

                    JSONObject jPerfomedByCafs = jAudit.getJSONObject(r).getJSONObject("data");
                    objServer.GetActiveClient().arObjects[index].mapPerfomedByCafs = new TwoWayHashmap<>();

                    Iterator<String> iter = jPerfomedByCafs.keys();
                    while (iter.hasNext()) {
                        String strCafId =  iter.next();
                        JSONArray jCustomAuditFields = jPerfomedByCafs.getJSONArray(strCafId);
                        ArrayList<CustomAuditField> customAuditFieldList = new ArrayList<>();
                        for (int i = 0; i < jCustomAuditFields.length(); i++) {
                            CustomAuditField customAuditField = CustomAuditField.CustomAuditFieldFromJson(jCustomAuditFields.getJSONObject(i));
                            customAuditField.bNewFieldName_performed_by_caf_ids = bNewFieldName_performed_by_caf_ids;
                            customAuditFieldList.add(customAuditField);
                        }
                        // Object keys are caf ids as text. A non-numeric one throws
                        // NumberFormatException, which ends this record with the map partly
                        // filled.
                        objServer.GetActiveClient().arObjects[index].mapPerfomedByCafs.put(Integer.parseInt(strCafId), customAuditFieldList);
                    }
                } else if (objKey.getString("key").compareTo("change_audit_score_by_red_question_count") == 0){
                    JSONObject objScoreRule = jAudit.getJSONObject(r).getJSONObject("data");
                    objServer.GetActiveClient().arObjects[index].objQuestionScoreRule = new QuestionScoreRule(objScoreRule);
                } else if (objKey.getString("key").compareTo("round_total_score") == 0){
                    // Read with getInt, so a non-numeric data value throws and leaves the previous
                    // setting in place.
                    objServer.GetActiveClient().arObjects[index].round_total_score = jAudit.getJSONObject(r).getInt("data");
                } else if (objKey.getString("key").compareTo("required_comments_answer_types") == 0){
                    objServer.GetActiveClient().arObjects[index].mapRequiredComments = new TwoWayHashmap<Integer,Integer>();
                    JSONArray jarray = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int i = 0; i < jarray.length(); i++){
                        objServer.GetActiveClient().arObjects[index].mapRequiredComments.put(jarray.getJSONObject(i).getInt("type"), jarray.getJSONObject(i).getInt("answer"));
                    }
                } else if (objKey.getString("key").compareTo("required_remedials_answer_types") == 0){
                    objServer.GetActiveClient().arObjects[index].mapRequiredRemedial = new TwoWayHashmap<Integer,Integer>();
                    JSONArray jarray = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int i = 0; i < jarray.length(); i++){
                        objServer.GetActiveClient().arObjects[index].mapRequiredRemedial.put(jarray.getJSONObject(i).getInt("type"), jarray.getJSONObject(i).getInt("answer"));
                    }
                } else if (objKey.getString("key").compareTo("required_images_answer_types") == 0){
                    objServer.GetActiveClient().arObjects[index].mapRequiredPictures = new TwoWayHashmap<Integer,IntIntPair>();
                    JSONArray jarray = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int i = 0; i < jarray.length(); i++){
                        IntIntPair p = new IntIntPair();
                        p.nValue = jarray.getJSONObject(i).getInt("answer");
                        // "=" maps to 0 and "<" to -1. Any other compare string, ">" included,
                        // maps to 1.
                        if(jarray.getJSONObject(i).getString("compare").compareTo("=") == 0) {
                            p.nValueOption = 0;
                        }else if(jarray.getJSONObject(i).getString("compare").compareTo("<") == 0){
                            p.nValueOption = -1;
                        }else {
                            p.nValueOption = 1;
                        }
                        objServer.GetActiveClient().arObjects[index].mapRequiredPictures.put(jarray.getJSONObject(i).getInt("type"), p);
                    }
                }
                else if (objKey.getString("key").compareTo("group_scores") == 0){
                    // The three group score maps are reset together. mapGroupScoresViews is left
                    // empty here.
                    objServer.GetActiveClient().arObjects[index].mapGroupScoresConfig = new TwoWayHashmap<>();
                    objServer.GetActiveClient().arObjects[index].mapGroupScores = new TwoWayHashmap<String, Double>();
                    objServer.GetActiveClient().arObjects[index].mapGroupScoresViews =  new TwoWayHashmap<>();

                    JSONArray jArrGroupScoresSettings = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int s = 0; s < jArrGroupScoresSettings.length(); s++){
                        String groupScoreName =  jArrGroupScoresSettings.getJSONObject(s).getString("name");

                        objServer.GetActiveClient().arObjects[index].mapGroupScoresConfig.put(groupScoreName,
                                Globals.convertJsonToList(jArrGroupScoresSettings.getJSONObject(s).getJSONArray("groups")));

                        // Each configured name starts with a score of 0.0.
                        objServer.GetActiveClient().arObjects[index].mapGroupScores.put(groupScoreName, 0.0d);
                    }
                }
                else if (objKey.getString("key").compareTo("custom_question_scores") == 0){
                    objServer.GetActiveClient().arObjects[index].arQuestionScoresInfo = new ArrayList<QuestionScoreInfo>();

                    JSONArray jArrQuestionScoresInfo = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int q = 0; q < jArrQuestionScoresInfo.length(); q++){
                        QuestionScoreInfo objQSS = new QuestionScoreInfo();
                        objQSS.strName = jArrQuestionScoresInfo.getJSONObject(q).getString("name");
                        objQSS.arQuestions = Globals.convertJsonToList(jArrQuestionScoresInfo.getJSONObject(q).getJSONArray("questions"));
                        objServer.GetActiveClient().arObjects[index].arQuestionScoresInfo.add(objQSS);

                    }
                } else if (objKey.getString("key").compareTo("static_info") == 0){
                    // Each entry becomes a single "Key - Value" line of text.
                    objServer.GetActiveClient().arObjects[index].arAuditStaticText = new ArrayList<String>();

                    JSONArray jArrStaticInfo = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int q = 0; q < jArrStaticInfo.length(); q++){
                        objServer.GetActiveClient().arObjects[index].arAuditStaticText.add(jArrStaticInfo.getJSONObject(q).getString("Key") + " - " + jArrStaticInfo.getJSONObject(q).getString("Value"));
                    }
                } else if (objKey.getString("key").compareTo("continue-auditing-options") == 0){
                    objServer.GetActiveClient().arObjects[index].mapContinueAuditingOptions = new TwoWayHashmap<Integer, String>();

                    JSONArray jArrCAO = jAudit.getJSONObject(r).getJSONArray("data");
                    // Key 0 is always given "Finish" before the server options are added.
                    objServer.GetActiveClient().arObjects[index].mapContinueAuditingOptions.put(0, "Finish");
                    for(int q = 0; q < jArrCAO.length(); q++){
                        objServer.GetActiveClient().arObjects[index].mapContinueAuditingOptions.put(jArrCAO.getJSONObject(q).getInt("ObjectID"),jArrCAO.getJSONObject(q).getString("Text"));
                    }
                } else if (objKey.getString("key").compareTo("epsom_red_select") == 0){
                    objServer.GetActiveClient().arObjects[index].arRedSelect = new ArrayList<String>();

                    JSONArray jArrCAO = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int q = 0; q < jArrCAO.length(); q++){
                        objServer.GetActiveClient().arObjects[index].arRedSelect.add(jArrCAO.getString(q));
                    }
                    // Without "border", the record leaves nRedSelectRule at whatever value it
                    // already held.
                    if(jAudit.getJSONObject(r).has("border"))
                        objServer.GetActiveClient().arObjects[index].nRedSelectRule = jAudit.getJSONObject(r).getInt("border");
                } else if (objKey.getString("key").compareTo("custom_sign_labels") == 0){
                    // Cleared in place rather than replaced, so arSignsLabels must already exist.
                    // A repeated record does not append to labels from an earlier one.
                    objServer.GetActiveClient().arObjects[index].arSignsLabels.clear();

                    JSONArray jArrCSL = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int q = 0; q < jArrCSL.length(); q++){
                        objServer.GetActiveClient().arObjects[index].arSignsLabels.add(jArrCSL.getString(q));
                    }
                }
                else if (objKey.getString("key").compareTo("default_performed_by_option") == 0){
                    // Read with getInt, so a non-numeric data value throws and leaves the previous
                    // setting in place.
                    objServer.GetActiveClient().arObjects[index].default_performed_by_option = jAudit.getJSONObject(r).getInt("data");
                }
                else if (objKey.getString("key").compareTo("arriva_audit_type_options") == 0){
                    // This branch and the bmw_audit_type_options branch both replace
                    // mapOptionQuestionsNA, so if both keys arrive the later record wins.
                    objServer.GetActiveClient().arObjects[index].mapOptionQuestionsNA =  new LinkedHashMap<Integer, Integer[]>();

                    JSONArray jOptionQuestionsNA = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int g = 0; g < jOptionQuestionsNA.length(); g++) {
                        // Per-entry catch: a malformed option entry is skipped and the rest of the
                        // list still loads.
                        try {
                            int nOptionValue = jOptionQuestionsNA.getJSONObject(g).getInt("OptionValue");
                            JSONArray jQuestionsID = jOptionQuestionsNA.getJSONObject(g).getJSONArray("QuestionsID");
                            Integer [] arQuestions = new Integer[jQuestionsID.length()];
                            for(int i = 0; i < jQuestionsID.length(); i++)
                                arQuestions[i] = jQuestionsID.getInt(i);
                            objServer.GetActiveClient().arObjects[index].mapOptionQuestionsNA.put(nOptionValue, arQuestions);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (objKey.getString("key").compareTo("groups_kpi") == 0){
                    objServer.GetActiveClient().arObjects[index].mapGroupsKPI =  new LinkedHashMap<Integer, Integer>();

                    JSONObject jGroupKPI = jAudit.getJSONObject(r).getJSONObject("data");
                    Iterator<String> iter = jGroupKPI.keys();
                    while (iter.hasNext()) {
                        String strGroupId = iter.next();
                        // Keys of the data object are group ids as text, and their values are read
                        // as ints. A non-numeric key throws and ends the record.
                        objServer.GetActiveClient().arObjects[index].mapGroupsKPI.put(Integer.parseInt(strGroupId), jGroupKPI.getInt(""+strGroupId));
                    }
                }
                else if (objKey.getString("key").compareTo("required_areas") == 0){
                    // Used as a set: each listed area id maps to true, and an id that is not
                    // listed is simply absent.
                    objServer.GetActiveClient().arObjects[index].mapRequiredAreas =  new LinkedHashMap<Integer, Boolean>();

                    JSONArray jRequiredAreas = jAudit.getJSONObject(r).getJSONArray("data");
                    for (int i = 0; i < jRequiredAreas.length(); i++) {
                        objServer.GetActiveClient().arObjects[index].mapRequiredAreas.put(jRequiredAreas.getInt(i), true);
                    }
                }
                else if (objKey.getString("key").compareTo("hide_questions_scale") == 0){
                    // Used as a set of question ids, each mapped to true.
                    objServer.GetActiveClient().arObjects[index].mapQuestionsHideScale =  new LinkedHashMap<Integer, Boolean>();

                    JSONArray jMapQuestionsHideScale = jAudit.getJSONObject(r).getJSONArray("data");
                    for (int i = 0; i < jMapQuestionsHideScale.length(); i++) {
                        objServer.GetActiveClient().arObjects[index].mapQuestionsHideScale.put(jMapQuestionsHideScale.getInt(i), true);
                    }
                }
                else if (objKey.getString("key").compareTo("child_groups_hide") == 0){
                    // Each group id key maps to the array of group ids listed under it. The whole
                    // map is replaced on each record.
                    objServer.GetActiveClient().arObjects[index].mapGroupsEnableRemove =  new LinkedHashMap<Integer, Integer[]>();

                    JSONObject jGroupRemove = jAudit.getJSONObject(r).getJSONObject("data");
                    Iterator<String> iter = jGroupRemove.keys();
                    while (iter.hasNext()) {
                        String strGroupId = iter.next();
                        JSONArray jGroups = jGroupRemove.getJSONArray(""+strGroupId);
                        Integer [] arGroups = new Integer[jGroups.length()];
                        for(int i = 0; i < jGroups.length(); i++)
                            arGroups[i] = jGroups.getInt(i);
                        objServer.GetActiveClient().arObjects[index].mapGroupsEnableRemove.put(Integer.parseInt(strGroupId), arGroups);
                    }
                }
                else if (objKey.getString("key").compareTo("bmw_audit_type_options") == 0){
                    objServer.GetActiveClient().arObjects[index].mapOptionQuestionsNA =  new LinkedHashMap<Integer, Integer[]>();

                    JSONArray jOptionQuestionsNA = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int g = 0; g < jOptionQuestionsNA.length(); g++) {
                        try {
                            int nOptionValue = jOptionQuestionsNA.getJSONObject(g).getInt("OptionValue");
                            JSONArray jQuestionsID = jOptionQuestionsNA.getJSONObject(g).getJSONArray("QuestionsID");
                            Integer [] arQuestions = new Integer[jQuestionsID.length()];
                            for(int i = 0; i < jQuestionsID.length(); i++)
                                arQuestions[i] = jQuestionsID.getInt(i);
                            objServer.GetActiveClient().arObjects[index].mapOptionQuestionsNA.put(nOptionValue, arQuestions);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (objKey.getString("key").compareTo("questions_multi_level") == 0){
                    // Read with getBoolean. A value that is not a boolean throws and leaves the
                    // previous setting in place.
                    objServer.GetActiveClient().arObjects[index].bQuestionsMultiLevel = jAudit.getJSONObject(r).getBoolean("data");
                }
                else if (objKey.getString("key").compareTo("custom_active_groups") == 0){
                    objServer.GetActiveClient().arObjects[index].map_custom_active_groups =  new LinkedHashMap<Integer, Integer[]>();

                    JSONArray jCustomActiveGroups = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int g = 0; g < jCustomActiveGroups.length(); g++) {
                        // Per-entry catch: a malformed entry is skipped and the rest of the list
                        // still loads.
                        try {
                            int nOptionValue = jCustomActiveGroups.getJSONObject(g).getInt("OptionValue");
                            JSONArray jGroupsID = jCustomActiveGroups.getJSONObject(g).getJSONArray("GroupsID");
                            Integer [] arGroups = new Integer[jGroupsID.length()];
                            for(int i = 0; i < jGroupsID.length(); i++)
                                arGroups[i] = jGroupsID.getInt(i);
                            objServer.GetActiveClient().arObjects[index].map_custom_active_groups.put(nOptionValue, arGroups);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (objKey.getString("key").compareTo("custom_active_groups_floors") == 0){
                    objServer.GetActiveClient().arObjects[index].map_custom_active_groups_floors =  new LinkedHashMap<Integer, Integer[]>();

                    JSONArray jCustomActiveGroups = jAudit.getJSONObject(r).getJSONArray("data");
                    for(int g = 0; g < jCustomActiveGroups.length(); g++) {
                        try {
                            int nOptionValue = jCustomActiveGroups.getJSONObject(g).getInt("OptionValue");
                            JSONArray jGroupsID = jCustomActiveGroups.getJSONObject(g).getJSONArray("GroupsID");
                            Integer [] arGroups = new Integer[jGroupsID.length()];
                            for(int i = 0; i < jGroupsID.length(); i++)
                                arGroups[i] = jGroupsID.getInt(i);
                            objServer.GetActiveClient().arObjects[index].map_custom_active_groups_floors.put(nOptionValue, arGroups);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (objKey.getString("key").compareTo("bmw_multi_target_exlcudes") == 0 || objKey.getString("key").compareTo("multi_target_exlcudes") == 0){
                    // Copy the client's multi targets, leaving out the excluded ids
                    JSONArray jMultiTargetExlcudes = jAudit.getJSONObject(r).getJSONArray("data");
                    // The object's map is rebuilt from the client's mapMultiTargets on each
                    // record. A null client map throws and leaves this map empty. Example: client
                    // targets 1, 2 and 3 with data [2] give 1 and 3.
                    objServer.GetActiveClient().arObjects[index].mapMultiTargets = new TwoWayHashmap<>();
                    for(Integer key : objServer.GetActiveClient().mapMultiTargets.keySet())
                    {
                        boolean bFound = false;
                        for (int i = 0; i < jMultiTargetExlcudes.length(); i++) {
                            // key is unboxed and compared as an int. Every client key is checked
                            // against the whole exclude list.
                            if (jMultiTargetExlcudes.getInt(i) == key)
                                bFound = true;
                        }
                        if(bFound == false)
                            objServer.GetActiveClient().arObjects[index].mapMultiTargets.put(key, objServer.GetActiveClient().mapMultiTargets.get(key));
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Timing is logged on every call, whether or not a debugger is attached.
        long systemTimeMillisTotal = System.currentTimeMillis() - systemTimeMillisStart;
        Log.d("LoadAuditConfig TIME - ", objServer.GetActiveClient().arObjects[index].strName + " (id " + objServer.GetActiveClient().arObjects[index].nId + ") : " + systemTimeMillisTotal);
    }
}
