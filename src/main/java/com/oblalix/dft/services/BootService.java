/*
 * Foreground-service form of the same boot sequence. On start it shows an ongoing notification,
 * starts the debloat-check, temporary-unfrozen-check and update services, deletes a downloaded
 * package through su, and hands the profile work to a background thread. That thread applies the
 * saved profile and network mode, then messages a main-looper handler, which may restart the CPU
 * stats service. The handler finally broadcasts an app restart, cancels the boot notification and
 * stops the service. The id passed to startForeground is the same one cancelled on completion, so
 * the ongoing notice stays until the boot work is done.
 */
package com.oblalix.dft.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.oblalix.dft.R;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;

public class BootService extends Service {

    /**
     * Application context and its resources, set on each onStartCommand before the notification
     * and the handler use them.
     */
    Context ctxt;
    Resources res;
    final int MSG_ID_RUN_CPU_INFO = 0;
    final int MSG_ID_BOOT_COMPLETED = 1;

    PreferenceManager pref;

    /**
     * Runs on the main thread, so the toast is shown directly; each call builds its own
     * notification, handler and thread, so repeated starts repeat the whole sequence.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ctxt = getApplicationContext();
        Utils.showToast("DfT boot start: started...", Toast.LENGTH_LONG, ctxt);
        res = ctxt.getResources();
        pref = PreferenceManager.getInstance(ctxt);

        // Built on the "Important" channel as an ongoing, maximum-priority notice and promoted to
        // foreground before any other work starts.
        Notification fgNotification = new NotificationCompat.Builder(this, "Important")
                .setSmallIcon(R.drawable.vector_settings_icon)
                .setContentTitle("DfT. " + res.getString(R.string.boot_notification))
                .setContentText(res.getString(R.string.in_progress_text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .build();
        startForeground(Const.NOTIF_ID_BOOT_START, fgNotification);

        Intent debloatBgCheckIntent = new Intent(this, DebloatService.class);
        debloatBgCheckIntent.putExtra("op", "debloat_check");
        startService(debloatBgCheckIntent);

        Intent tempUnfrozenCheckIntent = new Intent(this, UnFrozenHandleService.class);
        tempUnfrozenCheckIntent.putExtra("op", "temp_unfrozen_check");
        startService(tempUnfrozenCheckIntent);

        SU.execAsync("rm /sdcard/Download/dft_package.zip");

        Intent checkForUpdatesIntent = new Intent(ctxt, UpdaterService.class);
        startService(checkForUpdatesIntent);

        Handler opHndl = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what){
                    case MSG_ID_RUN_CPU_INFO:
                        Intent serviceIntent = new Intent(ctxt, CpuStatsService.class);
                        serviceIntent.putExtra("bg_color", getResources().getColor(R.color.background, null));
                        serviceIntent.putExtra("acc_color", getResources().getColor(R.color.accent_color, null));
                        serviceIntent.putExtra("acc_dk_color", getResources().getColor(R.color.accent_color_dark, null));
                        // Stopping first means an already running stats service is started again
                        // with these color extras.
                        ctxt.stopService(serviceIntent);
                        ctxt.startForegroundService(serviceIntent);
                        break;
                    case MSG_ID_BOOT_COMPLETED:
                        Intent appRestartIntent = new Intent().setAction("android.dft.action.RESTART_APP");
                        sendBroadcast(appRestartIntent);

                        // Cancels with a null tag and the same id given to startForeground,
                        // removing the boot notice before stopSelf ends the service.
                        NotificationManagerCompat.from(ctxt).cancel(null, Const.NOTIF_ID_BOOT_START);
                        Utils.showToast("DfT boot start: completed.", Toast.LENGTH_LONG, ctxt);
                        stopSelf();
                        break;
                }
            }
        };

        // Runs the preference reads and su calls off the main thread at maximum priority;
        // MSG_ID_BOOT_COMPLETED is always sent last, after the optional CPU-info message.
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
            SU.execAsync("setprop persist.dft.profile " + whenBooting);
            SU.netControl(pref.getInt("net_profile", Const.NET_MODE_DEFAULT));

            opHndl.obtainMessage(MSG_ID_BOOT_COMPLETED).sendToTarget();
        });
        bg.setPriority(Thread.MAX_PRIORITY);
        bg.start();
        // If the process is killed before stopSelf, the system restarts the service and redelivers
        // this intent, rerunning the whole sequence.
        return START_REDELIVER_INTENT;
    }

    /**
     * Returning null means clients cannot bind, so the service is only ever started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
