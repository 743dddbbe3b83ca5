/*
 * Checks the status page. It covers the device figures and the task list, a tap that toggles the
 * overlay, and a tap that writes f to the sysrq trigger. It also covers closing and freezing
 * tasks, the frozen-app list with its filter, unfreeze and launch, and the bloatware list with its
 * reset. The list field is set by status() and read through view, texts and row, so status() must
 * run first in each test. Freezes are checked in frozen_pkgs_data, a series of package@flag
 * records joined by three backticks.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblalix.dft.activities.TiledLinksFragmentActivity;
import com.oblalix.dft.services.CpuStatsService;
import com.oblalix.dft.services.DebloatService;
import com.oblalix.dft.services.UnFrozenHandleService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class StatusPageTest extends AppTest {
    /**
     * Set by status() to the llTop container, which shows the normal, frozen and bloat lists in
     * turn.
     */
    View list;

    TiledLinksFragmentActivity status() {
        TiledLinksFragmentActivity page = openPage(R.id.CardHolder_status);
        list = page.findViewById(R.id.llTop);
        return page;
    }

    String text(TiledLinksFragmentActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }


    /** The row whose text is the package name alone. */
    static TextView row(View root, String pkg) {
        // Searches depth first and returns the first TextView whose whole text equals the name. A
        // package name that is a prefix of a longer one therefore never matches the longer
        // package's row.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(pkg)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = row(((ViewGroup) root).getChildAt(i), pkg);
                if (found != null) return found;
            }
        return null;
    }

    String packages() {
        return read("/data/device/packages");
    }

    @Test
    public void statusShowsDeviceFiguresAndBusyTasks() {
        TiledLinksFragmentActivity page = status();
        waitFor("the figures", () -> text(page, R.id.tvCpuTemp).equals("6/8 (45°C)"));
        assertEquals("37%", text(page, R.id.tvCpuUsagePercent));
        assertEquals("1401 M", text(page, R.id.tvCpuUsageFreq0));
        assertEquals("1804 M", text(page, R.id.tvCpuUsageFreq4));
        assertEquals("12%", text(page, R.id.tvGpuUsagePercent));
        assertEquals("650 M (51°C)", text(page, R.id.tvGpuUsageFreq));
        assertEquals("39%", text(page, R.id.tvRamUsagePercent));
        // Used over total RAM: 1464 of 3710 is 0.3946, which rounds to the 39% asserted above.
        assertEquals("1464/3710 M", text(page, R.id.tvRamUsageMb));
        assertEquals("585/1953 M", text(page, R.id.tvRamCompressed));
        waitFor("the tasks", () -> view(list, "org.telegram.messenger") != null);
        String tasks = texts(list);
        assertTrue(tasks, tasks.contains("com.android.chrome: RAM: 6.1%, CPU: 9.5%, prio: -4"));
        assertTrue(tasks, tasks.contains("com.spotify.music:service: RAM: 4.4%"));
        // The task list leaves out system processes and tasks with no load.
        assertFalse("hidden system process", tasks.contains("system_server"));
        assertFalse("idle task", tasks.contains("com.android.settings"));
    }

    @Test
    public void statusTapsToggleOverlayAndFreeMemory() {
        TiledLinksFragmentActivity page = status();
        // The first tap saves true and starts the stats service with colour extras; the second
        // saves false.
        page.findViewById(R.id.tvCpuUsage).performClick();
        assertTrue(pref.getBool("display_cpu_info", false));
        assertTrue(startedService(CpuStatsService.class, null).hasExtra("acc_color"));
        page.findViewById(R.id.tvCpuUsage).performClick();
        assertFalse(pref.getBool("display_cpu_info", true));

        page.findViewById(R.id.tvRamUsage).performClick();
        waitFor("the kernel's memory reclaim", () -> read("/proc/sysrq-trigger").equals("f"));
    }

    @Test
    public void statusTaskTapClosesAndLongPressFreezes() {
        status();
        waitFor("the tasks", () -> view(list, "org.telegram.messenger") != null);
        view(list, "org.telegram.messenger").performClick();
        // A tap force-stops the task, then the list is rebuilt without it while other tasks
        // remain.
        waitFor("the task to close", () -> read("/data/device/force-stopped").equals("org.telegram.messenger"));
        waitFor("the list without it", () -> view(list, "org.telegram.messenger") == null && view(list, "com.android.chrome") != null);

        view(list, "com.android.chrome").performLongClick();
        waitFor("the app to freeze", () -> packages().contains("com.android.chrome disabled"));
        // A package with no earlier record gets a single package@false record.
        assertEquals("com.android.chrome@false", pref.getString("frozen_pkgs_data", ""));
        assertEquals("App com.android.chrome frozen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusFreezeUpdatesKnownRecordAndAppendsNewOne() {
        // A known record whose flag is true is rewritten to false in place, keeping its position;
        // a package with no record is appended after a three-backtick separator.
        pref.saveString("frozen_pkgs_data", "com.example.notes@false```com.android.chrome@true");
        status();
        waitFor("the tasks", () -> view(list, "com.android.chrome") != null);
        view(list, "com.android.chrome").performLongClick();
        assertEquals("com.example.notes@false```com.android.chrome@false", pref.getString("frozen_pkgs_data", ""));
        waitFor("the tasks", () -> view(list, "org.telegram.messenger") != null);
        view(list, "org.telegram.messenger").performLongClick();
        assertEquals("com.example.notes@false```com.android.chrome@false```org.telegram.messenger@false",
                pref.getString("frozen_pkgs_data", ""));
    }

    void openFrozenList() {
        waitFor("the normal list", () -> view(list, "Frozen apps...") != null);
        // Tapping this entry swaps the same container from the normal list to the frozen list.
        view(list, "Frozen apps...").performClick();
        waitFor("the frozen list", () -> view(list, "com.facebook.katana") != null);
    }

    @Test
    public void statusFrozenListFiltersAndUnfreezes() {
        pref.saveBoolean("frozen_packages_init_done", true);
        pref.saveString("frozen_pkgs_data", "com.example.notes@true```com.miui.video@false");
        // This package gets a launcher activity so the frozen list can treat it as launchable; the
        // other saved package has none.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        TiledLinksFragmentActivity page = status();
        openFrozenList();
        android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) list).getChildAt(0);
        // Index 2 is expected to hold the first package row, and the launchable package must come
        // there ahead of the others.
        assertEquals("launchable first", "com.example.notes", ((TextView) rows.getChildAt(2)).getText().toString());

        field(list).setText("katana");
        waitFor("the filtered list", () -> view(list, "com.miui.video") == null);
        assertTrue(view(list, "com.facebook.katana") != null);
        field(list).setText("");
        waitFor("the whole list", () -> view(list, "com.miui.video") != null);

        while (shadowOf(app).getNextStartedService() != null) ;
        // A long press enables the package for good and starts the debloat service's check. The
        // tap below enables it only for the launch, saves it in temp_unfreeze_pkgs, finishes the
        // page and starts the temporary-unfreeze check.
        view(list, "com.miui.video").performLongClick();
        waitFor("the app unfrozen for good", () -> packages().contains("com.miui.video enabled"));
        startedService(DebloatService.class, "debloat_check");

        view(list, "com.example.notes").performClick();
        waitFor("the app launched", page::isFinishing);
        assertTrue(packages().contains("com.example.notes enabled"));
        assertEquals("com.example.notes", pref.getString("temp_unfreeze_pkgs", ""));
        assertEquals(notes, nextStarted().getComponent());
        startedService(UnFrozenHandleService.class, "temp_unfrozen_check");
    }

    @Test
    public void statusUnfreezeAllThenDebloatDisablesListedApps() {
        pref.saveBoolean("frozen_packages_init_done", true);
        status();
        openFrozenList();
        // Unfreeze all enables every package. Back... then returns to the normal list, where the
        // debloat entry disables the listed apps and records them as frozen.
        view(list, "Unfreeze all").performClick();
        waitFor("every app enabled", () -> !packages().contains("disabled"));
        waitFor("the back button", () -> view(list, "Back...") != null);
        view(list, "Back...").performClick();
        waitFor("the debloat offer", () -> view(list, "Debloat the ROM") != null);
        view(list, "Debloat the ROM").performClick();
        waitFor("the listed apps disabled", () -> packages().contains("com.android.chrome disabled")
                && packages().contains("com.miui.video disabled") && packages().contains("com.google.android.apps.maps disabled"));
        // A package not on the bloat list stays enabled.
        assertTrue(packages().contains("org.telegram.messenger enabled"));
        waitFor("the record", () -> pref.getString("frozen_pkgs_data", "").contains("com.android.chrome@false"));
    }

    @Test
    public void statusBloatListTogglesPackagesAndResets() {
        status();
        waitFor("the normal list", () -> view(list, "Bloatware list") != null);
        view(list, "Bloatware list").performClick();
        waitFor("the bloat list", () -> view(list, "Back...") != null && view(list, "org.telegram.messenger") != null);

        // A tap on an unlisted package appends it to the comma-separated bloatware_list, starts
        // the debloat notification and disables the package.
        view(list, "org.telegram.messenger").performClick();
        assertTrue(pref.getString("bloatware_list", "").endsWith(",org.telegram.messenger"));
        startedService(DebloatService.class, "debloat_notification");
        waitFor("the app disabled", () -> packages().contains("org.telegram.messenger disabled"));

        waitFor("the rebuilt list", () -> row(list, "com.miui.video") != null);
        TextView video = row(list, "com.miui.video");
        // Removing a listed package drops only that exact name; a longer package name that starts
        // with it stays in the list.
        video.performClick();
        waitFor("the app enabled", () -> packages().contains("com.miui.video enabled"));
        List<String> saved = Arrays.asList(pref.getString("bloatware_list", "").split(","));
        assertFalse(saved.contains("com.miui.video"));
        assertTrue("the longer name kept", saved.contains("com.miui.videoplayer"));
        // The row must be a new view, showing that the list was rebuilt, and an unlisted package
        // shows in smaller text than a listed one.
        waitFor("the rebuilt list", () -> row(list, "com.miui.video") != null && row(list, "com.miui.video") != video);
        assertTrue("shown as not listed", row(list, "com.miui.video").getTextSize() < row(list, "com.miui.videoplayer").getTextSize());

        waitFor("the rebuilt list", () -> view(list, "Bloatware list") != null);
        // After the long press the key is gone, so getString returns the default it was given.
        view(list, "Bloatware list").performLongClick();
        assertEquals("reset", pref.getString("bloatware_list", "reset"));
    }
}
