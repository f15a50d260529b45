/*
 * Runs one worker thread per service instance that loops: post the queue with SendQueue, run
 * VersionControl.Update at most once per VERSION_CHECK_PERIOD, then wait on Globals.objEvent. The
 * wait ends after SEND_PERIOD ms, or earlier when AuditFIFO saves and calls notifyAll. onDestroy
 * sets bStop and interrupts the thread to end the loop. SendPacket builds a multipart POST from
 * one CommPacket with a fresh HttpClient. SendQueue removes each accepted packet from the head of
 * the file before posting the next.
 */
package com.dsi.q3check.communication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dsi.q3check.Globals;
import com.dsi.q3check.R;
import com.dsi.q3check.communication.Misc.MySSLSocketFactory;
import com.dsi.q3check.communication.Misc.VersionControl;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Posts the AuditFIFO queue in the background, oldest packet first, and checks from time to time
 * for a newer app version. Started by BroacastHandle (any action) and stopped with stopService.
 */
public class BackgroundCommService extends Service {

    /**
     * Static, set in onCreate and cleared in onDestroy, so it tells other code in this process
     * whether an instance exists.
     */
    public static boolean isRunnning = false;

    /**
     * Time between two passes over the queue; a save to the queue starts the next pass at once.
     */
    static final long SEND_PERIOD = 5000;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    static final long VERSION_CHECK_PERIOD = 60 * 60 * 1000;

    /**
     * Static so that two passes, from this thread or any other caller of the public SendQueue,
     * never overlap. If they did, both could post the same head packet and each RemoveFirst(1)
     * would drop a different packet.
     */
    private static final Object sendLock = new Object();

    /**
     * Created once per instance, on the first onStartCommand.
     */
    private Thread thread;
    /**
     * Written on the main thread in onDestroy and read by the worker, so it must be volatile for
     * the worker to see the change.
     */
    private volatile boolean bStop = false;
    /**
     * Starting at 0 makes the first loop pass check the version at once, because currentTimeMillis
     * minus 0 exceeds an hour.
     */
    private long lLastVersionCheck = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the worker starts, so AuditFIFO.GetFile works when the process has no
        // activity.
        AuditFIFO.context = getApplicationContext();
        // Started at boot (BroacastHandle), the process has no activity, so Globals.Init has not
        // named the channel that VersionControl posts the update notice on.
        if (Globals.CHANNEL_ID == null)
            Globals.CHANNEL_ID = getString(R.string.app_name) + "_channel_0001";
        isRunnning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on every startService, and this guard keeps it to one worker. With
        // START_STICKY the intent may be null on a restart, which is harmless because the intent
        // is not used.
        if (thread == null) {
            thread = new Thread(() -> {
                while (!bStop) {
                    SendQueue();
                    if (System.currentTimeMillis() - lLastVersionCheck >= VERSION_CHECK_PERIOD) {
                        lLastVersionCheck = System.currentTimeMillis();
                        new VersionControl().Update(this);
                    }
                    // wait must hold the monitor. Checking bStop inside it skips the wait when a
                    // stop came during SendQueue.
                    synchronized (Globals.objEvent) {
                        try {
                            if (!bStop)
                                Globals.objEvent.wait(SEND_PERIOD);
                        } catch (InterruptedException e) {
                            // An interrupt from onDestroy ends the wait and the thread. An
                            // interrupt that arrives while not waiting stays pending and makes the
                            // next wait throw at once.
                            return;
                        }
                    }
                }
            });
            thread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is set before the interrupt so that the loop sees it whichever way the worker
        // wakes.
        bStop = true;
        if (thread != null)
            thread.interrupt();
        isRunnning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One pass: posts the queued packets in order and drops each one the server accepted. The
     * first one refused, or not answered, ends the pass and stays first in the queue.
     */
    public void SendQueue() {
        synchronized (sendLock) {
            try {
                // A snapshot of the queue; packets saved during this pass are posted on the next
                // one.
                ArrayList<CommPacket> arPackets = AuditFIFO.ReadFromFile();
                for (CommPacket packet : arPackets) {
                    // Returning leaves the refused packet at the head, so order is kept and it is
                    // retried first on the next pass.
                    if (bStop || !SendPacket(packet))
                        return;
                    // Drops the file's first packet, taking it to be the one just posted, since
                    // sends are serialized by sendLock.
                    AuditFIFO.RemoveFirst(1);
                }
            } catch (Exception e) {
                // A read or remove failure ends the pass; the next pass retries from the file's
                // current head.
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the packet as a multipart form; true when the answer is JSON with Status.Error 0.
     */
    boolean SendPacket(CommPacket packet) {
        // One client per packet, always shut down in the finally block below.
        HttpClient httpClient = MySSLSocketFactory.getHttpClient(CommPacket.CONNECTION_TIMEOUT);
        try {
            // Text parts are sent as text/plain in UTF-8, so non-ASCII form values survive.
            ContentType cType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charset.forName("utf-8"));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            ArrayList<File> arFilesSent = new ArrayList<>();
            for (HttpData data : packet.arData) {
                if (data.eType == HttpData.DataType.DT_FILE) {
                    // A DT_FILE field whose Value is not a File throws here, and the packet counts
                    // as not sent.
                    builder.addBinaryBody(data.strName, (File) data.Value);
                    arFilesSent.add((File) data.Value);
                } else
                    builder.addTextBody(data.strName, "" + data.Value, cType);
            }
            // The packet's photos usually travel as its file fields already; any other goes as
            // a "Picture" part.
            for (File file : packet.arFilePhotImg) {
                // File.equals compares paths, so a photo already sent as a file field is not sent
                // twice.
                if (!arFilesSent.contains(file))
                    builder.addBinaryBody("Picture", file);
            }

            HttpPost httpPost = new HttpPost(packet.strURL);
            httpPost.addHeader("key", "YOUR_API_KEY");
            httpPost.setEntity(builder.build());

            // A timeout, an I/O error or an answer that is not JSON lands in the catch and returns
            // false.
            HttpResponse response = httpClient.execute(httpPost);
            JSONObject json = new JSONObject(CommPacket.ConvertResponseToString(response.getEntity().getContent()));
            // Example: {"Status":{"Error":3}} gives false; a missing Status or Error throws
            // JSONException, which also gives false.
            return json.getJSONObject("Status").getInt("Error") == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Releases the connection whether the post succeeded or failed.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
