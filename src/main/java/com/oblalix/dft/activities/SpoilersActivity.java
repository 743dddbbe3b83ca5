/*
 * Runs the app's main screen as a column of collapsible sections, each a header TextView over a
 * LinearLayout panel that holds one page fragment. A header click goes through ocl, which reads
 * that panel's visibility to choose between opening the page and going back to the overview.
 * changeActiveSpoiler then rewrites every header and panel, swaps in a new fragment and stores the
 * page's Const.Fragments ordinal under "last_active_page". onCreate reopens that stored page, and
 * getActiveSpoiler recovers the open page from view visibility for back handling. The App visible
 * flag, the SU shell and a restart broadcast receiver follow the pause, resume and destroy
 * callbacks.
 */
package com.oblalix.dft.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.fragments.DftSettingsFragment;
import com.oblalix.dft.fragments.DisplayFragment;
import com.oblalix.dft.fragments.IoFragment;
import com.oblalix.dft.fragments.MainFragment;
import com.oblalix.dft.fragments.NetFragment;
import com.oblalix.dft.fragments.PowerFragment;
import com.oblalix.dft.fragments.SettingsFragment;
import com.oblalix.dft.fragments.StatusFragment;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.ThemeManager;
import com.oblalix.dft.util.Utils;

import java.util.List;

public class SpoilersActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Section headers: each one is tapped to open or close its page, and its label and text size
     * show whether that page is open.
     */
    private TextView btnMainMin, btnStatusMin, btnPowerMin, btnRamMin, btnDisplaySettings, btnNetSettings, btnAppSettings,
            btnDftSettings;
    /**
     * Section panels, paired one to one with the headers above; a panel's visibility is the only
     * record of which page is open, since getActiveSpoiler reads it back.
     */
    private LinearLayout llMain, llStatus, llPower, llRam, llDisplaySettings, llNetSettings, llAppSettings, llDftSettings;
    private Context ctxt;
    private Activity activity;
    private ThemeManager thm;
    private PreferenceManager pref;
    /**
     * Set once in onCreate from the "display_tweaks" feature flag; when false, llDisplaySettings
     * and btnDisplaySettings are never assigned and stay null, so every use of them must be
     * guarded by this flag.
     */
    private boolean displaySupported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        ctxt = getApplicationContext();

        // initTheme runs before setContentView, so anything it applies to the activity is already
        // in place when the layout is inflated.
        thm = new ThemeManager(ctxt);
        thm.initTheme(activity);

        setContentView(R.layout.spoilers);

        ColorUtil.getAttrColor(SpoilersActivity.this, R.attr.colorPrimary);

        // Shared preference store, used here mainly for the "last_active_page" ordinal that
        // changeActiveSpoiler writes and onCreate and onBackPressed read or reset.
        pref = PreferenceManager.getInstance(ctxt);

        llMain = findViewById(R.id.llMain);
        btnMainMin = findViewById(R.id.btnMainMin);
        btnMainMin.setOnClickListener(ocl);

        llStatus = findViewById(R.id.llStatus);
        btnStatusMin = findViewById(R.id.btnStatusMin);
        btnStatusMin.setOnClickListener(ocl);

        llPower = findViewById(R.id.llPower);
        btnPowerMin = findViewById(R.id.btnPowerMin);
        btnPowerMin.setOnClickListener(ocl);

        llRam = findViewById(R.id.llRam);
        btnRamMin = findViewById(R.id.btnRamMin);
        btnRamMin.setOnClickListener(ocl);

        // The assignment inside the condition records the flag for later guards. When it is true,
        // only the display section's views are bound and given the click listener.
        if ((displaySupported = App.features.getBoolean("display_tweaks", false))) {
            llDisplaySettings = findViewById(R.id.llDisplaySettings);
            btnDisplaySettings = findViewById(R.id.btnDisplaySettings);
            btnDisplaySettings.setOnClickListener(ocl);
        } else {
            // Without display support the display section is hidden straight from the layout
            // instead of through the fields, which stay null.
            findViewById(R.id.llDisplaySettings).setVisibility(View.GONE);
            findViewById(R.id.btnDisplaySettings).setVisibility(View.GONE);
        }

        llNetSettings = findViewById(R.id.llNetSettings);
        btnNetSettings = findViewById(R.id.btnNetSettings);
        btnNetSettings.setOnClickListener(ocl);

        llDftSettings = findViewById(R.id.llDftSettings);
        btnDftSettings = findViewById(R.id.btnDftSettings);
        btnDftSettings.setOnClickListener(ocl);

        llAppSettings = findViewById(R.id.llAppSettings);
        btnAppSettings = findViewById(R.id.btnAppSettings);
        btnAppSettings.setOnClickListener(ocl);

        // The saved int is used as an index into Const.Fragments.values(), so it must be a valid
        // ordinal. On first launch the default is FRAGMENT_NONE's ordinal, which opens the
        // overview with every header showing. Reordering the enum changes which page a stored
        // number reopens.
        changeActiveSpoiler(Const.Fragments.values()[pref.getInt("last_active_page", Const.Fragments.FRAGMENT_NONE.ordinal())]);

        // These helpers run only after the layout and first page are set up, so the activity they
        // receive is already showing content.
        Utils.firstLaunchDialogs(pref, this);
        Utils.checkUpdateFiles(this);
        Utils.checkRestoreBloatwareList(pref);
    }

    @Override
    public void onBackPressed() {
        // With no section open, back leaves the app: after the default handling, boot parameters
        // are saved, App is marked not visible and finishAffinity closes every activity in this
        // task.
        if (getActiveSpoiler() == Const.Fragments.FRAGMENT_NONE) {
            super.onBackPressed();
            Utils.saveBootParamsToRestore();
            App.setVisible(false);
            finishAffinity();
        } else {
            // The "op" extra comes from the Intent that started this activity. It is null on a
            // normal launch, which always falls through to collapsing the open section.
            String op = getIntent().getStringExtra("op");
            Const.Fragments spoiler = getActiveSpoiler();
            // Only when the screen was opened for the DFT settings or the status page, and that
            // same page is still open, does back leave the screen instead of collapsing. For
            // example, op "open_frozen" with Status open exits, but op "open_frozen" with Power
            // open only returns to the overview.
            if (op != null && (op.equals("open_dftsettings") || op.equals("open_frozen"))
                    && (spoiler == Const.Fragments.FRAGMENT_DFT_SETTINGS || spoiler == Const.Fragments.FRAGMENT_STATUS)) {

                // Resetting the stored page means the next normal launch starts at the overview
                // rather than reopening the page that the intent opened directly.
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_NONE.ordinal());
                App.setVisible(false);
                super.onBackPressed();
            } else {
                // Collapsing goes through the same path as a header tap, so headers, fragments and
                // the stored page are all reset together.
                changeActiveSpoiler(Const.Fragments.FRAGMENT_NONE);
            }
        }
    }

    @Override
    protected void onPause() {
        // The receiver is registered in onResume and removed here, so it only listens while the
        // screen is in the foreground. Unregistering a receiver that was never registered throws
        // IllegalArgumentException, which is why the two calls must stay paired.
        unregisterReceiver(qsTileRestartMsgReceiver);
        Utils.saveBootParamsToRestore();
        // The shell is closed on every pause as well as in onDestroy, so nothing here may assume
        // it is still open after returning from the background.
        SU.closeShell();
        App.setVisible(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A RESTART_APP broadcast sent while the activity is paused is not received, because
        // registration only lasts from here until onPause.
        registerReceiver(qsTileRestartMsgReceiver, new IntentFilter("android.dft.action.RESTART_APP"));
        App.setVisible(true);
    }

    @Override
    protected void onDestroy() {
        // Runs before the shell is closed and before super.onDestroy, while the activity and its
        // preferences are still usable.
        Utils.checkBackupBloatwareList(pref);
        SU.closeShell();
        App.setVisible(false);
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean isChecked) {

    }

    /**
     * Shared click handler for every section header. Each header case is a toggle that reads its
     * own panel: if the panel is GONE the page opens, otherwise the screen returns to the
     * overview. For example, tapping Power on the overview finds llPower GONE and opens
     * FRAGMENT_POWER, and tapping the same header again finds it VISIBLE and goes back to
     * FRAGMENT_NONE.
     */
    private final View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cases are matched on view IDs, so the case list must keep one entry per header that
            // has this listener set.
            switch (v.getId()) {
                case R.id.btnMainMin:
                    if (llMain.getVisibility() == View.GONE) {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_MAIN);
                    } else {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_NONE);
                    }
                    break;
                case R.id.btnStatusMin:
                    if (llStatus.getVisibility() == View.GONE) {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_STATUS);
                    } else {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_NONE);
                    }
                    break;
                case R.id.btnPowerMin:
                    if (llPower.getVisibility() == View.GONE) {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_POWER);
                    } else {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_NONE);
                    }
                    break;
                case R.id.btnRamMin:
                    if (llRam.getVisibility() == View.GONE) {
                        // The RAM header and panel open the I/O page, FRAGMENT_IO, not a page of
                        // their own name.
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_IO);
                    } else {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_NONE);
                    }
                    break;
                case R.id.btnDisplaySettings:
                    // This case is only reachable when displaySupported is true, because only then
                    // does onCreate attach the listener to btnDisplaySettings.
                    if (llDisplaySettings.getVisibility() == View.GONE && displaySupported) {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_DISPLAY);
                    } else {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_NONE);
                    }
                    break;
                case R.id.btnNetSettings:
                    if (llNetSettings.getVisibility() == View.GONE) {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_NET);
                    } else {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_NONE);
                    }
                    break;
                case R.id.btnAppSettings:
                    if (llAppSettings.getVisibility() == View.GONE) {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_APP);
                    } else {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_NONE);
                    }
                    break;
                case R.id.btnDftSettings:
                    if (llDftSettings.getVisibility() == View.GONE) {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_DFT_SETTINGS);
                    } else {
                        changeActiveSpoiler(Const.Fragments.FRAGMENT_NONE);
                    }
                    break;

                // support
                case R.id.ivSupport:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/support"));
                    startActivity(browserIntent);
            }
        }
    };

    /**
     * Recovers the open page from panel visibility in a fixed order, returning the first visible
     * one, or FRAGMENT_NONE if none is visible. After any changeActiveSpoiler call at most one
     * panel is visible, so the order only matters if views are changed elsewhere.
     */
    private Const.Fragments getActiveSpoiler() {
        Const.Fragments ret = Const.Fragments.FRAGMENT_NONE;

        if (llMain.getVisibility() == View.VISIBLE) {
            ret = Const.Fragments.FRAGMENT_MAIN;
        } else if (llStatus.getVisibility() == View.VISIBLE) {
            ret = Const.Fragments.FRAGMENT_STATUS;
        } else if (llAppSettings.getVisibility() == View.VISIBLE) {
            ret = Const.Fragments.FRAGMENT_APP;
        } else if (llNetSettings.getVisibility() == View.VISIBLE) {
            ret = Const.Fragments.FRAGMENT_NET;
        } else if (displaySupported && (llDisplaySettings.getVisibility() == View.VISIBLE)) {
            ret = Const.Fragments.FRAGMENT_DISPLAY;
        } else if (llRam.getVisibility() == View.VISIBLE) {
            ret = Const.Fragments.FRAGMENT_IO;
        } else if (llPower.getVisibility() == View.VISIBLE) {
            ret = Const.Fragments.FRAGMENT_POWER;
        } else if (llDftSettings.getVisibility() == View.VISIBLE) {
            ret = Const.Fragments.FRAGMENT_DFT_SETTINGS;
        }

        return ret;
    }

    /**
     * Moves the screen to exactly one page, or to the overview for FRAGMENT_NONE and any other
     * value. Every header's label, text size and visibility and every panel's visibility are set
     * again on each call, so the result never depends on the previous state. A new fragment is
     * added to the page's container, and the page's ordinal is saved for the next onCreate.
     */
    private void changeActiveSpoiler(Const.Fragments fg) {
        // Page titles are read again from resources on each call and put into the labels: "<=   "
        // plus the title marks the open page, and "+ title +" marks a closed one.
        Resources res = getResources();
        String mainSpoiler = res.getString(R.string.page_main);
        String powSpoiler = res.getString(R.string.page_power);
        String statSpoiler = res.getString(R.string.page_status);
        String ramSpoiler = res.getString(R.string.page_io);
        String dispSpoiler = res.getString(R.string.page_disp);
        String netSpoiler = res.getString(R.string.page_net);
        String tweaksSpoiler = res.getString(R.string.page_dft_settings);
        String appSpoiler = res.getString(R.string.page_app);

        // tabs text size
        btnMainMin.setTextSize(21);
        btnStatusMin.setTextSize(21);
        btnPowerMin.setTextSize(21);
        btnRamMin.setTextSize(21);
        // The display header only exists when display tweaks are supported, so its size reset is
        // guarded like every other use of it.
        if(displaySupported) {
            btnDisplaySettings.setTextSize(21);
        }
        btnNetSettings.setTextSize(21);
        btnDftSettings.setTextSize(21);
        btnAppSettings.setTextSize(21);

        // убираем фрагменты
        cleanupFragments();

        // cleanupFragments has already committed a removal of every current fragment. Transactions
        // run in commit order, so the old fragment is removed before the one added below, and only
        // one page fragment is live at a time.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (fg) {
            case FRAGMENT_MAIN: {
                // The open page's header gets the back-arrow label and the larger 24 size over the
                // 21 set above, while every other header is hidden so that only this section
                // shows.
                btnMainMin.setText("<=   " + mainSpoiler);
                llMain.setVisibility(View.VISIBLE);
                btnMainMin.setTextSize(24);

                btnNetSettings.setText("+ " + netSpoiler + " +");
                llNetSettings.setVisibility(View.GONE);

                btnPowerMin.setText("+ " + powSpoiler + " +");
                llPower.setVisibility(View.GONE);

                btnStatusMin.setText("+ " + statSpoiler + " +");
                llStatus.setVisibility(View.GONE);

                btnRamMin.setText("+ " + ramSpoiler + " +");
                llRam.setVisibility(View.GONE);

                if(displaySupported) {
                    btnDisplaySettings.setText("+ " + dispSpoiler + " +");
                    llDisplaySettings.setVisibility(View.GONE);
                    // The display header is hidden whenever another page is open and only comes
                    // back in the overview case or when the display page itself is open.
                    btnDisplaySettings.setVisibility(View.GONE);
                }

                btnDftSettings.setText("+ " + tweaksSpoiler + " +");
                llDftSettings.setVisibility(View.GONE);

                btnAppSettings.setText("+ " + appSpoiler + " +");
                llAppSettings.setVisibility(View.GONE);

                btnMainMin.setVisibility(View.VISIBLE);
                btnNetSettings.setVisibility(View.GONE);
                btnPowerMin.setVisibility(View.GONE);
                btnStatusMin.setVisibility(View.GONE);
                btnRamMin.setVisibility(View.GONE);
                btnDftSettings.setVisibility(View.GONE);
                btnAppSettings.setVisibility(View.GONE);

                // A new fragment instance is created on every open, so a page starts from a new
                // instance each time rather than reusing an earlier one.
                fragmentTransaction.add(R.id.fgMain, new MainFragment());
                fragmentTransaction.commit();
                // The ordinal saved here is what onCreate indexes with values() on the next
                // launch, so reopening the app returns to this page.
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_MAIN.ordinal());
                break;
            }

            case FRAGMENT_NET: {
                btnMainMin.setText("+ " + mainSpoiler + " +");
                llMain.setVisibility(View.GONE);

                btnNetSettings.setText("<=   " + netSpoiler);
                llNetSettings.setVisibility(View.VISIBLE);
                btnNetSettings.setTextSize(24);

                btnPowerMin.setText("+ " + powSpoiler + " +");
                llPower.setVisibility(View.GONE);

                btnStatusMin.setText("+ " + statSpoiler + " +");
                llStatus.setVisibility(View.GONE);

                btnRamMin.setText("+ " + ramSpoiler + " +");
                llRam.setVisibility(View.GONE);

                if(displaySupported) {
                    btnDisplaySettings.setText("+ " + dispSpoiler + " +");
                    llDisplaySettings.setVisibility(View.GONE);
                    btnDisplaySettings.setVisibility(View.GONE);
                }

                btnDftSettings.setText("+ " + tweaksSpoiler + " +");
                llDftSettings.setVisibility(View.GONE);

                btnAppSettings.setText("+ " + appSpoiler + " +");
                llAppSettings.setVisibility(View.GONE);

                btnMainMin.setVisibility(View.GONE);
                btnNetSettings.setVisibility(View.VISIBLE);
                btnPowerMin.setVisibility(View.GONE);
                btnStatusMin.setVisibility(View.GONE);
                btnRamMin.setVisibility(View.GONE);
                btnDftSettings.setVisibility(View.GONE);
                btnAppSettings.setVisibility(View.GONE);

                fragmentTransaction.add(R.id.fgNet, new NetFragment());
                fragmentTransaction.commit();
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_NET.ordinal());
                break;
            }

            case FRAGMENT_POWER: {
                btnMainMin.setText("+ " + mainSpoiler + " +");
                llMain.setVisibility(View.GONE);

                // Unlike the other cases, this one hides the net panel without resetting its
                // label, and the net header's label is set further down next to llDftSettings;
                // each header and panel still ends up hidden.
                llNetSettings.setVisibility(View.GONE);

                btnDftSettings.setText("+ " + tweaksSpoiler + " +");

                btnPowerMin.setText("<=   " + powSpoiler);
                llPower.setVisibility(View.VISIBLE);
                btnPowerMin.setTextSize(24);

                btnStatusMin.setText("+ " + statSpoiler + " +");
                llStatus.setVisibility(View.GONE);

                btnRamMin.setText("+ " + ramSpoiler + " +");
                llRam.setVisibility(View.GONE);

                if(displaySupported) {
                    btnDisplaySettings.setText("+ " + dispSpoiler + " +");
                    llDisplaySettings.setVisibility(View.GONE);
                    btnDisplaySettings.setVisibility(View.GONE);
                }

                btnNetSettings.setText("+ " + netSpoiler + " +");
                llDftSettings.setVisibility(View.GONE);

                btnAppSettings.setText("+ " + appSpoiler + " +");
                llAppSettings.setVisibility(View.GONE);

                btnMainMin.setVisibility(View.GONE);
                btnNetSettings.setVisibility(View.GONE);
                btnPowerMin.setVisibility(View.VISIBLE);
                btnStatusMin.setVisibility(View.GONE);
                btnRamMin.setVisibility(View.GONE);
                btnDftSettings.setVisibility(View.GONE);
                btnAppSettings.setVisibility(View.GONE);

                fragmentTransaction.add(R.id.fgPower, new PowerFragment());
                fragmentTransaction.commit();
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_POWER.ordinal());
                break;
            }

            case FRAGMENT_STATUS: {
                btnMainMin.setText("+ " + mainSpoiler + " +");
                llMain.setVisibility(View.GONE);

                btnNetSettings.setText("+ " + netSpoiler + " +");
                llNetSettings.setVisibility(View.GONE);

                btnPowerMin.setText("+ " + powSpoiler + " +");
                llPower.setVisibility(View.GONE);

                btnStatusMin.setText("<=   " + statSpoiler);
                llStatus.setVisibility(View.VISIBLE);
                btnStatusMin.setTextSize(24);

                btnRamMin.setText("+ " + ramSpoiler + " +");
                llRam.setVisibility(View.GONE);

                if(displaySupported) {
                    btnDisplaySettings.setText("+ " + dispSpoiler + " +");
                    llDisplaySettings.setVisibility(View.GONE);
                    btnDisplaySettings.setVisibility(View.GONE);
                }

                btnDftSettings.setText("+ " + tweaksSpoiler + " +");
                llDftSettings.setVisibility(View.GONE);

                btnAppSettings.setText("+ " + appSpoiler + " +");
                llAppSettings.setVisibility(View.GONE);

                btnMainMin.setVisibility(View.GONE);
                btnNetSettings.setVisibility(View.GONE);
                btnPowerMin.setVisibility(View.GONE);
                btnStatusMin.setVisibility(View.VISIBLE);
                btnRamMin.setVisibility(View.GONE);
                btnDftSettings.setVisibility(View.GONE);
                btnAppSettings.setVisibility(View.GONE);

                fragmentTransaction.add(R.id.fgStatus, new StatusFragment());
                fragmentTransaction.commit();
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_STATUS.ordinal());
                break;
            }

            case FRAGMENT_IO: {
                btnMainMin.setText("+ " + mainSpoiler + " +");
                llMain.setVisibility(View.GONE);

                btnNetSettings.setText("+ " + netSpoiler + " +");
                llNetSettings.setVisibility(View.GONE);

                btnPowerMin.setText("+ " + powSpoiler + " +");
                llPower.setVisibility(View.GONE);

                btnStatusMin.setText("+ " + statSpoiler + " +");
                llStatus.setVisibility(View.GONE);

                btnRamMin.setText("<=   " + ramSpoiler);
                llRam.setVisibility(View.VISIBLE);
                btnRamMin.setTextSize(24);

                if(displaySupported) {
                    btnDisplaySettings.setText("+ " + dispSpoiler + " +");
                    llDisplaySettings.setVisibility(View.GONE);
                    btnDisplaySettings.setVisibility(View.GONE);
                }

                btnDftSettings.setText("+ " + tweaksSpoiler + " +");
                llDftSettings.setVisibility(View.GONE);

                btnAppSettings.setText("+ " + appSpoiler + " +");
                llAppSettings.setVisibility(View.GONE);

                btnMainMin.setVisibility(View.GONE);
                btnNetSettings.setVisibility(View.GONE);
                btnPowerMin.setVisibility(View.GONE);
                btnStatusMin.setVisibility(View.GONE);
                btnRamMin.setVisibility(View.VISIBLE);
                btnDftSettings.setVisibility(View.GONE);
                btnAppSettings.setVisibility(View.GONE);

                fragmentTransaction.add(R.id.fgRam, new IoFragment());
                fragmentTransaction.commit();
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_IO.ordinal());
                break;
            }

            case FRAGMENT_DISPLAY: {
                // Guarded again because this value can come from a stored ordinal in onCreate even
                // on devices where the display section was never bound.
                if(displaySupported) {
                    btnMainMin.setText("+ " + mainSpoiler + " +");
                    llMain.setVisibility(View.GONE);

                    btnNetSettings.setText("+ " + netSpoiler + " +");
                    llNetSettings.setVisibility(View.GONE);

                    btnPowerMin.setText("+ " + powSpoiler + " +");
                    llPower.setVisibility(View.GONE);

                    btnStatusMin.setText("+ " + statSpoiler + " +");
                    llStatus.setVisibility(View.GONE);

                    btnRamMin.setText("+ " + ramSpoiler + " +");
                    llRam.setVisibility(View.GONE);

                    btnDisplaySettings.setText("<=   " + dispSpoiler);
                    llDisplaySettings.setVisibility(View.VISIBLE);
                    btnDisplaySettings.setTextSize(24);

                    btnDftSettings.setText("+ " + tweaksSpoiler + " +");
                    llDftSettings.setVisibility(View.GONE);

                    btnAppSettings.setText("+ " + appSpoiler + " +");
                    llAppSettings.setVisibility(View.GONE);

                    btnMainMin.setVisibility(View.GONE);
                    btnNetSettings.setVisibility(View.GONE);
                    btnPowerMin.setVisibility(View.GONE);
                    btnStatusMin.setVisibility(View.GONE);
                    btnRamMin.setVisibility(View.GONE);
                    btnDisplaySettings.setVisibility(View.VISIBLE);
                    btnDftSettings.setVisibility(View.GONE);
                    btnAppSettings.setVisibility(View.GONE);

                    fragmentTransaction.add(R.id.fgDisplay, new DisplayFragment());
                    fragmentTransaction.commit();
                    pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_DISPLAY.ordinal());
                } else {
                    // Without display support, a request for the display page becomes a request
                    // for the overview. It reruns the whole method, including another fragment
                    // cleanup, and saves FRAGMENT_NONE as the last page.
                    changeActiveSpoiler(Const.Fragments.FRAGMENT_NONE);
                }
                break;
            }

            case FRAGMENT_APP: {
                btnMainMin.setText("+ " + mainSpoiler + " +");
                llMain.setVisibility(View.GONE);

                btnNetSettings.setText("+ " + netSpoiler + " +");
                llNetSettings.setVisibility(View.GONE);

                btnPowerMin.setText("+ " + powSpoiler + " +");
                llPower.setVisibility(View.GONE);

                btnStatusMin.setText("+ " + statSpoiler + " +");
                llStatus.setVisibility(View.GONE);

                btnRamMin.setText("+ " + ramSpoiler + " +");
                llRam.setVisibility(View.GONE);

                if(displaySupported) {
                    btnDisplaySettings.setText("+ " + dispSpoiler + " +");
                    llDisplaySettings.setVisibility(View.GONE);
                    btnDisplaySettings.setVisibility(View.GONE);
                }

                btnDftSettings.setText("+ " + tweaksSpoiler + " +");
                llDftSettings.setVisibility(View.GONE);

                btnAppSettings.setText("<=   " + appSpoiler);
                llAppSettings.setVisibility(View.VISIBLE);
                btnAppSettings.setTextSize(24);

                btnMainMin.setVisibility(View.GONE);
                btnNetSettings.setVisibility(View.GONE);
                btnPowerMin.setVisibility(View.GONE);
                btnStatusMin.setVisibility(View.GONE);
                btnRamMin.setVisibility(View.GONE);
                btnDftSettings.setVisibility(View.GONE);
                btnAppSettings.setVisibility(View.VISIBLE);

                fragmentTransaction.add(R.id.fgAppSettings, new SettingsFragment());
                fragmentTransaction.commit();
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_APP.ordinal());
                break;
            }

            case FRAGMENT_DFT_SETTINGS: {
                btnMainMin.setText("+ " + mainSpoiler + " +");
                llMain.setVisibility(View.GONE);

                btnNetSettings.setText("+ " + netSpoiler + " +");
                llNetSettings.setVisibility(View.GONE);

                btnPowerMin.setText("+ " + powSpoiler + " +");
                llPower.setVisibility(View.GONE);

                btnStatusMin.setText("+ " + statSpoiler + " +");
                llStatus.setVisibility(View.GONE);

                btnRamMin.setText("+ " + ramSpoiler + " +");
                llRam.setVisibility(View.GONE);

                if(displaySupported) {
                    btnDisplaySettings.setText("+ " + dispSpoiler + " +");
                    llDisplaySettings.setVisibility(View.GONE);
                    btnDisplaySettings.setVisibility(View.GONE);
                }

                btnDftSettings.setText("<=   " + tweaksSpoiler);
                llDftSettings.setVisibility(View.VISIBLE);
                btnDftSettings.setTextSize(24);

                btnAppSettings.setText("+ " + appSpoiler + " +");
                llAppSettings.setVisibility(View.GONE);

                btnMainMin.setVisibility(View.GONE);
                btnNetSettings.setVisibility(View.GONE);
                btnPowerMin.setVisibility(View.GONE);
                btnStatusMin.setVisibility(View.GONE);
                btnRamMin.setVisibility(View.GONE);
                btnDftSettings.setVisibility(View.VISIBLE);
                btnAppSettings.setVisibility(View.GONE);

                fragmentTransaction.add(R.id.fgDftSettings, new DftSettingsFragment());
                fragmentTransaction.commit();
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_DFT_SETTINGS.ordinal());
                break;
            }

            // Handles FRAGMENT_NONE and any other value not listed. Every panel is closed and
            // every header is shown with the "+ title +" label, so the user sees the overview
            // list.
            default: {
                btnMainMin.setText("+ " + mainSpoiler + " +");
                llMain.setVisibility(View.GONE);

                btnNetSettings.setText("+ " + netSpoiler + " +");
                llNetSettings.setVisibility(View.GONE);

                btnPowerMin.setText("+ " + powSpoiler + " +");
                llPower.setVisibility(View.GONE);

                btnStatusMin.setText("+ " + statSpoiler + " +");
                llStatus.setVisibility(View.GONE);

                btnRamMin.setText("+ " + ramSpoiler + " +");
                llRam.setVisibility(View.GONE);

                if(displaySupported) {
                    btnDisplaySettings.setText("+ " + dispSpoiler + " +");
                    llDisplaySettings.setVisibility(View.GONE);
                    // In the overview the display header is made visible again, but only when
                    // supported, since in that case the view was bound in onCreate.
                    btnDisplaySettings.setVisibility(View.VISIBLE);
                }

                btnDftSettings.setText("+ " + tweaksSpoiler + " +");
                llDftSettings.setVisibility(View.GONE);

                btnAppSettings.setText("+ " + appSpoiler + " +");
                llAppSettings.setVisibility(View.GONE);

                // No fragment is added in the overview, so after cleanupFragments no page fragment
                // stays attached.
                btnMainMin.setVisibility(View.VISIBLE);
                btnNetSettings.setVisibility(View.VISIBLE);
                btnPowerMin.setVisibility(View.VISIBLE);
                btnStatusMin.setVisibility(View.VISIBLE);
                btnRamMin.setVisibility(View.VISIBLE);
                btnDftSettings.setVisibility(View.VISIBLE);
                btnAppSettings.setVisibility(View.VISIBLE);
                // Saving FRAGMENT_NONE means a relaunch from the overview opens the overview again
                // rather than the last page that was shown.
                pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_NONE.ordinal());
                break;
            }
        }
    }

    /**
     * Removes every fragment the support FragmentManager currently holds, whichever page added it,
     * so the next page starts with empty containers.
     */
    private void cleanupFragments() {
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : fragments) {
            // Entries in the returned list are checked for null before removal, so the loop skips
            // any null slot instead of passing it to remove.
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        // commitAllowingStateLoss lets this removal go through even if state has already been
        // saved, where a plain commit would throw IllegalStateException. Losing the record of a
        // removal is harmless because a new page is added right after.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Restarts the screen when a RESTART_APP broadcast arrives. It starts a new SpoilersActivity
     * and then finishes this one, so the new instance runs onCreate again, applying the theme and
     * reopening the stored page.
     */
    private final BroadcastReceiver qsTileRestartMsgReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The new activity is started before finish(), so the task is never left without this
            // screen while it relaunches.
            startActivity(new Intent(context, SpoilersActivity.class));
            finish();
        }
    };
}
