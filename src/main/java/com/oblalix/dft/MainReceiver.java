/*
 * Dispatches broadcasts by action. On boot it starts BootService in the foreground, or enqueues
 * BootCompatService work if that start throws. Four custom actions each pass the matching Const
 * network mode to SU.netControl. Other actions fall through the switch and do nothing.
 */
package com.oblalix.dft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblalix.dft.services.BootCompatService;
import com.oblalix.dft.services.BootService;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;

public class MainReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctxt, Intent intent) {
        final String act = intent.getAction();
        // The returned instance is discarded; the call only makes sure the preference singleton
        // exists for this context before any branch runs.
        PreferenceManager.getInstance(ctxt);

        switch (act) {
            case "android.intent.action.BOOT_COMPLETED":
                // Any exception from the foreground start, such as a refused background start,
                // falls back to the job-queue service with an empty intent.
                try {
                    ctxt.startForegroundService(new Intent(ctxt, BootService.class));
                } catch (Exception e) {
                    BootCompatService.enqueueWork(ctxt, new Intent());
                }
                break;

            case "android.dft.action.NET_MODE_PERF":
                SU.netControl(Const.NET_MODE_PERF);
                break;
            case "android.dft.action.NET_MODE_NORM":
                SU.netControl(Const.NET_MODE_NORM);
                break;
            case "android.dft.action.NET_MODE_STAB":
                SU.netControl(Const.NET_MODE_STAB);
                break;
            case "android.dft.action.NET_MODE_MAX_STAB":
                SU.netControl(Const.NET_MODE_MAX_STAB);
                break;
        }
    }

}
