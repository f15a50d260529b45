/*
 * Shows a full-screen chat dialog with a scrolling message list above an input row, and fills the
 * list from batches of chat messages. Initialize must run first, because it builds the views and
 * the Handler. ReceivedMessages and ReceivedSingleMessage turn each ChatMessage into a read-only
 * text view through AddMessageToChat, collect the views in a fresh list and post that list to the
 * Handler. The Handler replaces or extends the shown messages and scrolls to the bottom. Sending
 * goes through Globals.socketManager.
 */
package com.dsi.q3check.custom;

import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dsi.q3check.DataModels.ChatMessage;
import com.dsi.q3check.Globals;
import com.dsi.q3check.R;
import com.dsi.q3check.ServerManager;
import com.dsi.q3check.custom.GUI.EditText_Ext;

import java.util.ArrayList;

public class ChatPopup {
    public static Dialog initialDialog;
    private ScrollView lynTop;
    private LinearLayout layoutTop;

    private EditText editChatNewMessage;

    /**
     * Rebuilt by each Received call. AddMessageToChat appends to it, so it must be non-null before
     * that method is called.
     */
    ArrayList<EditText> arChatMessages;
    Handler myHandler;

    ServerManager m_objServer;

    public void Initialize(ServerManager objServer) {
        m_objServer = objServer;
        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(initialDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        initialDialog.getWindow().setAttributes(lp);

        RelativeLayout mainLayoutTopT = (RelativeLayout) initialDialog.findViewById(R.id.mainLayoutTopT);

        LinearLayout globalLayout = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams ChatLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        globalLayout.setOrientation(LinearLayout.VERTICAL);
        globalLayout.setLayoutParams(ChatLayoutParams);
        // Height is split into 32 parts: 28 for the message list and 4 for the input row, that is
        // 87.5% and 12.5% of the dialog.
        globalLayout.setWeightSum(32);

        lynTop = new ScrollView(Globals.activity);
        LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        parm.weight = 28;
        lynTop.setLayoutParams(parm);
        globalLayout.addView(lynTop);

        LinearLayout layoutNewMessage0 = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams parmLayoutNewMessage0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        parmLayoutNewMessage0.weight = 4;
        parmLayoutNewMessage0.setMargins(0, 10, 0, 10);
        layoutNewMessage0.setLayoutParams(parmLayoutNewMessage0);
        globalLayout.addView(layoutNewMessage0);

        layoutTop = new LinearLayout(Globals.activity);
        layoutTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layoutTop.setOrientation(LinearLayout.VERTICAL);
        lynTop.addView(layoutTop);

        LinearLayout layoutNewMessage = new LinearLayout(Globals.activity);
        // Width is split into 10 parts: 8 for the input field and 2 for the Send button.
        layoutNewMessage.setWeightSum(10);
        layoutNewMessage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutNewMessage.setOrientation(LinearLayout.HORIZONTAL);
        layoutNewMessage0.addView(layoutNewMessage);

        editChatNewMessage = new EditText_Ext(Globals.activity);
        LinearLayout.LayoutParams parmEditChatNewMessage = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        parmEditChatNewMessage.setMargins(10, 0, 10, 0);
        parmEditChatNewMessage.weight = 8;
        editChatNewMessage.setLayoutParams(parmEditChatNewMessage);
        editChatNewMessage.setHint(R.string.SendMessage);
        layoutNewMessage.addView(editChatNewMessage);

        Button btnSendChatMessage = new Button(Globals.activity);
        LinearLayout.LayoutParams parmBtnSendChatMessage = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        parmBtnSendChatMessage.setMargins(10, 0, 10, 0);
        parmBtnSendChatMessage.weight = 2;
        btnSendChatMessage.setLayoutParams(parmBtnSendChatMessage);
        btnSendChatMessage.setText("Send");
        btnSendChatMessage.setOnClickListener(view -> {
            // Empty text is not sent, and the field is cleared only after a message has been
            // handed to the socket manager.
            if (editChatNewMessage.getText() != null && editChatNewMessage.getText().toString().length() != 0) {
                Globals.socketManager.ChatSendMessage(editChatNewMessage.getText().toString());
                editChatNewMessage.setText("");
            }
        });
        layoutNewMessage.addView(btnSendChatMessage);

        mainLayoutTopT.addView(globalLayout);

        try {
            initialDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Created with no Looper argument, the Handler binds to the thread that runs Initialize,
        // so batches posted from any thread are added to the views on that thread.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 1 means a full reload that replaces every shown message. 0 appends the
                // new ones below the existing ones. obj is the batch's own list, since a later
                // batch replaces arChatMessages before this one is handled.
                boolean bFetch = msg.arg1 == 1;
                ArrayList<EditText> arBatch = (ArrayList<EditText>) msg.obj;
                if (bFetch) {
                    layoutTop.removeAllViews();
                }
                // Walks the batch backwards, so the first message of a list ends up lowest: a list
                // [A, B, C] shows C, B, A from top to bottom.
                for (int x = arBatch.size() - 1; x >= 0; --x) {
                    layoutTop.addView(arBatch.get(x));
                }
                // Posting the scroll lets the new views be laid out first, so the scroll reaches
                // the true bottom.
                lynTop.post(() -> lynTop.fullScroll(ScrollView.FOCUS_DOWN));
            }
        };
    }

    public void ScrollToBottom() {
        lynTop.post(() -> lynTop.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * Every message is rebuilt into a new view list, and the Handler then replaces all shown
     * messages with that list.
     */
    public void ReceivedMessages(ArrayList<ChatMessage> arMessages) {
        arChatMessages = new ArrayList<>();
        for (int i = 0; i < arMessages.size(); i++) {
            AddMessageToChat(arMessages.get(i));
        }

        Message msg = myHandler.obtainMessage(0, 1, 0, arChatMessages);
        myHandler.sendMessage(msg);
    }

    /**
     * Same as ReceivedMessages, but the Handler appends the batch below the messages already
     * shown.
     */
    public void ReceivedSingleMessage(ArrayList<ChatMessage> arMessages) {
        arChatMessages = new ArrayList<>();
        for (int i = 0; i < arMessages.size(); i++) {
            AddMessageToChat(arMessages.get(i));
        }

        Message msg = myHandler.obtainMessage(0, 0, 0, arChatMessages);
        myHandler.sendMessage(msg);
    }

    /**
     * Own messages (nUserID equal to the logged-in user's ID) are right-aligned as text then
     * date-time. Other messages show sender, text and date-time, with the sender coloured on API
     * 23 and later, where Context.getColor exists.
     */
    public void AddMessageToChat(ChatMessage objmessage) {
        EditText objView = new EditText_Ext(Globals.activity);
        // Disabled so the message can't be edited or focused.
        objView.setEnabled(false);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(10, 15, 10, 0);
        Spannable Text;
        if (objmessage.nUserID == Globals.activity.objServer.nUserId) {
            param.gravity = Gravity.END;
            objView.setGravity(Gravity.END);
            Text = new SpannableString(objmessage.strText + "\r\n" + objmessage.strDateTime);
            // The half-size span starts at the line feed after the text: for text Hi (2 chars) it
            // starts at index 3, just past the carriage return, and runs to the end, so only the
            // date-time line shrinks.
            Text.setSpan(new RelativeSizeSpan(0.5f), objmessage.strText.length() + 1, Text.length(), 0); // set size
        } else {
            Text = new SpannableString(objmessage.strSender + "\r\n" + objmessage.strText + "\r\n" + objmessage.strDateTime);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Text.setSpan(new ForegroundColorSpan(Globals.activity.getColor(R.color.TextColor)), 0, objmessage.strSender.length(), 0);
            }
            // The +2 skips the first line break: for sender Bob and text Hi the span starts at
            // index 7, the second carriage return, and shrinks the final date-time line.
            Text.setSpan(new RelativeSizeSpan(0.5f), objmessage.strSender.length() + objmessage.strText.length() + 2, Text.length(), 0);
        }

        objView.setLayoutParams(param);
        objView.setText(Text);
        arChatMessages.add(objView);
    }
}
