/*
 * Finds packages from a stored comma-separated bloatware list that are installed but not disabled,
 * and disables them through a root shell. The "op" extra chooses the work. An alarm starts
 * "debloat_check", and a hit there starts "debloat_notification", which posts a tappable
 * notification. Its tap, or the "debloat_do_not_confirm" preference, leads to "debloat_operation".
 * Every op first re-arms the alarm through scheduleBloatwareCheck. Shell work runs on worker
 * threads that report back through Handlers on the thread that called onStartCommand, and each
 * package that gets disabled is recorded in the "frozen_pkgs_data" preference.
 */
package com.oblalix.dft.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.oblalix.dft.R;
import com.oblalix.dft.fragments.StatusFragment;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;
import com.topjohnwu.superuser.Shell;

public class DebloatService extends Service {
    /**
     * ctxt, pref and res are assigned at the start of every onStartCommand call; sh is assigned by
     * the thread started in onCreate, so it stays null until that thread finishes.
     */
    Context ctxt;
    Shell sh;
    PreferenceManager pref;
    Resources res;

    @Override
    public void onCreate() {
        super.onCreate();
        // Opening the su shell runs on its own thread, so onCreate returns without waiting for it.
        new Thread(() -> sh = Shell.newInstance("su")).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pref = PreferenceManager.getInstance(ctxt = getApplicationContext());
        res = ctxt.getResources();
        String op;
        try {
            // A null intent, as the system passes when restarting a sticky service, makes this
            // call throw; the catch then stops the service.
            op = intent.getStringExtra("op");
        } catch (Exception e) {
            Log.e("debloat service", "something called the service incorrectly, self-killing...");
            stopSelf();
            return flags;
        }
        if (op == null) {
            stopSelf();
            return flags;
        }
        // With confirmation turned off, a found-bloatware request skips the tappable notification
        // and goes straight to disabling.
        boolean doNotConfirm = pref.getBool("debloat_do_not_confirm", false);
        if (doNotConfirm && op.equals("debloat_notification")) op = "debloat_operation";
        switch (op) {
            case "debloat_check":
                AlarmManager alarms = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
                // scheduleBloatwareCheck sets a one-shot alarm, so re-arming it on each run is
                // what keeps the check repeating.
                scheduleBloatwareCheck(ctxt, alarms);
                Log.d("TAG", "onStartCommand: debloat checking...");
                // Handler() binds to the calling thread's looper, so the worker's result is
                // handled there: what 1 starts this service again in the foreground to post the
                // notification, and what 0 removes any earlier debloat notification.
                Handler checkHndl = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Intent startIntent = new Intent(ctxt, DebloatService.class);
                        startIntent.putExtra("op", "debloat_notification");
                        if (msg.what == 1) ctxt.startForegroundService(startIntent);
                        else NotificationManagerCompat.from(ctxt).cancel(Const.NOTIF_ID_DEBLOAT_OP);
                    }
                };
                Thread th = new Thread(() -> {
                    String frozenList = SU.exec(sh, "pm list packages -d");
                    String allList = SU.exec(sh, "pm list packages");
                    // When the preference is unset, the built-in list from StatusFragment is
                    // joined with commas, so both cases split the same way.
                    String[] list = pref.getString("bloatware_list",
                            String.join(",", StatusFragment.bloatwareList))
                            .split(",");
                    for (String b : list) {
                        // The disabled list is matched by whole lines. The substring test on all
                        // packages is only a cheap pre-filter; the exact line match below stops
                        // "com.a" matching inside "com.a.b".
                        if (!("\n" + frozenList + "\n").contains("\npackage:" + b + "\n") && allList.contains(b)) {
                            // The exact comparison against every installed line confirms b itself
                            // is installed: b "com.a" with only "package:com.a.b" installed passes
                            // the contains test above but leaves skip true.
                            boolean skip = true;
                            for (String s : allList.split("\n")) {
                                String pkg = s.replace("package:", "");
                                if (pkg.equals(b)) skip = false;
                            }
                            if (!skip) {
                                Log.d("bloatware finder", String.format("found %s", b));
                                // Only the first match is reported; the 0 message below is sent
                                // only when no match was found.
                                checkHndl.obtainMessage(1).sendToTarget();
                                return;
                            }
                        }
                    }
                    checkHndl.obtainMessage(0).sendToTarget();
                });
                th.setPriority(Thread.NORM_PRIORITY - 1);
                th.start();
                break;
            case "debloat_notification":
                AlarmManager notificationAlarms = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
                scheduleBloatwareCheck(ctxt, notificationAlarms);
                // Tapping the notification starts this service with "debloat_operation";
                // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent with request code
                // 0, so the new extra is the one delivered.
                Intent notificationIntent = new Intent(ctxt, DebloatService.class);
                notificationIntent.putExtra("op", "debloat_operation");
                PendingIntent contentIntent = PendingIntent.getService(ctxt, 0,
                        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                Notification fgNotification = new NotificationCompat.Builder(this, "Important")
                        .setSmallIcon(R.drawable.vector_rocket)
                        .setContentTitle(res.getString(R.string.status_notification_debloat_found_text))
                        .setContentText(res.getString(R.string.status_hung_tasks_debloat_text))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(contentIntent)
                        .build();
                // startForeground posts the notification and meets the foreground requirement of a
                // start made with startForegroundService in the check handler.
                startForeground(Const.NOTIF_ID_DEBLOAT_OP, fgNotification);
                break;
            case "debloat_operation":
                AlarmManager opAlarms = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
                scheduleBloatwareCheck(ctxt, opAlarms);
                // Ongoing and at max priority, so it cannot be swiped away while the disable loop
                // runs.
                Notification fgNotificationOp = new NotificationCompat.Builder(this, "Important")
                        .setSmallIcon(R.drawable.vector_rocket)
                        .setContentTitle(res.getString(R.string.status_notification_debloat_found_text))
                        .setContentText(res.getString(R.string.status_hung_tasks_debloat_in_progress_text))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setOngoing(true)
                        .build();
                startForeground(Const.NOTIF_ID_DEBLOAT_OP, fgNotificationOp);
                // Runs once the worker has finished: the restart broadcast is sent only when
                // confirmation is enabled, then the progress notification is removed and the
                // service stops.
                Handler debloatEndHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (!doNotConfirm) {
                            Intent appRestartIntent = new Intent().setAction("android.dft.action.RESTART_APP");
                            sendBroadcast(appRestartIntent);
                        }
                        NotificationManagerCompat.from(ctxt).cancel(Const.NOTIF_ID_DEBLOAT_OP);
                        stopSelf();
                    }
                };
                Thread th2 = new Thread(() -> {
                    String frozenAtTheMoment = SU.exec(sh, "pm list packages -d");
                    // Entries are "pkg@true" / "pkg@false" (launchable flag), separated by ```
                    StringBuilder buf = new StringBuilder(pref.getString("frozen_pkgs_data", "null"));
                    String[] bloatList = pref.getString("bloatware_list",
                            String.join(",", StatusFragment.bloatwareList)).split(",");
                    for (String pkg : bloatList) {
                        // Packages that are already disabled are left out, so neither their record
                        // nor their state changes.
                        if (!("\n" + frozenAtTheMoment + "\n").contains("\npackage:" + pkg + "\n")) {
                            // Launchability is read before pm disable, while the package is still
                            // enabled.
                            boolean launchable = Utils.isPackageLaunchable(ctxt, pkg);
                            String s = "@true";
                            // The record holds "null" or nothing until its first entry, so it is
                            // started afresh rather than appended to.
                            if (buf.toString().equals("null") || buf.length() == 0) {
                                s = !launchable ? "@false" : s;
                                buf = new StringBuilder(pkg + s);
                            } else if (!("```" + buf).contains("```" + pkg + "@")) {
                                buf.append("```").append(pkg).append(!launchable ? "@false" : s);
                            } else {
                                s = !launchable ? "@false" : s;
                                // For an existing entry, the flag is rewritten in place;
                                // "@[a-z]{4,5}" covers both "@true" and "@false".
                                buf = new StringBuilder(buf.toString().replaceAll(pkg + "@[a-z]{4,5}", pkg + s));
                            }
                            SU.exec(sh, String.format("pm disable %s", pkg));
                        }
                    }
                    // Saved once after the loop, so every entry changed in this run is written
                    // together.
                    pref.saveString("frozen_pkgs_data", buf.toString());
                    debloatEndHandler.obtainMessage().sendToTarget();
                });
                th2.setPriority(Thread.NORM_PRIORITY - 1);
                th2.start();
                break;
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Arms a single ELAPSED_REALTIME_WAKEUP alarm that wakes the device and starts this service
     * with "debloat_check"; any earlier alarm is cancelled first, so only one stays pending.
     */
    public static void scheduleBloatwareCheck(Context context, AlarmManager alarms){
        cancelAlarm(context, alarms);
        Intent intent = new Intent(context, DebloatService.class);
        intent.putExtra("op", "debloat_check");
        // cancelAlarm has just made this PendingIntent without the extra, so it is updated here.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The delay is 90 minutes less the current sub-second remainder, so the trigger lands on a
        // whole second: at elapsed 12,345,678 ms the trigger is 12,345,678 + 5,400,000 − 678 =
        // 17,745,000 ms.
        alarms.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR * 1 + AlarmManager.INTERVAL_HALF_HOUR -
                        SystemClock.elapsedRealtime() % DateUtils.SECOND_IN_MILLIS, pendingIntent);
    }

    /**
     * PendingIntent matching ignores extras, so this intent without "op" finds the alarm set by
     * scheduleBloatwareCheck; flag 0 returns that PendingIntent, or creates one if none exists,
     * and cancel removes its alarm.
     */
    public static void cancelAlarm(Context context, AlarmManager alarms){
        Intent intent = new Intent(context, DebloatService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        alarms.cancel(pendingIntent);
    }
}
