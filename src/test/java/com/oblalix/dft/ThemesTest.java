/*
 * Checks that colorPrimary, as resolved by a freshly set-up WelcomeActivity, follows the saved
 * user_theme preference, both in day mode and under the night qualifier.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;

import com.oblalix.dft.activities.WelcomeActivity;
import com.oblalix.dft.util.ColorUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ThemesTest extends AppTest {
    /**
     * The preference is written before the activity is built, so each call resolves colorPrimary
     * from a new activity created after that save.
     */
    int primary(int userTheme) {
        pref.saveInt("user_theme", userTheme);
        return ColorUtil.getAttrColor(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), R.attr.colorPrimary);
    }

    @Test
    public void themesFollowUserThemeInDayMode() {
        // Each pair is a user_theme value and its expected colorPrimary. Only the odd theme
        // numbers from 1 to 15 are covered.
        int[][] themes = {{1, 0xFF00ACC1}, {3, 0xFFC2185B}, {5, 0xFF424242}, {7, 0xFFD32F2F},
                {9, 0xFFF57C00}, {11, 0xFF388E3C}, {13, 0xFFF9A825}, {15, 0xFFEC407A}};
        // Hex strings are compared so that a failure prints readable colours, and the message
        // names the theme that failed.
        for (int[] theme : themes)
            assertEquals("user_theme " + theme[0], Integer.toHexString(theme[1]), Integer.toHexString(primary(theme[0])));
    }

    @Test
    @Config(qualifiers = "night")
    public void themesTakeTheirDarkVariantAtNight() {
        // Under the night qualifier, theme 7 resolves 0xFFFF5252 instead of its day colour,
        // 0xFFD32F2F.
        assertEquals(Integer.toHexString(0xFFFF5252), Integer.toHexString(primary(7)));
        // This activity is built after primary(7) saved theme 7, so its backgroundColor is checked
        // under that same setting.
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(Integer.toHexString(0xFF121212), Integer.toHexString(ColorUtil.getAttrColor(screen, R.attr.backgroundColor)));
    }
}
