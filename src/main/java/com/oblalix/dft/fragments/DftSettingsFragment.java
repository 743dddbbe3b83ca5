/*
 * Shows and edits the parameters a root daemon exposes as files under /dev/dftd/, rebuilding the
 * whole list from shell reads. A background thread lists the directory, counts daemon pids and
 * reads each file, then passes the arrays in a Handler message to the UI thread. There the
 * container is cleared and gets one row per parameter: a switch, a ranged seekbar or a text field,
 * chosen by the file name. Writes and deletes go through an asynchronous root shell command that
 * first kills dftd and starts it again in the background. A self-rescheduling Runnable refreshes
 * every 5000 ms, and scrolling, typing, the soft keyboard and seekbar drags postpone or cancel it
 * so rows are not rebuilt while the user is working with them.
 */
package com.oblalix.dft.fragments;

import android.annotation.SuppressLint;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.icu.lang.UCharacter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.activities.LogActivity;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Type;
import com.oblalix.dft.util.Utils;

import java.util.ArrayList;
import java.util.Objects;

public class DftSettingsFragment extends Fragment {
    /**
     * Holds every generated row, so each refresh clears and refills it.
     */
    private LinearLayout llDftSettings;
    private ScrollView svDftSettings;
    /**
     * Gates updateDftTableFinish: it is false after detach and while LogActivity is open, so table
     * data arriving then is dropped instead of rebuilding views.
     */
    boolean active = false;
    private Context ctxt;
    private Activity activity;
    private int accentColor;
    private int bgColor;
    /**
     * Kept so it can be detached during a rebuild and attached again afterwards, which avoids
     * animating every removed and re-added row.
     */
    private LayoutTransition lt;

    /**
     * 5000 ms is the idle refresh period and the delay after seekbar edits; 600 ms follows switch
     * toggles, text writes, deletes and daemon restarts so their effect shows quickly.
     */
    final int paramsUpdateTimeMs = 5000, paramsInteractiveUpdateTimeMs = 600;
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the fragment;
     * all scheduling of uiUpdater goes through it.
     */
    Handler hndl = new Handler();
    private final Runnable uiUpdater = new Runnable() {
        @Override
        public void run() {
            // Dropping any other queued copy first keeps at most one pending refresh, even when
            // run was posted directly while a delayed copy was still waiting.
            hndl.removeCallbacks(this);
            // Only exceptions thrown while starting the background read are caught here; failures
            // inside that thread never reach this block, and the loop is re-armed below either
            // way.
            try {
                updateDftTable();
            } catch (Exception ignored) {
            }
            hndl.postDelayed(this, paramsUpdateTimeMs);
        }
    };

    /**
     * Remembers the last detected keyboard state so the callback fires only on a change, not on
     * every layout pass.
     */
    boolean isKeyboardShowing = false;

    @Override
    public void onDetach() {
        // Stops the refresh loop; a read already in progress may still deliver a message, which
        // the cleared flag then discards.
        active = false;
        hndl.removeCallbacks(uiUpdater);
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the log screen: take table results again and refresh at once.
        super.onActivityResult(requestCode, resultCode, data);
        // Re-enables the table because the debug switch's long press cleared this flag before
        // opening the log.
        active = true;
        hndl.post(uiUpdater);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dft_settings, container, false);

        ctxt = getContext();
        activity = getActivity();
        // requireNonNull throws if the fragment is not attached to an activity when the view is
        // created.
        accentColor = ColorUtil.getAttrColor(Objects.requireNonNull(getActivity()), R.attr.colorPrimary);
        bgColor = (ColorUtil.getAttrColor(ctxt, R.attr.backgroundColor));
        lt = new LayoutTransition();
        llDftSettings = view.findViewById(R.id.llDftSettings);
        llDftSettings.setLayoutTransition(lt);
        svDftSettings = view.findViewById(R.id.svDftSettings);

        // Every scroll event restarts the 5000 ms wait, so the list is not rebuilt while the user
        // is scrolling.
        svDftSettings.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            hndl.removeCallbacks(uiUpdater);
            hndl.postDelayed(uiUpdater, paramsUpdateTimeMs);
        });

        // Treats a gap of more than 15% between the root view's height and the bottom of the
        // visible frame as an open keyboard: with a 2000 px root and a visible bottom of 1100, the
        // gap of 900 exceeds 300, while a gap of 80 does not.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            int screenHeight = view.getRootView().getHeight();

            int keypadHeight = screenHeight - r.bottom;

            if (keypadHeight > screenHeight * 0.15) {
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true;
                    onKeyboardVisibilityChanged(true);
                }
            } else {
                if (isKeyboardShowing) {
                    isKeyboardShowing = false;
                    onKeyboardVisibilityChanged(false);
                }
            }
        });

        TextView tvTweaksSettTable = view.findViewById(R.id.tvTweaksSettTable);
        tvTweaksSettTable.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
        // A long press on the title restarts the daemon, deletes every parameter file through
        // resetDftTable and refreshes after 600 ms; returning false leaves the long click
        // unconsumed.
        tvTweaksSettTable.setOnLongClickListener(v -> {
            hndl.removeCallbacks(uiUpdater);
            SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd &");
            resetDftTable();
            hndl.postDelayed(uiUpdater, paramsInteractiveUpdateTimeMs);
            return false;
        });

        NestedScrollView nsvDftSettings = view.findViewById(R.id.nsvDftSettings);
        // This inner scroll view uses oscl, which delays the refresh by only 300 ms instead of
        // 5000.
        nsvDftSettings.setOnScrollChangeListener(oscl);

        // The background read returns early unless App.visible() is true, so the flag is set
        // before the first updateDftTable call.
        App.setVisible(true);
        active = true;
        updateDftTable();

        return view;
    }

    /**
     * While the keyboard is open the refresh loop is stopped so a rebuild does not discard the
     * field being typed in; on close it resumes after 5000 ms.
     */
    void onKeyboardVisibilityChanged(boolean opened) {
        if (hndl == null) return;
        if (opened) hndl.removeCallbacks(uiUpdater);
        else hndl.postDelayed(uiUpdater, paramsUpdateTimeMs);
    }

    /**
     * Receives the background read on the handler's thread; the keys must match those written in
     * updateDftTable, and values is index-aligned with paths because one value is read per path.
     */
    final Handler tableHndl = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            final Bundle bundle = msg.getData();
            String[] paths = bundle.getStringArray("pathsRequest");
            String[] values = bundle.getStringArray("valuesRequest");
            int pids = bundle.getInt("daemonRequest");
            updateDftTableFinish(paths, values, pids);
            super.handleMessage(msg);
        }
    };

    /**
     * Runs the root shell reads off the UI thread; if the app is not visible no message is sent
     * and the current rows stay as they are.
     */
    void updateDftTable() {
        Thread bg = new Thread(() -> {
            if (!App.visible()) return;
            String[] pathsRequest = Objects.requireNonNull(SU.exec(App.Sh4, "ls /dev/dftd/")).split("\n");
            // The pid count is the number of space-separated tokens in the pidof output, for
            // example "123 456" gives 2.
            int daemonRequest = Objects.requireNonNull(SU.exec(App.Sh4, "toybox pidof dftd")).split(" ").length;
            Message msg = tableHndl.obtainMessage();
            Bundle bundle = new Bundle();
            ArrayList<String> valuesL = new ArrayList<>();
            // Each file is read with its own cat call, in listing order, so valuesL stays
            // index-aligned with pathsRequest.
            for (String path : pathsRequest) {
                valuesL.add(SU.exec(App.Sh4, String.format("cat %s%s", Const.PATH_PARAMS, path)));
            }
            String[] valuesRequest = Type.GetStringArray(valuesL);
            bundle.putStringArray("pathsRequest", pathsRequest);
            bundle.putStringArray("valuesRequest", valuesRequest);
            bundle.putInt("daemonRequest", daemonRequest);
            msg.setData(bundle);
            tableHndl.sendMessage(msg);
        });
        bg.setPriority(Thread.NORM_PRIORITY + 1);
        bg.start();
    }

    /**
     * Rebuilds the whole list on the UI thread: a daemon-pid line, the filter box, then one row
     * for each parameter that passes the filter and the exclusion list.
     */
    private void updateDftTableFinish(String[] paths, String[] values, int pids) {
        if (!active) return;
        // Removing the transition first means clearing and re-adding every row does not run an
        // animation per view.
        llDftSettings.setLayoutTransition(null);
        // This also removes the filter box, which is created again below and gets its text back
        // from tweakListFilterString.
        llDftSettings.removeAllViews();

        LinearLayout llPids = new LinearLayout(ctxt);
        LinearLayout.LayoutParams pidsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pidsLayoutParams.setMargins(7, 0, 7, 0);
        llPids.setLayoutParams(pidsLayoutParams);
        llPids.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvPidsText = new AppCompatTextView(ctxt);
        LinearLayout.LayoutParams pidsElementLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        pidsElementLParams.setMargins(10, 15, 0, 10);
        tvPidsText.setLayoutParams(pidsElementLParams);
        tvPidsText.setTextSize(16);
        tvPidsText.setTextColor(accentColor);
        tvPidsText.setTypeface(getResources().getFont(R.font.yandex_sans_text_medium));
        String pidsText = getResources().getString(R.string.dft_settings_daemon_pids);
        tvPidsText.setText(String.format("%s: %d", pidsText, pids));
        // Tapping the pid line restarts the daemon; it doesn't cancel the pending refresh, but
        // uiUpdater removes any other queued copy when it runs.
        tvPidsText.setOnClickListener(v -> {
            SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd &");
            hndl.postDelayed(uiUpdater, paramsInteractiveUpdateTimeMs);
        });
        llPids.addView(tvPidsText);
        llDftSettings.addView(llPids);

        // Search text box
        AppCompatEditText etSearch = new AppCompatEditText(ctxt);
        etSearch.setBackgroundColor(bgColor);
        etSearch.setHintTextColor(accentColor);
        etSearch.setHint(getResources().getString(R.string.filter_hint));
        etSearch.setText(tweakListFilterString);
        etSearch.setTextSize(13);
        // Debounces typing: the filter is applied only after the user stops for
        // Const.FILTER_TIMEOUT_MS, and then the list is rebuilt.
        etSearch.addTextChangedListener(new TextWatcher() {
            Thread thTweaksSearchUpdate;
            Handler textChangeDelayHndl = new Handler() {
                @SuppressLint("HandlerLeak")
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    // Each keystroke starts a new sleeping thread, and this field always holds the
                    // latest one. A message from an earlier keystroke's thread is dropped, so only
                    // the last pause of 1250 ms applies the filter.
                    if (msg.obj != thTweaksSearchUpdate) return;
                    // Stored in the static field so the filter survives the rebuild that removes
                    // this very box.
                    tweakListFilterString = Objects.requireNonNull(etSearch.getText()).toString();
                    Utils.hideKeyboard(activity);
                    // Posts the refresh immediately so the filtered list appears without waiting
                    // 5000 ms.
                    hndl.post(uiUpdater);
                }
            };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit cancels the periodic refresh; it starts again from the debounce handler
                // or when the keyboard closes.
                hndl.removeCallbacks(uiUpdater);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                thTweaksSearchUpdate = new Thread(() -> {
                    Utils.sleep(Const.FILTER_TIMEOUT_MS); // delay so the user can finish typing before the list updates
                    // Sends the sleeping thread itself as msg.obj so the handler can tell whether
                    // a newer keystroke replaced it.
                    textChangeDelayHndl.obtainMessage(0, Thread.currentThread()).sendToTarget();
                });
                thTweaksSearchUpdate.setPriority(Thread.MAX_PRIORITY);
                thTweaksSearchUpdate.start();
            }
        });
        llDftSettings.addView(etSearch);

        for (int index = 0; index < paths.length; index++) {
            String path = paths[index];
            String value = values[index];
            // The filter is lowercased and trimmed, so " Max " matches a file named "gpu_max@0-5";
            // an empty filter matches every name because contains("") is true.
            String filter = UCharacter.toLowerCase(tweakListFilterString).trim();
            if (!UCharacter.toLowerCase(path).contains(filter) || path.equals("cur_profile")
                    || path.equals("last_profile") || path.equals("_hung_tasks_stats")
                    || path.equals("power.charging_mode@0-7") || path.contains(".custom_")) {
                continue;
            }
            final LinearLayout llChild = new LinearLayout(ctxt);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20, 0, 5, 0);
            llChild.setLayoutParams(layoutParams);
            llChild.setOrientation(LinearLayout.HORIZONTAL);
            // The widget is chosen by name in this order: names containing "enable", or exactly
            // "reapply" or "debug", get a switch; other names with "@" get a seekbar; the rest get
            // a text field. So "x_enable@0-1" becomes a switch.
            if (path.contains("enable") || path.equals("reapply") || path.equals("debug")) {
                Switch swtElement = new Switch(ctxt);
                LinearLayout.LayoutParams swtElementLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                swtElementLParams.setMargins(0, 3, 0, 3);
                swtElement.setTextSize(15);
                swtElement.setTextColor(accentColor);
                swtElement.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
                swtElement.setLayoutParams(swtElementLParams);
                swtElement.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                swtElement.getTrackDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                swtElement.setText(path);
                // Checked when the value contains "1" anywhere, so "10" also shows as on; this
                // runs before the listener is attached, so the initial state causes no write.
                swtElement.setChecked(value.contains("1"));
                swtElement.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    hndl.removeCallbacks(uiUpdater);
                    Utils.hideKeyboard(activity);
                    // Writes 1 or 0 to the file right after restarting the daemon, then refreshes
                    // after 600 ms.
                    SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & echo \"" + (isChecked ? "1" : "0") + "\" >/dev/dftd/" + path);
                    Utils.showToast("echo \"" + (isChecked ? "1" : "0") + "\" >/dev/dftd/" + path, ctxt);
                    hndl.postDelayed(uiUpdater, paramsInteractiveUpdateTimeMs);
                });
                // The debug switch's long press opens the log; every other switch's long press
                // deletes its parameter file.
                if (path.equals("debug")) {
                    swtElement.setOnLongClickListener(v -> {
                        if (!swtElement.isChecked()) { // When opening the log with debug off, turn debug on
                            SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & " + // on the DFTD side too
                                    String.format("echo 1 >%s%s", Const.PATH_PARAMS, path));
                        }
                        active = false; // Start LogActivity and disable this view
                        // Request code 0; onActivityResult turns the table back on and refreshes
                        // immediately.
                        startActivityForResult(new Intent(getContext(), LogActivity.class), 0);
                        return true;
                    });
                } else {
                    swtElement.setOnLongClickListener(v -> {
                        hndl.removeCallbacks(uiUpdater);
                        Utils.hideKeyboard(activity);
                        SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & rm /dev/dftd/" + path);
                        // The row is removed at once instead of waiting for the next refresh to
                        // notice that the file is gone.
                        llDftSettings.removeView(llChild);
                        hndl.postDelayed(uiUpdater, paramsInteractiveUpdateTimeMs);
                        return false;
                    });
                }
                llChild.addView(swtElement);
            } else if (path.contains("@")) { // seekbar
                final AppCompatTextView tvElementText = new AppCompatTextView(ctxt);
                tvElementText.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
                // The label drops the range suffix: "level@1-5" shows as "level".
                tvElementText.setText(path.replaceAll("@.*", ""));
                tvElementText.setTextSize(15);
                LinearLayout.LayoutParams elementTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                elementTextParams.setMargins(12, 2, 0, 0);
                tvElementText.setLayoutParams(elementTextParams);
                final AppCompatSeekBar sbElement = new AppCompatSeekBar(ctxt);
                LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0.33f);
                seekbarParams.setMargins(4, 0, 0, 4);
                sbElement.setLayoutParams(seekbarParams);
                sbElement.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                sbElement.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                String parseable = path.split("@")[1]; // @1-5, @0-7
                // For "level@1-5" parseable is "1-5", giving min 1 and max 5; a suffix that is not
                // two integers joined by "-" makes parseInt throw, and nothing in this method
                // catches it.
                final int min = Integer.parseInt(parseable.split("-")[0].replace("@", ""));
                final int max = Integer.parseInt(parseable.split("-")[1]);
                llChild.setOrientation(LinearLayout.VERTICAL);
                LinearLayout llSeekbarInfo = new LinearLayout(ctxt);
                llSeekbarInfo.setOrientation(LinearLayout.HORIZONTAL);
                llSeekbarInfo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                final AppCompatTextView tvSeekbarMin = new AppCompatTextView(ctxt);
                final AppCompatTextView tvSeekbarVal = new AppCompatTextView(ctxt);
                final AppCompatTextView tvSeekbarMax = new AppCompatTextView(ctxt);
                LinearLayout.LayoutParams sbValParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0.33f);
                sbValParams.setMargins(0, 0, 0, 0);
                tvSeekbarMin.setLayoutParams(sbValParams);
                tvSeekbarVal.setLayoutParams(sbValParams);
                tvSeekbarMax.setLayoutParams(sbValParams);
                tvSeekbarVal.setGravity(Gravity.CENTER);
                tvSeekbarMax.setGravity(Gravity.END);
                tvSeekbarMin.setTypeface(getResources().getFont(R.font.yandex_sans_text_italic));
                tvSeekbarVal.setTypeface(getResources().getFont(R.font.yandex_sans_text_bold));
                tvSeekbarMax.setTypeface(getResources().getFont(R.font.yandex_sans_text_medium));
                // The seekbar runs from 0 to max - min and is offset by min: for "level@1-5" with
                // value 3, the bar's max is 4 and its progress is 2.
                sbElement.setMax(max - min);
                tvSeekbarMin.setText(min + "");
                final int cur;
                // A value that doesn't parse as an integer skips this parameter; the row built so
                // far is never added.
                try {
                    cur = Integer.parseInt(value);
                } catch (Exception ignored) {
                    continue;
                }
                tvSeekbarVal.setText(cur + "");
                tvSeekbarMax.setText(max + "");
                sbElement.setProgress(cur - min);
                sbElement.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Shows the real value, min plus progress, while dragging; nothing is
                        // written until the finger lifts.
                        tvSeekbarVal.setText((min + progress) + "");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        hndl.removeCallbacks(uiUpdater);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        hndl.removeCallbacks(uiUpdater);
                        // The value is written only on release; the command uses the full file
                        // name with its suffix, while the toast shows the name without it.
                        int progress = seekBar.getProgress() + min;
                        Utils.hideKeyboard(activity);
                        SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & " + "echo \"" + progress + "\" >/dev/dftd/" + path);
                        Utils.showToast("echo \"" + progress + "\" >/dev/dftd/" + path.replaceAll("@.*", ""), ctxt);
                        hndl.postDelayed(uiUpdater, paramsUpdateTimeMs);
                    }
                });
                // A tap on the min label steps the value down by one, stopping at min; setProgress
                // updates the centre label through onProgressChanged but does not call
                // onStopTrackingTouch, so no second write happens.
                tvSeekbarMin.setOnClickListener(v -> {
                    hndl.removeCallbacks(uiUpdater);
                    int val = sbElement.getProgress() + min;
                    if (val > min) {
                        SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & " + "echo \"" + (val - 1) + "\" >/dev/dftd/" + path);
                        sbElement.setProgress(val - min - 1);
                    }
                    hndl.postDelayed(uiUpdater, paramsUpdateTimeMs);
                });
                tvSeekbarMin.setOnLongClickListener(v -> {
                    hndl.removeCallbacks(uiUpdater);
                    int val = sbElement.getProgress() + min;
                    // Integer division sets the jump size: max 50 gives a step of 5, and any max
                    // below 10 gives 0.
                    int step = max / 10;
                    boolean ret;
                    // The jump happens only if the value stays above min + step; otherwise false
                    // leaves the long press unconsumed, so on release Android also delivers the
                    // click and the one-step handler runs.
                    if (val > min + step) {
                        SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & " + "echo \"" + (val - step) + "\" >/dev/dftd/" + path);
                        sbElement.setProgress(val - min - step);
                        ret = true;
                    } else ret = false;
                    hndl.postDelayed(uiUpdater, paramsUpdateTimeMs);
                    return ret;
                });
                // Mirrors the min label: a tap raises the value by one, stopping at max.
                tvSeekbarMax.setOnClickListener(v -> {
                    hndl.removeCallbacks(uiUpdater);
                    int val = sbElement.getProgress() + min;
                    if (val < max) {
                        SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & " + "echo \"" + (val + 1) + "\" >/dev/dftd/" + path);
                        sbElement.setProgress(val - min + 1);
                    }
                    hndl.postDelayed(uiUpdater, paramsUpdateTimeMs);
                });
                tvSeekbarMax.setOnLongClickListener(v -> {
                    hndl.removeCallbacks(uiUpdater);
                    int val = sbElement.getProgress() + min;
                    int step = max / 10;
                    boolean ret;
                    // The jump happens only while the value is below max - step; otherwise false
                    // lets the one-step tap handler run on release.
                    if (val < max - step) {
                        SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & " + "echo \"" + (val + step) + "\" >/dev/dftd/" + path);
                        sbElement.setProgress(val - min + step);
                        ret = true;
                    } else ret = false;
                    hndl.postDelayed(uiUpdater, paramsUpdateTimeMs);
                    return ret;
                });
                llSeekbarInfo.addView(tvSeekbarMin);
                llSeekbarInfo.addView(tvSeekbarVal);
                llSeekbarInfo.addView(tvSeekbarMax);
                LinearLayout.LayoutParams sbInfoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                sbInfoParams.setMargins(36, 3, 36, 1);
                llSeekbarInfo.setLayoutParams(sbInfoParams);
                // A long press on the seekbar's title deletes the parameter file and drops the row
                // at once.
                tvElementText.setOnLongClickListener(v -> {
                    hndl.removeCallbacks(uiUpdater);
                    Utils.hideKeyboard(activity);
                    SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & rm /dev/dftd/" + path);
                    llDftSettings.removeView(llChild);
                    hndl.postDelayed(uiUpdater, paramsInteractiveUpdateTimeMs);
                    return false;
                });
                llChild.addView(tvElementText);
                llChild.addView(llSeekbarInfo);
                llChild.addView(sbElement);
                // Gives the seekbar row a rounded outline in the accent colour.
                GradientDrawable gd = new GradientDrawable();
                gd.setStroke(3, accentColor);
                gd.setCornerRadius(10);
                gd.setStroke(1, accentColor);
                llChild.setBackground(gd);
            } else { // textfield
                TextView tvText = new AppCompatTextView(ctxt);
                // Typed as TextView but created as an editable field; its text is written only
                // when the label is tapped, not as the user types.
                TextView etValue = new AppCompatEditText(ctxt);
                LinearLayout.LayoutParams textElementLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                textElementLParams.setMargins(0, 2, 0, 2);
                tvText.setLayoutParams(textElementLParams);
                tvText.setTextSize(15);
                tvText.setTextColor(accentColor);
                final String elementPath = path;
                tvText.setText(path);
                llChild.addView(tvText);
                // A tap on the label writes the field's text; an embedded single quote is closed,
                // escaped and reopened, so it's becomes 'it'\''s'.
                tvText.setOnClickListener(v -> {
                    hndl.removeCallbacks(uiUpdater);
                    Utils.hideKeyboard(activity);
                    // Single-quote the typed value so the shell takes it literally
                    SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & " + "echo '" + etValue.getText().toString().replace("'", "'\\''") + "' >/dev/dftd/" + elementPath);
                    // The toast shows the raw text in double quotes, not the quoted form the shell
                    // received.
                    Utils.showToast("echo \"" + etValue.getText().toString() + "\" >/dev/dftd/" + elementPath, ctxt);
                    hndl.postDelayed(uiUpdater, paramsInteractiveUpdateTimeMs);
                });
                // A long press on the label deletes the parameter file and drops the row
                // immediately.
                tvText.setOnLongClickListener(v -> {
                    hndl.removeCallbacks(uiUpdater);
                    Utils.hideKeyboard(activity);
                    SU.execAsync(App.Sh3, "killall -9 dftd; /system/bin/dftd & rm /dev/dftd/" + elementPath);
                    llDftSettings.removeView(llChild);
                    hndl.postDelayed(uiUpdater, paramsInteractiveUpdateTimeMs);
                    return false;
                });
                LinearLayout.LayoutParams textEditElementLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0.15f);
                textEditElementLParams.setMargins(0, 3, 0, 3);
                etValue.setLayoutParams(textEditElementLParams);
                etValue.setTextSize(14);
                etValue.setTextColor(accentColor);
                etValue.setGravity(Gravity.CENTER);
                etValue.setText(value);
                llChild.addView(etValue);
            }
            llDftSettings.addView(llChild);
        }
        // Restores the transition so later single-row removals, such as long-press deletes,
        // animate again.
        llDftSettings.setLayoutTransition(lt);
    }

    /**
     * Deletes every file under /dev/dftd/ and clears the list before starting a fresh read.
     */
    private void resetDftTable() {
        boolean hasContent;
        String testString = "err";
        try {
            testString = Utils.readFile("/dev/dftd/debug");
        } catch (Exception ignored) {
        }
        hasContent = !testString.equals("err");
        // rm runs only if cd succeeds, so a missing directory never leads to deleting files in the
        // shell's current directory.
        SU.execAsync(App.Sh3, "if cd /dev/dftd/; then rm -f *; fi");
        llDftSettings.removeAllViews();
        updateDftTable();
    }

    /**
     * Static, so the filter is shared by every instance of this fragment and persists across
     * rebuilds and recreation.
     */
    public static String tweakListFilterString = "";

    /**
     * Used by the nested scroll view; each scroll event moves the next refresh to 300 ms later.
     */
    View.OnScrollChangeListener oscl = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
        hndl.removeCallbacks(uiUpdater);
        hndl.postDelayed(uiUpdater, 300);
    };
}
