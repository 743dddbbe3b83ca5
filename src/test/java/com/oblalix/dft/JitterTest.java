/*
 * Opens the frame-timing screen through the launch's "open_jitter" path and checks its result
 * text. Once 120 frames are measured, the spinner hides and the mean, jitter and worst interval
 * are shown in milliseconds. A tap on the content starts a new run, bringing back the spinner and
 * placeholder text.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblalix.dft.activities.JitterActivity;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JitterTest extends AppTest {
    @Test
    public void jitterScreenMeasuresFrameTimingAndMeasuresAgainOnTap() {
        pastFirstRun(0);
        launch("open_jitter");
        JitterActivity screen = followNext(JitterActivity.class);
        // The root layout's children are taken by position: 0 is the progress view and 1 the
        // result text.
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View progress = content.getChildAt(0);
        TextView result = (TextView) content.getChildAt(1);
        waitFor("the figures", () -> result.getText().toString().startsWith("Frames: 120"));
        assertEquals(View.GONE, progress.getVisibility());
        Matcher figures = Pattern.compile("Mean interval: ([0-9.]+) ms\nJitter: ([0-9.]+) ms\nWorst interval: ([0-9.]+) ms")
                .matcher(result.getText().toString());
        assertTrue(result.getText().toString(), figures.find());
        double mean = Double.parseDouble(figures.group(1)), worst = Double.parseDouble(figures.group(3));
        // The worst interval cannot be less than the mean of the same intervals, so a positive
        // mean and worst >= mean show that the figures are consistent.
        assertTrue("mean " + mean, mean > 0 && worst >= mean);

        content.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("Measuring frame timing…", result.getText().toString());
        // The second run must reach the same frame count.
        waitFor("the figures again", () -> result.getText().toString().startsWith("Frames: 120"));
    }
}
