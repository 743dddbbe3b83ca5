/*
 * Shows a live tail of dmesg lines containing dftd in a full-screen scrolling TextView built in
 * code. The logger runnable fires every 500 ms on the main-thread handler and starts a background
 * thread that fetches the text through SU.exec. That thread hands the result back through
 * logHandler in a Message, so the view is only changed on the UI thread. The shared active flag
 * gates both the polling and the display. The lifecycle methods write 1 to the debug parameter
 * file while the screen is visible and 0 afterwards, unless it already held 1 at creation.
 */
package com.oblalix.dft.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblalix.dft.App;
import com.oblalix.dft.R;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.ThemeManager;

public class LogActivity extends Activity {

    /**
     * Shared gate: when false, the polling loop stops rescheduling and arriving results are
     * dropped, so a long click freezes the shown text.
     */
    boolean active = true;
    /**
     * True when the debug file already held 1 at creation; the lifecycle methods then never write
     * to it, so the setting is left as found.
     */
    boolean debugWasActive = false;
    Handler hndl = new Handler();
    TextView logView;
    /**
     * Created during field initialisation on the main thread, so its messages are handled where
     * logView may be changed.
     */
    Handler logHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String line = msg.getData().getString("text");
            updateUIFinish(line);
        }
    };
    Runnable logger = new Runnable() {
        public void run() {
            // Drops any pending copy of this runnable before rescheduling, so posts from onCreate,
            // onResume and the long-click listener leave one polling loop instead of several.
            hndl.removeCallbacks(this);
            if (!active) return;
            updateUI();
            hndl.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctxt = getApplicationContext();
        LinearLayout llMain = new LinearLayout(ctxt);
        LinearLayout.LayoutParams llP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        llP.setMargins(6,6,6,40);
        llMain.setLayoutParams(llP);
        logView = new TextView(ctxt);
        LinearLayout.LayoutParams tvLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tvLP.setMargins(15,25,15,25);
        logView.setLayoutParams(tvLP);
        llMain.addView(logView);
        ThemeManager thm = new ThemeManager(ctxt);
        thm.initTheme(this);
        setContentView(llMain);
        int accentColor = ColorUtil.getAttrColor(this, R.attr.colorPrimary);
        Resources res = getResources();
        llMain.setBackgroundColor(ColorUtil.getAttrColor(this, R.attr.backgroundColor));
        logView.setVerticalScrollBarEnabled(true);
        logView.setMovementMethod(new ScrollingMovementMethod());
        logView.setBackgroundColor(ColorUtil.getAttrColor(this, R.attr.backgroundColor));
        logView.setTypeface(res.getFont(R.font.yandex_sans_text_medium));
        logView.setTextColor(accentColor);
        logView.setTextSize(15);
        // Long click toggles polling: turning active off makes the next run return at once, and
        // turning it on restarts the loop through the post.
        logView.setOnLongClickListener(v -> {
            active = !active;
            hndl.post(logger);
            return true;
        });
        boolean debug = false;
        String out = SU.exec(App.Sh4, String.format("cat %sdebug", Const.PATH_PARAMS));
        // Only output that parses to exactly 1 counts as enabled; any other or unparsable output
        // leaves debug false through the empty catch.
        try {
            debug = Integer.parseInt(out) == 1;
        } catch (Exception exc) {}
        debugWasActive = debug;
        // Writes 1 only when the flag was off, matching the writes of 0 in onPause, onStop and
        // onDestroy.
        if (!debug) SU.execAsync(App.Sh4, String.format("echo 1 >%sdebug", Const.PATH_PARAMS));
        hndl.post(logger);
    }
    
    void updateUI() {
        Thread bg = new Thread(() -> {
            Message msg = logHandler.obtainMessage();
            Bundle bundle = new Bundle();
            // Keeps the last 19 matching lines, so the view shows a fixed-size window of the
            // newest entries.
            String line = SU.exec(App.Sh3, "dmesg | grep dftd | tail -n 19");
            bundle.putString("text", line);
            msg.setData(bundle);
            logHandler.sendMessage(msg);
        });
        bg.setPriority(Thread.MAX_PRIORITY);
        bg.start();
    }

    void updateUIFinish(String logText) {
        // An empty or blank result keeps the previously shown text instead of clearing the view.
        if (!active || logText.trim().isEmpty()) return;
        logView.setText(logText);
    }

    @Override
    protected void onPause() {
        // Stops polling and writes 0 back if this screen turned debug on; onStop and onDestroy
        // repeat the same three steps.
        active = false;
        hndl.removeCallbacks(logger);
        if (!debugWasActive) SU.execAsync(App.Sh3, String.format("echo 0 >%sdebug", Const.PATH_PARAMS));
        super.onPause();
    }

    @Override
    protected void onStop() {
        active = false;
        hndl.removeCallbacks(logger);
        if (!debugWasActive) SU.execAsync(App.Sh3, String.format("echo 0 >%sdebug", Const.PATH_PARAMS));
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Because logger clears its own pending callbacks, posting here does not double the loop
        // that onCreate already posted.
        active = true;
        if (!debugWasActive) SU.execAsync(App.Sh3, String.format("echo 1 >%sdebug", Const.PATH_PARAMS));
        hndl.post(logger);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        active = false;
        hndl.removeCallbacks(logger);
        if (!debugWasActive) SU.execAsync(App.Sh3, String.format("echo 0 >%sdebug", Const.PATH_PARAMS));
        super.onDestroy();
    }

}
