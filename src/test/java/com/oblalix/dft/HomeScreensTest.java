/*
 * Walks the four home layouts, picked by the layout mode passed to pastFirstRun: 0 tiled links, 1
 * spoilers, 2 top tabs and 3 bottom tabs. Each test opens its layout and checks how a page is
 * reached and how back and the remembered-page preference behave. Each ends with
 * restartsOnBroadcast, which needs the screen returned by home() still open.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.oblalix.dft.activities.BottomTabsActivity;
import com.oblalix.dft.activities.SpoilersActivity;
import com.oblalix.dft.activities.TabsActivity;
import com.oblalix.dft.activities.TiledLinksActivity;
import com.oblalix.dft.activities.TiledLinksFragmentActivity;
import com.oblalix.dft.fragments.NetFragment;
import com.oblalix.dft.util.ColorUtil;
import com.oblalix.dft.util.Const;

import org.junit.Test;

import java.nio.file.Files;

import standin.Device;

public class HomeScreensTest extends AppTest {
    <T extends Activity> T home(int layoutMode, Class<T> screen) {
        // Sets the layout mode, launches, and returns the screen the start flow opened, checked
        // against the expected class.
        pastFirstRun(layoutMode);
        launch(null);
        return followNext(screen);
    }

    /** The restart broadcast replaces the screen with one fresh instance of it. */
    void restartsOnBroadcast(Activity screen) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        app.sendBroadcast(new Intent(Const.INTENT_ACTION_RESTART_APP));
        runFor(200);
        assertEquals(screen.getClass().getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The broadcast must start the screen exactly once.
        assertNull("started twice", shadowOf(app).getNextStartedActivity());
        // The old instance must be finishing, so only the fresh one remains.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tiledLinksCardOpensItsPage() {
        TiledLinksActivity home = home(0, TiledLinksActivity.class);
        // The card's first child must take the theme's primary colour.
        assertEquals("the theme's colour", ColorUtil.getAttrColor(home, R.attr.colorPrimary),
                ((TextView) ((ViewGroup) home.findViewById(R.id.CardHolder_net)).getChildAt(0)).getCurrentTextColor());
        home.findViewById(R.id.CardHolder_net).performClick();
        // A default of -1 makes a missing frg extra fail against the net page's ordinal.
        assertEquals(Const.Fragments.FRAGMENT_NET.ordinal(), nextStartedOf(TiledLinksFragmentActivity.class).getIntExtra("frg", -1));
        home.findViewById(R.id.CardHolder_dis).performClick();
        org.robolectric.android.controller.ActivityController<TiledLinksFragmentActivity> display =
                org.robolectric.Robolectric.buildActivity(TiledLinksFragmentActivity.class, nextStartedOf(TiledLinksFragmentActivity.class)).setup();
        waitFor("the kcal values", () -> texts(display.get().findViewById(R.id.fgFragment)).contains("Saturation: 127/255"));
        display.recreate();
        // After recreation the fragment manager must hold one page, not the restored one plus a
        // new one.
        assertEquals("one page after a rotation", 1, display.get().getSupportFragmentManager().getFragments().size());
        restartsOnBroadcast(home);
    }

    @Test
    public void tiledLinksDisplayCardOpensNothingWithoutKcal() throws Exception {
        // The three node files go first; the empty name is the kcal directory itself, which
        // Files.delete removes only once it is empty.
        for (String node : new String[]{"kcal_sat", "kcal_cont", "kcal_val", ""})
            Files.delete(Device.file("/sys/devices/platform/kcal_ctrl.0/" + node));
        TiledLinksActivity home = home(0, TiledLinksActivity.class);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        home.findViewById(R.id.CardHolder_dis).performClick();
        // With no kcal nodes, the display card starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void spoilersHeaderExpandsPageAndBackCollapses() {
        SpoilersActivity home = home(1, SpoilersActivity.class);
        home.findViewById(R.id.btnNetSettings).performClick();
        runFor(100);
        assertEquals(View.VISIBLE, home.findViewById(R.id.llNetSettings).getVisibility());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fgNet) instanceof NetFragment);
        // While a page is expanded, other headers such as power are hidden.
        assertEquals(View.GONE, home.findViewById(R.id.btnPowerMin).getVisibility());
        assertEquals(Const.Fragments.FRAGMENT_NET.ordinal(), pref.getInt("last_active_page", -1));
        home.onBackPressed();
        runFor(100);
        assertEquals(View.GONE, home.findViewById(R.id.llNetSettings).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnPowerMin).getVisibility());
        // Back collapses the page and stores FRAGMENT_NONE as the last page.
        assertEquals(Const.Fragments.FRAGMENT_NONE.ordinal(), pref.getInt("last_active_page", -1));
        restartsOnBroadcast(home);
    }

    void pagerRemembersPageAndBackReturnsToStatus(Activity home) {
        ViewPager pager = home.findViewById(R.id.vpTabs);
        // The pager must open on the status page.
        assertEquals(Const.Fragments.FRAGMENT_STATUS.ordinal(), pager.getCurrentItem());
        pager.setCurrentItem(Const.Fragments.FRAGMENT_POWER.ordinal());
        runFor(100);
        // Moving to a page stores its ordinal as last_active_page.
        assertEquals(Const.Fragments.FRAGMENT_POWER.ordinal(), pref.getInt("last_active_page", -1));
        home.onBackPressed();
        // Back returns to status rather than leaving, and stores that page too.
        assertEquals(Const.Fragments.FRAGMENT_STATUS.ordinal(), pager.getCurrentItem());
        assertEquals(Const.Fragments.FRAGMENT_STATUS.ordinal(), pref.getInt("last_active_page", -1));
        restartsOnBroadcast(home);
    }

    @Test
    public void tabsPagerRemembersPageAndBackReturnsToStatus() {
        pagerRemembersPageAndBackReturnsToStatus(home(2, TabsActivity.class));
    }

    @Test
    public void bottomTabsPagerRemembersPageAndBackReturnsToStatus() {
        pagerRemembersPageAndBackReturnsToStatus(home(3, BottomTabsActivity.class));
    }
}
