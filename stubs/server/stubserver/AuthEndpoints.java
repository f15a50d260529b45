/*
 * Stand-in for the server's user requests: log-in, the customer list, password recovery and the
 * error reports, on the store of StubServer.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

class AuthEndpoints {

	static void register(final StubServer s) {
		s.On("/login", req -> {
			JSONObject u = s.Find("users", "Username", req.get("Username", ""));
			if (u == null || !u.getString("Password").equals(req.get("Password")))
				throw new StubServer.ApiError(2, "Wrong user name or password.");
			JSONObject d = new JSONObject();
			d.put("ID", u.getInt("ID"));
			// A random UUID fills the JWT field here, not a JSON Web Token in the standard's
			// dot-separated header, payload and signature form, so nothing can decode or verify
			// it. The same value goes into the session cookie, and the refresh token is an
			// unrelated UUID.
			d.put("JWT", UUID.randomUUID().toString());
			d.put("RefreshToken", UUID.randomUUID().toString());
			d.put("Role", u.optInt("Role"));
			d.put("EnableBinScanning", u.optInt("EnableBinScanning"));
			d.put("AllowedAuditTypes", u.optInt("AllowedAuditTypes"));
			d.put("LastAuditRequestID", u.optInt("LastAuditRequestID"));
			d.put("LastNFCRequestID", u.optInt("LastNFCRequestID"));
			d.put("Email", u.optString("Email"));
			for (String strKey : new String[] { "UserConfigs", "SystemConfigs", "EnabledSubSystems", "WSAddress" })
				if (u.has(strKey))
					d.put(strKey, u.get(strKey));
			return new StubServer.Reply(d).header("Set-Cookie", "session=" + d.getString("JWT"));
		});
		s.On("/get_clients", req -> {
			JSONObject u = User(s, req);
			JSONArray ar = new JSONArray();
			int nOnly = req.getInt("CustomerID", -1);
			JSONArray ids = u.getJSONArray("Customers");
			for (int i = 0; i < ids.length(); i++) {
				if (nOnly != -1 && nOnly != ids.getInt(i))
					continue;
				ar.put(s.Find("customers", "ID", ids.getInt(i)));
			}
			return ar;
		});
		s.On("/forgotten_pass_1", req -> {
			JSONObject u = s.Find("users", "Username", req.get("Username", ""));
			if (u == null)
				throw new StubServer.ApiError(4, "Unknown user name.");
			String strToken = UUID.randomUUID().toString().substring(0, 6);
			// the code goes to the user's e-mail
			s.Table("mails").put(new JSONObject().put("To", u.optString("Email")).put("Token", strToken));
			return new JSONObject().put("Token", strToken).put("UserID", u.getInt("ID"));
		});
		s.On("/forgotten_pass_2", req -> {
			JSONObject u = s.Find("users", "ID", req.getInt("UserID"));
			if (u == null)
				throw new StubServer.ApiError(4, "Unknown user.");
			u.put("Password", req.get("Password"));
			return JSONObject.NULL;
		});
		s.On("/report_error", req -> {
			JSONObject e = new JSONObject();
			for (String strKey : req.fields.keySet())
				e.put(strKey, req.get(strKey));
			s.Table("errors").put(e);
			return JSONObject.NULL;
		});
	}

	/** The user a request names with UserID. */
	static JSONObject User(StubServer s, StubServer.Request req) throws Exception {
		JSONObject u = s.Find("users", "ID", req.getInt("UserID"));
		if (u == null)
			throw new StubServer.ApiError(4, "Unknown user.");
		return u;
	}
}
