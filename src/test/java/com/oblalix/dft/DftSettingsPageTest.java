/*
 * Drives the DfT settings table, which lists daemon nodes from /dev/dftd with a control for each.
 * open() shows the page and waits until the table is filled. row() climbs from a label to its row
 * so that its children can be picked by position. The two tests cover switches, sliders, text
 * fields, deleting, filtering, restarting the daemon, a round trip through the log screen and a
 * full reset, each change checked in the node file it should write.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblalix.dft.activities.LogActivity;
import com.oblalix.dft.activities.TiledLinksFragmentActivity;
import com.oblalix.dft.fragments.DftSettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Device;

public class DftSettingsPageTest extends AppTest {
    /**
     * The table of the page last opened by open(); view(), texts(), row() and field() search
     * inside it.
     */
    View table;

    TiledLinksFragmentActivity open() {
        // The filter is a static field that outlives a page, so it is cleared here; otherwise a
        // filter typed in one test would thin out the next test's table.
        DftSettingsFragment.tweakListFilterString = "";
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_dft_sett);
        table = page.findViewById(R.id.llDftSettings);
        // The swappiness row appearing marks the table as loaded.
        waitFor("the table", () -> view(table, "vm.swappiness") != null);
        return page;
    }

    /** The row (its own layout) that holds the view with the given words. */
    ViewGroup row(String words) {
        // The words must be shown somewhere under the table; the loop stops at the ancestor whose
        // parent is the table itself.
        View v = view(table, words);
        while (v.getParent() != table) v = (View) v.getParent();
        return (ViewGroup) v;
    }

    @Test
    public void dftTableShowsNodeKindsAndWritesOnChange() {
        View scroll = open().findViewById(R.id.svDftSettings);
        // A height of 100 is shorter than the table, so scrolling to 40 actually moves it.
        scroll.layout(0, 0, scroll.getWidth(), 100); // a short screen, so that the table scrolls
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        assertNull(ShadowToast.getLatestToast());
        String shown = texts(table);
        assertTrue(shown, shown.startsWith("Daemon processes: 1\n"));
        // Nodes for the current profile, custom entries and charging mode must stay out of the
        // list.
        assertFalse("hidden nodes", shown.contains("cur_profile") || shown.contains(".custom_") || shown.contains("charging_mode"));
        // With its name removed, the row's texts must be exactly 0, 10 and 50, in that order.
        assertEquals("0\n10\n50\n", texts(row("ram.min_free_pct")).replace("ram.min_free_pct\n", ""));

        view(table, "enable_throttler").performClick();
        waitFor("the switch's node", () -> read("/dev/dftd/enable_throttler").equals("1"));

        drag((SeekBar) row("ram.min_free_cost").getChildAt(2), 29);
        // In a slider row, child 2 is the slider and child 1 holds the minus control. The node's
        // name carries the range 1-64, so progress 29 plus the minimum 1 writes 30, and one tap on
        // minus brings it down to 29.
        waitFor("the slider's node, its minimum added", () -> read("/dev/dftd/ram.min_free_cost@1-64").equals("30"));
        ((TextView) ((ViewGroup) row("ram.min_free_cost").getChildAt(1)).getChildAt(0)).performClick();
        waitFor("one less", () -> read("/dev/dftd/ram.min_free_cost@1-64").equals("29"));

        ((EditText) row("io.scheduler").getChildAt(1)).setText("bfq");
        // In a text row, child 1 is the editor; a click on the label writes what was typed.
        view(table, "io.scheduler").performClick();
        waitFor("the text node", () -> read("/dev/dftd/io.scheduler").equals("bfq"));

        // A long click on the label deletes the node file, and the row goes with it.
        view(table, "io.scheduler").performLongClick();
        waitFor("the node deleted", () -> !Device.file("/dev/dftd/io.scheduler").toFile().exists());
        assertNull(view(table, "io.scheduler"));
    }

    @Test
    public void dftTableFiltersRestartsDaemonAndResets() {
        TiledLinksFragmentActivity page = open();
        field(table).setText("swapp");
        waitFor("the filtered table", () -> view(table, "enable_throttler") == null);
        assertTrue(view(table, "vm.swappiness") != null);
        field(table).setText("");
        waitFor("the whole table", () -> view(table, "enable_throttler") != null);

        // A click on the daemon row restarts the daemon; the pid file must move away from 812 and
        // must not be left empty.
        view(table, "Daemon processes").performClick();
        waitFor("the daemon restarted", () -> !read("/data/device/dftd.pid").equals("812") && !read("/data/device/dftd.pid").isEmpty());

        view(table, "debug").performLongClick();
        Intent log = nextStarted();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        // Cancelling the log screen must rebuild the table from the node files, so the 33 written
        // meanwhile shows up in the swappiness row.
        shadowOf(page).receiveResult(log, Activity.RESULT_CANCELED, null);
        write("/dev/dftd/vm.swappiness@0-100", "33");
        waitFor("the table again after the log", () -> texts(row("vm.swappiness")).contains("\n33\n"));

        // A long click on the table's title removes every node, leaving dev/dftd empty.
        page.findViewById(R.id.tvTweaksSettTable).performLongClick();
        waitFor("every node removed", () -> new File(Device.ROOT.toFile(), "dev/dftd").list().length == 0);
    }
}
