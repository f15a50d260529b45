package com.dsi.q3check;

import URLS.URLS_2;
import android.os.AsyncTask;
import com.dsi.q3check.DataModels.NewsInfo;
import com.dsi.q3check.communication.AuditFIFO;
import com.dsi.q3check.communication.CommPacket;
import com.dsi.q3check.communication.HttpData;
import com.dsi.q3check.custom.BarcodeReaderAssistant;
import com.dsi.q3check.custom.CustomAuditField;
import com.dsi.q3check.custom.CustomTaskField;
import com.dsi.q3check.custom.CustomTaskGroupView;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each method posts or queues one request and reports the outcome through m_bResult, m_strResult
 * and m_exLastException.
 */
public class ServerComm extends AsyncTask<String, Integer, Void>
{
    /**
     * Holds the packets built by SendNfc_caf_results; it is replaced on each call.
     */
    ArrayList<CommPacket> arPackets;

    /**
     * Cleared on every recorded failure and set to true only when a method reaches its end.
     */
    public boolean m_bResult = false;
    private String m_strResult = "";
    private Exception m_exLastException = null;

    ServerManager objServer;

    private void SantanderLastMonthsAuditInfo()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("ObjectID", "" + objServer.GetActiveObject().nId, cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SANTANDER_GET_LAST_3_MONTHS_AUDIT_INFO, builder);
            // When the post returns null, m_bResult is left as it was and no message is recorded;
            // the same rule holds in every method here.
            if(json == null)
                return;

            JSONArray jArray = json.getJSONArray("Data");
            for(int i = 0; i < jArray.length(); i++)
            {
                // The map is created only when Data has at least one element, and it is never
                // cleared, so IDs missing from this response keep their earlier entries.
                if(objServer.mapSantanderAuditInfo == null)
                    objServer.mapSantanderAuditInfo = new LinkedHashMap<>();

                if(jArray.getJSONObject(i).has("audits"))
                {
                    JSONArray jAuditsArray = jArray.getJSONObject(i).getJSONArray("audits");
                    AuditInfo[] ai_arr = new AuditInfo[jAuditsArray.length()];
                    for (int k = 0; k < jAuditsArray.length(); k++)
                    {
                        ai_arr[k] = new AuditInfo();
                        ai_arr[k].LoadData(jAuditsArray.getJSONObject(k), k, false, false);
                    }

                    // Each element's ID is the key; an element without "audits" is skipped and
                    // leaves any earlier entry for that ID in place.
                    objServer.mapSantanderAuditInfo.put(jArray.getJSONObject(i).getInt("ID"), ai_arr);
                }
            }
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    private void SendBinInfo()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            JSONObject data = new JSONObject();
            data.put("Mark", BarcodeReaderAssistant.nAuditResult);
            data.put("BinNumber", BarcodeReaderAssistant.nBinID);
            data.put("UserID", objServer.nUserId);
            // RemedialAction and Comment are sent only when nAuditResult is 0.
            if(BarcodeReaderAssistant.nAuditResult == 0)
            {
                data.put("RemedialAction", BarcodeReaderAssistant.RemedialAction.getText().toString());
                data.put("Comment", BarcodeReaderAssistant.Comment.getText().toString());
            }

            builder.addTextBody("Data", data.toString(), cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_BIN_AUDIT, builder);
            if(json == null)
                return;

            // The returned ScanID is stored in nAuditID before the image and confirm steps run.
            BarcodeReaderAssistant.nAuditID = json.getJSONObject("Data").getInt("ScanID");
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;

        // m_bResult is set to true before the image step, and ConfirmBinAudit runs only if it is
        // still true afterwards.
        SendBinImages();

        if(m_bResult)
            ConfirmBinAudit();
    }

    private void SendTagQuestionsInfo()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("user_id", "" + objServer.nUserId, cType);
            builder.addTextBody("action_result_id", "" + objServer.tagInfo.nResultID, cType);
            builder.addTextBody("tag_id", objServer.strTagID, cType);
            builder.addTextBody("Data", objServer.tagInfo.arAnswers.toString(), cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_QUESTIONS_RESULTS, builder);

            if(json == null)
                return;
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    private void SendError()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            // UserID is added without cType, so it uses the library's default text type and not
            // UTF-8.
            builder.addTextBody("UserID", "" + objServer.lastError.UserID);
            builder.addTextBody("ErrorString", objServer.lastError.ErrorString, cType);
            builder.addTextBody("ErrorDescription", objServer.lastError.ErrorDescription, cType);
            builder.addTextBody("CustomerID", "" + objServer.lastError.CustomerID, cType);
            builder.addTextBody("ObjectID", "" + objServer.lastError.ObjectID, cType);

            DoHttpPostEx(CommonURLs.URL_REPORT_ERROR, builder);
        }
        catch (Exception ex)
        {
            // Error reporting failures are ignored
            return;
        }
    }

    private void SendTagBinWeight()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("UserID", "" + objServer.nUserId, cType);
            // If bin_weight is absent, concatenating with "" sends the text "null"; a value that
            // is not a String throws ClassCastException, which the catch records.
            builder.addTextBody("Weight", "" + (String)objServer.tempData.get("bin_weight"), cType);
            builder.addTextBody("ActionResultID", "" + objServer.tagInfo.action_result_id, cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_BIN_WEIGHT, builder);
            if(json == null)
                return;
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    private void GetNews()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("UserID", "" + objServer.nUserId, cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_GET_NEWS, builder);

            if(json == null)
                return;

            ArrayList<NewsInfo> arTemp = new ArrayList<NewsInfo>();
            JSONArray array = json.getJSONObject("Data").getJSONArray("items");
            for(int i = 0; i < array.length(); i++)
            {
                NewsInfo ni = new NewsInfo();
                if(!ni.LoadData(array.getJSONObject(i)))
                    throw new AssertionError("Object cannot be null");
                arTemp.add(ni);
            }

            // The news list is replaced only after every item has loaded, so one bad item throws
            // and keeps the previous list.
            objServer.arNews = arTemp;
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    private void GetTaskFields()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId, cType);

            JSONObject json = DoHttpPostEx(CommonURLs.URL_GET_TASK_FIELDS, builder);
            if(json == null)
                return;

            // A fresh TaskInfo replaces the old one before parsing starts; if parsing throws, the
            // new one is left partly filled.
            objServer.GetActiveObject().newTaskInfo = new TaskInfo();

            JSONArray array = json.getJSONArray("Data");
            for(int i = 0; i < array.length(); i++)
            {
                JSONObject data = array.getJSONObject(i);
                CustomTaskGroupView ctgv = new CustomTaskGroupView(data, i);
                objServer.GetActiveObject().newTaskInfo.arGroupViews.add(ctgv);
                JSONArray array2 = data.getJSONArray("Fields");
                for(int j = 0; j < array2.length(); j++)
                {
                    CustomTaskField ctf = CustomTaskField.CustomTaskFieldFromJson(array2.getJSONObject(j));
                    // Fields for which CustomTaskFieldFromJson returns null are skipped.
                    if(ctf != null)
                    {
                        // nGroupID is the group's index in Data, the same index given to its
                        // CustomTaskGroupView.
                        ctf.nGroupID = i;
                        ctf.bBiggerMargins = true;
                        objServer.GetActiveObject().newTaskInfo.arTaskCafs.add(ctf);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    private void SendNfc_VisitOrAudit()
    {
        try
        {
            ArrayList<CommPacket> arCP = new ArrayList<>();
            // This packet is queued in the audit file, not posted directly; ScanTime is the
            // device's current time at the moment the packet is built.
            CommPacket packet = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_VISIT_OR_AUDIT, CommPacket.PacketType.PT_BEACON);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            JSONObject data = new JSONObject();

            packet.arData.add(new HttpData("TagID", HttpData.DataType.DT_TEXT, objServer.tagInfo.strTagNumber));
            packet.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, objServer.nUserId));
            packet.arData.add(new HttpData("visit_or_audit", HttpData.DataType.DT_TEXT, objServer.visit_or_audit));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            packet.arData.add(new HttpData("ScanTime", HttpData.DataType.DT_TEXT, simpleDateFormat.format(Calendar.getInstance().getTime())));
            if(Globals.activity.gps.getLocation() != null)
                packet.arData.add(new HttpData("Coordinates", HttpData.DataType.DT_TEXT, Globals.activity.gps.getLocation().getLatitude() + ":" + Globals.activity.gps.getLocation().getLongitude()));

            arCP.add(packet);

            // The packet is stored in the audit queue file instead of being posted directly
            try
            {
                // If saving to the queue fails, the method returns without changing m_bResult or
                // recording the error.
                AuditFIFO.SaveToFile(arCP, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    private void SendNfc_caf_results()
    {
        try
        {
            arPackets = new ArrayList<CommPacket>();
            // The start packet carries the scan data and all field results as one JSON array under
            // "Cafs".
            CommPacket packet = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SAVE_NFC_CAF_RESULTS, CommPacket.PacketType.PT_CAF_RESULT_START);
            packet.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
            packet.arData.add(new HttpData("NFCRequestID", HttpData.DataType.DT_TEXT, "" + objServer.LastNFCRequestID));
            packet.arData.add(new HttpData("AndroidID", HttpData.DataType.DT_TEXT, objServer.AndroidID));

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            packet.arData.add(new HttpData("ScanDate", HttpData.DataType.DT_TEXT, simpleDateFormat.format(objServer.calTagScanTime.getTime())));

            packet.arData.add(new HttpData("TagID", HttpData.DataType.DT_TEXT, objServer.tagInfo.strTagNumber));

            if (objServer.arScannedTags.size() > 1)
            {
                // The second-to-last scanned tag is the previous one; StartScanDate and
                // PreviousTagID are sent only when at least two tags have been scanned.
                packet.arData.add(new HttpData("StartScanDate", HttpData.DataType.DT_TEXT, simpleDateFormat.format(objServer.arScannedTags.get(objServer.arScannedTags.size()-2).calTagScanTime.getTime())));
                packet.arData.add(new HttpData("PreviousTagID", HttpData.DataType.DT_TEXT, objServer.arScannedTags.get(objServer.arScannedTags.size()-2).strTagNumber));
            }

            packet.arData.add(new HttpData("SublocationID", HttpData.DataType.DT_TEXT, objServer.tagInfo.nSubLocationID));

            JSONArray cafs = new JSONArray();
            for(int k = 0; k < objServer.tagInfo.arTagCafs.size(); k++)
            {
                JSONObject json = new JSONObject();
                CustomAuditField caf = objServer.tagInfo.arTagCafs.get(k);

                json.put("ID", "" + caf.GetID());

                json.put("Value", "" + caf.GetValue());

                // Comments are sent only when the field has a comment box that is currently
                // attached to a parent view.
                if(caf.bHaveComments && caf.editComments != null && caf.editComments.getParent() != null)
                {
                    json.put("Comments", "" + caf.GetCommentValue());
                }

                // Each field's value is reset as soon as it has been read into the JSON, so a
                // later failure in this method does not bring those values back.
                objServer.tagInfo.arTagCafs.get(k).ResetValue();
                cafs.put(json);
            }
            packet.arData.add(new HttpData("Cafs", HttpData.DataType.DT_TEXT, "" + cafs.toString()));

            arPackets.add(packet);

            if(objServer.GetActiveClient().mapSame_tag_scan_sublocations.containsKey(objServer.GetActiveObject().mapLocationFloors.get(objServer.tagInfo.nLocationID).get(objServer.tagInfo.nSubLocationID)))
            {
                // The scanned-tag history is cleared when the tag's sublocation is listed in
                // mapSame_tag_scan_sublocations, so the next scan has no previous tag.
                objServer.arScannedTags.clear();
            }
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        for(int i = 0; i < objServer.tagInfo.arTagCafs.size(); i++)
        {
            CustomAuditField caf = objServer.tagInfo.arTagCafs.get(i);

            if(caf.arFilePhotImg == null || caf.arFilePhotImg.size() <= 0)
                continue;

            for(int j = 0; j < caf.arFilePhotImg.size(); j++)
            {
                try
                {
                    CommPacket imgPacket = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SAVE_NFC_CAF_RESULT_IMAGE, CommPacket.PacketType.PT_CAF_RESULT);
                    imgPacket.arData.add(new HttpData("CafID", HttpData.DataType.DT_TEXT, "" + caf.GetID()));
                    // The photo file is attached as a file part and also kept in the packet's own
                    // photo list.
                    imgPacket.arData.add(new HttpData("Photo", HttpData.DataType.DT_FILE, caf.arFilePhotImg.get(j)));
                    imgPacket.arFilePhotImg.add(caf.arFilePhotImg.get(j));

                    arPackets.add(imgPacket);
                }
                catch (Exception ex)
                {
                    m_strResult = ex.getMessage();
                    m_exLastException = ex;
                    m_bResult = false;
                    return;
                }
            }

            // The photo list is dropped once its packets are built, so the same photos are not
            // queued again on the next call.
            caf.arFilePhotImg = null;
        }

        m_bResult = true;

        try
        {
            // All packets, the start packet first and then one per photo, are written to the audit
            // queue in a single call rather than posted here.
            AuditFIFO.SaveToFile(arPackets, true);
        }
        catch(Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }

        if(m_bResult)
            objServer.LastNFCRequestID++;
    }

    private void SendTaskList()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("TagID", "" + objServer.strTagID, cType);
            builder.addTextBody("user_id","" + objServer.nUserId);
            builder.addTextBody("tasklist_id","" + objServer.tagInfo.nTaskListID);

            // Coordinates are sent only when strGPS is not empty.
            if(objServer.tagInfo != null && objServer.tagInfo.strGPS.length() > 0)
                builder.addTextBody("Coordinates","" + objServer.tagInfo.strGPS);

            JSONArray cafs = new JSONArray();
            for(int k = 0; k < objServer.tagInfo.arTaskControls.size(); k++)
            {
                JSONObject json = new JSONObject();

                // Text controls are sent as a separate "comment" part, once for each such control;
                // all other controls go into child_results.
                if(objServer.tagInfo.arTaskControls.get(k).nType == CustomAuditField.Types.TYPE_TEXT)
                {
                    builder.addTextBody("comment", objServer.tagInfo.arTaskControls.get(k).GetValue(), cType);
                }
                else
                {
                    json.put("child_id", objServer.tagInfo.arTaskControls.get(k).GetID());
                    json.put("parent_id", objServer.tagInfo.arTaskControls.get(k).GetParentID());
                    json.put("value", objServer.tagInfo.arTaskControls.get(k).GetValue());
                    cafs.put(json);
                }
            }
            builder.addTextBody("child_results", "" + cafs.toString());

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_TASK_LIST, builder);
            if(json == null)
                return;
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    private void SendTagInfo()
    {
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            builder.addTextBody("TagID", objServer.strTagID, cType);
            // These parts use the library's default text type, not the UTF-8 cType.
            builder.addTextBody("CustomerID", objServer.tagInfo.strCustomerID);
            builder.addTextBody("ObjectID", objServer.tagInfo.strObjectID);
            builder.addTextBody("TagType", objServer.tagInfo.strTagType);
            builder.addTextBody("UserID", "" + objServer.nUserId);
            // LocationID is sent for 0 and above; -1 or below leaves it out.
            if(objServer.tagInfo.nLocationID > -1)
                builder.addTextBody("LocationID", "" + objServer.tagInfo.nLocationID);

            // TargetID is sent only when it is positive, and AreaID only together with it.
            if(objServer.tagInfo.nMultitargetID > 0)
            {
                builder.addTextBody("TargetID", "" + objServer.tagInfo.nMultitargetID);
                if(objServer.tagInfo.nRiskAreaID > 0)
                    builder.addTextBody("AreaID", "" + objServer.tagInfo.nRiskAreaID);
            }

            if(Globals.activity.gps.getLocation() != null)
                builder.addTextBody("Coordinates",Globals.activity.gps.getLocation().getLatitude() + ":" + Globals.activity.gps.getLocation().getLongitude());

            // The match is exact and case-sensitive. For Vehicle tags, the first three fields are
            // sent by position as fleet number, registration and description; fewer than three
            // throws and is recorded by the catch.
            if(objServer.tagInfo.strTagType.compareTo("Vehicle") == 0)
            {
                builder.addTextBody("FleetNumber", objServer.tagInfo.arTagCafs.get(0).GetValue());
                builder.addTextBody("RegistrationNumber", objServer.tagInfo.arTagCafs.get(1).GetValue());
                builder.addTextBody("VehicleDescription", objServer.tagInfo.arTagCafs.get(2).GetValue());
            }

            JSONArray array0 = new JSONArray();
            for(int j = 0; j < objServer.tagInfo.arTagCafsIndividual.size(); j++)
            {
                JSONObject jo = new JSONObject();
                // Each entry is a single-key object keyed by the field ID, e.g. ID 12 with value
                // "x" gives {"12":"x"}.
                jo.put("" + objServer.tagInfo.arTagCafsIndividual.get(j).GetID(), objServer.tagInfo.arTagCafsIndividual.get(j).GetValue());
                array0.put(jo);
            }
            builder.addTextBody("areaCafs", array0.toString());

            JSONArray array = new JSONArray();
            for(int j = 0; j < objServer.tagInfo.arTagCafs.size(); j++)
            {
                JSONObject jo = new JSONObject();
                // NFCFields pairs each field's label (K) with its value (V).
                jo.put("K", objServer.tagInfo.arTagCafs.get(j).strLabel);
                jo.put("V", objServer.tagInfo.arTagCafs.get(j).GetValue());
                array.put(jo);
            }
            builder.addTextBody("NFCFields", array.toString());

            JSONObject json = DoHttpPostEx(CommonURLs.URL_SEND_TAG_INFO, builder);

            if(json == null)
                return;
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

}
