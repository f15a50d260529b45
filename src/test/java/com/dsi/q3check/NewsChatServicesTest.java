/*
 * Covers the news list, support tickets, the live chat over a WebSocket, and the background work
 * started beside the screens: the queued-packet comm service, the version check, the boot receiver
 * and the beacon alarm. Services are built with Robolectric ServiceControllers and collected in
 * arServices, so the @After method can destroy them along with the shared socket manager and the
 * chat server; nothing started here then carries over to the next test. waitFor polls by idling
 * the main looper until work done on other threads shows up on screen or in the stub server's
 * store.
 */
package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.dsi.q3check.communication.AuditFIFO;
import com.dsi.q3check.communication.BackgroundCommService;
import com.dsi.q3check.communication.Beacons.BackgroundBeaconService;
import com.dsi.q3check.communication.CommPacket;
import com.dsi.q3check.communication.HttpData;
import com.dsi.q3check.communication.Misc.VersionControl;
import com.dsi.q3check.custom.AlarmReceiver;

import URLS.URLS_2;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.ChatServer;

/** News, support tickets, chat, and the services and receivers that run beside the screens. */
public class NewsChatServicesTest extends AppTestBase {

	/**
	 * The action the app puts on its start of both services, as the boot and beacon tests assert.
	 */
	private static final String START_ACTION = "com.tests.action.startforeground";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller built here is added to this list, so stopAll can destroy it.
	 */
	private final List<ServiceController<?>> arServices = new ArrayList<>();
	/**
	 * Set only by openChat. It stays null in tests without a chat, which is why stopAll checks it.
	 */
	private ChatServer chat;

	@After
	public void stopAll() throws Exception {
		for (ServiceController<?> sc : arServices)
			sc.destroy();
		// Globals.socketManager is static, so an open connection would otherwise outlive the test.
		if (Globals.socketManager != null)
			Globals.socketManager.Close();
		if (chat != null)
			chat.Stop();
	}

	// news and support

	@Test
	public void newsListsTheNewsOfTheUsersCustomersNewestFirst() throws Exception {
		// The row belongs to customer 9, which is not among the auditor's customers, so the list
		// must leave it out.
		server.Table("news").put(new JSONObject("{\"ID\":3,\"CustomerID\":9,\"Title\":\"Not ours\",\"Text\":\"-\",\"Date\":\"2026-07-30 10:00:00\"}"));
		logIn("auditor", "secret");
		click("News");
		assertEquals(MainActivity.Pages.PAGE_NEWS, activity.CurrPage);
		List<String> t = texts();
		// indexOf returns -1 for a missing text, so the first check also proves that "Store refit"
		// is shown. Its coming before the other title is the newest-first order.
		assertTrue(t.indexOf("Store refit") >= 0 && t.indexOf("Store refit") < t.indexOf("New fire door checks"));
		assertTrue(shows("The High Street Store is closed for a refit until 10 August."));
		assertTrue(shows("2026-07-28 14:30:00"));
		assertFalse(shows("Not ours"));
	}

	@Test
	public void aNewsItemThatFailsToLoadIsReportedAsAFailure() throws Exception {
		// The reply's only item has no Text. The app is expected to show the error message and
		// stay on the customer list instead of opening the news page.
		server.AnswerRawOnce("/get_news", "{\"Status\":{\"Error\":0},\"Data\":{\"items\":[{\"ID\":3,\"Title\":\"No text\",\"Date\":\"2026-07-30 10:00:00\"}]}}");
		logIn("auditor", "secret");
		click("News");
		assertTrue(shows("Object cannot be null"));
		assertEquals(MainActivity.Pages.PAGE_CLIENTS, activity.CurrPage);
	}

	@Test
	public void aSupportTicketIsKeptAndAnEmptyOneRefused() throws Exception {
		logIn("auditor", "secret");
		click("Support");
		// Send with both fields empty must be refused. The later length of 1 proves no empty
		// ticket was stored.
		click("Send");
		assertTrue(shows("A ticket needs a subject and a message."));
		click("OK");
		assertEquals(MainActivity.Pages.PAGE_SUPPORT, activity.CurrPage);
		type("Subject", "Scanner");
		type("Message", "The QR scanner does not start.");
		click("Send");
		assertTrue(shows("Your ticket has been sent."));
		JSONArray tickets = server.store.getJSONArray("support_tickets");
		assertEquals(1, tickets.length());
		assertEquals("Scanner", tickets.getJSONObject(0).getString("Subject"));
		assertEquals("The QR scanner does not start.", tickets.getJSONObject(0).getString("Message"));
		assertEquals(1, tickets.getJSONObject(0).getInt("UserID"));
	}

	// chat

	@Test
	public void chatShowsTheHistorySendsAndShowsAnotherUsersMessages() throws Exception {
		openChat();
		// A history entry is shown as sender, text and time joined by CRLF.
		assertTrue(shows("portal\r\nThe Depot keys are at reception.\r\n2026-07-31 08:15:00"));
		type("Type a message", "On my way");
		click("Send");
		// the server sends it back; the user's own is shown without the sender's name
		waitFor(() -> showsStart("On my way\r\n"));

		// A second WebSocket client plays another user. Its callbacks do nothing because it only
		// sends.
		WebSocketClient other = new WebSocketClient(URI.create(chat.Url())) {
			@Override
			public void onOpen(ServerHandshake h) {
			}
			@Override
			public void onMessage(String strFrame) {
			}
			@Override
			public void onClose(int nCode, String strReason, boolean bRemote) {
			}
			@Override
			public void onError(Exception ex) {
			}
		};
		assertTrue(other.connectBlocking(10, TimeUnit.SECONDS));
		// two messages that both reach the app before its main thread runs again
		int nChat = server.store.getJSONArray("chat").length();
		other.send("{\"Type\":\"message\",\"UserID\":2,\"UserName\":\"portal\",\"Text\":\"Thanks\"}");
		other.send("{\"Type\":\"message\",\"UserID\":2,\"UserName\":\"portal\",\"Text\":\"See you\"}");
		while (server.store.getJSONArray("chat").length() < nChat + 2)
			Thread.sleep(20);
		Thread.sleep(500);
		waitFor(() -> showsStart("portal\r\nThanks\r\n") && showsStart("portal\r\nSee you\r\n"));
		other.close();
	}

	@Test
	public void anEmptyChatMessageIsNotSent() throws Exception {
		openChat();
		click("Send");
		type("Type a message", "Second");
		click("Send");
		waitFor(() -> showsStart("Second\r\n"));
		// The one seeded history message plus "Second" gives 2 rows. An empty message stored by
		// the first Send would raise the count.
		assertEquals(2, server.store.getJSONArray("chat").length());
	}

	private void openChat() throws Exception {
		// The chat server shares the stub server's store. Its address is written into user 1's row
		// before log-in, so the log-in hands it to the app.
		chat = ChatServer.Start(server, 0);
		server.Find("users", "ID", 1).put("WSAddress", chat.Url());
		logIn("auditor", "secret");
		click("Chat");
		waitFor(() -> showsStart("portal\r\nThe Depot keys"));
	}

	// the background services

	@Test
	public void theCommServiceSendsTheQueueInOrderAndKeepsARefusedPacket() throws Exception {
		logIn("auditor", "secret");
		// The service must already run before the save, because the save is what wakes it.
		Run(BackgroundCommService.class, Started(BackgroundCommService.class));
		// a save wakes the service
		AuditFIFO.SaveToFile(new ArrayList<>(Arrays.asList(Packet("/report_error", "first"), Packet("/create_support_ticket", "refused"), Packet("/report_error", "third"))), true);
		waitFor(() -> server.Received("/create_support_ticket").size() > 0);
		JSONArray errors = server.store.getJSONArray("errors");
		assertEquals(1, errors.length());
		assertEquals("first", errors.getJSONObject(0).getString("ErrorString"));
		// Two packets remain, the refused one first. Delivery therefore stops at a refusal instead
		// of skipping past it.
		ArrayList<CommPacket> arLeft = AuditFIFO.ReadFromFile();
		assertEquals(2, arLeft.size());
		assertTrue(arLeft.get(0).strURL.endsWith("/create_support_ticket"));
	}

	@Test
	public void aNewerVersionIsNotifiedAndAskedForOnce() throws Exception {
		// A VersionCode of 2 is above the installed version, which equals the seed's, so the check
		// must post a notice.
		server.store.getJSONObject("settings").put("VersionCode", 2);
		// started at boot, in a process where no activity has run Globals.Init
		Globals.CHANNEL_ID = null;
		// The boot broadcast asks for the comm service. Run then executes that start as Android
		// would.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Run(BackgroundCommService.class, Started(BackgroundCommService.class));
		waitFor(() -> Globals.bShowVersionDialog);
		// The notice is looked up by the id the app posts it under. Its tap intent is expected to
		// open this package's store page.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(110999);
		assertEquals("A new version is available", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("market://details?id=com.dsi.q3check", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		// the next page shown brings the notice, once
		logIn("auditor", "secret");
		assertTrue(shows("A new version is available. Please, update your app."));
		click("OK");
		// After OK and one more page change, the notice must not return: it is shown once per
		// raised flag.
		activity.onBackPressed();
		assertFalse(shows("A new version is available. Please, update your app."));
	}

	@Test
	public void aVersionNotAboveTheInstalledOnePostsNothing() throws Exception {
		// the seed's version is the manifest's
		ServiceController<BackgroundCommService> sc = Robolectric.buildService(BackgroundCommService.class);
		arServices.add(sc);
		// Update is called directly on a service that is created but not started, so only the
		// version request runs.
		new VersionControl().Update(sc.create().get());
		assertEquals(1, server.Received("/get_version").size());
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(110999));
		assertFalse(Globals.bShowVersionDialog);
	}

	@Test
	public void bootStartsBothServices() {
		// Earlier starts are cleared, so the list holds only what the boot broadcast asked for, in
		// order: the comm service, then the beacon service.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(2, started.size());
		assertEquals(BackgroundCommService.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals(BackgroundBeaconService.class.getName(), started.get(1).getComponent().getClassName());
		assertEquals(START_ACTION, started.get(0).getAction());
		assertEquals(START_ACTION, started.get(1).getAction());
	}

	@Test
	public void bootStartsNothingWhileTheCommServiceRuns() {
		ServiceController<BackgroundCommService> sc = Robolectric.buildService(BackgroundCommService.class);
		arServices.add(sc);
		// While a comm service exists, boot must start nothing, not even the beacon service.
		sc.create();
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
	}

	@Test
	public void logInArmsTheBeaconAlarmThatRearmsAndRunsTheBeaconServiceInTheForeground() throws Exception {
		// The alarm must fire 5000 ms after log-in, so its time is bracketed between lBefore +
		// 5000 and the current time + 5000.
		long lBefore = System.currentTimeMillis();
		logIn("auditor", "secret");
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// getAlarmClockInfo is non-null only for an alarm set as an alarm clock.
		assertNotNull(alarm.getAlarmClockInfo());
		assertTrue(alarm.triggerAtTime >= lBefore + 5000 && alarm.triggerAtTime <= System.currentTimeMillis() + 5000);
		// getNextScheduledAlarm removed the alarm it returned, so nothing else may be left
		// scheduled.
		assertNull(alarms.peekNextScheduledAlarm());

		// Firing the alarm runs AlarmReceiver, which must schedule the next alarm for itself.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		// a device of API level 22 is re-armed too
		int nSdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to 22 to take the older-API branch. The finally block restores it, so
		// later tests see the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			alarms.getNextScheduledAlarm().operation.send();
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull(alarms.peekNextScheduledAlarm());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", nSdk);
		}
		// The beacon service runs with the last start intent the app asked for, and must go to the
		// foreground with a notification.
		Service beacons = Run(BackgroundBeaconService.class, Started(BackgroundBeaconService.class));
		assertEquals(START_ACTION, Started(BackgroundBeaconService.class).getAction());
		assertNotNull(shadowOf(beacons).getLastForegroundNotification());
	}

	@Test
	public void backToTheLogInPageCancelsTheBeaconAlarm() throws Exception {
		logIn("auditor", "secret");
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The alarm is fired once first, so going back must also cancel the alarm that firing
		// scheduled again.
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onBackPressed();
		assertEquals(MainActivity.Pages.PAGE_LOGIN, activity.CurrPage);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	// helpers

	private static CommPacket Packet(String strPath, String strText) {
		// Each packet carries UserID 1 and an ErrorString, the fields /report_error stores.
		CommPacket p = new CommPacket(URLS_2.SERVER_URL + strPath, CommPacket.PacketType.PT_UNDEFINED);
		p.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "1"));
		p.arData.add(new HttpData("ErrorString", HttpData.DataType.DT_TEXT, strText));
		return p;
	}

	/** The last start of service c that the app asked for. */
	private Intent Started(Class<?> c) {
		// found is overwritten on every match, so the last matching start wins. The test fails if
		// there is none.
		Intent found = null;
		for (Intent i : shadowOf(app).getAllStartedServices())
			if (i.getComponent().getClassName().equals(c.getName()))
				found = i;
		assertNotNull(c.getSimpleName() + " was not started", found);
		return found;
	}

	/** Runs service c as Android would for a start with intent i. */
	private <T extends Service> T Run(Class<T> c, Intent i) {
		ServiceController<T> sc = Robolectric.buildService(c, i);
		arServices.add(sc);
		// startCommand(0, 1) passes no flags and start id 1, as a first start would.
		return sc.create().startCommand(0, 1).get();
	}

	/**
	 * Matches a prefix, because chat lines end with a send time the test cannot know.
	 */
	private boolean showsStart(String strStart) {
		for (String t : texts())
			if (t.startsWith(strStart))
				return true;
		return false;
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	/** Runs the main looper until the check holds (work done on other threads). */
	private void waitFor(Check check) throws Exception {
		// The wait is limited to 20 s. On a timeout, the texts on screen go into the error to show
		// what was there.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling before each check lets results posted from other threads reach the views.
			shadowOf(Looper.getMainLooper()).idle();
			if (check.ok())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; shown: " + texts());
			Thread.sleep(20);
		}
	}
}
