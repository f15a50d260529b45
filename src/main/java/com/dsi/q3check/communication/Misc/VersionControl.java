/*
 * Checks the server for a newer app version and, when one exists, posts a notification that opens
 * the app's store page. Update calls GetVersion, which POSTs to the version URL with the shared
 * HTTP client and reads the VersionCode integer from the JSON reply. Update compares that code
 * with the installed versionCode. Only when the server's code is higher does it create the
 * notification channel if needed, post the notice and set Globals.bShowVersionDialog.
 */
package com.dsi.q3check.communication.Misc;

import URLS.URLS_2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dsi.q3check.CommonURLs;
import com.dsi.q3check.Globals;
import com.dsi.q3check.R;
import com.dsi.q3check.communication.BackgroundCommService;
import com.dsi.q3check.communication.CommPacket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

import java.io.InputStream;

public class VersionControl {

    public void Initialize() {

    }

    /**
     * Example: a reply of {"VersionCode": 42} with version 41 installed posts the notice, while a
     * reply of 41 or a failed check (0) does nothing. Exceptions, including a failed package
     * lookup, are printed and swallowed.
     */
    public void Update(BackgroundCommService myService) {
        try {
            int versionCode = GetVersion();
            if (versionCode != 0 && myService.getPackageManager().getPackageInfo(myService.getPackageName(), 0).versionCode < versionCode) {
                String playstore = "market://details?id=" + myService.getPackageName();
                PendingIntent pi = PendingIntent.getActivity(myService, 0, new Intent(
                        Intent.ACTION_VIEW, Uri.parse(playstore)), 0);

                NotificationManager mNotificationManager = (NotificationManager) myService.getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android O on, a notification must name an existing channel. Creating one
                // with an ID that already exists keeps that channel and only updates its name, so
                // repeating this on every update does not add channels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = myService.getString(R.string.app_name);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(Globals.CHANNEL_ID, name, importance);
                    if (mNotificationManager != null)
                        mNotificationManager.createNotificationChannel(mChannel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(myService)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pi)
                        .setContentTitle("A new version is available")
                        .setContentText("Please, update your app")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText("Please, update your app"));

                builder.setChannelId(Globals.CHANNEL_ID);
                if (mNotificationManager != null) {
                    mNotificationManager.notify(110999, builder.build());
                }
                Globals.bShowVersionDialog = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 on any network, HTTP or JSON failure. Update treats 0 as no known version, so a
     * failed check never triggers the notice.
     */
    private int GetVersion() {
        try {
            HttpClient httpClient = MySSLSocketFactory.getHttpClient(CommPacket.CONNECTION_TIMEOUT);
            HttpPost httpPost = new HttpPost(URLS_2.SERVER_URL + CommonURLs.URL_GET_VERSION);
            httpPost.addHeader("key", "YOUR_API_KEY");

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            InputStream inputStream = resEntity.getContent();
            String strResponse = CommPacket.ConvertResponseToString(inputStream);
            JSONObject jsonObject = new JSONObject(strResponse);
            return jsonObject.getInt("VersionCode");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
