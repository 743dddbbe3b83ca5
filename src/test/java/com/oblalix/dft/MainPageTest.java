/*
 * Checks the info page: the version label, three link views that each start a view intent for
 * their own address, and a long press on the icon that finishes the page and starts two
 * activities.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.oblalix.dft.activities.LogActivity;
import com.oblalix.dft.activities.TiledLinksFragmentActivity;

import org.junit.Test;

public class MainPageTest extends AppTest {
    @Test
    public void infoPageShowsVersionOpensLinksAndLog() {
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_info);
        assertEquals("Dragonfly Tweaks Stable v0.26.3", ((TextView) page.findViewById(R.id.tvVersionMain)).getText().toString());
        page.findViewById(R.id.tvDlSite).performClick();
        // Each click is followed straight away by nextStarted, so each assertion sees only the
        // intent that click started.
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://tweaks.example/", site.getDataString());
        page.findViewById(R.id.ivDlTG).performClick();
        assertEquals("https://t.me/example_channel", nextStarted().getDataString());
        page.findViewById(R.id.ivSupport).performClick();
        assertEquals("https://t.me/example_helpdesk", nextStarted().getDataString());
        page.findViewById(R.id.ivDfT).performLongClick();
        assertTrue(page.isFinishing());
        // the newest first: the log above the host started again
        assertEquals(LogActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(TiledLinksFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
