/*
 * Stand-in for the server's NFC tag requests, on the store of StubServer: the look-up of a scanned
 * tag, which decides its action from the stored tag and its activities, the registration of a new
 * tag, the tag list and sublocation fields kept for offline use, and the results the actions send.
 * A tag, in "tags": {"ID", "TagNumber" (the hex of the tag's id), "CustomerID", "ObjectID"?,
 *   "LocationID"?, "SublocationID"?, "TargetID"?, "AreaID"?, "TagType"?, "Label"?, "Notes"?,
 *   "NFCFields"?: [{K, V}], "AreaCafs"?: [{"<caf id>": "<code>"}], "FleetNumber"?, "RegistrationNumber"?,
 *   "VehicleDescription"?, "Action"? (none: the tag has no action), "Message"?, "GPSRequired"?: bool,
 *   "TaskListID"? (create_task), "TaskID"? (training_or_visit), "Questions"?: [str] (asked when an
 *   activity with questions ends)}
 * A scan of a tag with an action, in "tag_scans" (its ID is the action_result_id): {"ID", "TagID",
 *   "UserID", "Action", "Time", "Coordinates"?, "Weight"?; an activity: "Status": "start", "EndTime"?,
 *   "Answers"?}
 * A checklist, in "tag_task_lists": {"ID", "Name", "Items": [{text, child_id, parent_id, childs?}]}.
 * Results: "tag_task_results", "tag_visits", "caf_results" (with their "Images").
 * A sublocation's fields are the "Cafs" of a floor of an object's location.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class TagEndpoints {

	static void register(final StubServer s) {
		s.On("/get_tag_info", req -> {
			JSONObject u = AuthEndpoints.User(s, req);
			JSONObject t = s.Find("tags", "TagNumber", req.get("TagID", ""));
			JSONObject d = new JSONObject();
			if (t == null)
				return d.put("tag_exists", 0);
			d.put("tag_exists", 1).put("action_exists", t.has("Action") ? 1 : 0);
			if (!t.has("Action"))
				return d;
			d.put("gps_required", t.optBoolean("GPSRequired") ? 1 : 0);
			// a scan without the position its tag requires is not recorded
			if (t.optBoolean("GPSRequired") && req.get("Coordinates") == null)
				return d;
			d.put("tag_info", new JSONObject().put("NFCTagID", t.getInt("ID")).put("Label", t.opt("Label")).put("Notes", t.opt("Notes"))
					.put("FleetNumber", t.opt("FleetNumber")).put("RegistrationNumber", t.opt("RegistrationNumber"))
					.put("VehicleDescription", t.opt("VehicleDescription")).put("CustomerID", t.getInt("CustomerID"))
					.put("ObjectID", t.opt("ObjectID")).put("LocationID", t.opt("LocationID")).put("TargetID", t.opt("TargetID"))
					.put("AreaID", t.opt("AreaID")).put("AreaCafs", t.opt("AreaCafs")));
			d.put("NFCFields", t.has("NFCFields") ? t.getJSONArray("NFCFields") : new JSONArray());
			d.put("Time", AuditEndpoints.Now());
			JSONObject scan = OpenActivity(s, t);
			boolean bEnds = scan != null;
			if (bEnds) {
				// the activity started before ends with this scan, its questions asked as the tag's fields
				scan.put("EndTime", AuditEndpoints.Now());
				JSONArray questions = t.optJSONArray("Questions");
				if (questions != null) {
					JSONArray fields = new JSONArray();
					for (int i = 0; i < questions.length(); i++)
						fields.put(new JSONObject().put("K", questions.getString(i)).put("V", ""));
					d.put("NFCFields", fields);
				}
			} else {
				scan = new JSONObject().put("ID", s.NextId("tag_scans")).put("TagID", t.getInt("ID")).put("UserID", u.getInt("ID"))
						.put("Action", t.getString("Action")).put("Time", AuditEndpoints.Now()).put("Coordinates", req.get("Coordinates"));
				if (t.getString("Action").startsWith("register_action_start_end"))
					scan.put("Status", "start");
				s.Table("tag_scans").put(scan);
			}
			d.put("action", t.getString("Action")).put("action_result_id", scan.getInt("ID"));
			PutAction(s, t, d, bEnds);
			return d;
		});
		// a new tag, or a tag registered again, with what its registration chose; a tag placed at an
		// object starts that object's audit
		s.On("/send_tag_info", req -> {
			AuthEndpoints.User(s, req);
			int nCustomer = AuditEndpoints.Need(s, "customers", req.getInt("CustomerID"), "Unknown customer.").getInt("ID");
			JSONObject t = s.Find("tags", "TagNumber", req.get("TagID", ""));
			if (t == null) {
				t = new JSONObject().put("ID", s.NextId("tags")).put("TagNumber", req.get("TagID", ""));
				s.Table("tags").put(t);
			}
			t.put("CustomerID", nCustomer).put("TagType", req.get("TagType", "")).put("NFCFields", new JSONArray(req.get("NFCFields", "[]")))
					.put("AreaCafs", new JSONArray(req.get("areaCafs", "[]")));
			for (String strKey : new String[] { "ObjectID", "LocationID", "TargetID", "AreaID", "Action" })
				t.remove(strKey);
			int nObject = req.getInt("ObjectID", 0);
			if (nObject > 0) {
				AuditEndpoints.Need(s, "objects", nObject, "Unknown object.");
				t.put("ObjectID", nObject).put("Action", "create_audit");
			}
			for (String strKey : new String[] { "LocationID", "TargetID", "AreaID" })
				if (req.get(strKey) != null)
					t.put(strKey, req.getInt(strKey));
			for (String strKey : new String[] { "FleetNumber", "RegistrationNumber", "VehicleDescription", "Coordinates" })
				if (req.get(strKey) != null)
					t.put(strKey, req.get(strKey));
			return JSONObject.NULL;
		});

		// for offline use: the tags of the user's customers with the action their next scan has, and
		// the fields of their objects' sublocations
		s.On("/get_all_tags", req -> {
			JSONObject u = AuthEndpoints.User(s, req);
			JSONArray ar = new JSONArray();
			JSONArray customers = u.getJSONArray("Customers");
			for (int i = 0; i < customers.length(); i++)
				for (JSONObject t : s.Where("tags", "CustomerID", customers.getInt(i))) {
					if (!t.has("Action"))
						continue;
					JSONObject d = new JSONObject().put("TagNumber", t.getString("TagNumber")).put("NFCTagID", t.getInt("ID"))
							.put("CustomerID", t.getInt("CustomerID")).put("ObjectID", t.opt("ObjectID")).put("LocationID", t.opt("LocationID"))
							.put("SublocationID", t.opt("SublocationID")).put("Action", t.getString("Action"));
					// an activity's next scan ends it
					JSONObject open = OpenActivity(s, t);
					if (open != null)
						d.put("action_result_id", open.getInt("ID"));
					PutAction(s, t, d, open != null);
					ar.put(d);
				}
			return ar;
		});
		s.On("/get_all_user_cafs", req -> {
			JSONObject u = AuthEndpoints.User(s, req);
			JSONArray ar = new JSONArray();
			JSONArray customers = u.getJSONArray("Customers");
			for (int i = 0; i < customers.length(); i++)
				for (JSONObject o : s.Where("objects", "CustomerID", customers.getInt(i))) {
					JSONArray locations = o.optJSONArray("Locations");
					for (int j = 0; locations != null && j < locations.length(); j++) {
						JSONArray floors = locations.getJSONObject(j).optJSONArray("Floors");
						for (int k = 0; floors != null && k < floors.length(); k++)
							if (floors.getJSONObject(k).has("Cafs"))
								ar.put(new JSONObject().put("ID", floors.getJSONObject(k).getInt("ID")).put("Cafs", floors.getJSONObject(k).getJSONArray("Cafs")));
					}
				}
			return new JSONObject().put("SublocationCafs", ar);
		});

		// the results
		s.On("/save_nfc_caf_results", req -> {
			JSONObject u = AuthEndpoints.User(s, req);
			// the queue posts a result again when the answer to it was lost: a device's request id
			// names one result
			for (JSONObject r : s.Where("caf_results", "UserID", u.getInt("ID")))
				if (r.getInt("NFCRequestID") == req.getInt("NFCRequestID") && r.getString("AndroidID").equals(req.get("AndroidID", "")))
					return JSONObject.NULL;
			JSONObject r = new JSONObject().put("ID", s.NextId("caf_results")).put("UserID", u.getInt("ID"))
					.put("NFCRequestID", req.getInt("NFCRequestID")).put("AndroidID", req.get("AndroidID", "")).put("TagID", Tag(s, req.get("TagID")).getInt("ID"))
					.put("SublocationID", req.getInt("SublocationID")).put("ScanDate", req.get("ScanDate")).put("StartScanDate", req.get("StartScanDate"))
					.put("PreviousTagID", req.get("PreviousTagID") == null ? null : Tag(s, req.get("PreviousTagID")).getInt("ID"))
					.put("Cafs", new JSONArray(req.get("Cafs", "[]"))).put("Images", new JSONArray());
			s.Table("caf_results").put(r);
			return JSONObject.NULL;
		});
		s.On("/save_nfc_caf_result_image", req -> {
			// the queue posts a result's photos right behind it, so a photo belongs to the newest result
			JSONArray results = s.Table("caf_results");
			if (results.length() == 0 || req.files.get("Photo") == null)
				throw new StubServer.ApiError(3, "No result or no photo.");
			results.getJSONObject(results.length() - 1).getJSONArray("Images")
					.put(new JSONObject().put("CafID", req.getInt("CafID")).put("URL", "/files/" + req.files.get("Photo").getName()));
			return JSONObject.NULL;
		});
		s.On("/send_task_list", req -> {
			JSONObject u = s.Find("users", "ID", req.getInt("user_id"));
			if (u == null)
				throw new StubServer.ApiError(4, "Unknown user.");
			JSONObject r = new JSONObject().put("ID", s.NextId("tag_task_results")).put("TagID", Tag(s, req.get("TagID")).getInt("ID"))
					.put("UserID", u.getInt("ID")).put("TaskListID", AuditEndpoints.Need(s, "tag_task_lists", req.getInt("tasklist_id"), "Unknown checklist.").getInt("ID"))
					.put("Comment", req.get("comment", "")).put("Coordinates", req.get("Coordinates")).put("Time", AuditEndpoints.Now());
			// the items checked, by child_id
			JSONArray checked = new JSONArray();
			JSONArray results = new JSONArray(req.get("child_results", "[]"));
			for (int i = 0; i < results.length(); i++)
				if ("1".equals(results.getJSONObject(i).optString("value")))
					checked.put(results.getJSONObject(i).getInt("child_id"));
			r.put("Checked", checked);
			s.Table("tag_task_results").put(r);
			return JSONObject.NULL;
		});
		s.On("/send_bin_weight", req -> {
			AuthEndpoints.User(s, req);
			JSONObject scan = AuditEndpoints.Need(s, "tag_scans", req.getInt("ActionResultID"), "Unknown scan.");
			try {
				scan.put("Weight", Double.parseDouble(req.get("Weight", "")));
			} catch (NumberFormatException e) {
				throw new StubServer.ApiError(3, "The weight is not a number.");
			}
			return JSONObject.NULL;
		});
		s.On("/send_visit_or_audit", req -> {
			JSONObject u = AuthEndpoints.User(s, req);
			s.Table("tag_visits").put(new JSONObject().put("ID", s.NextId("tag_visits")).put("TagID", Tag(s, req.get("TagID")).getInt("ID"))
					.put("UserID", u.getInt("ID")).put("Kind", req.get("visit_or_audit", "")).put("ScanTime", req.get("ScanTime"))
					.put("Coordinates", req.get("Coordinates")));
			return JSONObject.NULL;
		});
		s.On("/send_questions_results", req -> {
			JSONObject scan = AuditEndpoints.Need(s, "tag_scans", req.getInt("action_result_id"), "Unknown activity.");
			if (scan.getInt("TagID") != Tag(s, req.get("tag_id")).getInt("ID") || scan.getInt("UserID") != req.getInt("user_id"))
				throw new StubServer.ApiError(4, "Not this tag's activity.");
			scan.put("Answers", new JSONArray(req.get("Data", "[]")));
			return JSONObject.NULL;
		});
	}

	/** The stored tag with this number. */
	static JSONObject Tag(StubServer s, String strNumber) throws Exception {
		JSONObject t = s.Find("tags", "TagNumber", strNumber);
		if (t == null)
			throw new StubServer.ApiError(4, "Unknown tag.");
		return t;
	}

	/** The tag's activity started and not ended yet, or null. */
	static JSONObject OpenActivity(StubServer s, JSONObject t) throws Exception {
		for (JSONObject scan : s.Where("tag_scans", "TagID", t.getInt("ID")))
			if ("start".equals(scan.optString("Status")) && !scan.has("EndTime"))
				return scan;
		return null;
	}

	/** The keys of the tag's action: where it is, its checklist or task, and an activity's status (bEnds: the scan ends it). */
	static void PutAction(StubServer s, JSONObject t, JSONObject d, boolean bEnds) throws Exception {
		d.put("message", t.has("Message") ? t.get("Message") : JSONObject.NULL)
				.put("customer_id", t.getInt("CustomerID")).put("object_id", t.optInt("ObjectID")).put("location_id", t.opt("LocationID"))
				.put("TaskID", t.opt("TaskID")).put("status", bEnds ? "end" : "start");
		if (t.has("TaskListID")) {
			JSONObject l = AuditEndpoints.Need(s, "tag_task_lists", t.getInt("TaskListID"), "Unknown checklist.");
			d.put("TaskList", new JSONObject().put("tasklist_name", l.getString("Name")).put("tasklist_id", l.getInt("ID")).put("tasklist_childs", l.getJSONArray("Items")));
		}
	}
}
