/*
 * Builds the settings screen for theme, CPU info overlay, debloat confirmation and layout mode.
 * onCreateView applies the stored theme, tints each switch with the primary color, restores switch
 * states from PreferenceManager and only then attaches listeners that write changes back. Turning
 * the CPU info overlay on needs the overlay permission and restarts CpuStatsService with theme
 * colors. Choosing a layout mode saves it and relaunches through StartActivity. Theme cards route
 * to onClick, which saves and applies a theme number.
 */
package com.oblalix.dft.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.activities.StartActivity;
import com.oblalix.dft.services.CpuStatsService;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.ThemeManager;

import java.util.Objects;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    PreferenceManager pref;
    Context ctxt;
    Activity activity;
    ThemeManager thm;

    private CardView btnThemeDfT;
    private CardView btnThemeBW;
    private CardView btnThemeRed;
    private CardView btnThemeOrange;
    private CardView btnThemeGreen;
    private CardView btnThemeYellow;
    private CardView btnThemeMagenta;
    private CardView btnThemePink;
    private Switch swtDisplayCpuInfo;
    private Switch swtDebloatNoConfirm;
    private Switch swtLayoutTiledLinks;
    private Switch swtLayoutSpoilers;
    private Switch swtLayoutTabs;
    private Switch swtLayoutBottomTabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        activity = getActivity();
        ctxt = getContext();
        pref = PreferenceManager.getInstance(getContext());
        // The ThemeManager and the activity captured here are reused later by onClick and
        // restartApp, so both depend on onCreateView having run.
        thm = new ThemeManager(ctxt);
        thm.initTheme(activity);
        final int accent_color = ColorUtil.getAttrColor(ctxt, R.attr.colorPrimary);
        // Stored as the enum ordinal, defaulting to bottom tabs when nothing is saved; reordering
        // Const.LayoutModes would change what saved values mean.
        final int layout_mode = pref.getInt("layout_mode", Const.LayoutModes.MODE_BOTTOM_TABS.ordinal());

        // swtDisplayCpuInfo
        swtDisplayCpuInfo = v.findViewById(R.id.swtDisplayCpuInfo);
        swtDisplayCpuInfo.getThumbDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);
        swtDisplayCpuInfo.getTrackDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);
        // The saved state is set before the listener is attached, so restoring it neither asks for
        // permission nor starts the service.
        swtDisplayCpuInfo.setChecked(pref.getBool("display_cpu_info",  false));
        swtDisplayCpuInfo.setOnCheckedChangeListener((swt, isChecked) -> {
            if (isChecked) {
                // Without the overlay permission its screen is opened and the switch goes back
                // off; it can be turned on again once the permission is granted.
                if (!Settings.canDrawOverlays(getActivity())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + Objects.requireNonNull(getActivity()).getPackageName()));
                    startActivityForResult(intent, 123);
                    // Unchecking here calls this same listener again with isChecked false, which
                    // saves false and stops the service.
                    swt.setChecked(false);
                    return;
                }
                pref.saveBoolean("display_cpu_info", true);
                //noinspection ConstantConditions
                Intent svc = new Intent(ctxt, CpuStatsService.class);
                // Colors are resolved against the activity because theme attributes depend on the
                // activity's applied theme.
                svc.putExtra("bg_color", ColorUtil.getAttrColor(Objects.requireNonNull(getActivity()), R.attr.backgroundColor));
                svc.putExtra("acc_color", accent_color);
                // The theme's dark accent, resolved against the activity.
                svc.putExtra("acc_dk_color", ColorUtil.getAttrColor(Objects.requireNonNull(getActivity()), R.attr.colorPrimaryDark));
                // Any running instance is stopped first, then the service is started in the
                // foreground with the current colors as extras; startForegroundService obliges the
                // service to call startForeground shortly after it starts.
                ctxt.stopService(svc);
                ctxt.startForegroundService(svc);
            }
            else {
                pref.saveBoolean("display_cpu_info", false);
                ctxt.stopService(new Intent(ctxt, CpuStatsService.class));
            }
        });

        // swtDebloatNoConfirm
        swtDebloatNoConfirm = v.findViewById(R.id.swtDebloatNoConfirm);
        swtDebloatNoConfirm.getThumbDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);
        swtDebloatNoConfirm.getTrackDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);
        swtDebloatNoConfirm.setChecked(pref.getBool("debloat_do_not_confirm",  false));
        // Mirrors the switch straight into the preference with no further action.
        swtDebloatNoConfirm.setOnCheckedChangeListener((swt, isChecked) ->
                pref.saveBoolean("debloat_do_not_confirm", isChecked));

        // layout mode switches
        swtLayoutTiledLinks = v.findViewById(R.id.swtLayoutTiledLinks);
        swtLayoutTiledLinks.getThumbDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);
        swtLayoutTiledLinks.getTrackDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);

        swtLayoutSpoilers = v.findViewById(R.id.swtLayoutSpoilers);
        swtLayoutSpoilers.getThumbDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);
        swtLayoutSpoilers.getTrackDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);

        swtLayoutTabs = v.findViewById(R.id.swtLayoutTabs);
        swtLayoutTabs.getThumbDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);
        swtLayoutTabs.getTrackDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);

        swtLayoutBottomTabs = v.findViewById(R.id.swtLayoutBottomTabs);
        swtLayoutBottomTabs.getThumbDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);
        swtLayoutBottomTabs.getTrackDrawable().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);

        // At most one switch is checked, the one whose ordinal equals the stored mode; doing this
        // before attaching listeners keeps the restore from triggering a restart.
        swtLayoutTiledLinks.setChecked(layout_mode == Const.LayoutModes.MODE_TILED_LINKS.ordinal());
        swtLayoutSpoilers.setChecked(layout_mode == Const.LayoutModes.MODE_SPOILERS.ordinal());
        swtLayoutTabs.setChecked(layout_mode == Const.LayoutModes.MODE_TABS.ordinal());
        swtLayoutBottomTabs.setChecked(layout_mode == Const.LayoutModes.MODE_BOTTOM_TABS.ordinal());

        // Only checking a switch acts: it saves that mode and restarts. Unchecking saves nothing,
        // and the other layout switches are not unchecked here.
        swtLayoutTiledLinks.setOnCheckedChangeListener((swt, isChecked) -> {
            if (isChecked) {
                pref.saveInt("layout_mode", Const.LayoutModes.MODE_TILED_LINKS.ordinal());
                restartApp();
            }
        });
        swtLayoutSpoilers.setOnCheckedChangeListener((swt, isChecked) -> {
            if (isChecked) {
                pref.saveInt("layout_mode", Const.LayoutModes.MODE_SPOILERS.ordinal());
                restartApp();
            }
        });
        swtLayoutTabs.setOnCheckedChangeListener((swt, isChecked) -> {
            if (isChecked) {
                pref.saveInt("layout_mode", Const.LayoutModes.MODE_TABS.ordinal());
                restartApp();
            }
        });
        swtLayoutBottomTabs.setOnCheckedChangeListener((swt, isChecked) -> {
            if (isChecked) {
                pref.saveInt("layout_mode", Const.LayoutModes.MODE_BOTTOM_TABS.ordinal());
                restartApp();
            }
        });

        // Every theme card shares this fragment as its click listener, and onClick tells them
        // apart by view id.
        btnThemeDfT = v.findViewById(R.id.btnThemeDfT);
        btnThemeDfT.setOnClickListener(this);
        btnThemeBW = v.findViewById(R.id.btnThemeBW);
        btnThemeBW.setOnClickListener(this);
        btnThemeRed = v.findViewById(R.id.btnThemeRed);
        btnThemeRed.setOnClickListener(this);
        btnThemeOrange = v.findViewById(R.id.btnThemeOrange);
        btnThemeOrange.setOnClickListener(this);
        btnThemeGreen = v.findViewById(R.id.btnThemeGreen);
        btnThemeGreen.setOnClickListener(this);
        btnThemeYellow = v.findViewById(R.id.btnThemeYellow);
        btnThemeYellow.setOnClickListener(this);
        btnThemeMagenta = v.findViewById(R.id.btnThemeMagenta);
        btnThemeMagenta.setOnClickListener(this);
        btnThemePink = v.findViewById(R.id.btnThemePink);
        btnThemePink.setOnClickListener(this);

        App.setVisible(true);
        return v;
    }

    @Override
    public void onClick(View view) {
        // Each case saves its theme number under user_theme first, gives the same number to
        // ThemeManager and reapplies it to the activity captured in onCreateView; a view id with
        // no case does nothing.
        switch (view.getId()) {
            case R.id.btnThemeDfT:
                pref.saveInt("user_theme", 1);
                thm.setTheme(1);
                thm.applyTheme(activity);
                break;
            case R.id.btnThemeBW:
                pref.saveInt("user_theme", 5);
                thm.setTheme(5);
                thm.applyTheme(activity);
                break;
            case R.id.btnThemeRed:
                pref.saveInt("user_theme", 7);
                thm.setTheme(7);
                thm.applyTheme(activity);
                break;
            case R.id.btnThemeOrange:
                pref.saveInt("user_theme", 9);
                thm.setTheme(9);
                thm.applyTheme(activity);
                break;
            case R.id.btnThemeGreen:
                pref.saveInt("user_theme", 11);
                thm.setTheme(11);
                thm.applyTheme(activity);
                break;
            case R.id.btnThemeYellow:
                pref.saveInt("user_theme", 13);
                thm.setTheme(13);
                thm.applyTheme(activity);
                break;
            case R.id.btnThemeMagenta:
                pref.saveInt("user_theme", 3);
                thm.setTheme(3);
                thm.applyTheme(activity);
                break;
            case R.id.btnThemePink:
                pref.saveInt("user_theme", 15);
                thm.setTheme(15);
                thm.applyTheme(activity);
                break;
        }
    }
    /**
     * Starts StartActivity and finishes the current activity, so the app comes up afresh after a
     * layout change; it relies on the activity field set in onCreateView.
     */
    public void restartApp()
    {
        Intent restartIntent = new Intent(activity, StartActivity.class);
        activity.startActivity(restartIntent);
        activity.finish();
    }
}
