/*
 * Keeps a 5 s chain of one-shot alarms going: each time an alarm is received, the receiver arms
 * the next one and then starts the beacon service with its foreground action.
 */
package com.dsi.q3check.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dsi.q3check.communication.Beacons.BackgroundBeaconService;

/**
 * Receives AlarmForBeacons' alarm. The alarm fires once, so each one arms the next, 5 s later, and
 * starts the beacon service.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Armed before the service start, so a failed start does not break the chain.
        new AlarmForBeacons(context);
        try {
            Intent beaconService = new Intent(context, BackgroundBeaconService.class);
            beaconService.setAction(BackgroundBeaconService.ACTION_START_FOREGROUND);
            // Newer Android versions can refuse to start a service from the background; the catch
            // keeps the receiver from crashing.
            context.startService(beaconService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
