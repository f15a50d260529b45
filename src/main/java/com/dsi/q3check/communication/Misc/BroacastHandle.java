/*
 * Restarts the app's background services when a broadcast arrives: if
 * BackgroundCommService.isRunnning is false it starts BackgroundCommService and then
 * BackgroundBeaconService, both with the same startforeground action. Each start sits in its own
 * try, so a failure starting the first does not stop the second.
 */
package com.dsi.q3check.communication.Misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dsi.q3check.communication.BackgroundCommService;
import com.dsi.q3check.communication.Beacons.BackgroundBeaconService;

public class BroacastHandle extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!BackgroundCommService.isRunnning) {
                Intent backgroundService = new Intent(context, BackgroundCommService.class);
                backgroundService.setAction("com.tests.action.startforeground");
                context.startService(backgroundService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both starts check the same isRunnning flag of BackgroundCommService, so the beacon
        // service is started under the same condition as the communication service.
        try {
            if (!BackgroundCommService.isRunnning) {
                Intent backgroundService = new Intent(context, BackgroundBeaconService.class);
                backgroundService.setAction("com.tests.action.startforeground");
                context.startService(backgroundService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
