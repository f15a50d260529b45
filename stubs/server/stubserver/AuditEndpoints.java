/*
 * Stand-in for the server's object and audit requests, on the store of StubServer.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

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
	}
}
