/*
 * Checks Utils.getTweaksVer against the module.prop in the working root, and how Utils.verGetBuild
 * maps version strings to build names.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;

import com.oblalix.dft.util.Utils;

import org.junit.Test;

public class TweaksVersionTest extends AppTest {
    @Test
    public void tweaksVersionIsTheModulesThirdLine() {
        // The initial module.prop gives v0.26.3. A file with only two lines, or an empty one,
        // yields None.
        assertEquals("v0.26.3", Utils.getTweaksVer());
        write("/data/adb/modules/dftweaks/module.prop", "id=dftweaks\nname=Dragonfly Tweaks");
        assertEquals("no version line", "None", Utils.getTweaksVer());
        write("/data/adb/modules/dftweaks/module.prop", "");
        assertEquals("empty", "None", Utils.getTweaksVer());
    }

    @Test
    public void buildFollowsTheVersionsParts() {
        // v0.26.3 has three dot-separated parts and gives Stable. Four parts give Nightly and five
        // give Beta.
        assertEquals("Stable", Utils.verGetBuild("v0.26.3"));
        assertEquals("Nightly", Utils.verGetBuild("0.26.3.7"));
        assertEquals("Beta", Utils.verGetBuild("0.26.3.7.1"));
    }
}
