/*
 * Holds process-wide static state: five libsu Shell handles, a feature Bundle, and a visibility
 * flag that BottomTabsActivity sets true on resume and false when leaving.
 */
package com.oblalix.dft;

import android.app.Application;
import android.os.Bundle;

import com.topjohnwu.superuser.Shell;

import shortbread.Shortbread;

public class App extends Application {
    public static Shell Sh0, Sh1, Sh2, Sh3, Sh4;
    private static boolean visible = false;
    public static Bundle features = null;

    public static boolean visible() {
        return visible;
    }

    public static void setVisible(boolean val) {
        visible = val;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Shortbread.create(this);
    }
}
