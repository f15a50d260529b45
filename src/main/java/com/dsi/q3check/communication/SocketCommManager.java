/*
 * Wraps a WebSocketClient whose callbacks run on the library's own thread. onOpen sends a join
 * frame, and onMessage passes each frame to OnChatFrame. OnChatFrame parses the frame on that
 * thread and posts the result to the main thread through hndUI. ChatSendMessage and Close may be
 * called from any thread that holds this object.
 */
package com.dsi.q3check.communication;

import android.os.Handler;
import android.os.Looper;

import com.dsi.q3check.DataModels.ChatMessage;
import com.dsi.q3check.Globals;
import com.dsi.q3check.ServerManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;

/**
 * The chat's websocket connection (frames: see Join, ChatSendMessage and OnChatFrame). On opening it
 * joins as the logged-in user; the server then sends the chat history, and later each new
 * message, the user's own ones included. Messages are handed to Globals.chatWindow on the UI
 * thread. The connection is made at log-in, before the chat window exists: what arrives before
 * ChatPopup.Initialize fails there (it has no handler yet) and is dropped, so the window, when it
 * opens, joins again (Join) to get the whole chat.
 */
public class SocketCommManager {

    /**
     * User id and name are read when each frame is built, so the frames carry the current log-in.
     */
    private final ServerManager m_objServer;
    private final WebSocketClient wsClient;
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    private final Handler hndUI = new Handler(Looper.getMainLooper());

    /**
     * Connects (in the background) to strAddress, e.g. the log-in's WSAddress or
     * URLS_2.WEB_SOCKET_SERVER_URL.
     */
    public SocketCommManager(ServerManager objServer, String strAddress) {
        m_objServer = objServer;
        // URI.create throws IllegalArgumentException for a malformed address, and the manager is
        // then not built.
        wsClient = new WebSocketClient(URI.create(strAddress)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Join();
            }

            @Override
            public void onMessage(String message) {
                OnChatFrame(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
            }
        };
        // Returns at once; the handshake runs on the library's thread and then triggers onOpen.
        wsClient.connect();
    }

    /**
     * Joins as the logged-in user; the server answers with the whole chat. Before the connection
     * is open this fails, and the join on opening brings the chat instead.
     */
    public void Join() {
        try {
            JSONObject json = new JSONObject();
            // Example frame: {"Type":"join","UserID":5,"UserName":"..."}.
            json.put("Type", "join");
            json.put("UserID", m_objServer.nUserId);
            json.put("UserName", m_objServer.strUserName);
            wsClient.send(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ChatSendMessage(String strText) {
        try {
            JSONObject json = new JSONObject();
            json.put("Type", "message");
            json.put("UserID", m_objServer.nUserId);
            json.put("UserName", m_objServer.strUserName);
            json.put("Text", strText);
            // The text is not added to the window here; it appears when the server sends it back
            // as a "message" frame.
            wsClient.send(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void Close() {
        wsClient.close();
    }

    /**
     * "history" replaces the shown messages, "message" appends; other frames are ignored.
     */
    void OnChatFrame(String strFrame) {
        try {
            JSONObject json = new JSONObject(strFrame);
            String strType = json.getString("Type");
            // compareTo returning 0 means equal strings, so only these two frame types go on.
            if (strType.compareTo("history") != 0 && strType.compareTo("message") != 0)
                return;

            final ArrayList<ChatMessage> arMessages = new ArrayList<>();
            // A frame without Messages throws JSONException and is dropped by the catch below.
            JSONArray jArr = json.getJSONArray("Messages");
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jMsg = jArr.getJSONObject(i);
                ChatMessage msg = new ChatMessage();
                msg.nUserID = jMsg.getInt("UserID");
                msg.strSender = jMsg.getString("Sender");
                msg.strText = jMsg.getString("Text");
                msg.strDateTime = jMsg.getString("Date");
                arMessages.add(msg);
            }

            // Computed outside the lambda so it captures a final value.
            final boolean bHistory = strType.compareTo("history") == 0;
            hndUI.post(() -> {
                try {
                    // Runs on the UI thread, and its own catch keeps a missing chat window from
                    // crashing the main looper.
                    if (bHistory)
                        Globals.chatWindow.ReceivedMessages(arMessages);
                    else
                        Globals.chatWindow.ReceivedSingleMessage(arMessages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
