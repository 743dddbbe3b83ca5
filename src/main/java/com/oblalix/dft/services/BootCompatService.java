/*
 * Runs the app's boot-time setup as queued work. It starts the debloat-check,
 * temporary-unfrozen-check and update services, deletes a downloaded package through su, and then
 * hands the profile work to a background thread. That thread reads preferences, applies the stored
 * profile and network mode, and reports back through a main-looper handler. The handler may
 * restart the CPU stats service, and finally broadcasts an app restart, cancels the boot
 * notification and stops the service.
 */
package com.oblalix.dft.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationManagerCompat;

import com.oblalix.dft.R;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;

public class BootCompatService extends JobIntentService {

    /**
     * Message codes shared by the background thread, which sends them, and handleMessage, which
     * switches on them.
     */
    final int MSG_ID_RUN_CPU_INFO = 0;
    final int MSG_ID_BOOT_COMPLETED = 1;
    public static final int JOB_ID = 1;
    /**
     * Application context, set at the start of onHandleWork and read later by the handler on the
     * main thread.
     */
    Context ctxt;

    PreferenceManager pref;

    /**
     * Queues the intent under the fixed JOB_ID so that it is later delivered to onHandleWork,
     * which does not read the intent's contents.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BootCompatService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        ctxt = getApplicationContext();
        // This worker thread has no looper, so the toast is shown from the main thread.
        new Handler(Looper.getMainLooper()).post(() -> Utils.showToast("DfT boot start: started...", Toast.LENGTH_LONG, ctxt));
        pref = PreferenceManager.getInstance(ctxt);

        Intent debloatBgCheckIntent = new Intent(ctxt, DebloatService.class);
        debloatBgCheckIntent.putExtra("op", "debloat_check");
        startService(debloatBgCheckIntent);

        Intent tempUnfrozenCheckIntent = new Intent(this, UnFrozenHandleService.class);
        tempUnfrozenCheckIntent.putExtra("op", "temp_unfrozen_check");
        startService(tempUnfrozenCheckIntent);

        SU.execAsync("rm /sdcard/Download/dft_package.zip");

        Intent checkForUpdatesIntent = new Intent(ctxt, UpdaterService.class);
        startService(checkForUpdatesIntent);

        // onHandleWork runs on a worker thread without a looper
        Handler opHndl = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what){
                    case MSG_ID_RUN_CPU_INFO:
                        Intent serviceIntent = new Intent(ctxt, CpuStatsService.class);
                        // Colors are read from resources and passed as extras; any running
                        // instance is stopped first, so the service starts again with these
                        // values.
                        serviceIntent.putExtra("bg_color", getResources().getColor(R.color.background, null));
                        serviceIntent.putExtra("acc_color", getResources().getColor(R.color.accent_color, null));
                        serviceIntent.putExtra("acc_dk_color", getResources().getColor(R.color.accent_color_dark, null));
                        ctxt.stopService(serviceIntent);
                        ctxt.startForegroundService(serviceIntent);
                        break;
                    case MSG_ID_BOOT_COMPLETED:
                        // This case always comes last, because the thread posts it after all other
                        // work and the main queue keeps posting order, so any CPU-info message has
                        // already been handled.
                        Intent appRestartIntent = new Intent().setAction("android.dft.action.RESTART_APP");
                        sendBroadcast(appRestartIntent);

                        NotificationManagerCompat.from(ctxt).cancel(null, Const.NOTIF_ID_BOOT_START);
                        Utils.showToast("DfT boot start: completed.", Toast.LENGTH_LONG, ctxt);
                        stopSelf();
                        break;
                }
            }
        };

        // Preference reads and su calls run on this thread at maximum priority; onHandleWork
        // returns right after start without waiting for it.
        Thread bg = new Thread(() -> {

            if (pref.getBool("display_cpu_info", false)){
                opHndl.obtainMessage(MSG_ID_RUN_CPU_INFO).sendToTarget();
            }

            int whenBooting = pref.getInt("profile", Const.DEFAULT_PROFILE);
            // clamp an out-of-range saved profile
            if(whenBooting > 3){
                whenBooting = 3;
                pref.saveInt("profile", 3);
            }
            // The chosen profile is written to a persistent system property through su before the
            // network mode is applied.
            SU.execAsync("setprop persist.dft.profile " + whenBooting);
            SU.netControl(pref.getInt("net_profile", Const.NET_MODE_DEFAULT));

            opHndl.obtainMessage(MSG_ID_BOOT_COMPLETED).sendToTarget();
        });
        bg.setPriority(Thread.MAX_PRIORITY);
        bg.start();

    }
}
