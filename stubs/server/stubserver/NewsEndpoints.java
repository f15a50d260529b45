/*
 * Stand-in for the server's news, support ticket and app version requests, on the store of
 * StubServer: the news of the user's customers, the tickets users send, and the version code of
 * the newest app build (the store's "settings").
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class NewsEndpoints {

	static void register(final StubServer s) {
		s.On("/get_news", req -> {
			JSONArray ids = AuthEndpoints.User(s, req).getJSONArray("Customers");
			List<JSONObject> arNews = new ArrayList<>();
			for (int i = 0; i < ids.length(); i++)
				arNews.addAll(s.Where("news", "CustomerID", ids.getInt(i)));
			// newest first
			arNews.sort((a, b) -> b.optString("Date").compareTo(a.optString("Date")));
			JSONArray items = new JSONArray();
			for (JSONObject n : arNews)
				items.put(new JSONObject().put("ID", n.getInt("ID")).put("Title", n.getString("Title"))
						.put("Text", n.getString("Text")).put("Date", n.getString("Date")));
			return new JSONObject().put("items", items);
		});
		s.On("/create_support_ticket", req -> {
			JSONObject u = AuthEndpoints.User(s, req);
			String strSubject = req.get("Subject", "").trim();
			String strMessage = req.get("Message", "").trim();
			if (strSubject.isEmpty() || strMessage.isEmpty())
				throw new StubServer.ApiError(3, "A ticket needs a subject and a message.");
			JSONObject t = new JSONObject();
			t.put("ID", s.NextId("support_tickets"));
			t.put("UserID", u.getInt("ID"));
			t.put("Subject", strSubject);
			t.put("Message", strMessage);
			t.put("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			s.Table("support_tickets").put(t);
			return new JSONObject().put("ID", t.getInt("ID"));
		});
		// read beside Data, at the top of the reply
		s.On("/get_version", req -> new StubServer.Reply(JSONObject.NULL).put("VersionCode", s.store.getJSONObject("settings").getInt("VersionCode")));
	}
}
