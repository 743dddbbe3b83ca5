/*
 * onCreate builds a progress spinner and a result line and calls measure, which registers the
 * activity as a Choreographer frame callback. doFrame stores each frame's timestamp and
 * re-registers itself until 120 are in, then turns the 119 gaps into milliseconds for the mean,
 * standard deviation and maximum. frames doubles as the measuring state both methods read.
 */
package com.oblalix.dft.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Choreographer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblalix.dft.R;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.ThemeManager;

/**
 * Short-lived check screen (the open_jitter shortcut): records the times of 120 frames and shows
 * the mean frame interval, its jitter (standard deviation) and the worst interval. A tap measures
 * again.
 */
public class JitterActivity extends Activity implements Choreographer.FrameCallback {

    static final int FRAMES = 120;
    final long[] frameTimes = new long[FRAMES];
    /**
     * 0 before the first run, 1 to 119 while measuring, 120 once a result is shown.
     */
    int frames = 0;
    ProgressBar pbMeasuring;
    TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctxt = getApplicationContext();
        ThemeManager thm = new ThemeManager(ctxt);
        thm.initTheme(this);
        LinearLayout llMain = new LinearLayout(this);
        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setPadding(30, 40, 30, 40);
        llMain.setBackgroundColor(ColorUtil.getAttrColor(this, R.attr.backgroundColor));
        pbMeasuring = new ProgressBar(this);
        pbMeasuring.setIndeterminate(true);
        llMain.addView(pbMeasuring);
        tvResult = new TextView(this);
        tvResult.setTextSize(17);
        tvResult.setTextColor(ColorUtil.getAttrColor(this, R.attr.colorPrimary));
        tvResult.setTypeface(getResources().getFont(R.font.yandex_sans_text_medium));
        llMain.addView(tvResult);
        llMain.setOnClickListener(v -> measure());
        setContentView(llMain);
        measure();
    }

    void measure() {
        // Ignores taps while a run is under way; at 0 or 120 it starts over, so a tap on a
        // finished result measures again.
        if (frames > 0 && frames < FRAMES) return;
        frames = 0;
        pbMeasuring.setVisibility(View.VISIBLE);
        tvResult.setText(R.string.jitter_measuring);
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        frameTimes[frames++] = frameTimeNanos;
        if (frames < FRAMES) {
            Choreographer.getInstance().postFrameCallback(this);
            return;
        }
        double sum = 0, worst = 0;
        for (int i = 1; i < FRAMES; i++) {
            // Nanosecond timestamps become milliseconds, so a gap of 16,666,667 ns counts as 16.67
            // ms.
            double interval = (frameTimes[i] - frameTimes[i - 1]) / 1e6;
            sum += interval;
            worst = Math.max(worst, interval);
        }
        // The deviation divides by 119, the count of intervals, so it is the population figure; if
        // every gap is 16.67 ms, mean and worst are 16.67 and the deviation is 0.
        double mean = sum / (FRAMES - 1), squares = 0;
        for (int i = 1; i < FRAMES; i++) {
            double deviation = (frameTimes[i] - frameTimes[i - 1]) / 1e6 - mean;
            squares += deviation * deviation;
        }
        pbMeasuring.setVisibility(View.GONE);
        tvResult.setText(getString(R.string.jitter_result, FRAMES, mean, Math.sqrt(squares / (FRAMES - 1)), worst));
    }

    @Override
    protected void onDestroy() {
        // Without this, a pending callback would still fire after destruction and set text on the
        // destroyed screen's views.
        Choreographer.getInstance().removeFrameCallback(this);
        super.onDestroy();
    }
}
