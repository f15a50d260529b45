/*
 * A started service that only moves itself to the foreground, and only when started with
 * ACTION_START_FOREGROUND. It then creates a low-importance channel on Android O and later and
 * shows an ongoing notification under that channel. Other intents, and the null intent of a sticky
 * restart, leave it as it is. START_STICKY asks the system to recreate it after it is killed.
 */
package com.dsi.q3check.communication.Beacons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dsi.q3check.R;

/**
 * The beacon service. Its start action "com.tests.action.startforeground" (from BroacastHandle and
 * AlarmReceiver) puts it in the foreground, with a notification that says the app runs.
 */
public class BackgroundBeaconService extends Service {

    public static final String ACTION_START_FOREGROUND = "com.tests.action.startforeground";
    static final String CHANNEL_ID = "beacons_channel";
    static final int NOTIFICATION_ID = 110998;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which this check skips.
        if (intent != null && ACTION_START_FOREGROUND.equals(intent.getAction())) {
            // Its own channel, since Globals.CHANNEL_ID is not set when the service runs without
            // the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true);
            // The fixed id means repeated starts, such as every alarm from AlarmReceiver, replace
            // one notification rather than add more.
            startForeground(NOTIFICATION_ID, builder.build());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
