/*
 * Handles packages that were temporarily enabled, and builds the first record of disabled
 * packages, running pm commands through a root shell opened in onCreate and closed in onDestroy.
 * "temp_unfrozen_check" reads the ```-separated "temp_unfreeze_pkgs" preference and, when it holds
 * anything but "null", posts a notification naming those apps. Tapping it sends
 * "temp_unfrozen_freeze", which disables each listed package and resets the preference to "null".
 * "frozen_pkgs_data_init" writes a "pkg@true"/"pkg@false" entry into "frozen_pkgs_data" for each
 * disabled package. Worker threads report back through Handlers on the calling thread, which post
 * or clear the notification and stop the service when done.
 */
package com.oblalix.dft.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.oblalix.dft.R;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;
import com.topjohnwu.superuser.Shell;

public class UnFrozenHandleService extends Service {
    /**
     * Assigned by the thread started in onCreate, so it is null until that thread finishes;
     * onDestroy closes it only if it was set.
     */
    Shell sh;
    Context ctxt;
    Resources res;
    PreferenceManager pref;

    @Override
    public void onCreate() {
        super.onCreate();
        ctxt = getApplicationContext();
        res = ctxt.getResources();
        pref = PreferenceManager.getInstance(ctxt);
        new Thread(() -> sh = Shell.newInstance("su")).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent; it is treated like a missing op and stops
        // the service.
        String op = intent == null ? null : intent.getStringExtra("op");
        if (op == null) {
            stopSelf();
            return flags;
        }
        switch (op) {
            case "temp_unfrozen_check":
                // what 1 means the list is not empty: the handler builds a notification whose tap
                // restarts this service with "temp_unfrozen_freeze". what 0 just stops the
                // service.
                Handler threadHndl = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.what == 1) {
                            Intent notificationIntent = new Intent(getBaseContext(), UnFrozenHandleService.class);
                            notificationIntent.putExtra("op","temp_unfrozen_freeze");
                            PendingIntent contentIntent = PendingIntent.getService(ctxt, 0,
                                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            PackageManager pm = ctxt.getPackageManager();
                            String unfrozenList = pref.getString("temp_unfreeze_pkgs", "null");
                            // "null" marks that nothing has been added yet, so the first name goes
                            // in without a leading ", "; e.g. list "a```b", where only a resolves
                            // to label "App A", gives "App A, b".
                            StringBuilder notifDesc = new StringBuilder("null");
                            for (String pkg : unfrozenList.split("```"))
                                try {
                                    // Each name shows as its app label; if the lookup throws, for
                                    // example for a package that is no longer installed, the raw
                                    // package name is used instead.
                                    PackageInfo pkgInfo = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                                    if (notifDesc.toString().equals("null"))
                                        notifDesc = new StringBuilder(pkgInfo.applicationInfo.loadLabel(pm));
                                    else {
                                        notifDesc.append(", ");
                                        notifDesc.append(pkgInfo.applicationInfo.loadLabel(pm));
                                    }
                                } catch (Exception e) {
                                    if (notifDesc.toString().equals("null"))
                                        notifDesc = new StringBuilder(pkg);
                                    else {
                                        notifDesc.append(", ");
                                        notifDesc.append(pkg);
                                    }
                                }
                            Notification fgNotification = new NotificationCompat.Builder(UnFrozenHandleService.this, "Important")
                                    .setSmallIcon(R.drawable.vector_rocket)
                                    .setContentTitle(res.getString(R.string.status_notification_unfrozen_freeze_title_text))
                                    .setContentText(notifDesc.toString())
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setContentIntent(contentIntent)
                                    .build();
                            // startForeground keeps the service in the foreground while the
                            // notification waits for a tap.
                            startForeground(Const.NOTIF_ID_FREEZE_UNFROZEN, fgNotification);
                        } else stopSelf();
                    }
                };
                Thread th = new Thread(() -> {
                    String unfrozenList = pref.getString("temp_unfreeze_pkgs", "null");
                    // Only the literal "null" counts as empty; any other stored value, even an
                    // empty string, leads to the notification.
                    int code = !unfrozenList.equals("null")? 1 : 0;
                    threadHndl.obtainMessage(code).sendToTarget();
                });
                th.setPriority(Thread.MAX_PRIORITY);
                th.start();
                break;
            case "temp_unfrozen_freeze":
                Notification fgNotification = new NotificationCompat.Builder(UnFrozenHandleService.this, "Service")
                        .setSmallIcon(R.drawable.vector_rocket)
                        .setContentTitle(res.getString(R.string.status_notification_unfrozen_found_title_text))
                        .setContentText(res.getString(R.string.status_notification_unfrozen_found_process_desc_text))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setOngoing(true)
                        .build();
                // An ongoing, max-priority notification stays up while the packages are being
                // disabled.
                startForeground(Const.NOTIF_ID_FREEZE_UNFROZEN, fgNotification);
                Handler notifReleaseHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        NotificationManagerCompat.from(ctxt).cancel(Const.NOTIF_ID_FREEZE_UNFROZEN);
                        stopSelf();
                    }
                };
                Thread th2 = new Thread(() -> {
                    // Each ```-separated entry is disabled in turn, then the preference is reset
                    // to "null", which the check reads as nothing pending.
                    for (String pkg : pref.getString("temp_unfreeze_pkgs", "null").split("```"))
                        SU.exec(sh, String.format("pm disable %s", pkg));
                    pref.saveString("temp_unfreeze_pkgs", "null");
                    notifReleaseHandler.obtainMessage().sendToTarget();
                });
                th2.setPriority(Thread.MAX_PRIORITY);
                th2.start();
                break;
            case "frozen_pkgs_data_init":
                Notification fgNotificationInit = new NotificationCompat.Builder(this, "Realtime")
                        .setSmallIcon(R.drawable.vector_rocket)
                        .setContentTitle(res.getString(R.string.status_notification_frozen_data_init_title_text))
                        .setContentText(res.getString(R.string.status_notification_frozen_data_init_desc_text))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .build();
                startForeground(Const.NOTIF_ID_FROZEN_PKGS_DATA_INIT, fgNotificationInit);
                Utils.showToast(getResources().getString(R.string.app_first_start_frozen_packages_init), ctxt);
                Handler opEndHndl = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        NotificationManagerCompat.from(ctxt).cancel(Const.NOTIF_ID_FROZEN_PKGS_DATA_INIT);
                        stopSelf();
                    }
                };
                Thread th3 = new Thread(() -> {
                    // Each line of the disabled-package list becomes a bare name once "package:"
                    // is dropped.
                    String pkgs = SU.exec(sh, "pm list packages -d");
                    StringBuilder buf = new StringBuilder("null");
                    for (String s : pkgs.split("\n")) {
                        String pkg = s.replace("package:", "");
                        // Briefly enable the package so its launchability can be checked
                        SU.exec(sh, "pm enable "+pkg);
                        boolean launchable = Utils.isPackageLaunchable(ctxt, pkg);
                        String isPkgWorthIt = "@true";
                        // A name already in the record is skipped, so a repeated line adds no
                        // second entry; the ``` prefix anchors each match to the start of an
                        // entry.
                        if (buf.toString().equals("null")) {
                            isPkgWorthIt = !launchable ? "@false" : isPkgWorthIt;
                            buf = new StringBuilder(pkg+isPkgWorthIt);
                        } else if (!("```" + buf).contains("```" + pkg + "@")) {
                            buf.append("```").append(pkg).append(!launchable ? "@false" : isPkgWorthIt);
                        }
                        // Re-disabling right after the check returns each package to the state pm
                        // listed it in.
                        SU.exec(sh, "pm disable "+pkg);
                    }
                    // The record is saved before the init flag is set, and both are written before
                    // the handler stops the service.
                    pref.saveString("frozen_pkgs_data", buf.toString());
                    pref.saveBoolean("frozen_packages_init_done", true);
                    opEndHndl.obtainMessage().sendToTarget();
                });
                th3.setPriority(Thread.MAX_PRIORITY);
                th3.start();
                break;
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        // sh is still null if the shell thread has not finished, and then there is nothing to
        // close.
        if (sh != null) SU.closeShell(sh);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
