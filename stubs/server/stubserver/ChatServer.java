/*
 * Stand-in for the app's chat server: a websocket server on this machine (loopback) speaking the
 * frames of the app's SocketCommManager. It keeps the messages in the store's "chat" table (oldest
 * first), answers each "join" with the whole chat, newest first, and relays each new message to
 * every joined user, the sender included.
 */
package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ChatServer extends WebSocketServer {

	private final StubServer s;
	private final Set<WebSocket> joined = ConcurrentHashMap.newKeySet();
	private final CountDownLatch started = new CountDownLatch(1);

	ChatServer(StubServer s, int nPort) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort));
		this.s = s;
		setReuseAddr(true);
	}

	/** Listens on nPort (0: any free port) and returns once it accepts connections. */
	public static ChatServer Start(StubServer s, int nPort) throws Exception {
		ChatServer c = new ChatServer(s, nPort);
		c.start();
		if (!c.started.await(10, TimeUnit.SECONDS))
			throw new IllegalStateException("the chat server did not start");
		return c;
	}

	public String Url() {
		return "ws://localhost:" + getPort();
	}

	public void Stop() throws InterruptedException {
		stop(1000);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onMessage(WebSocket conn, String strFrame) {
		try {
			JSONObject frame = new JSONObject(strFrame);
			String strType = frame.optString("Type");
			if (strType.equals("join")) {
				JSONArray arHistory = new JSONArray();
				synchronized (s.store) {
					JSONArray chat = s.Table("chat");
					for (int i = chat.length() - 1; i >= 0; i--)
						arHistory.put(chat.getJSONObject(i));
				}
				joined.add(conn);
				conn.send(new JSONObject().put("Type", "history").put("Messages", arHistory).toString());
			} else if (strType.equals("message")) {
				JSONObject m = new JSONObject();
				m.put("UserID", frame.getInt("UserID"));
				m.put("Sender", frame.optString("UserName"));
				m.put("Text", frame.getString("Text"));
				m.put("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				synchronized (s.store) {
					s.Table("chat").put(m);
				}
				String strOut = new JSONObject().put("Type", "message").put("Messages", new JSONArray().put(m)).toString();
				for (WebSocket c : joined)
					if (c.isOpen())
						c.send(strOut);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClose(WebSocket conn, int nCode, String strReason, boolean bRemote) {
		joined.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}
}
