package com.dsi.q3check;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dsi.q3check.DataModels.NfcTagInfo;
import com.dsi.q3check.custom.GUI.SeekArc;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerComm extends AsyncTask<String, Integer, Void> {
	public boolean m_bResult = false;
    public boolean bFetchFailedAudit = false;
    public boolean bFetchAuditByBar = false;

	public String strObjectType = "";

	private Activity m_activity;

	ServerManager objServer;

	private String m_strResult = "";

	private Exception m_exLastException = null;
	private int m_nLastError = 0;
	private String m_strResultDebug = "";

	int nMonth = 0;
	public String strAuditTypes = "";

	private void GetAuditInfo(){
		JSONObject jsonObj;
		try {
            //make sure we free the memory!
            if((objServer.GetActiveObject().nType & 0x20) != 32){
                // When bit 0x20 (32) of the active object's nType is set, earlier image URLs are
                // kept and this load appends after them.
                objServer.GetActiveAudit(false).arImageUrls.clear();
            }

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			builder.addTextBody("AuditID", objServer.GetActiveAudit(false).nId + "");

			jsonObj = DoHttpPostEx(CommonURLs.URL_GET_AUDIT_INFO, builder);
			// On a null response m_bResult is left unchanged.
			if(jsonObj == null){
				return;
			}
			JSONArray jarr = jsonObj.getJSONArray("Data");
			// Reset so a repeated load does not add to the previous total.
			objServer.maxMark = 0;
			objServer.currMark = 0;
			for(int i=0;i<jarr.length();i++){
				JSONObject obj = jarr.getJSONObject(i);
				int nQuestionId = obj.getInt("QuestionID");
				for(int k=0;k<objServer.GetActiveObject().arqGroups.length;k++){
					if(objServer.GetActiveObject().bQuestionsMultiLevel){
						// ChildID is needed only in multi-level mode. If it is missing, the
						// exception aborts the whole load.
						int nCurrentLevelId = obj.getInt("ChildID");
						if(objServer.GetActiveObject().arqGroups[k].nGroupAreaId != nCurrentLevelId){
							continue;
						}
					}
					for(int t=0;t<objServer.GetActiveObject().arqGroups[k].arQuestion.length;t++){
						if(objServer.GetActiveObject().arqGroups[k].arQuestion[t].nId == nQuestionId){
							if(objServer.GetActiveObject().arqGroups[k].arQuestion[t].IsTextQuestion()){
								objServer.GetActiveObject().arqGroups[k].arQuestion[t].strAnswer = obj.getString("QuestionTextResult");
							}else{
								objServer.GetActiveObject().arqGroups[k].arQuestion[t].nAnswer = obj.getInt("Code");
								//fix CUSTOM_V2 answer type
								if(objServer.GetActiveObject().arqGroups[k].arQuestion[t].nAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_CUSTOM_V2.ordinal() + 1
										&& objServer.GetActiveObject().arqGroups[k].arQuestion[t].arAnswers != null && objServer.GetActiveObject().arqGroups[k].arQuestion[t].nAnswer >= objServer.GetActiveObject().arqGroups[k].arQuestion[t].arAnswers.size()) {
									objServer.GetActiveObject().arqGroups[k].arQuestion[t].nAnswer = objServer.GetActiveObject().arqGroups[k].arQuestion[t].arAnswers.size(); //cap at the number of answers
								} else {
									// Intensity is read only when the cap did not apply. With 3
									// answers, a Code of 3 or 5 becomes 3 and answeredIntensity
									// keeps its earlier value.
									objServer.GetActiveObject().arqGroups[k].arQuestion[t].answeredIntensity = (float)obj.getDouble("Intensity");
								}
								// maxIntensity only ever grows to the highest intensity seen.
								if (objServer.GetActiveObject().arqGroups[k].arQuestion[t].answeredIntensity > objServer.GetActiveObject().arqGroups[k].arQuestion[t].maxIntensity) {
									objServer.GetActiveObject().arqGroups[k].arQuestion[t].maxIntensity = objServer.GetActiveObject().arqGroups[k].arQuestion[t].answeredIntensity;
								}
							}
							// This is the raw answer code. A text question adds whatever nAnswer
							// it already held.
							objServer.currMark += objServer.GetActiveObject().arqGroups[k].arQuestion[t].nAnswer;

							// Types 1 to 4 are handled and others are ignored. Image URLs
							// accumulate, while comment, remedial action and red selection are
							// overwritten by the last match.
							if(obj.has("Additions")){
								JSONArray arrAdds = obj.getJSONArray("Additions");
								for(int l=0;l<arrAdds.length();l++){
									JSONObject objAdd = arrAdds.getJSONObject(l);
									if(objAdd.getInt("Type") == 1){
										objServer.GetActiveObject().arqGroups[k].arQuestion[t].arImageUrl.add(objAdd.getString("Value"));
									}else if(objAdd.getInt("Type") == 2){
										objServer.GetActiveObject().arqGroups[k].arQuestion[t].strComment = Globals.activity.getString(R.string.Comment) + ": " + objAdd.getString("Value");
									}else if(objAdd.getInt("Type") == 3){
										objServer.GetActiveObject().arqGroups[k].arQuestion[t].strRemedialAction = Globals.activity.getString(R.string.RemedialAction) + ": " + objAdd.getString("Value");
									}else if(objAdd.getInt("Type") == 4){
										objServer.GetActiveObject().arqGroups[k].arQuestion[t].strRedSelect = objAdd.getString("Value");
									}
								}
							}
							// This break leaves only the question loop. The group loop goes on, so
							// outside multi-level mode a question ID found in several groups is
							// filled in each one and added to currMark each time.
							break;
						}
					}
				}
			}
			
			if(jsonObj.has("CustomAuditResults")){
				JSONArray arCustomResults = jsonObj.getJSONArray("CustomAuditResults");
				for(int i=0;i<arCustomResults.length();i++){
					if(arCustomResults.getJSONObject(i).getString("K").compareTo("SignedBy") == 0){
						// The last matching key wins.
						objServer.GetActiveAudit(false).strSignedBy = arCustomResults.getJSONObject(i).getString("V");
					}
					if(arCustomResults.getJSONObject(i).getString("K").compareTo("LastSignComment") == 0){
						objServer.GetActiveAudit(false).strSelfSignedComment =  arCustomResults.getJSONObject(i).getString("V");
					}
				}
			}
			
			if(jsonObj.has("AuditCustomNfcResults")){
				// The list is replaced only when the key is present. Otherwise the earlier tags
				// stay.
				objServer.GetActiveAudit(false).arTagEquipment = new ArrayList<NfcTagInfo>();
				JSONArray arCustomResults = jsonObj.getJSONArray("AuditCustomNfcResults");
				for(int i=0;i<arCustomResults.length();i++){
					NfcTagInfo info = new NfcTagInfo();
					info.strLabel = arCustomResults.getJSONObject(i).getString("Label");
					info.strNotes = arCustomResults.getJSONObject(i).getString("Notes");
					info.strTagNumber = arCustomResults.getJSONObject(i).getString("NFC_ID");
					
					objServer.GetActiveAudit(false).arTagEquipment.add(info);
				}
			}
			if(jsonObj.has("GroupScores")){
				JSONArray arGroupScores = jsonObj.getJSONArray("GroupScores");
				objServer.GetActiveAudit(false).arGroupScores = new ArrayList<String>();
				for(int i=0;i<arGroupScores.length();i++){
					// Rounded to two decimals through DecimalFormat. For example, "87.456" gives
					// "Kitchen - 87.46%" and "90" gives "90.0%".
					double nScore = Double.parseDouble(arGroupScores.getJSONObject(i).getString("score"));
					DecimalFormat df;
	        		df = new DecimalFormat("####0.00");
	        		double score = (Double.valueOf(df.format(nScore)));
					objServer.GetActiveAudit(false).arGroupScores.add(arGroupScores.getJSONObject(i).getString("name") + " - " + score + "%");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}

		try{ //separate try/catch block: a failure here must not discard the data loaded above
			// A missing URLs key throws here and is ignored, and the load still counts as a
			// success.
			JSONArray jarrUrl = jsonObj.getJSONArray("URLs");
			for(int t=0;t<jarrUrl.length();t++) {
				JSONObject data = jarrUrl.getJSONObject(t);
				objServer.GetActiveAudit(false).arImageUrls.add(data.getString("URL"));
			}
		} catch (Exception e) {}
		
		// Success is set before GetAuditImages, which never sets m_bResult to false, so an image
		// failure only gets logged.
		m_bResult = true;
		GetAuditImages();
	}

	private void GetAuditImages(){
		try{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			builder.addTextBody("AuditID", objServer.GetActiveAudit(false).nId + "");

			JSONObject jsonObj = DoHttpPostEx(CommonURLs.URL_GET_IMAGES, builder);
			if(jsonObj == null){
				// A null response keeps success only when m_nLastError is 1.
				if(m_nLastError == 1){
					m_bResult = true;
				}
				return;
			}

			JSONArray jarr = jsonObj.getJSONArray("Data");
			for(int i=0;i<jarr.length();i++){
				JSONObject obj = jarr.getJSONObject(i);
				// Types and indexes are added only here, one per image. arImageUrls may already
				// hold entries from the URLs array, so its positions can run ahead of the other
				// two lists.
				objServer.GetActiveAudit(false).arImageUrls.add(obj.getString("ImageURL"));
				objServer.GetActiveAudit(false).arImageTypes.add(obj.getString("Type"));
				if(obj.has("Index") && !obj.isNull("Index")){
					objServer.GetActiveAudit(false).arImageIndex.add(obj.getInt("Index"));
				}else{
					objServer.GetActiveAudit(false).arImageIndex.add(-1);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void GetAudits(){
		try{

            String strQuery;

            // By-bar takes precedence when both fetch flags are set.
            if(bFetchAuditByBar){
                strQuery = CommonURLs.URL_GET_AUDITS_BY_BAR;
            }else if(bFetchFailedAudit){
				strQuery = CommonURLs.URL_GET_AUDITS_FAILED;
			}else{
				strQuery = CommonURLs.URL_GET_AUDITS;
			}
			
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// Only by-bar and failed-filter fields use this UTF-8 type. CustomerID in the failed
			// branch and ObjectID use the builder's default text type.
			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            if(bFetchAuditByBar){
                builder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "", contentType);
                // The test reads the server's strObjectType, but the value sent is this task's own
                // field.
                if(!"Total".equals(objServer.strObjectType)){
                    builder.addTextBody("TypeFilter", strObjectType, contentType);
                }
                builder.addTextBody("JointFilter", strAuditTypes, contentType);
                builder.addTextBody("Month", nMonth + "", contentType);
                for(int i=0;i<objServer.filters.size();i++){
                    // Month and JointFilter are already sent above, so they are skipped here to
                    // avoid duplicate parts.
                    if((objServer.filters.get(i).strFilterName.compareTo("Month") == 0)||
                            (objServer.filters.get(i).strFilterName.compareTo("JointFilter") == 0)){
                        continue;
                    }
                    // A filter left at index 0 is omitted unless it is marked bAlwaysPresent.
                    if((objServer.filters.get(i).nSelectedIndex == 0) && objServer.filters.get(i).bAlwaysPresent == false){
                        continue;
                    }
                    builder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue(), contentType);
                }
            }else if(bFetchFailedAudit){
                builder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
                for(int i=0;i<objServer.filters.size();i++){
                    if((objServer.filters.get(i).nSelectedIndex == 0) && objServer.filters.get(i).bAlwaysPresent == false){
                        continue;
                    }
                    builder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue(), contentType);
                }
            }else{
                builder.addTextBody("ObjectID", objServer.GetActiveObject().nId + "");
            }

            JSONObject object = DoHttpPostEx(strQuery, builder);
			if(object == null){
				return;
			}

			JSONArray jarr = object.getJSONArray("Data");
			// An empty Data array counts as failure, and arAudits keeps its previous contents.
			if(jarr.length() == 0){
				m_bResult = false;
				m_strResult = "No data!";
				return;
			}

			// The old array is replaced before loading. If LoadData fails, the slots after the
			// failed entry stay null.
			objServer.arAudits = new AuditInfo[jarr.length()];
			for(int i=0;i<jarr.length();i++){
				JSONObject obj = jarr.getJSONObject(i);
				//Create audit object for later use
				objServer.arAudits[i] = new AuditInfo();
				if(!objServer.arAudits[i].LoadData(obj, i, bFetchFailedAudit, bFetchAuditByBar)){
					m_strResult = objServer.arAudits[i].strError;
					m_bResult = false;
					return;
				}
			}
		}catch (Exception e) {
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
			return;
		}

		m_bResult = true;
	}

	/**
	 * Failure is reported by the return value and m_strResult. Success does not set m_bResult.
	 */
	private boolean GetInitialData(){
		try{

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			builder.addTextBody("UserID", objServer.nUserId + "");

            JSONObject object = DoHttpPostEx(CommonURLs.URL_GET_CLIENTS, builder);
			if(object == null){
				return false;
			}

			JSONArray jarr = object.getJSONArray("Data");
			objServer.arClients = new ClientInfo[jarr.length()];
			for(int i=0;i<jarr.length();i++){
				JSONObject jobj = jarr.getJSONObject(i);
				//Create cli object for later use
				objServer.arClients[i] = new ClientInfo();
				if(!objServer.arClients[i].LoadData(jobj, i)){
					m_bResult = false;
					m_strResult = objServer.arClients[i].strError;
					m_strResultDebug = "URL=" + CommonURLs.URL_GET_CLIENTS + "| " + m_strResult;
					m_exLastException = objServer.arClients[i].lastEx;
					return false;
				}
				
				// Config is optional per client.
				if(jobj.has("Config")){
					LoadClientConfig(jobj.getJSONArray("Config"), i);
				}
			}
			
			// Each client is made active in turn, so the last client stays active afterwards.
			// Everything reachable from objServer must be serializable, or the write throws and
			// the method returns false.
			if(objServer.mapUserConfig.containsKey("offline_mode")){
				for(int i=0;i<objServer.arClients.length;i++){
					objServer.SetActiveClient(i);
					if(objServer.GetActiveClient().mapClientConfig.containsKey("offline_mode")){
						GetCustomerObjects();
					}
				}
				GetAllNFCtags();
				GetAllNFCcafs();

				// MODE_PRIVATE replaces any earlier offline_data file.
				FileOutputStream fos = m_activity.openFileOutput("offline_data", Context.MODE_PRIVATE);
		        ObjectOutputStream os = new ObjectOutputStream(fos);
		        os.writeObject(objServer);
		        os.close();
		        fos.close();
			}

		}catch (Exception e) {
			m_strResult = e.getMessage();
			m_exLastException = e;
			return false;
		}

		return true;
	}

	/**
	 * Returns true only when Error is present and 0. A missing or non-numeric value gives false.
	 */
	private boolean IsOperationOK(JSONObject object){
		try{
			if(object.getInt("Error") == 0){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	private View GetSeekArt(double score, String strDashboardType){
		LinearLayout innerMainLayout = new LinearLayout(m_activity);
		// Width 0 with weight 1 splits the parent's width equally among gauges.
		LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		linLayoutParams.setMargins(0, 0, 0, 0);
		linLayoutParams.weight = 1;
		innerMainLayout.setLayoutParams(linLayoutParams);
		innerMainLayout.setOrientation(LinearLayout.VERTICAL);

		FrameLayout frameLayout = new FrameLayout(m_activity);
		linLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int margin = (int) m_activity.getResources().getDimension(R.dimen.margin_20);
		linLayoutParams.setMargins(0, margin, 0, 0);
		frameLayout.setLayoutParams(linLayoutParams);

		SeekArc seekArcRed = new SeekArc(m_activity);
		// This shares the frame's LayoutParams object, including its top margin.
		seekArcRed.setLayoutParams(linLayoutParams);

		if(objServer.GetActiveClient().nType == 7){
			seekArcRed.SetMax(5);
		}else{
			seekArcRed.SetMax(100);
		}
		seekArcRed.setPadding(30, 30, 30, 30);
		seekArcRed.setStartAngle(275);
		seekArcRed.setSweepAngle(170);
		seekArcRed.setTouchInSide(false);
		seekArcRed.setArcWidth((int)m_activity.getResources().getDimension(R.dimen.margin_15));
		seekArcRed.setProgressWidth((int)m_activity.getResources().getDimension(R.dimen.margin_10));
		// The arc gets the truncated value (3.9 shows as 3), but the colour test uses the full
		// score.
		seekArcRed.setProgress((int) score);

		if(objServer.GetActiveClient().nType == 7){
			// thresholds are percentages; scale them to the 0..5 range
			double dYellow = ((double)objServer.GetActiveClient().nRedOver / 100d) * 5D;
			double dGreen = ((double)objServer.GetActiveClient().nYellowOver / 100d) * 5D;
			// For example, with nRedOver 50 and nYellowOver 80 the limits are 2.5 and 4.0, so a
			// score of 3 is yellow.
			if(score < dYellow){
				seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.RedNegative));
			}else{
				if(score >= dGreen){
					seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.GreenPositive));
				}else{
					seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.Yellow));
				}
			}
		}else{
			if(score<objServer.GetActiveClient().nRedOver){
				seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.RedNegative));
			}else{
				if(score>=objServer.GetActiveClient().nYellowOver){
					seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.GreenPositive));
				}else{
					seekArcRed.SetProgressColor(m_activity.getResources().getColor(R.color.Yellow));
				}
			}
		}

		TextView tvValue = new TextView(m_activity);
		tvValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		tvValue.setGravity(Gravity.CENTER);
		tvValue.setTextSize(Globals.txtSizeDashLabels);
		tvValue.setTypeface(Typeface.create("Calibri", Typeface.BOLD));
		// Type 7 or the scale-based config shows the raw double, such as "3.5". Otherwise it shows
		// a two-decimal percentage.
		if(objServer.GetActiveClient().nType != 7 && !objServer.GetActiveClient().mapClientConfig.containsKey("calc_score_based_on_scale")){
			tvValue.setText(String.format("%.2f", score) + " %");
		}else{
			tvValue.setText(score + "");
		}

		TextView tvDashType = new TextView(m_activity);
		tvDashType.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		tvDashType.setGravity(Gravity.CENTER|Gravity.BOTTOM);
		tvDashType.setTextSize(Globals.txtSizeDashLabels);
		tvDashType.setText(strDashboardType);

		frameLayout.addView(tvDashType);
		frameLayout.addView(tvValue);

		// Children added later draw on top, so the arc lies over both labels.
		frameLayout.addView(seekArcRed);

		innerMainLayout.addView(frameLayout);
		return innerMainLayout;
	}
	
	/**
	 * Maps server answer-type numbers 1 to 26. Any other number falls back to COLOR_BOX, the same
	 * as 1.
	 */
	public static ObjectInfo.AnswerTypes GetAnswerTypeByNumber(int nType){
		switch(nType){
		case 1:
			return ObjectInfo.AnswerTypes.COLOR_BOX;
		case 2:
			return ObjectInfo.AnswerTypes.SCALE_5;
		case 3:
			return ObjectInfo.AnswerTypes.SCALE_10;
		case 4:
			return ObjectInfo.AnswerTypes.SCALE_3;
		case 5:
			return ObjectInfo.AnswerTypes.SCALE_4;
		case 6:
			return ObjectInfo.AnswerTypes.SCALE_5_v2;
		case 7:
			return ObjectInfo.AnswerTypes.SCALE_0_4;
		case 8:
			return ObjectInfo.AnswerTypes.COLOR_BOX_CLASSIC;
		case 9:
			return ObjectInfo.AnswerTypes.SCALE_6;
		case 10:
			return ObjectInfo.AnswerTypes.COLOR_BOX_CLASSIC_REVERSED;
		case 11:
			return ObjectInfo.AnswerTypes.TEXT_ANSWER;
		case 12:
			return ObjectInfo.AnswerTypes.SCALE_15;
		case 13:
			return ObjectInfo.AnswerTypes.SCALE_20;
		case 14:
			return ObjectInfo.AnswerTypes.SCALE_1_3_5;
		case 15:
			return ObjectInfo.AnswerTypes.SCALE_0_2;
		case 16:
			return ObjectInfo.AnswerTypes.SCALE_0124;
		case 17:
			return ObjectInfo.AnswerTypes.SCALE_YESNO;
		case 18:
			return ObjectInfo.AnswerTypes.SCALE_FULLEMPTY;
		case 19:
			return ObjectInfo.AnswerTypes.SCALE_0_10_noNA;
		case 20:
			return ObjectInfo.AnswerTypes.SCALE_ABC;
		case 21:
			return ObjectInfo.AnswerTypes.SCALE_YESNO_INVERTED;
		case 22:
			return ObjectInfo.AnswerTypes.SCALE_10_6Red;
		case 23:
			return ObjectInfo.AnswerTypes.SCALE_BELOW_EXPECTED;
		case 24:
			return ObjectInfo.AnswerTypes.SCALE_4_v2;
		case 25:
			return ObjectInfo.AnswerTypes.SCALE_CUSTOM;
		case 26:
			return ObjectInfo.AnswerTypes.SCALE_CUSTOM_V2;
		default:
			return ObjectInfo.AnswerTypes.COLOR_BOX; //fallback
		}
	}
}
