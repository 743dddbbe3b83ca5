/*
 * Walks the first launch through the welcome screens. The red theme card saves user_theme 7 and
 * moves to the layout screen, finishing the first one. The tabs card saves layout_mode 2 and
 * welcome_screen_shown, after which StartActivity comes next and hands on to TabsActivity.
 */
package com.oblalix.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblalix.dft.activities.StartActivity;
import com.oblalix.dft.activities.TabsActivity;
import com.oblalix.dft.activities.WelcomeActivity;
import com.oblalix.dft.activities.WelcomeActivityTwo;

import org.junit.Test;

public class WelcomeTest extends AppTest {
    @Test
    public void welcomeSavesThemeAndLayoutThenRestarts() {
        launch(null);
        WelcomeActivity themes = followNext(WelcomeActivity.class);
        themes.findViewById(R.id.CardHolder_red).performClick();
        assertEquals(7, pref.getInt("user_theme", 0));
        WelcomeActivityTwo layouts = followNext(WelcomeActivityTwo.class);
        assertTrue(themes.isFinishing());
        layouts.findViewById(R.id.CardHolder_tabs).performClick();
        // Reading with a default of -1 keeps an unsaved value from passing as 2.
        assertEquals(2, pref.getInt("layout_mode", -1));
        assertTrue(pref.getBool("welcome_screen_shown", false));
        followNext(StartActivity.class);
        followNext(TabsActivity.class);
    }
}
