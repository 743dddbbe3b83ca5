/*
 * Checks the display page against the kcal colour nodes. Labels, plus and minus buttons, label
 * taps and the brightness slider all read or write files under KCAL. A missing saturation node
 * must leave the page open, with bare labels.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import com.oblalix.dft.activities.TiledLinksFragmentActivity;

import org.junit.Test;

public class DisplayPageTest extends AppTest {
    static final String KCAL = "/sys/devices/platform/kcal_ctrl.0/";

    @Test
    public void displayButtonsLabelsAndSlidersWriteKcal() {
        // In these figures a label shows the node's value less 128: 270 shows as 142, 255 as 127,
        // and the slider's 100 is written as 228.
        write(KCAL + "kcal_val", "270");
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_dis);
        TextView brightness = page.findViewById(R.id.tvDispBri);
        waitFor("the kcal values", () -> brightness.getText().toString().equals("Brightness: 142/255"));
        assertEquals("Saturation: 127/255", ((TextView) page.findViewById(R.id.tvDispSat)).getText().toString());
        page.findViewById(R.id.btnDispBriMinus).performClick();
        waitFor("one step down", () -> read(KCAL + "kcal_val").equals("269"));

        page.findViewById(R.id.btnDispSatPlus).performClick();
        // Saturation plus must write 256, a long click on contrast minus must write 250, and a
        // click on the brightness label resets that node to 255.
        page.findViewById(R.id.btnDispContMinus).performLongClick();
        brightness.performClick();
        waitFor("the kcal nodes", () -> read(KCAL + "kcal_sat").equals("256") && read(KCAL + "kcal_cont").equals("250")
                && read(KCAL + "kcal_val").equals("255"));
        assertEquals("Brightness: 127/255", brightness.getText().toString());

        drag((SeekBar) page.findViewById(R.id.sbDispBri), 100);
        assertEquals("Brightness: 100/255", brightness.getText().toString());
        waitFor("the slider's value", () -> read(KCAL + "kcal_val").equals("228"));
    }

    @Test
    public void displayPageWithoutKcalNodeKeepsRunning() throws Exception {
        // Removing only the saturation node is enough to keep every label empty of values.
        java.nio.file.Files.delete(standin.Device.file(KCAL + "kcal_sat"));
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_dis);
        runFor(1000);
        // The label keeps its bare title, with no value appended.
        assertEquals("Brightness", ((TextView) page.findViewById(R.id.tvDispBri)).getText().toString());
    }
}
