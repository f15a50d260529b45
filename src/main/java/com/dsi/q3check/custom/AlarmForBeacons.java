/*
 * Schedules a broadcast to AlarmReceiver through AlarmManager, using a SCAN_INTERVAL of five
 * seconds, and cancels it with the same PendingIntent. SetAlarm needs the context passed to a
 * constructor. Only the single-argument constructor schedules at once, and CancelAlarm does
 * nothing until SetAlarm has stored the manager.
 */
package com.dsi.q3check.custom;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmForBeacons {
    private Context context = null;
    private int SCAN_INTERVAL = 5; //Seconds
    private AlarmManager alarmManager = null;
    private PendingIntent pendingIntent = null;
    PowerManager.WakeLock wakeLock = null;

    //Constructor that takes Context as a parameter and sets the alarm right away
    public AlarmForBeacons(Context context) {
        this.context = context;
        SetAlarm();
    }

    public AlarmForBeacons(Context context, Activity activity) {
        this.context = context;
    }

    public AlarmForBeacons() {
    }

    //in order to set the alarm
    public void SetAlarm() {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 2);

        // Before KitKat the alarm repeats every 5 * 1000 = 5000 ms, starting now, on the
        // elapsed-time clock. From KitKat on, setAlarmClock fires once at wall-clock time now +
        // 5000 ms, so a further alarm needs another SetAlarm call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                    SCAN_INTERVAL * 1000, pendingIntent);
        } else {
            AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() +
                    SCAN_INTERVAL * 1000, pendingIntent);
            alarmManager.setAlarmClock(ac, pendingIntent);
        }
    }

    // in order to cancel the alarm
    public void CancelAlarm() {
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }
}
