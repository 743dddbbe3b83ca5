/*
 * Checks the values returned by SU's static calls for prepared device files. These cover the
 * network profile from the TCP retries node, online cores, load averages and sensor temperatures.
 * They also cover fallback values once root is denied, and that commands run with a null shell
 * leave no child process behind.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;

import com.oblalix.dft.util.SU;
import com.topjohnwu.superuser.Shell;

import org.junit.Test;

import java.nio.file.Files;

import standin.Device;

/** SU's readers over the phone's files, and their fallbacks. */
public class SuReadersTest extends AppTest {
    @Test
    public void netControlKnowsProfileByTcpRetries2() throws Exception {
        // Each pair is a tcp_retries2 value and the profile expected for it. The file value is
        // used as the failure message. Both 15 and 40 expect 2, the same as an unreadable file.
        String[][] cases = {{"255", "4"}, {"25", "3"}, {"9", "1"}, {"15", "2"}, {"40", "2"}};
        Shell sh = Shell.newInstance("su");
        for (String[] c : cases) {
            write("/proc/sys/net/ipv4/tcp_retries2", c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), SU.netControl(0));
            assertEquals(c[0], Integer.parseInt(c[1]), SU.netControl(sh, 0));
        }
        Files.delete(Device.file("/proc/sys/net/ipv4/tcp_retries2"));
        // The missing file still expects 2.
        assertEquals("unreadable", 2, SU.netControl(0));
    }

    @Test
    public void coresOnlineCountOnlyOnlineCores() throws Exception {
        assertEquals(6, SU.getCoresOnline());
        Files.delete(Device.file("/sys/devices/system/cpu/cpu5/online"));
        assertEquals("missing file", 5, SU.getCoresOnline(Shell.newInstance("su")));
    }

    @Test
    public void loadavgTakesTheAskedPeriodOrTheFirst() {
        // Periods 1 to 3 expect 2.37, 1.95 and 1.62; periods 4 and 0, outside that range, expect
        // the first figure.
        assertEquals(2.37f, SU.getLoadavg(1), 0);
        assertEquals(1.95f, SU.getLoadavg(2), 0);
        assertEquals(1.62f, SU.getLoadavg(Shell.newInstance("su"), 3), 0);
        assertEquals(2.37f, SU.getLoadavg(4), 0);
        assertEquals(2.37f, SU.getLoadavg(0), 0);
    }

    @Test
    public void temperaturesComeInThousandthsFromTheSavedSensor() {
        new SU(pref);
        assertEquals("no sensor saved", 0, SU.getCpuTemp());
        pref.saveString("cpu_sensor_path", "/sys/class/thermal/thermal_zone1/temp");
        pref.saveString("gpu_sensor_path", "/sys/class/thermal/thermal_zone2/temp");
        assertEquals(45, SU.getCpuTemp());
        assertEquals(51, SU.getGpuTemp(Shell.newInstance("su")));
        pref.saveString("cpu_sensor_path", "/sys/class/thermal/thermal_zone9/temp");
        assertEquals("missing sensor", 0, SU.getCpuTemp());
    }

    @Test
    public void readersFallBackWhenRootIsDenied() {
        // Root is denied and the shell is closed first, so every later call expects its fallback
        // value rather than a reading.
        Device.denyRoot();
        SU.closeShell();
        assertEquals(true, SU.isRootDenied());
        assertEquals(50, SU.getCpuUsage());
        assertEquals(0, SU.getCpuFreq(4));
        assertEquals(0, SU.getGpuFreq());
        assertEquals(1048576, SU.getTotalRam());
        assertEquals(1447034, SU.getZRamData(0));
        assertEquals(0, SU.getCoresOnline());
    }

    @Test
    public void commandWithoutShellClosesTheRootShellItOpens() {
        // Counts the test JVM's child processes before the three calls. The wait passes once the
        // count is back at or below that number, so each call's shell must have ended.
        long before = ProcessHandle.current().children().count();
        for (int i = 0; i < 3; i++) assertEquals("1", SU.exec(null, "echo 1"));
        waitFor("no root shell left", () -> ProcessHandle.current().children().count() <= before);
    }
}
