/*
 * Stand-in for the server's QR and bin requests (bin scans with their photos and confirmation, the
 * day's bins report, and the details of a scanned location), on the store of StubServer.
 * A bin: {"ID" (the number its QR code carries), "CustomerID", "Name"}. A stored scan, in "bin_scans":
 *   {"ID", "BinID", "UserID", "Mark" (1 checked, 0 rejected), "RemedialAction"?, "Comment"?,
 *    "Date": "yyyy-MM-dd HH:mm:ss", "Images": [url], "Confirmed": bool}
 * A location is an entry of an object's "Locations" ({"ID", "Name", "Details"?: [{"key", "value"}]}).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class BinEndpoints {

	static void register(final StubServer s) {
		s.On("/send_bin_audit", req -> {
			JSONObject d = new JSONObject(req.get("Data", "{}"));
			if (s.Find("users", "ID", d.optInt("UserID")) == null)
				throw new StubServer.ApiError(4, "Unknown user.");
			if (s.Find("bins", "ID", d.optInt("BinNumber")) == null)
				throw new StubServer.ApiError(4, "Unknown bin.");
			JSONObject scan = new JSONObject();
			scan.put("ID", s.NextId("bin_scans"));
			scan.put("BinID", d.getInt("BinNumber"));
			scan.put("UserID", d.getInt("UserID"));
			scan.put("Mark", d.getInt("Mark"));
			if (d.has("RemedialAction"))
				scan.put("RemedialAction", d.getString("RemedialAction"));
			if (d.has("Comment"))
				scan.put("Comment", d.getString("Comment"));
			scan.put("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			scan.put("Images", new JSONArray());
			scan.put("Confirmed", false);
			s.Table("bin_scans").put(scan);
			return new JSONObject().put("ScanID", scan.getInt("ID"));
		});
		s.On("/send_bin_image", req -> {
			JSONObject scan = Scan(s, req);
			if (req.files.get("Picture") == null)
				throw new StubServer.ApiError(3, "Missing field Picture");
			scan.getJSONArray("Images").put(s.FileUrl(req.files.get("Picture")));
			return JSONObject.NULL;
		});
		s.On("/confirm_bin_audit", req -> {
			Scan(s, req).put("Confirmed", true);
			return JSONObject.NULL;
		});
		// each bin of the customer with the hour of each of its scans on Date (yyyy-MM-dd)
		s.On("/get_bins_report", req -> {
			AuthEndpoints.User(s, req);
			String strDate = req.get("Date", "") + " ";
			JSONArray ar = new JSONArray();
			for (JSONObject bin : s.Where("bins", "CustomerID", req.getInt("CustomerID"))) {
				JSONArray hours = new JSONArray();
				for (JSONObject scan : s.Where("bin_scans", "BinID", bin.getInt("ID")))
					if (scan.getString("Date").startsWith(strDate))
						hours.put(Integer.parseInt(scan.getString("Date").substring(11, 13)));
				ar.put(new JSONObject().put("BinID", bin.getInt("ID")).put("Hours", hours));
			}
			return ar;
		});
		// the location's site and name, then its stored details
		s.On("/get_location_info", req -> {
			AuthEndpoints.User(s, req);
			int nLocation = req.getInt("LocationID");
			JSONArray objects = s.Table("objects");
			for (int i = 0; i < objects.length(); i++) {
				JSONObject o = objects.getJSONObject(i);
				JSONArray locations = o.optJSONArray("Locations");
				for (int j = 0; locations != null && j < locations.length(); j++) {
					JSONObject l = locations.getJSONObject(j);
					if (l.getInt("ID") != nLocation)
						continue;
					JSONArray view = new JSONArray();
					view.put(new JSONObject().put("key", "Site").put("value", o.getString("Name")));
					view.put(new JSONObject().put("key", "Location").put("value", l.getString("Name")));
					JSONArray details = l.optJSONArray("Details");
					for (int k = 0; details != null && k < details.length(); k++)
						view.put(details.getJSONObject(k));
					return new JSONObject().put("ViewData", view);
				}
			}
			throw new StubServer.ApiError(4, "Unknown location.");
		});
	}

	/** The stored scan a request names with ScanID. */
	static JSONObject Scan(StubServer s, StubServer.Request req) throws Exception {
		JSONObject scan = s.Find("bin_scans", "ID", req.getInt("ScanID"));
		if (scan == null)
			throw new StubServer.ApiError(4, "Unknown scan.");
		return scan;
	}
}
