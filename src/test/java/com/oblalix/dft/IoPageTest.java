/*
 * Checks the I/O page against daemon parameter files under /dev/dftd, whose names carry the value
 * range after "@". One test seeds a value and drives the switch, buttons, long clicks and slider,
 * reading back each write. The other makes one node unreadable and checks that the page then shows
 * bare labels and writes nothing.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.oblalix.dft.activities.TiledLinksFragmentActivity;

import org.junit.Test;

public class IoPageTest extends AppTest {
    static final String PARAMS = "/dev/dftd/";

    @Test
    public void ioControlsWriteDaemonNodes() {
        // Seeding 20 shows that the label reads the file; task cost and swappiness show whatever
        // their files already hold.
        write(PARAMS + "ram.min_free_pct@0-50", "20");
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_io);
        TextView minRam = page.findViewById(R.id.tvMinRam);
        TextView cost = page.findViewById(R.id.tvRamTaskCost);
        waitFor("the daemon's values", () -> minRam.getText().toString().equals("Minimum free RAM: 20%"));
        assertEquals("Task cost: 26", cost.getText().toString());
        assertEquals("Swappiness: 60%", ((TextView) page.findViewById(R.id.tvRamSwappiness)).getText().toString());
        Switch compress = page.findViewById(R.id.swtCompressApps);
        assertTrue(compress.isChecked());

        compress.performClick();
        // The switch writes at once; the button writes below are waited for.
        assertEquals("0", read(PARAMS + "enable_apps_compress"));
        page.findViewById(R.id.btnMinRamPlus).performClick();
        waitFor("one more percent", () -> read(PARAMS + "ram.min_free_pct@0-50").equals("21"));
        // A long click on plus adds 5 to the task cost, taking it from 26 to 31, and updates the
        // label at once.
        page.findViewById(R.id.btnRamTaskCostPlus).performLongClick();
        assertEquals("Task cost: 31", cost.getText().toString());
        waitFor("five more", () -> read(PARAMS + "ram.min_free_cost@1-64").equals("31"));
        // Long clicks on the two labels reset their nodes to the defaults: cost 26 and minimum
        // free RAM 10.
        cost.performLongClick();
        minRam.performLongClick();
        waitFor("the defaults", () -> read(PARAMS + "ram.min_free_cost@1-64").equals("26")
                && read(PARAMS + "ram.min_free_pct@0-50").equals("10"));
        drag((SeekBar) page.findViewById(R.id.sbRamSwappiness), 80);
        waitFor("the slider's value", () -> read(PARAMS + "vm.swappiness@0-100").equals("80"));
    }

    @Test
    public void ioPageWithUnreadableNodeWritesNothing() {
        // "high" is not a number, so the page cannot read its values.
        write(PARAMS + "vm.swappiness@0-100", "high");
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_io);
        runFor(1000);
        assertEquals("Minimum free RAM", ((TextView) page.findViewById(R.id.tvMinRam)).getText().toString());
        page.findViewById(R.id.swtCompressApps).performClick();
        // The compress node still holds 1 after the click, so nothing was written.
        assertEquals("1", read(PARAMS + "enable_apps_compress"));
    }
}
