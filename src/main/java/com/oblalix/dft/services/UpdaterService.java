/*
 * onStartCommand reads the op extra and hands the slow part to a below-normal-priority worker
 * thread: checkForUpdate, or, after going foreground, searchDownloadedPackage. Workers never post
 * notifications or stop the service themselves; they post that work to hndl on the main looper. A
 * posted notifyUpdate or updateTweaks therefore runs before the stopSelf or finishSearch posted
 * after it. ctxt is set before either worker starts, and both read it.
 */
package com.oblalix.dft.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.activities.UpdatePreviewActivity;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;

import org.json.JSONObject;

import io.github.g00fy2.versioncompare.Version;

/**
 * With no "op": checks the installed module's updateJson for a newer version and posts a
 * notification that opens UpdatePreviewActivity. With op "file_search_update": waits in the
 * foreground for the downloaded package to appear in Download and installs it.
 */
public class UpdaterService extends Service {
    /**
     * The browser may still be downloading, so Download is searched every 5 s for 5 minutes.
     */
    static final int SEARCH_PERIOD_MS = 5000, SEARCH_TRIES = 60;
    Context ctxt;
    final Handler hndl = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ctxt = getApplicationContext();
        // A null intent, as on a system restart, has no op and takes the update-check path.
        String op = intent == null ? null : intent.getStringExtra("op");
        if ("file_search_update".equals(op)) {
            Notification fgNotification = new NotificationCompat.Builder(this, "Service")
                    .setSmallIcon(R.drawable.vector_dfp_icon)
                    .setContentTitle(getString(R.string.update_search_notification))
                    .setOngoing(true)
                    .build();
            startForeground(Const.NOTIF_ID_UPDATE_OP, fgNotification);
            Thread th = new Thread(this::searchDownloadedPackage);
            th.setPriority(Thread.NORM_PRIORITY - 1);
            th.start();
        } else {
            // With no network the service stops at once and no thread is started.
            if (!Utils.isNetworkAvailable(ctxt)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            Thread th = new Thread(this::checkForUpdate);
            th.setPriority(Thread.NORM_PRIORITY - 1);
            th.start();
        }
        return START_NOT_STICKY;
    }

    void checkForUpdate() {
        String url = null;
        // The result is split into lines; the last updateJson= line wins, and url stays null when
        // there is none, which goes straight to stopping.
        for (String line : SU.exec(App.Sh0, "cat /data/adb/modules/dftweaks/module.prop").split("\n"))
            if (line.startsWith("updateJson=")) url = line.substring("updateJson=".length()).trim();
        try {
            if (url != null) {
                // Each ' in the URL becomes '\'' (close quote, escaped quote, reopen), so the URL
                // stays one single-quoted shell word.
                String json = SU.exec(App.Sh0, String.format(
                        "curl -L '%s' -o %s &>/dev/null; cat %s; rm %s &>/dev/null",
                        url.replace("'", "'\\''"), "/data/dft_ota.json", "/data/dft_ota.json", "/data/dft_ota.json"));
                // Bad JSON, a missing version key or a failing version comparison throws into the
                // empty catch, which leaves out the notification but still reaches stopSelf.
                JSONObject update = new JSONObject(json);
                String version = update.getString("version");
                // replace removes every v, so v1.4.2 compares as 1.4.2.
                String installed = Utils.getTweaksVer().replace("v", "");
                if (new Version(version.replace("v", "")).isHigherThan(installed))
                    hndl.post(() -> notifyUpdate(version, update.optString("zipUrl"), update.optString("changelog")));
            }
        } catch (Exception ignored) {
        }
        hndl.post(this::stopSelf);
    }

    void notifyUpdate(String version, String zipUrl, String changelog) {
        Intent preview = new Intent(ctxt, UpdatePreviewActivity.class);
        preview.putExtra("ver", version);
        preview.putExtra("build", Utils.verGetBuild(version));
        preview.putExtra("link", zipUrl);
        preview.putExtra("dsc_link", changelog);
        preview.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes its
        // extras, so a tap opens the latest version's preview.
        PendingIntent contentIntent = PendingIntent.getActivity(ctxt, 0, preview, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(ctxt, "Important")
                .setSmallIcon(R.drawable.vector_dfp_icon)
                .setContentTitle(getString(R.string.update_notification_title))
                .setContentText(version)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // Uses the same id as the search's foreground notification, so a later post at that id
        // replaces the earlier one, and finishSearch cancels whichever is there.
        NotificationManagerCompat.from(ctxt).notify(Const.NOTIF_ID_UPDATE_OP, notification);
    }

    /**
     * Looks for a DfT-v<version>-*.zip newer than the installed version, the way
     * Utils.checkUpdateFiles does, until one is found or time is up.
     */
    void searchDownloadedPackage() {
        for (int n = 0; n < SEARCH_TRIES; n++) {
            String list = SU.exec(App.Sh0, String.format("ls -t %s/DfT-v*.zip", Const.INSTALL_DL_DIR));
            // A result under 10 characters counts as no match, and the loop just waits.
            if (list.length() >= 10) {
                String choiceFile = list.split("\n")[0];
                try {
                    // Takes the text between DfT-v and the next dash, so
                    // .../DfT-v1.4.2-release.zip gives 1.4.2; a name that throws here is passed
                    // over until the next try.
                    String choiceVer = choiceFile.split("DfT-v")[1].split("-")[0];
                    // Only the newest match is checked on each try; one not above the installed
                    // version keeps the search going.
                    if (new Version(choiceVer).isHigherThan(Utils.getTweaksVer().replace("v", ""))) {
                        hndl.post(() -> {
                            Utils.updateTweaks(ctxt, choiceFile);
                            finishSearch();
                        });
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
            Utils.sleep(SEARCH_PERIOD_MS);
        }
        hndl.post(this::finishSearch);
    }

    void finishSearch() {
        stopForeground(true);
        NotificationManagerCompat.from(ctxt).cancel(Const.NOTIF_ID_UPDATE_OP);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so the service can only be started.
        return null;
    }
}
