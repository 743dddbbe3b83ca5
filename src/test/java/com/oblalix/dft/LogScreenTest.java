/*
 * Checks the log screen opened by a long press on the info page's icon. While it is open, the
 * daemon's debug node must read 1 and the screen must show only the daemon's kernel log lines.
 * Lines written to the kernel log later are appended until a long press on the text pauses the
 * feed. Pausing the screen must turn debug back to 0.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;
import android.widget.TextView;

import com.oblalix.dft.activities.LogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LogScreenTest extends AppTest {
    @Test
    public void logShowsDaemonLinesWithDebugOnUntilLeft() {
        openPage(R.id.CardHolder_info).findViewById(R.id.ivDfT).performLongClick();
        // The screen is built from the intent the long press started, so it opens with the same
        // extras the app would give it.
        ActivityController<LogActivity> log = Robolectric.buildActivity(LogActivity.class, nextStartedOf(LogActivity.class)).setup();
        ViewGroup content = (ViewGroup) ((ViewGroup) log.get().findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) content.getChildAt(0);
        waitFor("debug on", () -> read("/dev/dftd/debug").equals("1"));
        waitFor("the daemon's lines", () -> text.getText().toString().contains("dftd: cpu boost applied"));
        assertFalse(text.getText().toString().contains("init: starting"));

        write("/data/device/kmsg", read("/data/device/kmsg") + "\n[   11.5] dftd: throttling cluster 1");
        waitFor("a new line", () -> text.getText().toString().endsWith("dftd: throttling cluster 1"));
        // After the long press, a line written to the log must stay hidden; the 1200 ms run gives
        // the reading loop time to show it if the pause had not held.
        text.performLongClick();
        write("/data/device/kmsg", read("/data/device/kmsg") + "\n[   12.5] dftd: paused line");
        runFor(1200);
        assertFalse("paused", text.getText().toString().contains("paused line"));

        log.pause();
        waitFor("debug off", () -> read("/dev/dftd/debug").equals("0"));
    }
}
