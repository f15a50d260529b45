package com.dsi.q3check;

import URLS.URLS_2;
import android.os.AsyncTask;
import com.dsi.q3check.communication.CommPacket;
import com.dsi.q3check.communication.CommPacket.PacketType;
import com.dsi.q3check.communication.HttpData;
import com.dsi.q3check.communication.HttpData.DataType;
import com.dsi.q3check.custom.CustomAuditField;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the server exchange in the background; m_bResult, m_strResult and m_exLastException carry
 * the outcome of the last step that set them.
 */
public class ServerComm extends AsyncTask<String, Integer, Void> {
    public boolean m_bResult = false;
    private String m_strResult = "";
    private Exception m_exLastException = null;

    ServerManager objServer;

    ArrayList<CommPacket> arPackets;


    // queue upload packets for the audit images and the mail requests
    private void SendImages() {

        // upload object photos
        for (int i = 0; i < objServer.arFilePhotImg.size(); i++) {

            try {
                CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, PacketType.PT_UNDEFINED);
                // The "Type" field tells the kinds apart: 1 object photo, 2 signature, 3 question
                // image, 4 custom field photo.
                pckt.arData.add(new HttpData("Type", DataType.DT_TEXT, "1"));
                pckt.arData.add(new HttpData("Picture", DataType.DT_FILE, objServer.arFilePhotImg.get(i)));
                String s = objServer.arFilePhotImg.get(i).getName();
                pckt.arFilePhotImg.add(objServer.arFilePhotImg.get(i));
                arPackets.add(pckt);
            } catch (Exception ex) {
                m_strResult = ex.getMessage();
                m_exLastException = ex;
                m_bResult = false;
                return;
            }
            m_bResult = true;
        }

        // upload signature images
        if (objServer.mapFileSignImg != null) {
            // Signature images are skipped entirely when bit 32 of the active object's type is
            // set.
            if ((objServer.GetActiveObject().nType & 32) != 32) {
                try {

                    for (Map.Entry<String, File> entry : objServer.mapFileSignImg.entrySet()) {

                        CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, PacketType.PT_UNDEFINED);
                        pckt.arData.add(new HttpData("Type", DataType.DT_TEXT, "2"));
                        // The map key becomes the signature index on the server.
                        pckt.arData.add(new HttpData("Index", DataType.DT_TEXT, entry.getKey() + ""));
                        pckt.arData.add(new HttpData("Picture", DataType.DT_FILE, entry.getValue()));
                        String s = entry.getValue().getName();
                        pckt.arFilePhotImg.add(entry.getValue());

                        arPackets.add(pckt);
                    }
                } catch (Exception ex) {
                    m_strResult = ex.getMessage();
                    m_exLastException = ex;
                    m_bResult = false;
                    return;
                }
                m_bResult = true;
            }
        }

        // upload questionnaire images
        for (QuestionGroup grp : objServer.GetActiveObject().arqGroups) {
            for (QuestionInfo qi : grp.arQuestion) {
                if (qi.arQuestionImages != null)
                    for (int i = 0; i < qi.arQuestionImages.size(); i++) {
                        try {

                            CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, PacketType.PT_UNDEFINED);
                            // Group and child ids are added only for multi-level question sets.
                            if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                                pckt.arData.add(new HttpData("GroupID", DataType.DT_TEXT, grp.nId + ""));
                                pckt.arData.add(new HttpData("ChildID", DataType.DT_TEXT, grp.nGroupAreaId + ""));
                            }

                            pckt.arData.add(new HttpData("QuestionID", DataType.DT_TEXT, qi.nId + ""));
                            pckt.arData.add(new HttpData("Type", DataType.DT_TEXT, "3"));
                            pckt.arData.add(new HttpData("Picture", DataType.DT_FILE, qi.arQuestionImages.get(i)));
                            String s = qi.arQuestionImages.get(i).getName();
                            pckt.arFilePhotImg.add(qi.arQuestionImages.get(i));

                            arPackets.add(pckt);
                        } catch (Exception ex) {
                            m_strResult = ex.getMessage();
                            m_exLastException = ex;
                            m_bResult = false;
                            return;
                        }
                    }
                // Cleared only after every image of this question was queued, so a repeated call
                // does not queue them twice; after a failure they stay in place.
                qi.arQuestionImages = null;

                // arQuestionCafs must be non-null here, unlike arQuestionImages, which is
                // null-checked above.
                for (int j = 0; j < qi.arQuestionCafs.size(); j++) {
                    CustomAuditField caf = qi.arQuestionCafs.get(j);

                    if (caf.arFilePhotImg != null && caf.arFilePhotImg.size() > 0) {
                        for (int k = 0; k < caf.arFilePhotImg.size(); k++) {
                            try {
                                CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, PacketType.PT_UNDEFINED);
                                if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                                    pckt.arData.add(new HttpData("GroupID", DataType.DT_TEXT, grp.nId + ""));
                                    pckt.arData.add(new HttpData("ChildID", DataType.DT_TEXT, grp.nGroupAreaId + ""));
                                }

                                pckt.arData.add(new HttpData("QuestionID", DataType.DT_TEXT, qi.nId + ""));
                                pckt.arData.add(new HttpData("CAFID", DataType.DT_TEXT, caf.GetID() + ""));
                                pckt.arData.add(new HttpData("Type", DataType.DT_TEXT, "4"));
                                pckt.arData.add(new HttpData("Picture", DataType.DT_FILE, caf.arFilePhotImg.get(k)));
                                pckt.arFilePhotImg.add(caf.arFilePhotImg.get(k));

                                arPackets.add(pckt);
                            } catch (Exception ex) {
                                m_strResult = ex.getMessage();
                                m_exLastException = ex;
                                m_bResult = false;
                                return;
                            }
                        }

                        // Cleared only once all of this field's photos were queued; an earlier
                        // failure returns and keeps them.
                        caf.arFilePhotImg = null;
                    }
                } // for questions CAFS

            }
        } // for questiongroup


        // trigger the automatic mails
        try {
            // Queued whenever the image phases finished without failure; errors here are ignored
            // and leave m_bResult as it is.
            CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUTO_MAILS, PacketType.PT_UNDEFINED);
            pckt.arData.add(new HttpData("UserID", DataType.DT_TEXT, "" + objServer.nUserId));
            arPackets.add(pckt);
        } catch (Exception ex) {

        }


        // if we have a mail to send, create manual mail send comm packet
        try {
            // An empty address queues no manual mail; a null one throws and is swallowed, with the
            // same result.
            if (objServer.strEmailToSend.length() == 0)
                return;

            CommPacket pckt = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUDIT_TO_MAIL, PacketType.PT_UNDEFINED);
            pckt.arData.add(new HttpData("UserID", DataType.DT_TEXT, "" + objServer.nUserId));
            pckt.arData.add(new HttpData("Mail", DataType.DT_TEXT, objServer.strEmailToSend));
            arPackets.add(pckt);
        } catch (Exception ex) {
        }
    }

    private void GetAreaCafs() {
        try {
            JSONObject json = null;
            String strURL = CommonURLs.URL_GET_GROUPS;
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

            try {

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("UserID", "" + objServer.nUserId);
                jsonObj.put("AndroidID", "" + objServer.AndroidID);

            } catch (Exception e) {
                e.printStackTrace();
            }


            entityBuilder.addTextBody("ObjectID", "" + objServer.externalActiveObject.nId);
            if (objServer.externalActiveObject.bQuestionsMultiLevel)
                if (objServer.externalActiveClient.bHaveMultiTargets) {
                    // ChildID is sent only for multi-level questions on a client with multiple
                    // targets, and only for an area id of 0 or more.
                    if (objServer.GetActiveAudit(true).nRiskAreaId > -1)
                        entityBuilder.addTextBody("ChildID", "" + objServer.GetActiveAudit(true).nRiskAreaId);
                }
            entityBuilder.addTextBody("UserID", "" + objServer.nUserId);

            json = DoHttpPostEx(strURL, entityBuilder);

            // A null response returns without touching m_bResult, so the caller sees its earlier
            // value.
            if (json == null)
                return;

            JSONArray jsonAreaCafsArray = null;
            // getJSONArray throws when "Data" is missing or not an array, so a response without it
            // ends in the catch with m_bResult false, even though the value is overwritten below.
            jsonAreaCafsArray = json.getJSONArray("Data");

            if (json.has("AreaCafs")) {
                jsonAreaCafsArray = json.getJSONArray("AreaCafs");
                // The list is replaced before parsing, so a bad entry leaves it partly filled
                // while m_bResult becomes false.
                objServer.arAreaCafs = new ArrayList<CustomAuditField>();

                for (int i = 0; i < jsonAreaCafsArray.length(); i++) {
                    JSONObject jsonobj = jsonAreaCafsArray.getJSONObject(i);
                    objServer.arAreaCafs.add(CustomAuditField.CustomAuditFieldFromJson(jsonobj));
                }

            } else
                objServer.arAreaCafs = new ArrayList<CustomAuditField>();


            m_bResult = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
        }
    }// GetAreaCafs

}
