/*
 * Hosts the main screen: a ViewPager of fragment tabs wired to a SmartTabLayout, with the display
 * tab added only when App.features enables it. The selected tab index is saved to preferences on
 * every page change and restored on creation, defaulting to the status tab. Back navigation
 * returns to the status tab, or leaves the app from there. Lifecycle callbacks keep App's
 * visibility flag current, close the SU shell on pause and destroy, and register the restart
 * broadcast only while resumed.
 */
package com.oblalix.dft.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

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
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class BottomTabsActivity extends AppCompatActivity {

    private Activity activity;
    private Context ctxt;
    private ThemeManager thm;
    private ViewPager vpTabs;
    private SmartTabLayout stlTabs;
    private PreferenceManager pref;

    /**
     * On the restart action it launches a fresh copy of this activity and finishes the current
     * one, so the theme and tabs are rebuilt.
     */
    private final BroadcastReceiver qsTileRestartMsgReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Intent mIntent = new Intent(context, BottomTabsActivity.class);
            startActivity(mIntent);
            finish();
        }
    };

    // page change listener to save active fragment
    final ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            // onCreate reads this key back, so the app reopens on the last tab shown.
            pref.saveInt("last_active_page", position);
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        ctxt = getApplicationContext();

        thm = new ThemeManager(ctxt);
        thm.initTheme(activity);
        setContentView(R.layout.bottom_tabs);


        // The returned colour is not used.
        ColorUtil.getAttrColor(this, R.attr.colorPrimary);

        pref = PreferenceManager.getInstance(ctxt);
        // set pages and show them
        final FragmentPagerItems.Creator items = new FragmentPagerItems.Creator(ctxt)
                .add(R.string.page_main, MainFragment.class)
                .add(R.string.page_net, NetFragment.class)
                .add(R.string.page_power, PowerFragment.class)
                .add(R.string.page_status, StatusFragment.class);
        // Pager positions are compared with Const.Fragments ordinals elsewhere, so the order of
        // tabs added here is tied to the enum order.
        if (App.features.getBoolean("display_tweaks", false))
            items.add(R.string.page_disp, DisplayFragment.class);
        items.add(R.string.page_io, IoFragment.class)
                .add(R.string.page_dft_settings, DftSettingsFragment.class)
                .add(R.string.page_app, SettingsFragment.class);
        final FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), items.create());
        vpTabs = findViewById(R.id.vpTabs);
        vpTabs.setAdapter(adapter);
        // ViewPager raises limits below 1 to its default of 1, so neighbouring pages are still
        // kept alive.
        vpTabs.setOffscreenPageLimit(0);
        stlTabs = findViewById(R.id.stlTabs);
        stlTabs.setViewPager(vpTabs);
        stlTabs.setOnPageChangeListener(opcl);
        // The stored index is mapped through the enum and back, so a saved 2 gives
        // values()[2].ordinal() == 2. A stored value outside the enum range throws here.
        vpTabs.setCurrentItem(Const.Fragments.values()[
                pref.getInt("last_active_page", Const.Fragments.FRAGMENT_STATUS.ordinal())].ordinal()
        );

        // Startup checks run after the pager is shown: first-launch dialogs, then update files,
        // then restoring the bloatware list.
        Utils.firstLaunchDialogs(pref, this);
        Utils.checkUpdateFiles(this);
        Utils.checkRestoreBloatwareList(pref);
    }

    @Override
    public void onBackPressed() {
        // if user is on the status page, leave the app
        if (vpTabs.getCurrentItem() == Const.Fragments.FRAGMENT_STATUS.ordinal()) {
            Utils.saveBootParamsToRestore();
            App.setVisible(false);
            finishAffinity();
            super.onBackPressed();
        }
        // if user opened tab using tile
        else {
            // "op" is set by whatever opened this activity to a specific tab.
            final String op = getIntent().getStringExtra("op");
            if (op != null) {
                // Back leaves only when the user is still on the tab that the op opened. The saved
                // page is reset to status, so the next normal launch starts there.
                if ((op.equals("open_dftsettings")
                        && vpTabs.getCurrentItem() == Const.Fragments.FRAGMENT_DFT_SETTINGS.ordinal())
                        || (op.equals("open_display")
                        && vpTabs.getCurrentItem() == Const.Fragments.FRAGMENT_DISPLAY.ordinal())
                ) {
                    pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_STATUS.ordinal());
                    App.setVisible(false);
                    super.onBackPressed();
                    return;
                }
            }
            // if user on another fragments
            // go back to the status fragment
            vpTabs.setCurrentItem(Const.Fragments.FRAGMENT_STATUS.ordinal());
            pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_STATUS.ordinal());
        }
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so the restart receiver is only live while the
        // activity is in the foreground.
        unregisterReceiver(qsTileRestartMsgReceiver);
        Utils.saveBootParamsToRestore();
        SU.closeShell();
        App.setVisible(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(qsTileRestartMsgReceiver, new IntentFilter("android.dft.action.RESTART_APP"));
        App.setVisible(true);
    }

    @Override
    protected void onDestroy() {
        // Mirrors the restore check in onCreate by backing the bloatware list up before the shell
        // is closed.
        Utils.checkBackupBloatwareList(pref);
        SU.closeShell();
        App.setVisible(false);
        super.onDestroy();
    }
}
