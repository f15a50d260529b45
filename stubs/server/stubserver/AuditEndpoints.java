/*
 * Stand-in for the server's object and audit requests, on the store of StubServer: the objects, the
 * question groups and questions of an audit form, the audits that the app's queue posts (with their
 * pictures and mails), the past audits and their answers, PDF reports, the started areas and the
 * last audits per location.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AuditEndpoints {

	static void register(final StubServer s) {
		s.On("/get_objects", req -> {
			JSONObject c = s.Find("customers", "ID", req.getInt("CustomerID"));
			if (c == null)
				throw new StubServer.ApiError(4, "Unknown customer.");
			String strStamp = c.optString("LastUpdated", "1");
			JSONObject d = new JSONObject();
			// an unchanged customer is not sent again
			if (strStamp.equals(req.get("LastUpdated")))
				return new StubServer.Reply(d).put("LastUpdated", strStamp);
			d.put("Customer", new JSONArray().put(c));
			JSONArray ar = new JSONArray();
			for (JSONObject o : s.Where("objects", "CustomerID", c.getInt("ID")))
				ar.put(o);
			d.put("Objects", ar);
			return new StubServer.Reply(d).put("LastUpdated", strStamp);
		});

		// the form of a new audit: the object's groups, then each group's questions
		s.On("/get_groups", req -> {
			int nObject = Need(s, "objects", req.getInt("ObjectID"), "Unknown object.").getInt("ID");
			JSONArray ar = new JSONArray();
			JSONArray groups = s.Table("groups");
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = groups.getJSONObject(i);
				if (Contains(g.optJSONArray("ObjectIDs"), nObject))
					ar.put(new JSONObject().put("ID", g.getInt("ID")).put("Name", g.getString("Name")).put("Weight", g.opt("Weight")));
			}
			// the fields of the object's areas
			JSONArray areaCafs = s.Find("objects", "ID", nObject).optJSONArray("AreaCafs");
			return areaCafs == null ? ar : new StubServer.Reply(ar).put("AreaCafs", areaCafs);
		});
		s.On("/get_questions", req -> {
			JSONArray ar = new JSONArray();
			for (JSONObject q : s.Where("questions", "QuestionGroupID", req.getInt("QuestionGroupID")))
				ar.put(q);
			return ar;
		});

		// a past audit's form: the groups and questions it answered, its fields holding their values
		s.On("/get_groups_for_audit", req -> {
			JSONObject a = Audit(s, req);
			JSONArray ar = new JSONArray();
			List<String> arSeen = new ArrayList<>();
			JSONArray answers = a.getJSONArray("Answers");
			for (int i = 0; i < answers.length(); i++) {
				JSONObject ans = answers.getJSONObject(i);
				int nChild = ans.optInt("ChildID", 0);
				if (arSeen.contains(ans.getInt("GroupID") + "/" + nChild))
					continue;
				arSeen.add(ans.getInt("GroupID") + "/" + nChild);
				JSONObject g = Need(s, "groups", ans.getInt("GroupID"), "Unknown group.");
				ar.put(new JSONObject().put("QuestionGroupID", g.getInt("ID")).put("Name", g.getString("Name")).put("Weight", g.opt("Weight")).put("ChildID", nChild));
			}
			return ar;
		});
		s.On("/get_questions_for_audit", req -> {
			JSONObject a = Audit(s, req);
			JSONArray ar = new JSONArray();
			for (JSONObject q : s.Where("questions", "QuestionGroupID", req.getInt("QuestionGroupID"))) {
				JSONObject ans = Answer(a, q.getInt("ID"));
				if (ans == null)
					continue;
				JSONObject qa = new JSONObject(q.toString());
				if (q.has("Cafs"))
					qa.put("Cafs", CafsWithValues(s, a, q, ans));
				ar.put(qa);
			}
			return ar;
		});

		s.On("/send_audit", req -> {
			JSONObject u = AuthEndpoints.User(s, req);
			JSONObject o = Need(s, "objects", req.getInt("ObjectID"), "Unknown object.");
			// the queue posts an audit again when the answer to it was lost: a device's request id
			// names one audit
			for (JSONObject a : s.Where("audits", "UserID", u.getInt("ID")))
				if (a.optInt("RequestID") == req.getInt("RequestID", -1) && a.optString("AndroidID").equals(req.get("AndroidID", "")))
					return new JSONObject().put("AuditID", a.getInt("ID"));
			JSONObject a = new JSONObject();
			a.put("ID", s.NextId("audits"));
			a.put("ObjectID", o.getInt("ID"));
			a.put("CustomerID", o.getInt("CustomerID"));
			a.put("UserID", u.getInt("ID"));
			a.put("RequestID", req.getInt("RequestID", 0));
			// the user's next log-in hands the next request id, so a new session goes on from here
			u.put("LastAuditRequestID", a.getInt("RequestID") + 1);
			a.put("AndroidID", req.get("AndroidID", ""));
			a.put("Date", req.get("EndTime", Now()));
			a.put("StartTime", req.get("StartTime", ""));
			a.put("AuditType", req.getInt("IsJoint", 1));
			a.put("RiskAreaID", IntOrNull(req, "AuditAreaID"));
			a.put("LocationID", IntOrNull(req, "CustomAuditLocationID"));
			a.put("MultiTargetID", IntOrNull(req, "MultiTargetID"));
			a.put("Note", req.get("Note", ""));
			a.put("SignedBy", req.get("SignedBy", ""));
			a.put("LastSignComment", req.get("LastSignComment", ""));
			a.put("AccompaniedBy", req.get("AccompaniedBy", ""));
			a.put("IsTraining", "1".equals(req.get("IsTraining")));
			a.put("TaskID", IntOrNull(req, "ComletedTaskID"));
			// the audit completes the task it was made for
			if (!a.isNull("TaskID"))
				Need(s, "tasks", a.getInt("TaskID"), "Unknown task.").put("Status", TaskEndpoints.STATUS_COMPLETED);
			// an audit made for a scanned tag: the tag, its scan and the equipment tags scanned into it
			a.put("TagNumber", req.get("TagID", ""));
			a.put("ActionResultID", IntOrNull(req, "action_result_id"));
			a.put("Equipment", new JSONArray(req.get("AuditNFCs", "[]")));
			a.put("AutoMailed", false);
			a.put("Answers", Answers(s, req));
			JSONArray marks = new JSONArray();
			JSONArray posted = new JSONArray(req.get("AuditGroupsMark", "[]"));
			for (int i = 0; i < posted.length(); i++)
				marks.put(new JSONObject().put("GroupID", posted.getJSONObject(i).getInt("GroupID")).put("Mark", posted.getJSONObject(i).getDouble("Mark")));
			a.put("GroupMarks", marks);
			// the object's fields come as CAF-<n>-<j>, j counting its "cafs" config from 1
			JSONArray cafs = new JSONArray();
			JSONArray objectCafs = ObjectCafs(o);
			for (int j = 1; j <= objectCafs.length(); j++) {
				String strValue = req.get("CAF-" + o.optInt("TypeNewCafs") + "-" + j);
				if (strValue != null)
					cafs.put(new JSONObject().put("ID", objectCafs.getJSONObject(j - 1).getInt("ID")).put("Value", strValue));
			}
			a.put("Cafs", cafs);
			JSONArray performedBy = new JSONArray();
			for (String strKey : new String[] { "PerformedByCafs", "PerformedByCafIDs" }) {
				JSONObject values = new JSONObject(req.get(strKey, "{}"));
				for (Iterator<String> it = values.keys(); it.hasNext();) {
					String strID = it.next();
					performedBy.put(new JSONObject().put("ID", Integer.parseInt(strID)).put("Value", values.getString(strID)));
				}
			}
			a.put("PerformedByCafs", performedBy);
			// the area's fields as posted: [{AreaID, CafID, Result}]
			a.put("AreaCafs", new JSONArray(req.get("AreaCafs", "[]")));
			// a copied group's additional information, [{GroupID, AdditionalValue}], and the named scores over sets of questions, {name: score}
			a.put("AdditionalInformation", new JSONArray(req.get("AdditionalInformation", "[]")));
			a.put("CustomQuestionSetScores", new JSONObject(req.get("CustomQuestionSetScores", "{}")));
			a.put("Images", new JSONArray());
			double dbScore = Score(s, a.getJSONArray("Answers"));
			a.put("Score", dbScore);
			JSONObject c = s.Find("customers", "ID", o.getInt("CustomerID"));
			a.put("Failed", dbScore < c.optDouble("PassMark", 70));
			s.Table("audits").put(a);
			return new JSONObject().put("AuditID", a.getInt("ID"));
		});
		s.On("/send_image", req -> {
			// the queue posts an audit's pictures right behind the audit, so a picture belongs to
			// the newest audit
			JSONObject a = null;
			JSONArray audits = s.Table("audits");
			for (int i = 0; i < audits.length(); i++)
				if (a == null || audits.getJSONObject(i).getInt("ID") > a.getInt("ID"))
					a = audits.getJSONObject(i);
			File f = req.files.get("Picture");
			if (a == null || f == null)
				throw new StubServer.ApiError(3, "No audit or no picture.");
			JSONObject img = new JSONObject().put("Type", req.getInt("Type")).put("URL", "/files/" + f.getName());
			for (String strKey : new String[] { "Index", "QuestionID", "GroupID", "ChildID" })
				if (req.get(strKey) != null)
					img.put(strKey, req.getInt(strKey));
			if (req.get("CAFID") != null)
				img.put("CafID", req.getInt("CAFID"));
			a.getJSONArray("Images").put(img);
			return JSONObject.NULL;
		});
		s.On("/send_auto_mails", req -> {
			JSONObject u = AuthEndpoints.User(s, req);
			for (JSONObject a : s.Where("audits", "UserID", u.getInt("ID"))) {
				if (a.optBoolean("AutoMailed"))
					continue;
				s.Table("mails").put(new JSONObject().put("To", u.optString("Email")).put("AuditID", a.getInt("ID")).put("Kind", "auto"));
				a.put("AutoMailed", true);
			}
			return JSONObject.NULL;
		});
		s.On("/send_audit_to_mail", req -> {
			JSONObject u = AuthEndpoints.User(s, req);
			JSONObject last = null;
			for (JSONObject a : s.Where("audits", "UserID", u.getInt("ID")))
				if (last == null || a.getInt("ID") > last.getInt("ID"))
					last = a;
			if (last == null)
				throw new StubServer.ApiError(4, "No audit to send.");
			s.Table("mails").put(new JSONObject().put("To", req.get("Mail", "")).put("AuditID", last.getInt("ID")).put("Kind", "audit"));
			return JSONObject.NULL;
		});

		// past audits
		s.On("/get_audits", req -> {
			JSONArray d = new JSONArray();
			for (JSONObject a : NewestFirst(s.Where("audits", "ObjectID", req.getInt("ObjectID"))))
				d.put(ListEntry(a));
			return d;
		});
		s.On("/get_audit_info", req -> {
			JSONObject a = Audit(s, req);
			JSONArray d = new JSONArray();
			JSONArray answers = a.getJSONArray("Answers");
			for (int i = 0; i < answers.length(); i++) {
				JSONObject ans = answers.getJSONObject(i);
				JSONObject r = new JSONObject().put("QuestionID", ans.getInt("QuestionID")).put("ChildID", ans.optInt("ChildID", 0))
						.put("QuestionTextResult", ans.optString("Text")).put("Code", ans.getInt("Code")).put("Intensity", ans.optDouble("Intensity", 0));
				JSONArray adds = new JSONArray();
				for (JSONObject img : Images(a, 3))
					if (img.optInt("QuestionID") == ans.getInt("QuestionID"))
						adds.put(new JSONObject().put("Type", 1).put("Value", s.Url() + img.getString("URL")));
				String[] arKeys = { null, null, "Comment", "RemedialAction", "RedSelect" };
				for (int nType = 2; nType <= 4; nType++)
					if (ans.optString(arKeys[nType]).length() > 0)
						adds.put(new JSONObject().put("Type", nType).put("Value", ans.getString(arKeys[nType])));
				r.put("Additions", adds);
				d.put(r);
			}
			JSONArray results = new JSONArray();
			for (String strKey : new String[] { "SignedBy", "LastSignComment" })
				if (a.optString(strKey).length() > 0)
					results.put(new JSONObject().put("K", strKey).put("V", a.getString(strKey)));
			JSONArray scores = new JSONArray();
			JSONArray marks = a.optJSONArray("GroupMarks");
			for (int i = 0; marks != null && i < marks.length(); i++)
				scores.put(new JSONObject().put("name", Need(s, "groups", marks.getJSONObject(i).getInt("GroupID"), "Unknown group.").getString("Name"))
						.put("score", String.valueOf(marks.getJSONObject(i).getDouble("Mark"))));
			return new StubServer.Reply(d).put("CustomAuditResults", results).put("GroupScores", scores);
		});
		s.On("/get_images", req -> {
			JSONObject a = Audit(s, req);
			JSONArray d = new JSONArray();
			JSONArray images = a.getJSONArray("Images");
			for (int i = 0; i < images.length(); i++) {
				JSONObject img = images.getJSONObject(i);
				d.put(new JSONObject().put("ImageURL", s.Url() + img.getString("URL")).put("Type", "" + img.getInt("Type")).put("Index", img.has("Index") ? img.get("Index") : JSONObject.NULL));
			}
			if (d.length() == 0)
				throw new StubServer.ApiError(1, "The audit has no images.");
			return d;
		});
		s.On("/get_vodafone_pdf", req -> {
			JSONObject a = Audit(s, req);
			JSONObject c = s.Find("customers", "ID", a.getInt("CustomerID"));
			if (c == null || !c.optBoolean("PdfReports"))
				throw new StubServer.ApiError(4, "No PDF report for this audit.");
			// a one-page report of the stored audit
			JSONObject o = s.Find("objects", "ID", a.getInt("ObjectID"));
			String strLine = "Audit " + a.getInt("ID") + ", " + o.getString("Name") + ", " + a.getString("Date") + ", score " + a.get("Score") + "%";
			String strText = "BT /F1 12 Tf 50 750 Td (" + strLine + ") Tj ET";
			String strPdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
					+ "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >> endobj\n"
					+ "4 0 obj << /Length " + strText.length() + " >> stream\n" + strText + "\nendstream endobj\n"
					+ "5 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";
			File f = new File(s.fileDir, "audit_" + a.getInt("ID") + ".pdf");
			Files.write(f.toPath(), strPdf.getBytes(StandardCharsets.ISO_8859_1));
			return s.FileUrl(f);
		});

		// areas and locations
		s.On("/get_started_areas", req -> {
			// an area is started when the user has audited it on this object today
			JSONArray d = new JSONArray();
			String strToday = Now().substring(0, 10);
			for (JSONObject a : s.Where("audits", "ObjectID", req.getInt("ObjectID"))) {
				if (a.optInt("UserID") != req.getInt("UserID") || a.isNull("RiskAreaID") || !a.optString("Date").startsWith(strToday))
					continue;
				if (!Contains(d, a.getInt("RiskAreaID")))
					d.put(a.getInt("RiskAreaID"));
			}
			return d;
		});
		s.On("/santander_get_last_3_months_audit_info", req -> {
			JSONObject o = Need(s, "objects", req.getInt("ObjectID"), "Unknown object.");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -3);
			String strFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
			JSONArray d = new JSONArray();
			JSONArray locations = o.optJSONArray("Locations");
			for (int i = 0; locations != null && i < locations.length(); i++) {
				int nLocation = locations.getJSONObject(i).getInt("ID");
				JSONArray audits = new JSONArray();
				for (JSONObject a : NewestFirst(s.Where("audits", "ObjectID", o.getInt("ID"))))
					if (a.optInt("LocationID", -1) == nLocation && a.getString("Date").compareTo(strFrom) >= 0)
						audits.put(ListEntry(a));
				d.put(new JSONObject().put("ID", nLocation).put("audits", audits));
			}
			return d;
		});
	}

	static JSONObject Need(StubServer s, String strTable, int nID, String strError) throws Exception {
		JSONObject r = s.Find(strTable, "ID", nID);
		if (r == null)
			throw new StubServer.ApiError(4, strError);
		return r;
	}

	static JSONObject Audit(StubServer s, StubServer.Request req) throws Exception {
		return Need(s, "audits", req.getInt("AuditID"), "Unknown audit.");
	}

	static String Now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static Object IntOrNull(StubServer.Request req, String strName) {
		int n = req.getInt(strName, -1);
		return n < 0 ? JSONObject.NULL : n;
	}

	static boolean Contains(JSONArray ar, int n) {
		for (int i = 0; ar != null && i < ar.length(); i++)
			if (ar.optInt(i) == n)
				return true;
		return false;
	}

	static JSONObject Answer(JSONObject a, int nQuestion) throws Exception {
		JSONArray answers = a.getJSONArray("Answers");
		for (int i = 0; i < answers.length(); i++)
			if (answers.getJSONObject(i).getInt("QuestionID") == nQuestion)
				return answers.getJSONObject(i);
		return null;
	}

	static List<JSONObject> Images(JSONObject a, int nType) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		JSONArray images = a.getJSONArray("Images");
		for (int i = 0; i < images.length(); i++)
			if (images.getJSONObject(i).getInt("Type") == nType)
				ar.add(images.getJSONObject(i));
		return ar;
	}

	static JSONArray ObjectCafs(JSONObject o) throws Exception {
		JSONArray config = o.optJSONArray("AuditConfig");
		for (int i = 0; config != null && i < config.length(); i++)
			if (config.getJSONObject(i).getString("key").equals("cafs"))
				return config.getJSONObject(i).getJSONArray("data");
		return new JSONArray();
	}

	static List<JSONObject> NewestFirst(List<JSONObject> ar) {
		List<JSONObject> sorted = new ArrayList<>(ar);
		Collections.sort(sorted, (a, b) -> b.optString("Date").compareTo(a.optString("Date")));
		return sorted;
	}

	/** An audit as the lists show it. */
	static JSONObject ListEntry(JSONObject a) throws Exception {
		List<Integer> arGroups = new ArrayList<>();
		JSONArray answers = a.getJSONArray("Answers");
		for (int i = 0; i < answers.length(); i++)
			if (!arGroups.contains(answers.getJSONObject(i).getInt("GroupID")))
				arGroups.add(answers.getJSONObject(i).getInt("GroupID"));
		return new JSONObject().put("ID", a.getInt("ID")).put("ObjectID", a.getInt("ObjectID")).put("RiskAreaID", a.opt("RiskAreaID"))
				.put("LocationID", a.opt("LocationID")).put("ActiveGroups", arGroups.size()).put("Date", a.getString("Date"))
				.put("Score", a.get("Score")).put("AuditType", a.optInt("AuditType")).put("Failed", a.optBoolean("Failed"));
	}

	/** The intensity of each scored answer code of a question (its "Intensities"). */
	static Map<Integer, Double> Intensities(JSONObject q) throws Exception {
		Map<Integer, Double> map = new LinkedHashMap<>();
		JSONArray ar = q.optJSONArray("Intensities");
		for (int i = 0; ar != null && i < ar.length(); i++)
			map.put(ar.getJSONObject(i).getInt("Code"), ar.getJSONObject(i).getDouble("Value"));
		return map;
	}

	/**
	 * The audit's score in percent: an answer counts when its code has an intensity, and the score is
	 * the sum of the answered intensities over the sum of those questions' highest intensities.
	 * Codes without an intensity (N/A, unanswered, a custom scale's 11) and text answers do not
	 * count; with nothing counted the score is 0.
	 */
	static double Score(StubServer s, JSONArray answers) throws Exception {
		double dbGot = 0, dbMax = 0;
		for (int i = 0; i < answers.length(); i++) {
			JSONObject q = s.Find("questions", "ID", answers.getJSONObject(i).getInt("QuestionID"));
			Map<Integer, Double> map = q == null ? new LinkedHashMap<>() : Intensities(q);
			Double dbValue = map.get(answers.getJSONObject(i).getInt("Code"));
			if (dbValue == null)
				continue;
			dbGot += dbValue;
			dbMax += Collections.max(map.values());
		}
		return dbMax == 0 ? 0 : Math.round(dbGot / dbMax * 10000) / 100.0;
	}

	/** The posted Answers as stored: each with its group, intensity and field values. */
	static JSONArray Answers(StubServer s, StubServer.Request req) throws Exception {
		JSONArray ar = new JSONArray();
		JSONArray posted = new JSONArray(req.get("Answers", "[]"));
		for (int i = 0; i < posted.length(); i++) {
			JSONObject p = posted.getJSONObject(i);
			JSONObject q = Need(s, "questions", p.getInt("QuestionID"), "Unknown question.");
			JSONObject ans = new JSONObject();
			ans.put("GroupID", p.has("QuestionGroupID") ? p.getInt("QuestionGroupID") : q.getInt("QuestionGroupID"));
			ans.put("ChildID", p.has("ChildID") ? p.get("ChildID") : JSONObject.NULL);
			ans.put("QuestionID", q.getInt("ID"));
			ans.put("Code", p.optInt("Code"));
			Double dbValue = Intensities(q).get(p.optInt("Code"));
			ans.put("Intensity", dbValue == null ? 0 : dbValue);
			if (p.has("QuestionTextResult"))
				ans.put("Text", p.getString("QuestionTextResult"));
			ans.put("Comment", p.optString("Comment"));
			ans.put("RemedialAction", p.optString("RemedialAction"));
			ans.put("RedSelect", p.optString("EpsomRedSelect"));
			JSONArray cafs = new JSONArray();
			JSONArray qc = p.optJSONArray("QuestionCafs");
			for (int j = 0; qc != null && j < qc.length(); j++) {
				JSONObject c = qc.getJSONObject(j);
				JSONObject caf = new JSONObject().put("ID", c.getInt("ID")).put("Value", c.get("Value"));
				if (c.has("QuestionCafLiters"))
					caf.put("Liters", c.getJSONArray("QuestionCafLiters"));
				JSONArray comments = p.optJSONArray("QuestionCafComment");
				for (int k = 0; comments != null && k < comments.length(); k++)
					if (comments.getJSONObject(k).has("" + c.getInt("ID")))
						caf.put("Comment", comments.getJSONObject(k).getString("" + c.getInt("ID")));
				cafs.put(caf);
			}
			ans.put("Cafs", cafs);
			ar.put(ans);
		}
		return ar;
	}

	/**
	 * A question's fields holding the audit's values. A dropdown comes as a select without Options
	 * whose one option is the chosen text (the app shows it read-only that way).
	 */
	static JSONArray CafsWithValues(StubServer s, JSONObject a, JSONObject q, JSONObject ans) throws Exception {
		JSONArray ar = new JSONArray();
		JSONArray cafs = q.getJSONArray("Cafs");
		JSONArray stored = ans.optJSONArray("Cafs");
		for (int i = 0; i < cafs.length(); i++) {
			JSONObject caf = new JSONObject(cafs.getJSONObject(i).toString());
			JSONObject value = null;
			for (int j = 0; stored != null && j < stored.length(); j++)
				if (stored.getJSONObject(j).getInt("ID") == caf.getInt("ID"))
					value = stored.getJSONObject(j);
			JSONArray adds = new JSONArray();
			String strType = caf.getString("Type");
			if (strType.equals("checkbox"))
				caf.put("Value", value == null ? "0" : value.getString("Value"));
			else if (!strType.equals("select"))
				caf.put("Value", value == null ? "" : value.getString("Value"));
			else {
				JSONArray options = caf.getJSONArray("Options");
				List<String> arTexts = new ArrayList<>();
				if (value != null && value.get("Value") instanceof JSONArray) {
					// oil rows: option indexes, the list's first entry being "Select"
					JSONArray idx = value.getJSONArray("Value");
					for (int j = 0; j < idx.length(); j++)
						if (idx.getInt(j) > 0 && idx.getInt(j) <= options.length())
							arTexts.add(options.getJSONObject(idx.getInt(j) - 1).getString("Option"));
					JSONArray liters = value.optJSONArray("Liters");
					String strKind = "oil_litters";
					JSONArray configs = caf.optJSONArray("Configs");
					for (int j = 0; configs != null && j < configs.length(); j++)
						if (configs.getJSONObject(j).getString("K").equals("check_kg"))
							strKind = "oil_kg";
					if (liters != null)
						adds.put(new JSONObject().put("Type", strKind).put("Value", liters.join(", ").replace("\"", "")));
				} else if (value != null) {
					for (String strCode : value.getString("Value").split(","))
						for (int j = 0; j < options.length(); j++)
							if (options.getJSONObject(j).optString("Code").equals(strCode.trim()))
								arTexts.add(options.getJSONObject(j).getString("Option"));
				}
				caf.remove("Options");
				caf.put("Value", String.join(", ", arTexts));
			}
			if (value != null && value.optString("Comment").length() > 0)
				adds.put(new JSONObject().put("Type", "comment").put("Value", value.getString("Comment")));
			for (JSONObject img : Images(a, 4))
				if (img.optInt("QuestionID") == q.getInt("ID") && img.optInt("CafID") == caf.getInt("ID"))
					adds.put(new JSONObject().put("Type", "photo").put("Value", s.Url() + img.getString("URL")));
			caf.put("Additions", adds);
			ar.put(caf);
		}
		return ar;
	}
}
