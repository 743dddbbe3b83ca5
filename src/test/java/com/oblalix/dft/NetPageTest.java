/*
 * Checks the network page against the TCP retries node. A value of 25 makes the page show Stable
 * at slider position 2. Dragging to position 0 shows Performance, writes that profile's kernel
 * nodes and Wi-Fi buffer property, and saves the profile. A page opened afterwards reads
 * Performance back from the nodes.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import com.oblalix.dft.activities.TiledLinksFragmentActivity;

import org.junit.Test;

public class NetPageTest extends AppTest {
    @Test
    public void networkSliderAppliesProfileAndPageShowsIt() {
        // Written before the page opens, so the page's first reading finds the Stable value.
        write("/proc/sys/net/ipv4/tcp_retries2", "25");
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_net);
        TextView profile = page.findViewById(R.id.tvNetProfile);
        waitFor("the current profile", () -> profile.getText().toString().equals("Stable"));
        SeekBar slider = page.findViewById(R.id.sbNetProfile);
        assertEquals(2, slider.getProgress());

        drag(slider, 0);
        assertEquals("Performance", profile.getText().toString());
        waitFor("the profile's nodes", () -> read("/proc/sys/net/ipv4/tcp_retries2").equals("9")
                && read("/data/device/props").contains("net.tcp.buffersize.wifi=786432,3145728,6291456,393216,786432,1572864"));
        assertEquals("bbr", read("/proc/sys/net/ipv4/tcp_congestion_control"));
        assertEquals("875", read("/proc/sys/net/core/netdev_max_backlog"));
        // The saved number is 1 while the slider sits at 0, so slider positions and saved profile
        // numbers are on different scales.
        assertEquals(1, pref.getInt("net_profile", 0));

        page.finish();
        TiledLinksFragmentActivity again = openPage(R.id.CardHolder_net);
        TextView shown = again.findViewById(R.id.tvNetProfile);
        waitFor("the new profile", () -> shown.getText().toString().equals("Performance"));
    }
}
