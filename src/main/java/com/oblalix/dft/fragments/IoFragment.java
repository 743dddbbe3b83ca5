/*
 * Shows and edits three memory tuning values and an app-compression switch, each held as a file
 * under Const.PATH_PARAMS. updateUI reads all four values on a background thread through App.Sh1
 * and passes them to a main-thread Handler. That Handler fills the switch, seek bars and labels,
 * and only then attaches their listeners. After that, each plus or minus tap, long press, seek-bar
 * release or label long press writes one value back with an echo through App.Sh0, while
 * onProgressChanged only rewrites labels. The task-cost bar is offset by one: progress 0..63
 * stands for values 1..64.
 */
package com.oblalix.dft.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;

import java.util.Objects;

public class IoFragment extends Fragment
        implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set to true whenever the view is built and to false in onDetach; the Handler checks it so
     * that a read finishing after detach does not touch the views.
     */
    public boolean active = true;

    Switch swtCompressApps;
    private TextView tvMinRam, tvRamTaskCost, tvRamSwappiness;
    private SeekBar sbMinRam, sbRamTaskCost, sbRamSwappiness;
    private Button btnMinRamMinus, btnMinRamPlus, btnRamTaskCostMinus, btnRamTaskCostPlus;
    private Button btnRamSwappinessMinus, btnRamSwappinessPlus;

    /**
     * Finds every control, tints the switch, bars and thumbs with the theme's colorPrimary, and
     * registers this fragment for clicks and long clicks. Seek-bar listeners are left for the
     * Handler in updateUI. requireNonNull throws at once if the fragment has no context.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_io, container, false);
        int accentColor =
                ColorUtil.getAttrColor(Objects.requireNonNull(getContext()), R.attr.colorPrimary);

        swtCompressApps = view.findViewById(R.id.swtCompressApps);
        swtCompressApps.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        swtCompressApps.getTrackDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

        // memory
        tvMinRam = view.findViewById(R.id.tvMinRam);
        // Long-pressing this label resets minimum free RAM to its default in onLongClick.
        tvMinRam.setOnLongClickListener(this);
        sbMinRam = view.findViewById(R.id.sbMinRam);
        sbMinRam.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        sbMinRam.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        btnMinRamMinus = view.findViewById(R.id.btnMinRamMinus);
        btnMinRamMinus.setOnClickListener(this);
        btnMinRamMinus.setOnLongClickListener(this);
        btnMinRamPlus = view.findViewById(R.id.btnMinRamPlus);
        btnMinRamPlus.setOnClickListener(this);
        btnMinRamPlus.setOnLongClickListener(this);

        tvRamTaskCost = view.findViewById(R.id.tvRamTaskCost);
        // Long-pressing this label resets task cost to its default in onLongClick.
        tvRamTaskCost.setOnLongClickListener(this);
        sbRamTaskCost = view.findViewById(R.id.sbRamTaskCost);
        sbRamTaskCost.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        sbRamTaskCost.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        btnRamTaskCostMinus = view.findViewById(R.id.btnRamTaskCostMinus);
        btnRamTaskCostMinus.setOnClickListener(this);
        btnRamTaskCostMinus.setOnLongClickListener(this);
        btnRamTaskCostPlus = view.findViewById(R.id.btnRamTaskCostPlus);
        btnRamTaskCostPlus.setOnClickListener(this);
        btnRamTaskCostPlus.setOnLongClickListener(this);

        tvRamSwappiness = view.findViewById(R.id.tvRamSwappiness);
        // onLongClick has no case for this label, so its long press is consumed with no change.
        tvRamSwappiness.setOnLongClickListener(this);
        sbRamSwappiness = view.findViewById(R.id.sbRamSwappiness);
        sbRamSwappiness.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        sbRamSwappiness.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        btnRamSwappinessMinus = view.findViewById(R.id.btnRamSwappinessMinus);
        btnRamSwappinessMinus.setOnClickListener(this);
        btnRamSwappinessMinus.setOnLongClickListener(this);
        btnRamSwappinessPlus = view.findViewById(R.id.btnRamSwappinessPlus);
        btnRamSwappinessPlus.setOnClickListener(this);
        btnRamSwappinessPlus.setOnLongClickListener(this);

        // Marks the app visible before updateUI, whose background thread returns without reading
        // anything when App.visible() is false.
        App.setVisible(true);
        active = true;
        updateUI();
        return view;
    }

    @Override
    public void onDetach() {
        // Clearing active before detaching means a pending read result is dropped by the Handler
        // instead of being applied to these views.
        active = false;
        super.onDetach();
    }

    /**
     * Refreshes the controls from the parameter files. The no-argument Handler binds to the
     * calling thread's Looper, so this must run on a thread with a Looper, normally the main
     * thread. Values come back in a Bundle under the keys compress, min_ram, cost and swapp.
     */
    void updateUI() {
        @SuppressWarnings("deprecation")
        final Handler ramHndl =
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // The values are unpacked before the active check, but nothing is shown if
                        // the fragment has been detached.
                        Bundle bundle = msg.getData();
                        boolean appsCompress = bundle.getBoolean("compress");
                        int minRamPct = bundle.getInt("min_ram");
                        int ramCost = bundle.getInt("cost");
                        int ramSwapp = bundle.getInt("swapp");
                        if (!active)
                            return;

                        // The switch state is set before its listener is attached, so showing the
                        // stored value neither writes the file nor restarts the daemon. Each
                        // refresh replaces the listener instead of adding a second one.
                        swtCompressApps.setChecked(appsCompress);
                        swtCompressApps.setOnCheckedChangeListener(
                                (buttonView, isChecked) -> {
                                    // On a toggle the flag is written as 1 or 0, then the dftd
                                    // process is killed and started again in the background.
                                    Utils.writeFile("/dev/dftd/enable_apps_compress",
                                            isChecked ? "1" : "0", 1);
                                    SU.execAsync("killall -9 dftd; /system/bin/dftd &");
                                });
                        // memory
                        sbMinRam.setProgress(minRamPct);
                        tvMinRam.setText(getResources().getString(R.string.ram_min_free) + ": " +
                                minRamPct +
                                "%");
                        // Attached only after the label text above is set. From here on,
                        // onProgressChanged keeps the label in step with the bar.
                        sbMinRam.setOnSeekBarChangeListener(IoFragment.this);
                        // A task-cost value of 1..64 maps to progress 0..63, so a stored 26
                        // becomes progress 25 while the label shows 26.
                        sbRamTaskCost.setProgress(ramCost - 1);
                        tvRamTaskCost.setText(
                                getResources().getString(R.string.ram_task_cost) + ": " + ramCost);
                        sbRamTaskCost.setOnSeekBarChangeListener(IoFragment.this);
                        sbRamSwappiness.setProgress(ramSwapp);
                        tvRamSwappiness.setText(getResources().getString(R.string.ram_swappiness) +
                                ": " +
                                ramSwapp +
                                "%");
                        sbRamSwappiness.setOnSeekBarChangeListener(IoFragment.this);
                    }
                };

        Thread bg = new Thread(() -> {
            // Skips every read when the app is not marked visible, leaving the controls at their
            // layout defaults.
            if (!App.visible())
                return;
            Message msg = ramHndl.obtainMessage();
            Bundle bundle = new Bundle();

            // Only output exactly equal to 1 counts as enabled; any other text, or a null result,
            // reads as disabled.
            boolean appsCompress =
                    Objects.equals(SU.exec(App.Sh1,
                                           String.format("cat %senable_apps_compress", Const.PATH_PARAMS)),
                            "1");
            // Each read must return a bare integer. Otherwise no message is sent.
            int minRamPct, ramCost, ramSwapp;
            // The three reads run in order on the same shell. If the second read fails, the third
            // is never run, and the compression flag already read is discarded with the rest.
            try {
                minRamPct = Integer.parseInt(
                        SU.exec(App.Sh1, String.format("cat %sram.min_free_pct@0-50", Const.PATH_PARAMS)));
                ramCost = Integer.parseInt(
                        SU.exec(App.Sh1, String.format("cat %sram.min_free_cost@1-64", Const.PATH_PARAMS)));
                ramSwapp = Integer.parseInt(
                        SU.exec(App.Sh1, String.format("cat %svm.swappiness@0-100", Const.PATH_PARAMS)));
            } catch (Exception e) {
                return;
            }
            bundle.putBoolean("compress", appsCompress);
            bundle.putInt("min_ram", minRamPct);
            bundle.putInt("cost", ramCost);
            bundle.putInt("swapp", ramSwapp);
            msg.setData(bundle);
            ramHndl.sendMessage(msg);
        });
        // Priority 9 is one below Thread.MAX_PRIORITY.
        bg.setPriority(9);
        bg.start();
    }

    /**
     * Each plus or minus tap moves its bar by one step inside its range and writes the new value
     * at once; a tap at the limit does nothing. Once the Handler has attached the listener,
     * setProgress also fires onProgressChanged, which updates the label.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnMinRamMinus) {
            int progress = sbMinRam.getProgress();
            if (progress > 0) {
                sbMinRam.setProgress(progress - 1);
                SU.execAsync(
                        App.Sh0,
                        String.format(
                                "echo %d >%sram.min_free_pct@0-50", progress - 1,
                                Const.PATH_PARAMS));
            }
        } else if (id == R.id.btnMinRamPlus) {
            int progress = sbMinRam.getProgress();
            if (progress < 50) {
                sbMinRam.setProgress(progress + 1);
                SU.execAsync(
                        App.Sh0,
                        String.format(
                                "echo %d >%sram.min_free_pct@0-50", progress + 1,
                                Const.PATH_PARAMS));
            }
        } else if (id == R.id.btnRamTaskCostMinus) {
            // Task cost writes progress, which equals the new progress plus one. At progress 10, a
            // minus tap sets progress 9 and writes 10.
            int progress = sbRamTaskCost.getProgress();
            if (progress > 0) {
                sbRamTaskCost.setProgress(progress - 1);
                SU.execAsync(
                        App.Sh0,
                        String.format(
                                "echo %d >%sram.min_free_cost@1-64", progress,
                                Const.PATH_PARAMS));
            }
        } else if (id == R.id.btnRamTaskCostPlus) {
            int progress = sbRamTaskCost.getProgress();
            // Progress 63 is value 64, so plus stops there. From 62 a tap sets 63 and writes 64.
            if (progress < 63) {
                sbRamTaskCost.setProgress(progress + 1);
                SU.execAsync(
                        App.Sh0,
                        String.format(
                                "echo %d >%sram.min_free_cost@1-64", progress + 2,
                                Const.PATH_PARAMS));
            }
        } else if (id == R.id.btnRamSwappinessMinus) {
            int progress = sbRamSwappiness.getProgress();
            if (progress > 0) {
                sbRamSwappiness.setProgress(progress - 1);
                SU.execAsync(
                        App.Sh0,
                        String.format(
                                "echo %d >%svm.swappiness@0-100", progress - 1,
                                Const.PATH_PARAMS));
            }
        } else if (id == R.id.btnRamSwappinessPlus) {
            int progress = sbRamSwappiness.getProgress();
            if (progress < 100) {
                sbRamSwappiness.setProgress(progress + 1);
                SU.execAsync(
                        App.Sh0,
                        String.format(
                                "echo %d >%svm.swappiness@0-100", progress + 1,
                                Const.PATH_PARAMS));
            }
        }
    }

    /**
     * Long presses on plus and minus move by a larger step, 4 for minimum free RAM and 5 for task
     * cost and swappiness, and only when the whole step stays inside the checked bounds. Long
     * presses on two of the labels reset defaults. Returning true consumes every long press, so
     * the matching onClick does not also fire.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btnMinRamMinus:
                int progress = sbMinRam.getProgress();
                // Requires progress above 4, so at 4 or below a long press does nothing and single
                // taps are needed.
                if (progress > 4) {
                    sbMinRam.setProgress(progress - 4);
                    SU.execAsync(
                            App.Sh0,
                            String.format(
                                    "echo %d >%sram.min_free_pct@0-50", progress - 4,
                                    Const.PATH_PARAMS));
                }
                break;
            case R.id.btnMinRamPlus:
                progress = sbMinRam.getProgress();
                // From 46 a long press reaches 50; from 47 upward it is ignored.
                if (progress < 47) {
                    sbMinRam.setProgress(progress + 4);
                    SU.execAsync(
                            App.Sh0,
                            String.format(
                                    "echo %d >%sram.min_free_pct@0-50", progress + 4,
                                    Const.PATH_PARAMS));
                }
                break;
            case R.id.btnRamTaskCostMinus:
                progress = sbRamTaskCost.getProgress();
                // Writes progress - 4, which is the new progress (progress - 5) plus one: from 30
                // the bar goes to 25 and 26 is written.
                if (progress > 4) {
                    sbRamTaskCost.setProgress(progress - 5);
                    SU.execAsync(
                            App.Sh0,
                            String.format(
                                    "echo %d >%sram.min_free_cost@1-64", progress - 4,
                                    Const.PATH_PARAMS));
                }
                break;
            case R.id.btnRamTaskCostPlus:
                progress = sbRamTaskCost.getProgress();
                // Below 59 the bar can take five more steps, up to 63. From 58 it sets 63 and
                // writes 64.
                if (progress < 59) {
                    sbRamTaskCost.setProgress(progress + 5);
                    SU.execAsync(
                            App.Sh0,
                            String.format(
                                    "echo %d >%sram.min_free_cost@1-64", progress + 6,
                                    Const.PATH_PARAMS));
                }
                break;
            case R.id.btnRamSwappinessMinus:
                progress = sbRamSwappiness.getProgress();
                if (progress > 5) {
                    sbRamSwappiness.setProgress(progress - 5);
                    SU.execAsync(
                            App.Sh0,
                            String.format(
                                    "echo %d >%svm.swappiness@0-100", progress - 5,
                                    Const.PATH_PARAMS));
                }
                break;
            case R.id.btnRamSwappinessPlus:
                progress = sbRamSwappiness.getProgress();
                if (progress < 96) {
                    sbRamSwappiness.setProgress(progress + 5);
                    SU.execAsync(
                            App.Sh0,
                            String.format(
                                    "echo %d >%svm.swappiness@0-100", progress + 5,
                                    Const.PATH_PARAMS));
                }
                break;
            // Label defaults: minimum free RAM goes to 10%, and task cost goes to progress 25,
            // written as 26 because of the one-off mapping.
            case R.id.tvMinRam:
                sbMinRam.setProgress(10);
                SU.execAsync(
                        App.Sh0,
                        String.format(
                                "echo %d >%sram.min_free_pct@0-50", 10,
                                Const.PATH_PARAMS));
                break;
            case R.id.tvRamTaskCost:
                sbRamTaskCost.setProgress(25);
                SU.execAsync(
                        App.Sh0,
                        String.format(
                                "echo %d >%sram.min_free_cost@1-64", 26,
                                Const.PATH_PARAMS));
                break;
        }
        return true;
    }

    /**
     * Only refreshes the label, for drags and for setProgress calls from onClick and onLongClick
     * alike. Writes happen elsewhere, so a drag updates the text continuously but touches the file
     * only once.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sbMinRam:
                tvMinRam.setText(
                        String.format("%s: %d%%", getResources().getString(R.string.ram_min_free),
                                progress));
                break;
            case R.id.sbRamTaskCost:
                // Shows progress + 1 to keep the label in task-cost units.
                tvRamTaskCost.setText(String.format("%s: %d",
                        getResources().getString(R.string.ram_task_cost), progress + 1));
                break;
            case R.id.sbRamSwappiness:
                tvRamSwappiness.setText(
                        String.format("%s: %d%%", getResources().getString(R.string.ram_swappiness),
                                progress));
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    /**
     * Writes the value once, when the finger is lifted; task cost again adds one to the progress.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.sbMinRam:
                SU.execAsync(App.Sh0,
                        String.format("echo %d >%sram.min_free_pct@0-50", seekBar.getProgress(),
                                Const.PATH_PARAMS));
                break;
            case R.id.sbRamTaskCost:
                SU.execAsync(App.Sh0,
                        String.format("echo %d >%sram.min_free_cost@1-64", seekBar.getProgress() + 1,
                                Const.PATH_PARAMS));
                break;
            case R.id.sbRamSwappiness:
                SU.execAsync(App.Sh0,
                        String.format("echo %d >%svm.swappiness@0-100", seekBar.getProgress(),
                                Const.PATH_PARAMS));
                break;
        }
    }
}
