/*
 * Shows a grid of cards, each of which opens one page in TiledLinksFragmentActivity by passing a
 * Const.Fragments ordinal under the "frg" extra. onCreate applies the theme before inflating the
 * layout and forwards any "op" extra from the launching intent to the page activity. It then wires
 * card clicks and press animations, resets the stored last active page and runs the first-launch,
 * update-file and bloatware-list checks. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, either restarts this screen or opens the power page. The lifecycle
 * methods keep App's visibility flag in step with the screen and close the root shell on pause and
 * destroy.
 */
package com.oblalix.dft.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.ThemeManager;
import com.oblalix.dft.util.Utils;
import com.thekhaeng.pushdownanim.PushDownAnim;

public class TiledLinksActivity extends Activity implements View.OnClickListener {

    private Context ctxt;
    private Activity activity;

    private PreferenceManager pref;
    private ThemeManager thm;

    private CardView CardHolder_info;
    private CardView CardHolder_net;
    private CardView CardHolder_power;
    private CardView CardHolder_status;
    private CardView CardHolder_dis;
    private CardView CardHolder_io;
    private CardView CardHolder_sett;
    private CardView CardHolder_dft_sett;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        ctxt = getApplicationContext();
        thm = new ThemeManager(ctxt);
        // Theme setup comes before setContentView because views take their theme attributes when
        // they are inflated.
        thm.initTheme(activity);
        setContentView(R.layout.tiled_links);
        pref = PreferenceManager.getInstance(ctxt);
        // This registration must stay paired with the unregisterReceiver call in onDestroy;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(appRestartMsgReceiver, new IntentFilter("android.dft.action.RESTART_APP"));

        ColorUtil.getAttrColor(this, R.attr.colorPrimary);
        Intent intent = getIntent();
        String op = intent.getStringExtra("op");
        if (op != null) {
            // A new intent is built carrying only the requested page and operation
            Intent pageIntent = new Intent(this, TiledLinksFragmentActivity.class);
            pageIntent.putExtra("op", op);
            // A missing "frg" falls back to the status page; the two branches below may then
            // overwrite it.
            pageIntent.putExtra("frg", intent.getIntExtra("frg", Const.Fragments.FRAGMENT_STATUS.ordinal()));
            // "open_frozen" forces the status page whatever "frg" said; "open_dftsettings" forces
            // the settings page; any other op keeps the forwarded "frg" unchanged.
            if (op.equals("open_frozen")) {
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_STATUS.ordinal());
                pageIntent.putExtra("op", "open_frozen");
            } else if (op.equals("open_dftsettings")) {
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_DFT_SETTINGS.ordinal());
            }
            // The grid keeps setting itself up underneath the started page, so pressing Back on
            // that page returns here.
            startActivity(pageIntent);
        }

        CardHolder_info = findViewById(R.id.CardHolder_info);
        CardHolder_info.setOnClickListener(this);
        // Every enabled card gets the same press effect: scale value 0.67, a 200 ms push and a 700
        // ms release.
        PushDownAnim.setPushDownAnimTo(CardHolder_info).setScale(0, 0.67F)
                .setDurationPush(200L).setDurationRelease(700L);
        CardHolder_net = findViewById(R.id.CardHolder_net);
        CardHolder_net.setOnClickListener(this);
        PushDownAnim.setPushDownAnimTo(CardHolder_net).setScale(0, 0.67F)
                .setDurationPush(200L).setDurationRelease(700L);
        CardHolder_power = findViewById(R.id.CardHolder_power);
        CardHolder_power.setOnClickListener(this);
        PushDownAnim.setPushDownAnimTo(CardHolder_power).setScale(0, 0.67F)
                .setDurationPush(200L).setDurationRelease(700L);
        CardHolder_status = findViewById(R.id.CardHolder_status);
        CardHolder_status.setOnClickListener(this);
        PushDownAnim.setPushDownAnimTo(CardHolder_status).setScale(0, 0.67F)
                .setDurationPush(200L).setDurationRelease(700L);
        CardHolder_dis = findViewById(R.id.CardHolder_dis);
        // With display_tweaks off, the card gets no click listener, so onClick never receives it.
        // It still plays a weaker press animation (0.35, 125 ms push, 600 ms release).
        if (App.features.getBoolean("display_tweaks", false)) {
            CardHolder_dis.setOnClickListener(this);
            PushDownAnim.setPushDownAnimTo(CardHolder_dis).setScale(0, 0.67F)
                    .setDurationPush(200L).setDurationRelease(700L);
        } else {
            PushDownAnim.setPushDownAnimTo(CardHolder_dis).setScale(0, 0.35f)
                    .setDurationPush(125).setDurationRelease(600L);
        }
        CardHolder_io = findViewById(R.id.CardHolder_io);
        CardHolder_io.setOnClickListener(this);
        PushDownAnim.setPushDownAnimTo(CardHolder_io).setScale(0, 0.67F)
                .setDurationPush(200L).setDurationRelease(700L);
        CardHolder_dft_sett = findViewById(R.id.CardHolder_dft_sett);
        CardHolder_dft_sett.setOnClickListener(this);
        PushDownAnim.setPushDownAnimTo(CardHolder_dft_sett).setScale(0, 0.67F)
                .setDurationPush(200L).setDurationRelease(700L);
        CardHolder_sett = findViewById(R.id.CardHolder_sett);
        CardHolder_sett.setOnClickListener(this);
        PushDownAnim.setPushDownAnimTo(CardHolder_sett).setScale(0, 0.67F)
                .setDurationPush(200L).setDurationRelease(700L);

        // Recorded each time the grid is created, including after the restart receiver relaunches
        // it.
        pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_NONE.ordinal());

        // These checks run on every creation, so a restart through the receiver repeats them as
        // well.
        Utils.firstLaunchDialogs(pref, TiledLinksActivity.this);
        Utils.checkUpdateFiles(TiledLinksActivity.this);
        Utils.checkRestoreBloatwareList(pref);
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes every activity in this task, not only the grid, after the boot
        // params are saved and the app is marked hidden.
        Utils.saveBootParamsToRestore();
        App.setVisible(false);
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // This runs on every pause, including when a card opens a page, so boot params are saved
        // and the shell is closed each time the grid is left.
        Utils.saveBootParamsToRestore();
        SU.closeShell();
        App.setVisible(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setVisible(true);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the remaining cleanup runs.
        unregisterReceiver(appRestartMsgReceiver);
        Utils.checkBackupBloatwareList(pref);
        SU.closeShell();
        App.setVisible(false);
        super.onDestroy();
    }

    /**
     * With no "op", the receiver starts a fresh grid and finishes this one, so onCreate runs again
     * in full. "power_switch_profile_type" opens the power page without a transition animation.
     * Any other op is ignored.
     */
    private final BroadcastReceiver appRestartMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String op = intent.getStringExtra("op");
            if (op == null) {
                startActivity(new Intent(context, TiledLinksActivity.class));
                finish();
            } else if (op.equals("power_switch_profile_type")) {
                Intent pageIntent = new Intent();
                pageIntent.setClass(ctxt, TiledLinksFragmentActivity.class);
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_POWER.ordinal());
                pageIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(pageIntent);
            }
        }
    };

    @Override
    public void onClick(View v) {
        Intent pageIntent = new Intent();
        pageIntent.setClass(this, TiledLinksFragmentActivity.class);
        // Example: tapping CardHolder_net sends FRAGMENT_NET's ordinal. An id that matches no case
        // leaves "frg" unset, so the page activity falls back to the status page.
        switch (v.getId()) {
            case R.id.CardHolder_info:
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_MAIN.ordinal());
                break;
            case R.id.CardHolder_net:
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_NET.ordinal());
                break;
            case R.id.CardHolder_power:
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_POWER.ordinal());
                break;
            case R.id.CardHolder_status:
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_STATUS.ordinal());
                break;
            case R.id.CardHolder_dis:
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_DISPLAY.ordinal());
                break;
            case R.id.CardHolder_io:
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_IO.ordinal());
                break;
            case R.id.CardHolder_dft_sett:
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_DFT_SETTINGS.ordinal());
                break;
            case R.id.CardHolder_sett:
                pageIntent.putExtra("frg", Const.Fragments.FRAGMENT_APP.ordinal());
                break;
        }
        startActivity(pageIntent);
    }
}
