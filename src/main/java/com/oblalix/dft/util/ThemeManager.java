package com.oblalix.dft.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;

import com.oblalix.dft.R;
import com.oblalix.dft.activities.StartActivity;

public class ThemeManager {
    private static boolean dayNightMode = false;
    private final Context context; //declare the Context object
    private final PreferenceManager preferenceManager; //declare the PreferenceManager object

    private final int defaultTheme = 1;

    /**
     * When creating the ThemeManager object, the context and preferenceManager objects are initialized.
     *
     * @param context Current Context
     */
    public ThemeManager(Context context) {
        this.context = context; //initialize the Context object
        this.preferenceManager = PreferenceManager.getInstance(context); //initialize the PreferenceManager object
    }

    /**
     * This method initializes the theme for the current Activity.
     *
     * @param activity Target Activity
     */
    public void initTheme(Activity activity) {
        //Get the theme selected by the user. If the user has not selected a theme, the default theme will be used.
        int userTheme = preferenceManager.getInt("user_theme", defaultTheme);
        //Get the current UI mode from the app configuration. In Day mode the light variant is used, otherwise the dark one
        boolean day = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
        dayNightMode = day;
        switch (userTheme + (day ? 0 : 1)) {
            case 2:
                activity.setTheme(R.style.AppTheme_Dark);
                break;
            case 3:
                activity.setTheme(R.style.AppTheme_Magenta);
                break;
            case 4:
                activity.setTheme(R.style.AppTheme_Magenta_Dark);
                break;
            case 5:
                activity.setTheme(R.style.AppTheme_BW);
                break;
            case 6:
                activity.setTheme(R.style.AppTheme_BW_Dark);
                break;
            case 7:
                activity.setTheme(R.style.AppTheme_Red);
                break;
            case 8:
                activity.setTheme(R.style.AppTheme_Red_Dark);
                break;
            case 9:
                activity.setTheme(R.style.AppTheme_Orange);
                break;
            case 10:
                activity.setTheme(R.style.AppTheme_Orange_Dark);
                break;
            case 11:
                activity.setTheme(R.style.AppTheme_Green);
                break;
            case 12:
                activity.setTheme(R.style.AppTheme_Green_Dark);
                break;
            case 13:
                activity.setTheme(R.style.AppTheme_Yellow);
                break;
            case 14:
                activity.setTheme(R.style.AppTheme_Yellow_Dark);
                break;
            case 15:
                activity.setTheme(R.style.AppTheme_Pink);
                break;
            case 16:
                activity.setTheme(R.style.AppTheme_Pink_Dark);
                break;
            default:
                activity.setTheme(R.style.AppTheme);
        }

        activity.getWindow().setNavigationBarColor(ColorUtil.getAttrColor(activity, R.attr.colorPrimary));
        activity.getWindow().setStatusBarColor(ColorUtil.getAttrColor(activity, R.attr.colorPrimary));
    }

    /**
     * This method applies the selected theme to the Activity in an "on the fly" mode with automatic
     * recreation of the Activity. To do this, you need to restart the current Activity.
     *
     * @param activity Target Activity
     */
    public void applyTheme(Activity activity) {
        int theme = preferenceManager.getInt("user_theme", defaultTheme);
        //Let's turn on the "on the fly" mode.
        switch (theme) {
            case 2:
                activity.getTheme().applyStyle(R.style.AppTheme_Dark, true);
                break;
            case 3:
                activity.getTheme().applyStyle(R.style.AppTheme_Magenta, true);
                break;
            case 4:
                activity.getTheme().applyStyle(R.style.AppTheme_Magenta_Dark, true);
                break;
            case 5:
                activity.getTheme().applyStyle(R.style.AppTheme_BW, true);
                break;
            case 6:
                activity.getTheme().applyStyle(R.style.AppTheme_BW_Dark, true);
                break;
            case 7:
                activity.getTheme().applyStyle(R.style.AppTheme_Red, true);
                break;
            case 8:
                activity.getTheme().applyStyle(R.style.AppTheme_Red_Dark, true);
                break;
            case 9:
                activity.getTheme().applyStyle(R.style.AppTheme_Orange, true);
                break;
            case 10:
                activity.getTheme().applyStyle(R.style.AppTheme_Orange_Dark, true);
                break;
            case 11:
                activity.getTheme().applyStyle(R.style.AppTheme_Green, true);
                break;
            case 12:
                activity.getTheme().applyStyle(R.style.AppTheme_Green_Dark, true);
                break;
            case 13:
                activity.getTheme().applyStyle(R.style.AppTheme_Yellow, true);
                break;
            case 14:
                activity.getTheme().applyStyle(R.style.AppTheme_Yellow_Dark, true);
                break;
            case 15:
                activity.getTheme().applyStyle(R.style.AppTheme_Pink, true);
                break;
            case 16:
                activity.getTheme().applyStyle(R.style.AppTheme_Pink_Dark, true);
                break;

            default:
                activity.getTheme().applyStyle(R.style.AppTheme, true);
        }
        //Recreating the current activity with the changed theme.
        Intent intent = new Intent(activity, StartActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public static boolean isInDayMode() {
        return dayNightMode;
    }

    /**
     * Set theme with saving it to system settings
     * @param themeID Integer id of theme
     */
    public void setTheme(int themeID) {
        if (themeID > 16 || themeID < 0) return; //Invalid theme number
        preferenceManager.saveInt("user_theme", themeID);
        try {
            Settings.Global.putInt(context.getContentResolver(), "system_theme", themeID); //Saving theme ID
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
