/*
 * Reads the launcher shortcuts from the XML resource named in the start activity's manifest
 * meta-data. Each test starts the start activity with one shortcut's intent, after
 * pastFirstRun(0), and checks where it leads. The shortcuts switch the CPU overlay on and then
 * off, open the frozen apps list, open the jitter check outside history and recents, and open the
 * daemon settings table.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.oblalix.dft.activities.JitterActivity;
import com.oblalix.dft.activities.StartActivity;
import com.oblalix.dft.activities.TiledLinksActivity;
import com.oblalix.dft.activities.TiledLinksFragmentActivity;
import com.oblalix.dft.services.CpuStatsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/** The launcher's static shortcuts, as the manifest hands them to the launcher. */
public class ShortcutsTest extends AppTest {
    /**
     * Every attribute is read under this namespace; getAttributeValue matches both namespace and
     * local name, so an attribute outside it reads as null.
     */
    static final String NS = "http://schemas.android.com/apk/res/android";

    /** The intent of the shortcut with the given id, read from the resource the manifest names. */
    Intent shortcut(String id) throws Exception {
        // GET_META_DATA is needed, since without it metaData is not filled and the resource id of
        // the shortcuts cannot be read.
        ActivityInfo info = app.getPackageManager().getActivityInfo(
                new ComponentName(app, StartActivity.class), PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt("android.app.shortcuts"));
        boolean inShortcut = false;
        Intent intent = null;
        // Walks the start tags. Each shortcut tag sets whether the intent and extra tags after it
        // belong to the wanted id, so tags of other shortcuts are skipped. An extra is only added
        // once its intent exists, and a later intent in the same shortcut replaces the earlier
        // one.
        for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            if (e != XmlPullParser.START_TAG) continue;
            if (xml.getName().equals("shortcut")) inShortcut = id.equals(xml.getAttributeValue(NS, "shortcutId"));
            else if (inShortcut && xml.getName().equals("intent"))
                intent = new Intent().setClassName(xml.getAttributeValue(NS, "targetPackage"), xml.getAttributeValue(NS, "targetClass"));
            else if (inShortcut && xml.getName().equals("extra") && intent != null)
                intent.putExtra(xml.getAttributeValue(NS, "name"), xml.getAttributeValue(NS, "value"));
        }
        // A missing id, or a shortcut without an intent tag, fails here with the id in the
        // message.
        assertNotNull("no shortcut " + id, intent);
        return intent;
    }

    /**
     * Only shortcuts aimed at the start activity are accepted; setup then runs create, start and
     * resume with that intent.
     */
    StartActivity start(String id) throws Exception {
        Intent intent = shortcut(id);
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    @Test
    public void toggleCpuInfoShortcutStartsThenStopsOverlay() throws Exception {
        pastFirstRun(0);
        StartActivity first = start("toggle_cpuinfo");
        waitFor("the overlay to be switched on", () -> pref.getBool("display_cpu_info", false));
        waitFor("the app to exit", first::isFinishing);
        // Started services are drained until the stats service appears, skipping any others the
        // start activity launched. If it never appears, the queue runs out and the loop ends in an
        // exception.
        Intent overlay = shadowOf(app).getNextStartedService();
        while (!overlay.getComponent().getClassName().equals(CpuStatsService.class.getName()))
            overlay = shadowOf(app).getNextStartedService();
        assertTrue(overlay.hasExtra("bg_color"));

        StartActivity second = start("toggle_cpuinfo");
        waitFor("the overlay to be switched off", () -> !pref.getBool("display_cpu_info", true));
        Intent stopped = shadowOf(app).getNextStoppedService();
        while (!stopped.getComponent().getClassName().equals(CpuStatsService.class.getName()))
            stopped = shadowOf(app).getNextStoppedService();
        waitFor("the app to exit", second::isFinishing);
    }

    @Test
    public void openFrozenShortcutShowsFrozenApps() throws Exception {
        pastFirstRun(0);
        pref.saveBoolean("frozen_packages_init_done", true);
        start("open_frozen");
        // The shortcut opens the home screen, which in turn opens the page, so followNext is
        // called in that order.
        TiledLinksActivity home = followNext(TiledLinksActivity.class);
        TiledLinksFragmentActivity page = followNext(TiledLinksFragmentActivity.class);
        waitFor("the frozen list", () -> texts(page.findViewById(R.id.llTop)).contains("com.example.notes"));
        String list = texts(page.findViewById(R.id.llTop));
        assertTrue(list, list.startsWith("Frozen apps"));
        assertTrue(list, list.contains("com.miui.video") && list.contains("com.facebook.katana"));
        assertFalse(list, list.contains("com.android.chrome"));
        home.finish();
    }

    @Test
    public void openJitterShortcutOpensJitterCheck() throws Exception {
        pastFirstRun(0);
        start("open_jitter");
        Intent jitter = nextStartedOf(JitterActivity.class);
        // Both flags must be set, so the jitter check leaves no entry in the back stack or the
        // recent apps list.
        assertTrue((jitter.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue((jitter.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
    }

    @Test
    public void openDftSettingsShortcutShowsDaemonTable() throws Exception {
        pastFirstRun(0);
        start("open_dftsettings");
        followNext(TiledLinksActivity.class);
        TiledLinksFragmentActivity page = followNext(TiledLinksFragmentActivity.class);
        waitFor("the tweaks table", () -> texts(page.findViewById(R.id.llDftSettings)).contains("enable_throttler"));
        assertTrue(texts(page.findViewById(R.id.llDftSettings)).contains("Daemon processes: 1"));
    }
}
