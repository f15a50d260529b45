/*
 * Stand-in for the server's task requests (the user's tasks, one task with its fields, the users of
 * an object, the new-task form, new tasks with their photos, and status changes), on the store of
 * StubServer. A stored task:
 *   {"ID", "CustomerID", "ObjectID", "CreatedByUserID", "AssigneeUserID", "Status" (1 open,
 *    3 completed), "ForAudit" (1 = completed by an audit), "BatchNumber", "LocationID"?, "TargetID"?,
 *    "AreaID"?, "Values": {field name: value} (the task fields, Subject and DueDate among them),
 *    "Images": [url]}
 * The new-task form of a customer is its groups in "task_field_groups" ({"CustomerID", "Name",
 * "Hidden"?, "Fields": [task field]}); the users of an object are the users of its customer.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Each request handler reads or changes the shared JSON tables of StubServer, and the list and
 * single-task requests both build their reply with Task, which resolves the customer, object,
 * location, target and area names; the single-task reply also copies each field group of the
 * customer and fills in each field's Value by the field's Name, or by its ID when it has no Name.
 */
class TaskEndpoints {

	static final int STATUS_OPEN = 1;
	static final int STATUS_COMPLETED = 3;

	static void register(final StubServer s) {
		s.On("/get_all_user_tasks", req -> {
			int nUser = AuthEndpoints.User(s, req).getInt("ID");
			JSONArray ar = new JSONArray();
			JSONArray tasks = s.Table("tasks");
			for (int i = 0; i < tasks.length(); i++) {
				JSONObject t = tasks.getJSONObject(i);
				if (t.optInt("AssigneeUserID") == nUser || t.optInt("CreatedByUserID") == nUser)
					ar.put(Task(s, t));
			}
			return new JSONObject().put("tasks", ar);
		});
		s.On("/get_task_by_id", req -> {
			JSONObject t = s.Find("tasks", "ID", req.getInt("TaskID"));
			if (t == null)
				throw new StubServer.ApiError(4, "Unknown task.");
			JSONObject d = Task(s, t);
			JSONObject values = t.optJSONObject("Values");
			JSONArray groups = new JSONArray();
			for (JSONObject g : s.Where("task_field_groups", "CustomerID", t.getInt("CustomerID"))) {
				JSONObject group = new JSONObject(g.toString());
				JSONArray fields = group.getJSONArray("Fields");
				for (int i = 0; i < fields.length(); i++) {
					JSONObject f = fields.getJSONObject(i);
					String strName = f.has("Name") ? f.getString("Name") : "" + f.optInt("ID");
					if (values != null && values.has(strName))
						f.put("Value", values.getString(strName));
				}
				groups.put(group);
			}
			return d.put("Groups", groups);
		});
		s.On("/get_object_users", req -> {
			JSONObject o = s.Find("objects", "ID", req.getInt("ObjectID"));
			if (o == null)
				throw new StubServer.ApiError(4, "Unknown object.");
			JSONArray ar = new JSONArray();
			JSONArray users = s.Table("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				JSONArray customers = u.optJSONArray("Customers");
				for (int j = 0; customers != null && j < customers.length(); j++)
					if (customers.getInt(j) == o.getInt("CustomerID"))
						ar.put(new JSONObject().put("ID", u.getInt("ID")).put("Name", u.optString("Name", u.getString("Username"))));
			}
			return ar;
		});
		s.On("/get_task_fields", req -> {
			int nCustomer = req.getInt("CustomerID");
			if (s.Find("customers", "ID", nCustomer) == null)
				throw new StubServer.ApiError(4, "Unknown customer.");
			JSONArray ar = new JSONArray();
			for (JSONObject g : s.Where("task_field_groups", "CustomerID", nCustomer))
				ar.put(g);
			return ar;
		});
		s.On("/add_new_task", req -> {
			JSONObject u = s.Find("users", "ID", req.getInt("CreatedBy"));
			if (u == null)
				throw new StubServer.ApiError(4, "Unknown user.");
			JSONObject o = s.Find("objects", "ID", req.getInt("ObjectID"));
			if (o == null || o.getInt("CustomerID") != req.getInt("CustomerID"))
				throw new StubServer.ApiError(4, "Unknown object.");
			JSONObject t = new JSONObject();
			t.put("ID", s.NextId("tasks"));
			t.put("CustomerID", o.getInt("CustomerID"));
			t.put("ObjectID", o.getInt("ID"));
			t.put("CreatedByUserID", u.getInt("ID"));
			t.put("AssigneeUserID", req.getInt("AssigneeUserID", u.getInt("ID")));
			t.put("Status", STATUS_OPEN);
			t.put("ForAudit", 0);
			t.put("BatchNumber", 0);
			// the target and area as the form's target/area dropdown posts them; 0 = none chosen
			if (req.getInt("TargetID", 0) > 0)
				t.put("TargetID", req.getInt("TargetID"));
			if (req.getInt("AreaID", 0) > 0)
				t.put("AreaID", req.getInt("AreaID"));
			JSONObject values = new JSONObject();
			JSONArray custom = new JSONArray(req.get("CustomFields", "[]"));
			for (int i = 0; i < custom.length(); i++)
				values.put(custom.getJSONObject(i).getString("K"), custom.getJSONObject(i).optString("V"));
			t.put("Values", values);
			t.put("Images", new JSONArray());
			s.Table("tasks").put(t);
			return new JSONObject().put("TaskID", t.getInt("ID"));
		});
		s.On("/send_task_image", req -> {
			JSONObject t = s.Find("tasks", "ID", req.getInt("TaskID"));
			if (t == null)
				throw new StubServer.ApiError(4, "Unknown task.");
			if (req.files.get("Picture") == null)
				throw new StubServer.ApiError(3, "Missing field Picture");
			t.getJSONArray("Images").put(s.FileUrl(req.files.get("Picture")));
			return JSONObject.NULL;
		});
		s.On("/mark_task", req -> {
			AuthEndpoints.User(s, req);
			JSONObject t = s.Find("tasks", "ID", req.getInt("TaskID"));
			if (t == null)
				throw new StubServer.ApiError(4, "Unknown task.");
			t.put("Status", req.getInt("NewStatus"));
			return JSONObject.NULL;
		});
	}

	/** A task as the app reads it (TaskInfo.LoadData). */
	static JSONObject Task(StubServer s, JSONObject t) throws Exception {
		JSONObject values = t.optJSONObject("Values");
		if (values == null)
			values = new JSONObject();
		JSONObject c = s.Find("customers", "ID", t.getInt("CustomerID"));
		JSONObject o = s.Find("objects", "ID", t.getInt("ObjectID"));
		JSONObject u = s.Find("users", "ID", t.optInt("CreatedByUserID"));
		JSONObject d = new JSONObject();
		d.put("ID", t.getInt("ID"));
		d.put("Subject", values.optString("Subject"));
		d.put("DueDate", values.optString("DueDate"));
		d.put("Completed", t.optInt("Status") == STATUS_COMPLETED ? 1 : 0);
		d.put("ForAudit", t.optInt("ForAudit"));
		d.put("BatchNumber", t.optInt("BatchNumber"));
		d.put("AssigneeUserID", t.optInt("AssigneeUserID"));
		d.put("CustomerID", t.getInt("CustomerID"));
		d.put("ObjectID", t.getInt("ObjectID"));
		d.put("CreatedBy", u == null ? "" : u.optString("Name", u.getString("Username")));
		d.put("Customer", c == null ? "" : c.getString("Name"));
		d.put("Object", o == null ? "" : o.getString("Name"));
		d.put("Location", o == null ? "" : Name(o.optJSONArray("Locations"), t.opt("LocationID")));
		d.put("Target", c == null ? "" : Name(c.optJSONArray("MultiTargets"), t.opt("TargetID")));
		String strArea = "";
		JSONArray targets = o == null ? null : o.optJSONArray("RiskAreas");
		for (int i = 0; targets != null && i < targets.length() && strArea.isEmpty(); i++)
			strArea = Name(targets.getJSONObject(i).optJSONArray("Areas"), t.opt("AreaID"));
		d.put("Area", strArea);
		d.put("Images", t.optJSONArray("Images") == null ? new JSONArray() : t.getJSONArray("Images"));
		return d;
	}

	/** The Name of the entry of ar whose ID is id, else "". */
	static String Name(JSONArray ar, Object id) throws Exception {
		for (int i = 0; ar != null && id != null && i < ar.length(); i++)
			if (String.valueOf(ar.getJSONObject(i).get("ID")).equals(String.valueOf(id)))
				return ar.getJSONObject(i).getString("Name");
		return "";
	}
}
