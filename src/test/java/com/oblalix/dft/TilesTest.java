/*
 * Drives the tile services in steps. bound() builds a service and gives its tile the icon from the
 * manifest. listening() grants root and starts listening until the expected label shows. click()
 * clicks and waits for the next label, and later() moves the main looper past the click window.
 * Tests then check tile state and labels, the files the tiles write under the device's working
 * root (props, tcp_retries2 and the kcal nodes), and preference values. The pref store and those
 * files are the state shared between steps.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.oblalix.dft.tiles.BrightnessTileService;
import com.oblalix.dft.tiles.CycleNetModesTileService;
import com.oblalix.dft.tiles.PowerModeTileService;
import com.oblalix.dft.tiles.SunLightVisibilityTileService;
import com.oblalix.dft.tiles.VideoModeTileService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The quick-settings tiles, as System UI drives them: listening, then clicks. The tiles' clock is
 * Robolectric's, so the 7 s click window passes without waiting.
 */
@Config(instrumentedPackages = "com.oblalix.dft.tiles")
public class TilesTest extends AppTest {
    /**
     * Phone path of the directory that holds the kcal_val, kcal_cont and kcal_sat nodes.
     */
    static final String KCAL = "/sys/devices/platform/kcal_ctrl.0/";

    /** A tile service bound as System UI binds it: its tile carries the manifest's icon. */
    <T extends TileService> T bound(Class<T> tile) {
        // The service is created but not yet listening, so callers decide when onStartListening
        // runs.
        T service = Robolectric.buildService(tile).create().get();
        try {
            // The icon resource comes from the service's manifest entry. A NameNotFoundException
            // means the service is not declared, and it fails the test as an AssertionError.
            int icon = app.getPackageManager().getServiceInfo(new ComponentName(app, tile), 0).getIconResource();
            service.getQsTile().setIcon(Icon.createWithResource(app, icon));
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return service;
    }

    <T extends TileService> T listening(Class<T> tile, String label) {
        // Root is granted before binding, so the tile's first listen already sees it.
        pref.saveBoolean("root_granted", true);
        T service = bound(tile);
        service.onStartListening();
        // The label goes through String.valueOf, so a null label reads as "null" and the wait
        // keeps going instead of throwing.
        waitFor(tile.getSimpleName() + " showing " + label, () -> label.equals(String.valueOf(service.getQsTile().getLabel())));
        return service;
    }

    static void click(TileService tile, String label) {
        tile.onClick();
        // A change of label is what marks the click as handled, so the label waited for is the one
        // expected after this click.
        waitFor("the tile showing " + label, () -> label.equals(String.valueOf(tile.getQsTile().getLabel())));
    }

    static void later() {
        // Eight seconds moves the main looper's clock past the seven-second click window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    @Test
    public void powerTileShowsProfileAndClicksCycleItWithinSevenSeconds() {
        // With no profile written, the tile is expected to show Performance and to be active.
        PowerModeTileService tile = listening(PowerModeTileService.class, "Performance");
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // The clock passes the window before this click and again before the last one, while the
        // Battery balance click falls inside it. The props then show Battery as 0, Battery balance
        // as 1 and Performance as 3.
        later();
        click(tile, "Battery");
        waitFor("the property", () -> read("/data/device/props").contains("persist.dft.profile=0"));
        click(tile, "Battery balance");
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        waitFor("the property", () -> read("/data/device/props").contains("persist.dft.profile=1"));
        later();
        click(tile, "Performance");
        waitFor("the property", () -> read("/data/device/props").contains("persist.dft.profile=3"));
        // The last choice is also kept in the profile preference.
        assertEquals(3, pref.getInt("profile", 0));
    }

    @Test
    public void powerTileFromAnotherProfileStepsOnAfterItsFirstClick() {
        // Starting from profile 2, the tile shows Balance. After the window one click gives
        // Performance, and the next, inside the window, gives Gaming.
        write("/data/device/props", "persist.dft.profile=2");
        PowerModeTileService tile = listening(PowerModeTileService.class, "Balance");
        later();
        click(tile, "Performance");
        click(tile, "Gaming");
    }

    @Test
    public void netTileShowsModeAndClicksCycleItWithinSevenSeconds() {
        // Normal shows as inactive. Each net mode is checked through tcp_retries2: Performance 9,
        // Normal 15, Stable 25.
        CycleNetModesTileService tile = listening(CycleNetModesTileService.class, "Normal");
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        click(tile, "Performance");
        waitFor("profile 1", () -> read("/proc/sys/net/ipv4/tcp_retries2").equals("9"));
        // Only the second click comes after the window. The clicks that follow fall inside it and
        // still step Normal, Performance, Stable.
        later();
        click(tile, "Normal");
        waitFor("profile 2", () -> read("/proc/sys/net/ipv4/tcp_retries2").equals("15"));
        click(tile, "Performance");
        waitFor("profile 1", () -> read("/proc/sys/net/ipv4/tcp_retries2").equals("9"));
        click(tile, "Stable");
        waitFor("profile 3", () -> read("/proc/sys/net/ipv4/tcp_retries2").equals("25"));
        // Stable is saved as net_profile 3.
        assertEquals(3, pref.getInt("net_profile", 0));
    }

    @Test
    public void kcalTilesToggleTheirValues() {
        // Brightness toggles kcal_val between 282 when boosted and 258 when normal.
        BrightnessTileService brightness = listening(BrightnessTileService.class, "Brightness: normal");
        click(brightness, "Brightness: boosted");
        waitFor("kcal_val", () -> read(KCAL + "kcal_val").equals("282"));
        click(brightness, "Brightness: normal");
        waitFor("kcal_val", () -> read(KCAL + "kcal_val").equals("258"));

        // With kcal_cont at 284 the sunlight tile starts on and active. Turning it off writes 266.
        write(KCAL + "kcal_cont", "284");
        SunLightVisibilityTileService sunlight = listening(SunLightVisibilityTileService.class, "Sunlight: on");
        assertEquals(Tile.STATE_ACTIVE, sunlight.getQsTile().getState());
        click(sunlight, "Sunlight: off");
        waitFor("kcal_cont", () -> read(KCAL + "kcal_cont").equals("266"));

        // Turning video mode on writes 292 to kcal_sat and makes the tile active.
        VideoModeTileService video = listening(VideoModeTileService.class, "Video mode: off");
        click(video, "Video mode: on");
        waitFor("kcal_sat", () -> read(KCAL + "kcal_sat").equals("292"));
        assertEquals(Tile.STATE_ACTIVE, video.getQsTile().getState());
    }

    @Test
    public void kcalTilesWithoutTheirNodesStayAsTheyAre() throws Exception {
        // Root is granted by hand and bound() is used instead of listening(), since no label is
        // waited for here.
        pref.saveBoolean("root_granted", true);
        // With the three nodes removed, the test has no assertion. It passes when listening and
        // the runFor(500) that follows raise nothing.
        for (String node : new String[]{"kcal_sat", "kcal_cont", "kcal_val"})
            java.nio.file.Files.delete(standin.Device.file(KCAL + node));
        for (TileService tile : new TileService[]{bound(BrightnessTileService.class), bound(SunLightVisibilityTileService.class),
                bound(VideoModeTileService.class)})
            tile.onStartListening();
        runFor(500);
    }

    @Test
    public void tilesCloseTheirRootShellsWhenTheyStopListening() {
        // Child processes of the test JVM are counted before any tile listens.
        long before = ProcessHandle.current().children().count();
        for (TileService tile : new TileService[]{listening(PowerModeTileService.class, "Performance"),
                listening(CycleNetModesTileService.class, "Normal"), listening(BrightnessTileService.class, "Brightness: normal"),
                listening(SunLightVisibilityTileService.class, "Sunlight: off"), listening(VideoModeTileService.class, "Video mode: off")})
            tile.onStopListening();
        // After onStopListening, the child count has to fall back to at most the count taken at
        // the start.
        waitFor("no root shell left", () -> ProcessHandle.current().children().count() <= before);
    }

    @Test
    public void kcalTilesWaitWhileAnotherModeIsOn() {
        // With sunlight_active set, a brightness click is expected to leave kcal_val at 255
        // instead of boosting it.
        pref.saveBoolean("sunlight_active", true);
        BrightnessTileService brightness = listening(BrightnessTileService.class, "Brightness: normal");
        brightness.onClick();
        // runFor is used instead of waitFor because the expected outcome is that nothing changes.
        runFor(300);
        assertEquals("255", read(KCAL + "kcal_val"));
        // Likewise, videomode_active blocks the sunlight tile, so kcal_cont stays at 255.
        pref.saveBoolean("videomode_active", true);
        SunLightVisibilityTileService sunlight = listening(SunLightVisibilityTileService.class, "Sunlight: off");
        sunlight.onClick();
        runFor(300);
        assertEquals("255", read(KCAL + "kcal_cont"));
    }

    @Test
    public void tilesAreUnavailableWithoutRoot() {
        // With root_granted false the power tile turns STATE_UNAVAILABLE, and the net tile is
        // still unavailable after a click.
        pref.saveBoolean("root_granted", false);
        PowerModeTileService power = bound(PowerModeTileService.class);
        power.onStartListening();
        waitFor("the power tile unavailable", () -> power.getQsTile().getState() == Tile.STATE_UNAVAILABLE);
        CycleNetModesTileService net = bound(CycleNetModesTileService.class);
        net.onStartListening();
        net.onClick();
        assertEquals(Tile.STATE_UNAVAILABLE, net.getQsTile().getState());
    }
}
