package com.galveto.visualqiblah.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Sets the next prayer alarm again after a reboot; CalendarChecks.schedule enables it, AlarmReceiver.cancelAlarm disables it. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AlarmReceiver().scheduleNextAlarm(context, false);
        }
    }
}
