/*
 * Shows and edits power settings for dftd through shell commands run by SU. When the saved profile
 * is 99 it shows a panel of sliders for custom CPU core counts and CPU/GPU frequency percentages;
 * for any other profile it shows a list of six preset profiles. Both cases also get two thermal
 * switches that exclude each other and a charging-mode slider. onCreateView binds and tints the
 * views, sets the active flag, and starts updatePower and updateUi; each reads values on a
 * background thread and passes them in a Bundle to a Handler that fills the views. Each slider
 * release and each accepted switch flip writes a value and then kills and relaunches dftd, and the
 * active flag, cleared in onDetach, turns late Handler messages into no-ops.
 */
package com.oblalix.dft.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.adapters.ProfileAdapter;
import com.oblalix.dft.adapters.ProfileHolder;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The fields hold bound views and the loaded profile; they are filled in onCreateView and are read
 * later by Handlers and listeners on the Handler's thread.
 */
public class PowerFragment extends Fragment {

    /**
     * Set true once the views are bound and cleared in onDetach. Results from both Handlers are
     * applied only while it is true, so a message that arrives after detach touches neither
     * getResources() nor stale views.
     */
    public boolean active = false;
    private RecyclerView profilesRecycler;
    private ProfileAdapter profileAdapter;
    /**
     * Rebuilt from scratch on every preset-profile message and handed to a new ProfileAdapter;
     * nothing else in this class changes it.
     */
    private List<ProfileHolder> profileHolderList;

    /**
     * Singleton preference store, used for the saved profile here and for the thermal support flag
     * in updateUi's thread.
     */
    PreferenceManager pref;

    LinearLayout llPowerCustom;
    TextView tvPowerToggleCustom;

    TextView tvCustomCpuCores;
    SeekBar sbCustomCpuCores;
    TextView tvCustomCpuCoresBalance;
    SeekBar sbCustomCpuCoresBalance;
    TextView tvCustomCpuLittleMinFreq;
    SeekBar sbCustomCpuLittleMinFreq;
    TextView tvCustomCpuLittleMaxFreq;
    SeekBar sbCustomCpuLittleMaxFreq;
    TextView tvCustomCpuBigMinFreq;
    SeekBar sbCustomCpuBigMinFreq;
    TextView tvCustomCpuBigMaxFreq;
    SeekBar sbCustomCpuBigMaxFreq;
    TextView tvCustomGpuMinFreq;
    SeekBar sbCustomGpuMinFreq;
    TextView tvCustomGpuMaxFreq;
    SeekBar sbCustomGpuMaxFreq;

    Switch swtAddDevCooling;
    Switch swtUnlPerformance;

    TextView tvChargingMode;
    SeekBar sbChargingMode;

    /**
     * Only the value 99 is special: it selects the custom panel and the custom-parameter reads,
     * and any other value shows the preset list. The initial 3 is replaced in onCreateView by the
     * saved preference, which falls back to Const.DEFAULT_PROFILE.
     */
    public int profile = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, because the fragment
        // framework attaches the returned view itself.
        final View v = inflater.inflate(R.layout.fragment_power, container, false);
        profilesRecycler = v.findViewById(R.id.profilesRecycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        profilesRecycler.setLayoutManager(llm);
        final Context context = getContext();
        pref = PreferenceManager.getInstance(context);
        final int colorAccent = ColorUtil.getAttrColor(context, R.attr.colorPrimary);
        // The saved profile decides which panel is shown below and which branch both updatePower's
        // thread and its Handler take.
        profile = pref.getInt("profile", Const.DEFAULT_PROFILE);
        llPowerCustom = v.findViewById(R.id.llPowerCustom);
        tvPowerToggleCustom = v.findViewById(R.id.tvPowerToggleCustom);
        // Toggles between preset profiles and the custom profile (99), then restarts the app
        tvPowerToggleCustom.setOnClickListener(clickedView -> {
            // Example: from any preset such as 1 the toggle requests 99; from 99 it always
            // requests 3, not the preset that was used before.
            int request = profile == 99? 3 : 99;
            pref.saveInt("profile", request);
            // Records the new profile both as the persistent system property that updatePower's
            // preset branch reads back and in the cur_profile parameter file. Const.PATH_PARAMS is
            // placed directly in front of the file name, so it has to end with a path separator.
            SU.execAsync(App.Sh4,
                    String.format("setprop persist.dft.profile %d; echo %d >%scur_profile",
                    request, request, Const.PATH_PARAMS));
            // Broadcasts the restart action with an op extra naming this toggle, then closes the
            // hosting activity. The panels are not swapped in place, because this fragment reads
            // the profile only in onCreateView.
            Intent i = new Intent();
            i.setAction("android.dft.action.RESTART_APP");
            i.putExtra("op", "power_switch_profile_type");
            context.sendBroadcast(i);
            getActivity().finish();
        });
        // Exactly one of the two panels is visible at a time.
        if (profile != 99) {
            profilesRecycler.setVisibility(View.VISIBLE);
            llPowerCustom.setVisibility(View.GONE);
        } else {
            profilesRecycler.setVisibility(View.GONE);
            llPowerCustom.setVisibility(View.VISIBLE);
        }
        tvCustomCpuCores = v.findViewById(R.id.tvCustomCpuCores);
        sbCustomCpuCores = v.findViewById(R.id.sbCustomCpuCores);
        // Each slider and switch gets the theme's colorPrimary as an SRC_ATOP filter on its
        // progress or track drawable and on its thumb, which paints the color over the drawable's
        // opaque pixels and keeps its shape.
        sbCustomCpuCores.getProgressDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        sbCustomCpuCores.getThumb().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        tvCustomCpuCoresBalance = v.findViewById(R.id.tvCustomCpuCoresBalance);
        sbCustomCpuCoresBalance = v.findViewById(R.id.sbCustomCpuCoresBalance);
        sbCustomCpuCoresBalance.getProgressDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        sbCustomCpuCoresBalance.getThumb().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        tvCustomCpuLittleMinFreq = v.findViewById(R.id.tvCustomCpuLittleMinFreq);
        sbCustomCpuLittleMinFreq = v.findViewById(R.id.sbCustomCpuLittleMinFreq);
        sbCustomCpuLittleMinFreq.getProgressDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        sbCustomCpuLittleMinFreq.getThumb().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        tvCustomCpuLittleMaxFreq = v.findViewById(R.id.tvCustomCpuLittleMaxFreq);
        sbCustomCpuLittleMaxFreq = v.findViewById(R.id.sbCustomCpuLittleMaxFreq);
        sbCustomCpuLittleMaxFreq.getProgressDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        sbCustomCpuLittleMaxFreq.getThumb().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        tvCustomCpuBigMinFreq = v.findViewById(R.id.tvCustomCpuBigMinFreq);
        sbCustomCpuBigMinFreq = v.findViewById(R.id.sbCustomCpuBigMinFreq);
        sbCustomCpuBigMinFreq.getProgressDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        sbCustomCpuBigMinFreq.getThumb().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        tvCustomCpuBigMaxFreq = v.findViewById(R.id.tvCustomCpuBigMaxFreq);
        sbCustomCpuBigMaxFreq = v.findViewById(R.id.sbCustomCpuBigMaxFreq);
        sbCustomCpuBigMaxFreq.getProgressDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        sbCustomCpuBigMaxFreq.getThumb().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        tvCustomGpuMinFreq = v.findViewById(R.id.tvCustomGpuMinFreq);
        sbCustomGpuMinFreq = v.findViewById(R.id.sbCustomGpuMinFreq);
        sbCustomGpuMinFreq.getProgressDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        sbCustomGpuMinFreq.getThumb().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        tvCustomGpuMaxFreq = v.findViewById(R.id.tvCustomGpuMaxFreq);
        sbCustomGpuMaxFreq = v.findViewById(R.id.sbCustomGpuMaxFreq);
        sbCustomGpuMaxFreq.getProgressDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        sbCustomGpuMaxFreq.getThumb().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        // The switches tint their thumb and track drawables; for a Switch these take the place of
        // the progress drawable and thumb used on the sliders.
        swtAddDevCooling = v.findViewById(R.id.swtAddDevCooling);
        swtAddDevCooling.getThumbDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        swtAddDevCooling.getTrackDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        swtUnlPerformance = v.findViewById(R.id.swtUnlPerformance);
        swtUnlPerformance.getThumbDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        swtUnlPerformance.getTrackDrawable().setColorFilter(
                colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
        tvChargingMode = v.findViewById(R.id.tvChargingMode);
        sbChargingMode = v.findViewById(R.id.sbChargingMode);
        // This is the same tint, applied through an explicit PorterDuffColorFilter instead of the
        // color-and-mode overload used above.
        sbChargingMode.getProgressDrawable().setColorFilter(
                new PorterDuffColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP));
        sbChargingMode.getThumb().setColorFilter(
                new PorterDuffColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP));

        // Both threads started below return without posting anything when App.visible() is false,
        // and both Handlers drop results while active is false, so these two assignments must come
        // before the update calls.
        App.setVisible(true);
        active = true;
        // updatePower and updateUi start independent threads, so their Handlers may fill the views
        // in either order; neither depends on the other's results.
        updatePower();
        updateUi();
        return v;
    }

    @Override
    public void onDetach() {
        // Clearing the flag before the fragment is detached makes any message still queued for the
        // two Handlers return early instead of using resources of a detached fragment.
        active = false;
        super.onDetach();
    }

    /**
     * The profile data is read on a background thread and applied on the thread that calls this
     * method, which is the UI thread when it is called from onCreateView, because the Handler
     * below is created here with the default constructor.
     */
    void updatePower() {
        final Handler profUpdateHndl = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                // This check runs before any view or resource access, so a message that arrives
                // after onDetach is dropped.
                if (!active) return;
                // Branches on the field, which the background thread also checked, so the Bundle
                // holds the keys this branch expects.
                if (profile != 99) {
                    // This local shadows the field, so the selected row comes from the system
                    // property read by the thread, not from the saved preference. Example: if the
                    // property reads 4, only the gaming row is built as selected; a value outside
                    // 0 to 5 leaves no row selected.
                    int profile = b.getInt("profRequest");
                    profileHolderList = new ArrayList<>();
                    profileHolderList.add(new ProfileHolder(
                            getResources().getDrawable(R.drawable.vector_battery, null),
                            getString(R.string.prof0), getString(R.string.prof0desc),
                            profile == 0, ProfileHolder.TYPE.BATTERY));
                    profileHolderList.add(new ProfileHolder(
                            getResources().getDrawable(R.drawable.vector_atom, null),
                            getString(R.string.prof1), getString(R.string.prof1desc),
                            profile == 1, ProfileHolder.TYPE.BATTBALANCE));
                    profileHolderList.add(new ProfileHolder(
                            getResources().getDrawable(R.drawable.vector_dfp_icon, null),
                            getString(R.string.prof2), getString(R.string.prof2desc),
                            profile == 2, ProfileHolder.TYPE.BALANCE));
                    profileHolderList.add(new ProfileHolder(
                            getResources().getDrawable(R.drawable.vector_rocket, null),
                            getString(R.string.prof3), getString(R.string.prof3desc),
                            profile == 3, ProfileHolder.TYPE.PERFORMANCE));
                    profileHolderList.add(new ProfileHolder(
                            getResources().getDrawable(R.drawable.vector_game, null),
                            getString(R.string.prof4), getString(R.string.prof4desc),
                            profile == 4, ProfileHolder.TYPE.GAMING));
                    profileHolderList.add(new ProfileHolder(
                            getResources().getDrawable(R.drawable.vector_super_game, null),
                            getString(R.string.prof5), getString(R.string.prof5desc),
                            profile == 5, ProfileHolder.TYPE.SUPERGAMING));

                    // A new adapter is created for every message instead of updating the old one,
                    // so any state the old adapter held is discarded.
                    profileAdapter = new ProfileAdapter(profileHolderList, getContext());
                    profilesRecycler.setAdapter(profileAdapter);
                } else { //LL Custom
                    // A missing key would read as 0 through getInt, but the thread always puts all
                    // eight keys, either with the parsed values or with its fallbacks.
                    int cores = b.getInt("cores");
                    int balance = b.getInt("balance");
                    int littleMin = b.getInt("l_min");
                    int littleMax = b.getInt("l_max");
                    int bigMin = b.getInt("b_min");
                    int bigMax = b.getInt("b_max");
                    int gpuMin = b.getInt("g_min");
                    int gpuMax = b.getInt("g_max");
                    // Each slider stores its value minus one and each label shows progress plus
                    // one. Example: 8 cores gives progress 7 and the label 8/8, and a frequency of
                    // 100 gives progress 99 and 100%. Label and progress are set before the
                    // listener is attached, so this first positioning does not run the new
                    // listener.
                    tvCustomCpuCores.setText(cores + "/8");
                    sbCustomCpuCores.setProgress(cores - 1);
                    sbCustomCpuCores.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Progress 0 would mean one core, so it is pushed back to 1, which
                            // makes 2 the lowest value shown and written, in line with the @2-8
                            // suffix of the parameter file. The setProgress call here runs this
                            // listener again with 1, and that nested call only sets the label.
                            if (progress < 1) {
                                seekBar.setProgress(1);
                                tvCustomCpuCores.setText("2" + "/8");
                            } else tvCustomCpuCores.setText((progress + 1) + "/8");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Writes only on release, not on every step: the progress plus one
                            // goes to the parameter file, then dftd is killed and relaunched in
                            // the background. Example: releasing at progress 5 writes 6.
                            SU.execAsync(App.Sh4, String.format(
                                    "echo %d >%scpu.custom_cores@2-8;" +
                                            "killall -9 dftd; /system/bin/dftd &",
                                    seekBar.getProgress() + 1, Const.PATH_PARAMS));
                        }
                    });
                    // The balance slider has no lower clamp, so progress 0 shows and writes 1,
                    // which matches the @1-8 suffix.
                    tvCustomCpuCoresBalance.setText(balance + "/8");
                    sbCustomCpuCoresBalance.setProgress(balance - 1);
                    sbCustomCpuCoresBalance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            tvCustomCpuCoresBalance.setText((progress + 1) + "/8");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            SU.execAsync(App.Sh4, String.format(
                                    "echo %d >%scpu.custom_cores_balance@1-8;" +
                                            "killall -9 dftd; /system/bin/dftd &",
                                    seekBar.getProgress() + 1, Const.PATH_PARAMS));
                        }
                    });
                    // The six frequency sliders follow one pattern: the label shows progress plus
                    // one as a percentage, and a release writes that number to the slider's own
                    // @1-100 file before dftd is restarted. Each minimum and maximum is written on
                    // its own.
                    tvCustomCpuLittleMinFreq.setText(littleMin + "%");
                    sbCustomCpuLittleMinFreq.setProgress(littleMin - 1);
                    sbCustomCpuLittleMinFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            tvCustomCpuLittleMinFreq.setText((progress + 1) + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            SU.execAsync(App.Sh4, String.format(
                                    "echo %d >%scpu.custom_freq_l_min@1-100;" +
                                            "killall -9 dftd; /system/bin/dftd &",
                                    seekBar.getProgress() + 1, Const.PATH_PARAMS));
                        }
                    });
                    tvCustomCpuLittleMaxFreq.setText(littleMax + "%");
                    sbCustomCpuLittleMaxFreq.setProgress(littleMax - 1);
                    sbCustomCpuLittleMaxFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            tvCustomCpuLittleMaxFreq.setText((progress + 1) + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            SU.execAsync(App.Sh4, String.format(
                                    "echo %d >%scpu.custom_freq_l_max@1-100;" +
                                            "killall -9 dftd; /system/bin/dftd &",
                                    seekBar.getProgress() + 1, Const.PATH_PARAMS));
                        }
                    });
                    tvCustomCpuBigMinFreq.setText(bigMin + "%");
                    sbCustomCpuBigMinFreq.setProgress(bigMin - 1);
                    sbCustomCpuBigMinFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            tvCustomCpuBigMinFreq.setText((progress + 1) + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            SU.execAsync(App.Sh4, String.format(
                                    "echo %d >%scpu.custom_freq_b_min@1-100;" +
                                            "killall -9 dftd; /system/bin/dftd &",
                                    seekBar.getProgress() + 1, Const.PATH_PARAMS));
                        }
                    });
                    tvCustomCpuBigMaxFreq.setText(bigMax + "%");
                    sbCustomCpuBigMaxFreq.setProgress(bigMax - 1);
                    sbCustomCpuBigMaxFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            tvCustomCpuBigMaxFreq.setText((progress + 1) + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            SU.execAsync(App.Sh4, String.format(
                                    "echo %d >%scpu.custom_freq_b_max@1-100;" +
                                            "killall -9 dftd; /system/bin/dftd &",
                                    seekBar.getProgress() + 1, Const.PATH_PARAMS));
                        }
                    });
                    // The GPU pair uses the gpu. file prefix and otherwise behaves like the CPU
                    // frequency sliders.
                    tvCustomGpuMinFreq.setText(gpuMin + "%");
                    sbCustomGpuMinFreq.setProgress(gpuMin - 1);
                    sbCustomGpuMinFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            tvCustomGpuMinFreq.setText((progress + 1) + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            SU.execAsync(App.Sh4, String.format(
                                    "echo %d >%sgpu.custom_freq_min@1-100;" +
                                            "killall -9 dftd; /system/bin/dftd &",
                                    seekBar.getProgress() + 1, Const.PATH_PARAMS));
                        }
                    });
                    tvCustomGpuMaxFreq.setText(gpuMax + "%");
                    sbCustomGpuMaxFreq.setProgress(gpuMax - 1);
                    sbCustomGpuMaxFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            tvCustomGpuMaxFreq.setText((progress + 1) + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            SU.execAsync(App.Sh4, String.format(
                                    "echo %d >%sgpu.custom_freq_max@1-100;" +
                                            "killall -9 dftd; /system/bin/dftd &",
                                    seekBar.getProgress() + 1, Const.PATH_PARAMS));
                        }
                    });
                }
                super.handleMessage(msg);
            }
        };

        // The shell reads run off the UI thread. Their results reach profUpdateHndl in a single
        // Message whose Bundle keys depend on the profile branch.
        Thread bg = new Thread(() -> {
            // If the app is not marked visible, nothing is posted and the views keep the state
            // they were given in onCreateView.
            if (!App.visible()) return;
            Message msg = profUpdateHndl.obtainMessage();
            Bundle b = new Bundle();
            int profRequest, cores = 0, balance = 0,
                    l_min = 0, l_max = 0, b_min = 0,
                    b_max = 0, g_min = 0, g_max = 0;
            // The field is read again on this thread; the Handler branches on the same field, so
            // both sides agree on which keys are present.
            if (profile != 99) {
                try {
                    // A null result from SU.exec becomes a NullPointerException through
                    // requireNonNull, and output that is not a number becomes a
                    // NumberFormatException; both land in the catch, which falls back to profile
                    // 3.
                    profRequest = Integer.parseInt(Objects.requireNonNull(SU.exec(
                            App.Sh1, "getprop persist.dft.profile")));
                } catch (Exception e) {
                    profRequest = 3;
                }
                b.putInt("profRequest", profRequest);
            } else {
                // All eight reads share one try, so a failure at any step replaces every value,
                // including those already read, with the fallback set below.
                try {
                    cores = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh1, String.format(
                            "cat %scpu.custom_cores@2-8", Const.PATH_PARAMS))));
                    balance = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh1, String.format(
                            "cat %scpu.custom_cores_balance@1-8", Const.PATH_PARAMS))));
                    l_min = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh1, String.format(
                            "cat %scpu.custom_freq_l_min@1-100", Const.PATH_PARAMS))));
                    l_max = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh1, String.format(
                            "cat %scpu.custom_freq_l_max@1-100", Const.PATH_PARAMS))));
                    b_min = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh1, String.format(
                            "cat %scpu.custom_freq_b_min@1-100", Const.PATH_PARAMS))));
                    b_max = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh1, String.format(
                            "cat %scpu.custom_freq_b_max@1-100", Const.PATH_PARAMS))));
                    g_min = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh1, String.format(
                            "cat %sgpu.custom_freq_min@1-100", Const.PATH_PARAMS))));
                    g_max = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh1, String.format(
                            "cat %sgpu.custom_freq_max@1-100", Const.PATH_PARAMS))));
                } catch (Exception e) {
                    // The fallbacks are 8 of 8 cores, a balance of 5, and the full 1 to 100
                    // percent range for every frequency pair.
                    cores = 8;
                    balance = 5;
                    l_min = 1;
                    l_max = 100;
                    b_min = 1;
                    b_max = 100;
                    g_min = 1;
                    g_max = 100;
                }
                b.putInt("cores", cores);
                b.putInt("balance", balance);
                b.putInt("l_min", l_min);
                b.putInt("l_max", l_max);
                b.putInt("b_min", b_min);
                b.putInt("b_max", b_max);
                b.putInt("g_min", g_min);
                b.putInt("g_max", g_max);
            }
            // The Bundle goes out even when the fallbacks were used, so the views are always
            // filled once the thread gets past the visibility check.
            msg.setData(b);
            profUpdateHndl.sendMessage(msg);
        });
        // Priority 9 is above the 7 used by updateUi, within Java's range of 1 to 10. It is only a
        // scheduling hint, so neither thread is guaranteed to finish first.
        bg.setPriority(9);
        bg.start();
    }

    /**
     * Reads the switch states and the charging mode in the background and passes them to
     * uiUpdateHndl, which calls updateUiFinish on the Handler's thread.
     */
    void updateUi() {
        Thread bg = new Thread(() -> {
            if (!App.visible()) return;
            // Raw shell output is passed on as strings; updateUiFinish treats only an exact "1" as
            // on, so a null result or any other text leaves a switch off.
            String cooling = SU.exec(App.Sh1, "cat /dev/dftd/enable_throttler"),
                    perf = SU.exec(App.Sh1, "cat /dev/dftd/enable_unlimited_performance");
            // The thermal support flag comes from preferences rather than from the device, and
            // this class only reads it.
            boolean thermalSupported = pref.getBool("thermal_working_supported", false);
            // The charging mode stays 0 when the read returns null or text that is not a number,
            // because the empty catch keeps that default.
            int mode = 0;
            try {
                mode = Integer.parseInt(Objects.requireNonNull(SU.exec(App.Sh1,
                        "cat /dev/dftd/power.charging_mode@0-7")));
            } catch (Exception e) {
            }
            // Unlike updatePower, this posts to a Handler held in a field, so repeated calls share
            // one Handler.
            Message msg = uiUpdateHndl.obtainMessage();
            Bundle b = new Bundle();
            b.putString("cooling", cooling);
            b.putString("perf", perf);
            b.putInt("charging", mode);
            b.putBoolean("thermal_supported", thermalSupported);
            msg.setData(b);
            uiUpdateHndl.sendMessage(msg);
        });
        bg.setPriority(7);
        bg.start();
    }

    /**
     * Created when the fragment is constructed, so it is bound to the looper of the thread that
     * constructs the fragment. It only unpacks the Bundle; the active check happens in
     * updateUiFinish.
     */
    final Handler uiUpdateHndl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String cooling = b.getString("cooling"),
                    perf = b.getString("perf");
            int mode = b.getInt("charging");
            boolean thermalSupported = b.getBoolean("thermal_supported");
            updateUiFinish(cooling, perf, mode, thermalSupported);
            super.handleMessage(msg);
        }
    };

    /**
     * The read states are applied first and the listeners attached afterwards, so the first
     * setChecked and setProgress calls do not reach the new listeners and write nothing back.
     */
    void updateUiFinish(String cooling, String perf, int chargingMode,
                        boolean thermalSupported) {
        if (!active) return;
        // Example: output "1" checks the switch, while "0", null or any other text leaves it
        // unchecked.
        swtAddDevCooling.setChecked("1".equals(cooling));
        swtUnlPerformance.setChecked("1".equals(perf));
        // Extra cooling and unlimited performance exclude each other
        swtAddDevCooling.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Extra cooling can only be switched while unlimited performance is off. Reverting
            // with setChecked(false) from within this listener does not call it again, so there
            // is no loop.
            if (!swtUnlPerformance.isChecked()) {
                // The flag is written first and dftd is restarted afterwards, so the value is
                // already in place when the process is relaunched.
                Utils.writeFile("/dev/dftd/enable_throttler",
                        isChecked ? "1" : "0", 1);
                SU.execAsync(App.Sh4, "killall -9 dftd; /system/bin/dftd &");
            } else {
                swtAddDevCooling.setChecked(false);
                Utils.showToast(getResources().getString(R.string.additional_device_cooling_cannot_enable), getContext());
            }
        });
        // This mirrors the cooling switch: unlimited performance is written only while extra
        // cooling is off; otherwise the switch is set back to off and a toast is shown.
        swtUnlPerformance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!swtAddDevCooling.isChecked()) {
                Utils.writeFile("/dev/dftd/enable_unlimited_performance",
                        isChecked ? "1" : "0", 1);
                SU.execAsync(App.Sh4, "killall -9 dftd; /system/bin/dftd &");
            } else {
                swtUnlPerformance.setChecked(false);
                Utils.showToast(getResources().getString(R.string.unlimited_performance_cannot_enable), getContext());
            }
        });
        // Hiding changes only visibility; the listeners above stay attached either way.
        if (!thermalSupported) {
            swtAddDevCooling.setVisibility(View.GONE);
            swtUnlPerformance.setVisibility(View.GONE);
        }
        // Here progress equals the mode directly, 0 to 7 as in the file suffix, with no offset,
        // unlike the custom sliders.
        sbChargingMode.setProgress(chargingMode);
        updateChargingModeTitle(chargingMode);
        sbChargingMode.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every progress change, drag steps included, so each step that lands
                // above 0 shows the charging tip toast again.
                updateChargingModeTitle(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the released position is written, and dftd is restarted after it.
                SU.execAsync(App.Sh4, "echo " + seekBar.getProgress() +
                        " >/dev/dftd/power.charging_mode@0-7; killall -9 dftd; /system/bin/dftd &");
            }
        });
    }
    
    /**
     * Sets the label for modes 0 to 7; any other number leaves the previous text in place.
     */
    void updateChargingModeTitle(int number) {
        final Resources res = getResources();
        switch (number) {
            case 0:
                tvChargingMode.setText(res.getString(R.string.charging_mode_off));
                break;
            case 1:
                tvChargingMode.setText(res.getString(R.string.charging_mode_force));
                break;
            case 2:
                tvChargingMode.setText(res.getString(R.string.charging_mode_n1));
                break;
            case 3:
                tvChargingMode.setText(res.getString(R.string.charging_mode_n2));
                break;
            case 4:
                tvChargingMode.setText(res.getString(R.string.charging_mode_n3));
                break;
            case 5:
                tvChargingMode.setText(res.getString(R.string.charging_mode_n4));
                break;
            case 6:
                tvChargingMode.setText(res.getString(R.string.charging_mode_n5));
                break;
            case 7:
                tvChargingMode.setText(res.getString(R.string.charging_mode_n6));
                break;
        }
        // Any mode above 0 also shows a toast, so the first call from updateUiFinish shows it
        // whenever the stored mode is not 0.
        if (number > 0) {
            Utils.showToast(res.getString(R.string.power_charging_tip), getContext());
        }
    }

}
