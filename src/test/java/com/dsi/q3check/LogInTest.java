/*
 * Drives the main activity through log-in, password recovery, customer sync, the sub-system
 * hand-off, offline log-in and error reporting against a local stub server. Each test types and
 * clicks by visible text, then checks the page shown, the texts on screen, activity state, or the
 * rows the stub server stored. Tests that stop the server assign a newly started one to the server
 * field before they end, so the field never holds a stopped server afterwards.
 */
package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dsi.q3check.webview.WebViewActivity;

import URLS.URLS_2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LogInTest extends AppTestBase {

	@Test
	public void startShowsTheLogInScreen() {
		// Nothing has been clicked yet, so this checks the state the test starts in: the log-in
		// page with both of its actions visible.
		assertEquals(MainActivity.Pages.PAGE_LOGIN, activity.CurrPage);
		assertTrue(shows("Log in"));
		assertTrue(shows("Forgotten password"));
	}

	@Test
	public void logInListsTheUsersCustomers() throws Exception {
		logIn("auditor", "secret");
		assertEquals(MainActivity.Pages.PAGE_CLIENTS, activity.CurrPage);
		assertTrue(shows("Northfield Offices"));
		assertTrue(shows("Riverside Retail"));
		// The user id and the first client's config map come from the log-in; the label key is
		// expected in the first client's config.
		assertEquals(1, activity.objServer.nUserId);
		assertEquals("Self audit", activity.objServer.arClients[0].mapClientConfig.get("performed_by_self_label"));
	}

	@Test
	public void wrongPasswordShowsTheServersTextAndStays() throws Exception {
		logIn("auditor", "wrong");
		assertTrue(shows("Wrong user name or password."));
		assertEquals(MainActivity.Pages.PAGE_LOGIN, activity.CurrPage);
		// No customer name may appear, which shows that the refused log-in loaded no client list.
		assertFalse(shows("Northfield Offices"));
	}

	@Test
	public void subSystemsOpenInTheWebView() throws Exception {
		logIn("portal", "secret");
		assertEquals(MainActivity.Pages.PAGE_SUBSYSTEMS, activity.CurrPage);
		click("Reports portal");
		// getNextStartedActivity takes the intent the click asked for. The URL and cookies are not
		// read from that intent but from the static Globals.subSystem, so they are checked there.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://localhost/portal", Globals.subSystem.strURL);
		assertTrue(Globals.subSystem.arCookies.get(0).startsWith("session="));
	}

	@Test
	public void forgottenPasswordSetsANewOne() throws Exception {
		click("Forgotten password");
		type("User name", "auditor");
		click("Send");
		// The stub server keeps every sent mail in its store. The last one holds the token just
		// issued, and the test types it back as the user would.
		JSONArray mails = server.store.getJSONArray("mails");
		String strCode = mails.getJSONObject(mails.length() - 1).getString("Token");
		type("Code from the e-mail", strCode);
		type("New password", "newer");
		click("Save");
		assertTrue(shows("Your password has been changed."));
		click("OK");
		logIn("auditor", "newer");
		assertEquals(MainActivity.Pages.PAGE_CLIENTS, activity.CurrPage);
	}

	@Test
	public void recoveryRejectsAnUnknownUserAndAWrongCode() throws Exception {
		click("Forgotten password");
		type("User name", "nobody");
		click("Send");
		assertTrue(shows("Unknown user name."));
		click("OK");
		click("Forgotten password");
		type("User name", "auditor");
		click("Send");
		type("Code from the e-mail", "000000x");
		type("New password", "newer");
		click("Save");
		assertTrue(shows("The code is not the one sent to you."));
		assertEquals("secret", server.Find("users", "ID", 1).getString("Password"));
	}

	@Test
	public void accentedTextShowsAsWritten() throws Exception {
		// The seed rows are edited before log-in, so the accented names pass through the customer,
		// news and question replies. Each name is then checked on the page where it first appears.
		server.Find("customers", "ID", 1).put("Name", "Lantern Cafés");
		server.Find("news", "ID", 1).put("Title", "Kühlraum inspection");
		server.Find("questions", "ID", 1001).put("Text", "Café menu");
		logIn("auditor", "secret");
		assertTrue(shows("Lantern Cafés"));
		click("News");
		assertTrue(shows("Kühlraum inspection"));
		// Back returns from the news page to the customer list, so the renamed customer can be
		// opened.
		activity.onBackPressed();
		click("Lantern Cafés");
		clickItem("Depot");
		click("New audit");
		assertTrue(shows("Café menu"));
	}

	@Test
	public void syncReloadsTheCustomers() throws Exception {
		logIn("auditor", "secret");
		// The new customer is added to the store and to user 1's Customers only after log-in, so
		// only the Sync click can bring it to the screen.
		server.store.getJSONArray("customers").put(new JSONObject("{\"ID\":9,\"Name\":\"Canal Works\",\"Type\":1}"));
		server.Find("users", "ID", 1).getJSONArray("Customers").put(9);
		click("Sync");
		assertTrue(shows("Canal Works"));
	}

	@Test
	public void getClientReloadsTheActiveCustomersConfig() throws Exception {
		logIn("auditor", "secret");
		click("Riverside Retail");
		assertEquals(MainActivity.Pages.PAGE_OBJECTS, activity.CurrPage);
		// The entry added to customer 2 has only a key, yet the map is expected to hold "1" for
		// it. Refresh must reload only the active customer, so index 1 gains the key and index 0
		// does not.
		server.Find("customers", "ID", 2).getJSONArray("Config").put(new JSONObject("{\"key\":\"comments_dash\"}"));
		click("Refresh");
		assertTrue(activity.objServer.isResultOK());
		assertEquals("1", activity.objServer.arClients[1].mapClientConfig.get("comments_dash"));
		assertNull(activity.objServer.arClients[0].mapClientConfig.get("comments_dash"));
	}

	@Test
	public void offlineDataServesTheLogInWhenTheServerIsGone() throws Exception {
		// With the system type set to AGSOne, the first, online log-in leaves data that serves the
		// later log-ins once the server is stopped. Offline, a wrong password must still be
		// refused.
		URLS_2.SystemType = Globals.eSystemTypes.AGSOne;
		logIn("offline", "secret");
		assertTrue(shows("Northfield Offices"));
		activity.onBackPressed();
		server.Stop();
		logIn("offline", "wrong");
		assertEquals(MainActivity.Pages.PAGE_LOGIN, activity.CurrPage);
		logIn("offline", "secret");
		assertEquals(MainActivity.Pages.PAGE_CLIENTS, activity.CurrPage);
		assertTrue(shows("Northfield Offices"));
		assertEquals(3, activity.objServer.nUserId);
		// A fresh server replaces the stopped one before the test ends.
		server = StubServer();
	}

	@Test
	public void aNewLogInStartsWithoutThePreviousUsersConfigsOfflineDataAndChat() throws Exception {
		URLS_2.SystemType = Globals.eSystemTypes.AGSOne;
		// User 3 is given a chat address, so the test can check that a later log-in by another
		// user starts without it, and without the offline_mode key.
		server.Find("users", "ID", 3).put("WSAddress", "ws://localhost:1");
		logIn("offline", "secret");
		activity.onBackPressed();
		logIn("auditor", "secret");
		assertFalse(activity.objServer.mapUserConfig.containsKey("offline_mode"));
		assertNull(activity.objServer.WSAddress);
		assertEquals(1, server.Received("/get_all_tags").size());
		activity.onBackPressed();
		// With the server gone, the auditor must stay on the log-in page: the offline user's data
		// must not let a different user in.
		server.Stop();
		logIn("auditor", "secret");
		assertEquals(MainActivity.Pages.PAGE_LOGIN, activity.CurrPage);
		server = StubServer();
	}

	/**
	 * Starts a replacement stub server. The tests that stop the shared server assign the result
	 * back to the server field.
	 */
	private stubserver.StubServer StubServer() throws Exception {
		return stubserver.StubServer.Start(0);
	}

	@Test
	public void errorsAreReported() throws Exception {
		logIn("auditor", "secret");
		activity.objServer.SendError("Screen X", new IllegalStateException("boom"));
		// waitIdle lets pending work run before the store is read. UserID is expected as the
		// string "1" of the logged-in auditor.
		waitIdle();
		JSONObject e = server.store.getJSONArray("errors").getJSONObject(0);
		assertEquals("Screen X", e.getString("ErrorString"));
		assertTrue(e.getString("ErrorDescription").contains("boom"));
		assertEquals("1", e.getString("UserID"));
	}

	@Test
	public void aReplyThatIsNotJsonIsReported() throws Exception {
		logIn("auditor", "secret");
		// The next /get_clients reply becomes an HTML page. It is expected to be reported with the
		// path plus "doctype error." as its text and the page's exception text in its description.
		server.AnswerRawOnce("/get_clients", "<html><span id=\"plain-exception\">NullReference in GetClients</span></html>");
		click("Sync");
		JSONObject e = server.store.getJSONArray("errors").getJSONObject(0);
		assertEquals("/get_clients doctype error.", e.getString("ErrorString"));
		assertTrue(e.getString("ErrorDescription").contains("NullReference in GetClients"));
		// optString with a null fallback returns null only when Version is absent, so this checks
		// that the report carries a version.
		assertNotNull(e.optString("Version", null));
	}
}
