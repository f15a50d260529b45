package com.dsi.q3check;

import URLS.URLS_2;
import android.os.AsyncTask;
import android.widget.EditText;
import com.dsi.q3check.communication.AuditFIFO;
import com.dsi.q3check.communication.CommPacket;
import com.dsi.q3check.communication.HttpData;
import com.dsi.q3check.custom.BarcodeReaderAssistant;
import com.dsi.q3check.custom.CustomAuditField;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Results are reported through m_bResult, m_strResult and m_exLastException instead of being
 * thrown.
 */
public class ServerComm extends AsyncTask<String, Integer, Void> {
    public boolean m_bResult = false;
    private String m_strResult = "";
    private Exception m_exLastException = null;
    ArrayList<CommPacket> arPackets;
    ServerManager objServer;

    /**
     * A null response returns without touching m_bResult, so the result keeps whatever value it
     * had. An exception always sets it false.
     */
    private void ConfirmBinAudit() {
        JSONObject res;

        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            reqEntity.addTextBody("ScanID", "" + BarcodeReaderAssistant.nAuditID);

            res = DoHttpPostEx(CommonURLs.URL_CONFIRM_BIN_AUDIT, reqEntity);
            if (res == null)
                return;
            m_bResult = true;
        } catch (Exception e) {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
    }

    /**
     * Builds one audit packet and writes it to the AuditFIFO file instead of posting it here. It
     * then resets the server data and advances the request ID.
     */
    private void SendAudit() {
        try {
            // The packet list is replaced on each call, so only this audit's packet is saved.
            arPackets = new ArrayList<CommPacket>();

            CommPacket packet = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUDIT, CommPacket.PacketType.PT_AUDIT_START);

            // Any of these three conditions sets the notification text to a single space.
            // Otherwise it keeps the CommPacket default.
            if (Globals.activity.bAuditByTag && (objServer.GetClientByID(objServer.tagInfo.nClientID) != null) && (objServer.GetClientByID(objServer.tagInfo.nClientID).mapClientConfig.containsKey("nfc_scan_audit_object_id"))) {
                packet.strNotificationText = " ";
            }

            if (objServer.GetActiveObject().mapAuditConfig.containsKey("before_after_questions") && (!objServer.IsAfterAudit(objServer.GetActiveAudit(true).nRiskAreaId)))
                packet.strNotificationText = " ";

            if (objServer.GetActiveObject().mapAuditConfig.containsKey("hide_object"))
                packet.strNotificationText = " ";

            // ComletedTaskID keeps this spelling. The tag's nAuditTaskID further down is only used
            // when curTaskForAudit is null, so the field is added at most once.
            if (objServer.curTaskForAudit != null)
                packet.arData.add(new HttpData("ComletedTaskID", HttpData.DataType.DT_TEXT, "" + objServer.curTaskForAudit.nId));

            packet.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
            packet.arData.add(new HttpData("RequestID", HttpData.DataType.DT_TEXT, "" + objServer.LastAuditRequestID));
            packet.arData.add(new HttpData("AndroidID", HttpData.DataType.DT_TEXT, objServer.AndroidID));
            packet.arData.add(new HttpData("SkipAutomaticEmails", HttpData.DataType.DT_TEXT, "true"));

            if (objServer.GetActiveClient().mapClientConfig.containsKey("enableTrainingAudit"))
                packet.arData.add(new HttpData("IsTraining", HttpData.DataType.DT_TEXT, objServer.cafTrainingAudit.GetValue()));

            if (objServer.tagInfo != null && objServer.tagInfo.strGPS.length() > 0)
                packet.arData.add(new HttpData("Coordinates", HttpData.DataType.DT_TEXT, objServer.tagInfo.strGPS));

            if (Globals.activity.bAuditByTag && objServer.tagInfo != null) {
                packet.arData.add(new HttpData("TagID", HttpData.DataType.DT_TEXT, objServer.strTagID));
                packet.arData.add(new HttpData("action_result_id", HttpData.DataType.DT_TEXT, Integer.valueOf(objServer.tagInfo.action_result_id)));

                if (objServer.tagInfo.nAuditTaskID > 0) {
                    if (objServer.curTaskForAudit == null) {
                        packet.arData.add(new HttpData("ComletedTaskID", HttpData.DataType.DT_TEXT, "" + objServer.tagInfo.nAuditTaskID));
                    }
                }
            }

            packet.arData.add(new HttpData("ObjectID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveObject().nId));
            packet.arData.add(new HttpData("Note", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).strNote));

            JSONObject arCustomAuditQuestionScores = new JSONObject();
            for (int i = 0; i < objServer.GetActiveObject().arQuestionScoresInfo.size(); i++) {
                // Each score is rounded to two places and sent as text: 3.14159 becomes "3.14".
                arCustomAuditQuestionScores.put(objServer.GetActiveObject().arQuestionScoresInfo.get(i).strName, String.format("%.2f", Globals.round(objServer.GetActiveObject().arQuestionScoresInfo.get(i).dbScore, 2)));
            }

            if (objServer.GetActiveObject().arQuestionScoresInfo.size() > 0)
                packet.arData.add(new HttpData("CustomQuestionSetScores", HttpData.DataType.DT_TEXT, arCustomAuditQuestionScores.toString()));

            packet.arData.add(new HttpData("IsJoint", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nPerformedWith));

            //add hashtable: <cafID, cafText>
            if (objServer.GetActiveObject().mapPerfomedByCafs != null) {
                // Performed-by cafs are looked up by nPerformedWith and split by
                // bNewFieldName_performed_by_caf_ids into two ID-to-value objects. Each object is
                // only sent when it is non-empty.
                if (objServer.GetActiveObject().mapPerfomedByCafs.containsKey(objServer.GetActiveAudit(true).nPerformedWith)) {
                    JSONObject jsonPerfCafs = new JSONObject();
                    JSONObject jsonPerfCafIDs = new JSONObject();
                    ArrayList<CustomAuditField> arPerfCafs = objServer.GetActiveObject().mapPerfomedByCafs.get(objServer.GetActiveAudit(true).nPerformedWith);
                    for (int j = 0; j < arPerfCafs.size(); j++) {

                        if (arPerfCafs.get(j).bNewFieldName_performed_by_caf_ids) {
                            jsonPerfCafIDs.put("" + arPerfCafs.get(j).GetID(), "" + arPerfCafs.get(j).GetValue());
                        } else {
                            jsonPerfCafs.put("" + arPerfCafs.get(j).GetID(), "" + arPerfCafs.get(j).GetValue());
                        }
                    }
                    if (jsonPerfCafs.length() > 0)
                        packet.arData.add(new HttpData("PerformedByCafs", HttpData.DataType.DT_TEXT, "" + jsonPerfCafs.toString()));
                    if (jsonPerfCafIDs.length() > 0)
                        packet.arData.add(new HttpData("PerformedByCafIDs", HttpData.DataType.DT_TEXT, "" + jsonPerfCafIDs.toString()));
                }
            }

            if ((objServer.arAreaCafs != null) && (objServer.arAreaCafs.size() > 0)) {
                JSONArray nAreaCafs = new JSONArray();
                for (int nc = 0; nc < objServer.arAreaCafs.size(); nc++) {
                    JSONObject jAreaCaf = new JSONObject();
                    // Every entry repeats the active audit's area ID.
                    jAreaCaf.put("AreaID", "" + objServer.GetActiveAudit(true).nRiskAreaId);
                    jAreaCaf.put("CafID", "" + objServer.arAreaCafs.get(nc).GetID());
                    jAreaCaf.put("Result", "" + objServer.arAreaCafs.get(nc).GetValue());
                    nAreaCafs.put(jAreaCaf);
                }
                packet.arData.add(new HttpData("AreaCafs", HttpData.DataType.DT_TEXT, "" + nAreaCafs.toString()));
            }

            if ((objServer.GetActiveAudit(true).arTagEquipment != null) && (objServer.GetActiveAudit(true).arTagEquipment.size() > 0)) {
                JSONArray jNfcAudit = new JSONArray();

                for (int nac = 0; nac < objServer.GetActiveAudit(true).arTagEquipment.size(); nac++) {
                    jNfcAudit.put(objServer.GetActiveAudit(true).arTagEquipment.get(nac).nTagID);
                }
                packet.arData.add(new HttpData("AuditNFCs", HttpData.DataType.DT_TEXT, "" + jNfcAudit.toString()));
            }

            if (objServer.GetActiveClient().mapClientConfig.containsKey("add_text_to_sign") && (objServer.GetActiveAudit(true).strSignedBy.length() > 0)) {
                packet.arData.add(new HttpData("SignedBy", HttpData.DataType.DT_TEXT, objServer.GetActiveAudit(true).strSignedBy));
            }

            if (objServer.txtSelfSignedComment != null)
                packet.arData.add(new HttpData("LastSignComment", HttpData.DataType.DT_TEXT, "" + objServer.txtSelfSignedComment.getText()));

            // A negative ID means unset, and the field is left out. The same applies to the area
            // and location IDs below.
            if (objServer.GetActiveAudit(true).nMultitargetID >= 0)
                packet.arData.add(new HttpData("MultiTargetID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nMultitargetID));

            if (objServer.GetActiveAudit(true).nRiskAreaId >= 0)
                packet.arData.add(new HttpData("AuditAreaID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nRiskAreaId));

            if (objServer.GetActiveClient().bHaveAccompaniedBy) {
                if (objServer.GetActiveAudit(true).nPerformedWith == 1) {
                    packet.arData.add(new HttpData("AccompaniedBy", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).strAccompaniedBy));
                }
            }

            if (objServer.GetActiveAudit(true).nLocationsId > -1) {
                packet.arData.add(new HttpData("CustomAuditLocationID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nLocationsId));
            }

            if (objServer.GetActiveAudit(true).nLocationsFloorId > -1) {
                packet.arData.add(new HttpData("CustomAuditLocationFloorID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nLocationsFloorId));
            }

            // A stored start string wins. Otherwise calAuditStarted is formatted as "yyyy-MM-dd
            // HH:mm:ss" in the device's default time zone.
            SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (objServer.strAuditStarted.length() > 0)
                packet.arData.add(new HttpData("StartTime", HttpData.DataType.DT_TEXT, objServer.strAuditStarted));
            else
                packet.arData.add(new HttpData("StartTime", HttpData.DataType.DT_TEXT, "" + dfmt.format(objServer.calAuditStarted.getTime())));

            // EndTime comes from the client's cafDate when one applies, otherwise from
            // strAuditEnded. No EndTime is sent when neither exists.
            if (objServer.GetActiveClient().mapDailyAuditDate != null && objServer.GetActiveClient().mapDailyAuditDate.containsKey(objServer.GetActiveAudit(true).nMultitargetID)) {
                packet.arData.add(new HttpData("EndTime", HttpData.DataType.DT_TEXT, objServer.GetActiveClient().cafDate.GetValue()));
            } else if (objServer.GetActiveClient().cafDate != null) {
                packet.arData.add(new HttpData("EndTime", HttpData.DataType.DT_TEXT, objServer.GetActiveClient().cafDate.GetValue()));
            } else if (objServer.strAuditEnded.length() > 0) {
                packet.arData.add(new HttpData("EndTime", HttpData.DataType.DT_TEXT, objServer.strAuditEnded));
            }

            // Field names are "CAF-<nTypeNewCafs>-<j>" with j counted from 1. When nTypeNewCafs is
            // 2, the third caf becomes "CAF-2-3", so the order of arCafs decides the names.
            for (int i = 0, j = 1; i < objServer.GetActiveObject().arCafs.size(); i++, j++)
                packet.arData.add(new HttpData("CAF-" + objServer.GetActiveObject().nTypeNewCafs + "-" + j, HttpData.DataType.DT_TEXT, "" + objServer.GetActiveObject().arCafs.get(i).GetValue()));

            JSONArray arAnswers = new JSONArray();
            JSONArray arAuditGroupsMark = new JSONArray();
            // Only active groups contribute answers and group marks.
            for (QuestionGroup qGroup : objServer.GetActiveObject().arqGroups) {
                if (qGroup.bIsActive) {
                    for (QuestionInfo q : qGroup.arQuestion) {
                        JSONObject item = new JSONObject();
                        if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                            item.put("QuestionGroupID", qGroup.nId);
                            item.put("ChildID", qGroup.nGroupAreaId);
                        }
                        item.put("QuestionID", q.nId);
                        if (q.IsTextQuestion()) {
                            item.put("QuestionTextResult", q.strAnswer);
                        }
                        // nAnswerTypeQuestion is one higher than the enum ordinal. An answer past
                        // the end of arIntensities is sent as code 11 instead of its own value:
                        // with 4 intensities, nAnswer 5 gives Code 11.
                        if (q.nAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_CUSTOM_V2.ordinal() + 1 && q.nAnswer > q.arIntensities.length) {
                            item.put("Code", 11);
                        } else {
                            item.put("Code", q.nAnswer);
                        }
                        if (q.arQuestionCafs != null) {
                            JSONArray arr = new JSONArray();
                            JSONArray arrWithComment = new JSONArray();
                            JSONArray arrOilValues = new JSONArray();
                            for (int z = 0; z < q.arQuestionCafs.size(); z++) {
                                // Cafs whose value is "0" or empty are skipped completely,
                                // including their comment.
                                if (q.arQuestionCafs.get(z).GetValue().compareTo("0") != 0 && q.arQuestionCafs.get(z).GetValue().compareTo("") != 0) {
                                    JSONObject mpair = new JSONObject();
                                    mpair.put("ID", q.arQuestionCafs.get(z).GetID());
                                    if (q.arQuestionCafs.get(z).bOilCheck) {
                                        JSONArray arrCafValue = new JSONArray();
                                        // Only one liters array exists per question and it is
                                        // never cleared between cafs, so each later caf's
                                        // "QuestionCafLiters" also holds the liters of earlier oil
                                        // cafs. A non-oil caf after an oil caf gets the array as
                                        // well. arEditOilFields needs at least as many entries as
                                        // arAutoCompleteFields.
                                        for (int i = 0; i < q.arQuestionCafs.get(z).arAutoCompleteFields.size(); i++) {
                                            arrCafValue.put(q.arQuestionCafs.get(z).GetAutoCompleteValueIndex(i));
                                            arrOilValues.put(q.arQuestionCafs.get(z).arEditOilFields.get(i).getText().toString());

                                        }
                                        mpair.put("Value", arrCafValue);
                                    } else {
                                        mpair.put("Value", q.arQuestionCafs.get(z).GetValue());
                                    }
                                    arr.put(mpair);

                                    JSONObject commentPair = new JSONObject();
                                    if (q.arQuestionCafs.get(z).bHaveComments) {
                                        commentPair.put("" + q.arQuestionCafs.get(z).GetID(), q.arQuestionCafs.get(z).GetCommentValue());
                                        arrWithComment.put(commentPair);
                                    }
                                    if ((arrOilValues.length() > 0)) {
                                        mpair.put("QuestionCafLiters", arrOilValues);
                                    }
                                }
                            }
                            // QuestionCafs is always sent, possibly as an empty array, once the
                            // question has a caf list.
                            item.put("QuestionCafs", arr);
                            if ((arrWithComment.length() > 0)) {
                                item.put("QuestionCafComment", arrWithComment);
                            }
                        }
                        if ((q.Comment != null) && (q.Comment.getText().length() > 0))
                            item.put("Comment", q.Comment.getText());
                        if ((q.RemedialAction != null) && (q.RemedialAction.getText().length() > 0))
                            item.put("RemedialAction", q.RemedialAction.getText());
                        if ((objServer.GetActiveObject().arRedSelect != null) && (objServer.GetActiveObject().arRedSelect.size() > 0)) {
                            // The red-select choice is sent only for answers at or below
                            // nRedSelectRule.
                            if (q.nAnswer <= objServer.GetActiveObject().nRedSelectRule)
                                item.put("EpsomRedSelect", q.RedSelect.spinner.getSelectedItem().toString());
                        }

                        arAnswers.put(item);
                    }
                    JSONObject ja = new JSONObject();
                    ja.put("GroupID", "" + qGroup.nId);
                    // The group mark is sent with two decimals, so 87.456 becomes "87.46".
                    ja.put("Mark", "" + String.format("%.2f", qGroup.dbMark));
                    if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                        ja.put("ChildID", qGroup.nGroupAreaId);
                    }
                    arAuditGroupsMark.put(ja);
                }
            }
            packet.arData.add(new HttpData("Answers", HttpData.DataType.DT_TEXT, "" + arAnswers.toString()));
            packet.arData.add(new HttpData("AuditGroupsMark", HttpData.DataType.DT_TEXT, "" + arAuditGroupsMark.toString()));

            if (objServer.arAdditionalTextFields != null) {
                JSONArray jArrAdditionalInfo = new JSONArray();
                // Index starts at 1, so the first additional text field pairs with arqGroups[1]
                // and group 0 is never used. arqGroups needs one more entry than there are fields
                // whenever bHaveCopiedGroups is set.
                int index = 1;
                for (EditText et : objServer.arAdditionalTextFields) {
                    JSONObject additionalInfo = new JSONObject();
                    if (objServer.GetActiveClient().bHaveCopiedGroups) {
                        additionalInfo.put("GroupID", "" + objServer.GetActiveObject().arqGroups[index].nId);
                        index++;
                    }
                    additionalInfo.put("AdditionalValue", et.getText().toString());
                    jArrAdditionalInfo.put(additionalInfo);
                }
                packet.arData.add(new HttpData("AdditionalInformation", HttpData.DataType.DT_TEXT, "" + jArrAdditionalInfo.toString()));
            }

            arPackets.add(packet);
        } catch (Exception e) {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        // Success is set before images and the file save. Either step can still leave it false,
        // and a failed save returns before ResetData, so the audit stays loaded.
        m_bResult = true;
        SendImages();

        try {
            AuditFIFO.SaveToFile(arPackets, true);
        } catch (Exception e) {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }

        // The multitarget ID and tag info are copied to Globals before ResetData, so the copied
        // values come from the audit just queued.
        if (objServer.GetActiveObject().mapAuditConfig.containsKey("continue_audit_with_other_area")) {
            Globals.nMultitargetID = objServer.GetActiveAudit(true).nMultitargetID;
            Globals.tmpTagInfo = objServer.tagInfo;
        }

        objServer.ResetData();

        // The request ID goes up only if m_bResult is still true after saving. The next audit then
        // carries a new RequestID, while a failed one keeps the ID it was built with.
        if (m_bResult)
            objServer.LastAuditRequestID++;
    }
}
