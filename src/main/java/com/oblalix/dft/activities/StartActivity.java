/*
 * Launch screen that checks root access and routes the app to its first real screen. onCreate sets
 * the theme and creates the notification channels. A background loading thread then saves root and
 * version state to preferences, creates the su shells and chooses a path. Each UI action that path
 * needs is sent as an OPS message to loadingHndl, whose cases run on the main thread in the order
 * sent. The optional "op" extra from shortcuts either toggles the CPU stats service and exits, or
 * selects the page or activity opened at the end.
 */
package com.oblalix.dft.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.services.CpuStatsService;
import com.oblalix.dft.services.DebloatService;
import com.oblalix.dft.services.UnFrozenHandleService;
import com.oblalix.dft.services.UpdaterService;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.ThemeManager;
import com.oblalix.dft.util.Utils;
import com.topjohnwu.superuser.Shell;

public class StartActivity extends AppCompatActivity {

    PreferenceManager pref;
    SU su;

    /**
     * Step ids sent as Message.what; the loading thread and the handler both use ordinal(), so
     * adding or reordering constants keeps them matched.
     */
    private enum OPS {
        OpIdRootFailed,
        OpIdInstallTweaksMode,
        OpIdDoWelcomeScreen,
        OpIdDoInit,
        OpIdDoCpuInfoAppShortcut,
        OpIdDoServiceChecks,
        OpIdCheckUpdatesService,
        OpIdOpenNextActivity,
        OpIdExitApp
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app init
        final Context ctxt = getApplicationContext();
        ThemeManager thm = new ThemeManager(ctxt);
        thm.initTheme(this);
        setContentView(R.layout.activity_start);
        pref = PreferenceManager.getInstance(ctxt);
        // su object init
        Thread suThread = new Thread(() -> {
            su = new SU(pref);
        });
        // The SU object is built off the UI thread; nothing in this class waits for it, so it runs
        // alongside the loading thread.
        suThread.setPriority(Thread.MAX_PRIORITY);
        suThread.start();
        // init notification channels
        NotificationChannel mainChannel = new NotificationChannel("Main", getResources().getString(R.string.notification_channel_main_title), NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(mainChannel);
        NotificationChannel realtimeChannel = new NotificationChannel("Realtime", getResources().getString(R.string.notification_channel_realtime_title), NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(realtimeChannel);
        NotificationChannel importantChannel = new NotificationChannel("Important", getResources().getString(R.string.notification_channel_important_title), NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(importantChannel);
        NotificationChannel serviceChannel = new NotificationChannel("Service", getResources().getString(R.string.notification_channel_service_title), NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(serviceChannel);
        // Null for a normal launch; read both by the handler and by the loading thread.
        String op = getIntent().getStringExtra("op");
        // runs the loading thread's steps on the UI thread
        Handler loadingHndl = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int id = msg.what;
                // Root refused: shows a toast, calls SU.closeShell and finishes every activity of
                // the task.
                if (id == OPS.OpIdRootFailed.ordinal()) {
                    Utils.showToast(StartActivity.this.getResources().getString(R.string.root_denied), Toast.LENGTH_LONG, ctxt);
                    SU.closeShell();
                    finishAffinity();
                } else if (id == OPS.OpIdInstallTweaksMode.ordinal()) {
                    startActivity(new Intent(StartActivity.this, InstallerActivity.class));
                    finish();
                } else if (id == OPS.OpIdDoWelcomeScreen.ordinal()) {
                    startActivity(new Intent(StartActivity.this, WelcomeActivity.class));
                    finish();
                } else if (id == OPS.OpIdDoInit.ordinal()) {
                    Intent intent = new Intent(StartActivity.this, UnFrozenHandleService.class);
                    intent.putExtra("op", "frozen_pkgs_data_init");
                    // Stopping first ends any running instance, so the foreground start below
                    // delivers op frozen_pkgs_data_init to a new start.
                    stopService(intent);
                    startForegroundService(intent);
                } else if (id == OPS.OpIdDoCpuInfoAppShortcut.ordinal()) {
                    // Acts only for the toggle shortcut. It flips display_cpu_info and always
                    // stops the service, then starts it with theme colours only when the flag was
                    // false. So a true flag becomes false and leaves the service stopped, while a
                    // false flag becomes true and starts it.
                    if (op != null && op.equals("toggle_cpuinfo")) {
                        boolean enabled = pref.getBool("display_cpu_info", false);
                        Intent intent = new Intent(StartActivity.this, CpuStatsService.class);
                        stopService(intent);
                        if (enabled) {
                            pref.saveBoolean("display_cpu_info", false);
                            return;
                        } else {
                            pref.saveBoolean("display_cpu_info", true);
                            intent.putExtra("bg_color", ColorUtil.getAttrColor(StartActivity.this, R.attr.backgroundColor));
                            intent.putExtra("acc_color", ColorUtil.getAttrColor(StartActivity.this, R.attr.colorAccent));
                            intent.putExtra("acc_dk_color", ColorUtil.getAttrColor(StartActivity.this, R.attr.colorPrimaryDark));
                            startService(intent);
                        }
                    }
                } else if (id == OPS.OpIdDoServiceChecks.ordinal()) {
                    // Normal launch: asks the unfrozen and debloat services to run their checks
                    // and opens the overlay permission screen for this package when drawing over
                    // other apps is not allowed. If display_cpu_info is set, it restarts the CPU
                    // stats service with the current colours.
                    Intent intent = new Intent(StartActivity.this, UnFrozenHandleService.class);
                    intent.putExtra("op", "temp_unfrozen_check");
                    startService(intent);
                    intent = new Intent(StartActivity.this, DebloatService.class);
                    intent.putExtra("op", "debloat_check");
                    startService(intent);
                    if (!Settings.canDrawOverlays(StartActivity.this))
                    {
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(myIntent, 123);
                    }
                    if (pref.getBool("display_cpu_info", false)) {
                        Intent cpuStats = new Intent(StartActivity.this, CpuStatsService.class);
                        cpuStats.putExtra("bg_color", ColorUtil.getAttrColor(StartActivity.this, R.attr.backgroundColor));
                        cpuStats.putExtra("acc_color", ColorUtil.getAttrColor(StartActivity.this, R.attr.colorPrimary));
                        cpuStats.putExtra("acc_dk_color", ColorUtil.getAttrColor(StartActivity.this, R.attr.colorPrimaryDark));
                        stopService(cpuStats);
                        startService(cpuStats);
                    }
                } else if (id == OPS.OpIdCheckUpdatesService.ordinal()) {
                    Intent checkForUpdatesIntent = new Intent(StartActivity.this, UpdaterService.class);
                    startService(checkForUpdatesIntent);
                } else if (id == OPS.OpIdOpenNextActivity.ordinal()) {
                    // Picks the main activity from layout_mode; any value matching none of the
                    // three checked modes, including the default MODE_TILED_LINKS, opens
                    // TiledLinksActivity.
                    int mode = pref.getInt("layout_mode", Const.LayoutModes.MODE_TILED_LINKS.ordinal());
                    Intent nextIntent = new Intent(StartActivity.this,
                        mode == Const.LayoutModes.MODE_SPOILERS.ordinal() ? SpoilersActivity.class
                        : mode == Const.LayoutModes.MODE_TABS.ordinal() ? TabsActivity.class
                        : mode == Const.LayoutModes.MODE_BOTTOM_TABS.ordinal() ? BottomTabsActivity.class
                        : TiledLinksActivity.class
                    );
                    // open_frozen and open_dftsettings preselect a page through last_active_page,
                    // which TabsActivity reads when created. open_jitter swaps the target class
                    // for JitterActivity. Any other op value leaves the intent unchanged.
                    if (op != null) {
                        switch (op) {
                            case "open_frozen":
                                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_STATUS.ordinal());
                                nextIntent.putExtra("op", "open_frozen");
                                nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                break;
                            case "open_jitter":
                                nextIntent.setClass(StartActivity.this, JitterActivity.class);
                                nextIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                break;
                            case "open_dftsettings":
                                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_DFT_SETTINGS.ordinal());
                                nextIntent.putExtra("op", "open_dftsettings");
                                nextIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                break;
                        }
                    }
                    startActivity(nextIntent);
                    finish();
                } else if (id == OPS.OpIdExitApp.ordinal()) {
                    // Queued after the cpuinfo toggle, so the shortcut changes the setting without
                    // leaving any screen open.
                    App.setVisible(false);
                    finishAffinity();
                }
            }
        };
        // verify su, apply vars, open next Activity accordingly
        Thread loadingTh = new Thread(() -> {
            // verify su
            if (SU.isRootDenied()) {
                // Records the outcome in root_granted; on refusal only OpIdRootFailed is queued
                // and nothing below runs.
                pref.saveBoolean("root_granted", false);
                loadingHndl.obtainMessage(OPS.OpIdRootFailed.ordinal()).sendToTarget();
            } else {
                pref.saveBoolean("root_granted", true);
                // set perms
                if (!pref.getBool("permissions_checked", false)) {
                    // The command loops over three storage permission names with pm grant;
                    // permissions_checked keeps this from repeating on later launches.
                    SU.exec("for perm in STORAGE_INTERNAL READ_EXTERNAL_STORAGE WRITE_EXTERNAL_STORAGE; do pm grant com.oblalix.dft android.permission.${perm}; done");
                    pref.saveBoolean("permissions_checked", true);
                }
                // init su shells
                if (App.Sh0 == null || !App.Sh0.isAlive())
                    App.Sh0 = Shell.newInstance("su");
                // Each of Sh0 to Sh4 is replaced with a new su Shell only when it is null or no
                // longer alive, so shells surviving from an earlier launch are reused.
                if (App.Sh1 == null || !App.Sh1.isAlive())
                    App.Sh1 = Shell.newInstance("su");
                if (App.Sh2 == null || !App.Sh2.isAlive())
                    App.Sh2 = Shell.newInstance("su");
                if (App.Sh3 == null || !App.Sh3.isAlive())
                    App.Sh3 = Shell.newInstance("su");
                if (App.Sh4 == null || !App.Sh4.isAlive())
                    App.Sh4 = Shell.newInstance("su");

                // usual flow based on installed tweaks version
                String ver = Utils.getTweaksVer();
                // The build is derived and both values are stored before the check, so ver_version
                // and ver_build are saved even when the version is None.
                String build = Utils.verGetBuild(ver);
                pref.saveString("ver_version", ver);
                pref.saveString("ver_build", build);
                // None means the installer path: only OpIdInstallTweaksMode is queued.
                if (ver.equals("None")) {
                    loadingHndl.obtainMessage(OPS.OpIdInstallTweaksMode.ordinal()).sendToTarget();
                } else {
                    // show the welcome screen until it has been seen
                    if (!pref.getBool("welcome_screen_shown", false)) {
                        loadingHndl.obtainMessage(OPS.OpIdDoWelcomeScreen.ordinal()).sendToTarget();
                    } else {
                        // first launch initialization
                        if (!pref.getBool("first_start_init_done", false)) {
                            Utils.initSensors(pref);
                            // grep -q prints nothing and echo $? prints its exit status: 0 when
                            // the pattern is found in build.prop and 1 when it is not, so output
                            // containing 0 sets thermal_working_supported.
                            String out = SU.exec(App.Sh0, "grep -q onclite /system/build.prop; echo $?");
                            if (out.contains("0")) pref.saveBoolean("thermal_working_supported", true);
                            // Saved here, so on later launches this block and its OpIdDoInit step
                            // are skipped.
                            pref.saveBoolean("first_start_init_done", true);
                            loadingHndl.obtainMessage(OPS.OpIdDoInit.ordinal()).sendToTarget();
                        }
                        // feature checks
                        App.features = new Bundle();
                        App.features.putBoolean("display_tweaks", SU.exec("[ -d /sys/devices/platform/kcal_ctrl.0/ ]; echo $?").contains("0"));
                        // Always queued; the handler does nothing for it unless op is
                        // toggle_cpuinfo, and in that case the exit step follows and no activity
                        // is opened.
                        loadingHndl.obtainMessage(OPS.OpIdDoCpuInfoAppShortcut.ordinal()).sendToTarget();
                        if (op != null && op.equals("toggle_cpuinfo")) {
                            loadingHndl.obtainMessage(OPS.OpIdExitApp.ordinal()).sendToTarget();
                        } else {
                            // start services, then open the next activity
                            loadingHndl.obtainMessage(OPS.OpIdDoServiceChecks.ordinal()).sendToTarget();
                            // Queued in this order, so the services are started before
                            // OpIdOpenNextActivity opens the next screen and finishes this one.
                            loadingHndl.obtainMessage(OPS.OpIdCheckUpdatesService.ordinal()).sendToTarget();
                            loadingHndl.obtainMessage(OPS.OpIdOpenNextActivity.ordinal()).sendToTarget();
                        }
                    }
                }
            }
        });
        // The loading thread only sends messages, so all UI work still happens in loadingHndl.
        loadingTh.setPriority(Thread.MAX_PRIORITY);
        loadingTh.start();
    }

}
