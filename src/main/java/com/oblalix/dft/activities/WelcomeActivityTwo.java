/*
 * Second welcome step: the tapped card stores a Const.LayoutModes ordinal under "layout_mode".
 * Then welcome_screen_shown is set to true and StartActivity opens in place of this screen.
 */
package com.oblalix.dft.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.oblalix.dft.R;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.ThemeManager;

public class WelcomeActivityTwo extends AppCompatActivity {

    PreferenceManager pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager thm = new ThemeManager(getApplicationContext());
        thm.initTheme(this);
        setContentView(R.layout.welcome_activity_2);
        pref = PreferenceManager.getInstance(getApplicationContext());

        findViewById(R.id.CardHolder_tiled).setOnClickListener(ocl);
        findViewById(R.id.CardHolder_spoil).setOnClickListener(ocl);
        findViewById(R.id.CardHolder_tabs).setOnClickListener(ocl);
        findViewById(R.id.CardHolder_tabs_down).setOnClickListener(ocl);

    }

    final View.OnClickListener ocl = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Stored as ordinals, so reordering LayoutModes would change what already-saved values
            // mean.
            switch (v.getId()){
                case R.id.CardHolder_tiled:
                    pref.saveInt("layout_mode", Const.LayoutModes.MODE_TILED_LINKS.ordinal());
                    break;
                case R.id.CardHolder_spoil:
                    pref.saveInt("layout_mode", Const.LayoutModes.MODE_SPOILERS.ordinal());
                    break;
                case R.id.CardHolder_tabs:
                    pref.saveInt("layout_mode", Const.LayoutModes.MODE_TABS.ordinal());
                    break;
                case R.id.CardHolder_tabs_down:
                    pref.saveInt("layout_mode", Const.LayoutModes.MODE_BOTTOM_TABS.ordinal());
                    break;
            }
            // Written for any tapped card, after the layout choice and before StartActivity is
            // launched.
            pref.saveBoolean("welcome_screen_shown", true);
            startActivity(new Intent(getApplicationContext(), StartActivity.class));
            finish();
        }
    };
}
