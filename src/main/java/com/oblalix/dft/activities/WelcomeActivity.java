/*
 * First step of the welcome flow, a theme picker. Eight cards share one listener that saves a
 * numeric theme code under "user_theme", opens WelcomeActivityTwo and finishes this screen.
 */
package com.oblalix.dft.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.oblalix.dft.R;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.ThemeManager;

public class WelcomeActivity extends AppCompatActivity {

    PreferenceManager pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager thm = new ThemeManager(getApplicationContext());
        // The theme is set before the layout is inflated, using whatever theme is currently
        // stored.
        thm.initTheme(this);
        setContentView(R.layout.welcome_activity);
        pref = PreferenceManager.getInstance(getApplicationContext());

        findViewById(R.id.CardHolder_default).setOnClickListener(ocl);
        findViewById(R.id.CardHolder_magenta).setOnClickListener(ocl);
        findViewById(R.id.CardHolder_bw).setOnClickListener(ocl);
        findViewById(R.id.CardHolder_red).setOnClickListener(ocl);
        findViewById(R.id.CardHolder_orange).setOnClickListener(ocl);
        findViewById(R.id.CardHolder_green).setOnClickListener(ocl);
        findViewById(R.id.CardHolder_yellow).setOnClickListener(ocl);
        findViewById(R.id.CardHolder_pink).setOnClickListener(ocl);

    }

    /**
     * Each card maps to a fixed odd code from 1 to 15; for example, magenta saves 3 and pink saves
     * 15.
     */
    final View.OnClickListener ocl = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.CardHolder_default:
                    pref.saveInt("user_theme", 1);
                    break;
                case R.id.CardHolder_magenta:
                    pref.saveInt("user_theme", 3);
                    break;
                case R.id.CardHolder_bw:
                    pref.saveInt("user_theme", 5);
                    break;
                case R.id.CardHolder_orange:
                    pref.saveInt("user_theme", 9);
                    break;
                case R.id.CardHolder_yellow:
                    pref.saveInt("user_theme", 13);
                    break;
                case R.id.CardHolder_green:
                    pref.saveInt("user_theme", 11);
                    break;
                case R.id.CardHolder_red:
                    pref.saveInt("user_theme", 7);
                    break;
                case R.id.CardHolder_pink:
                    pref.saveInt("user_theme", 15);
                    break;
            }
            // Any click advances, even one whose id matches no case, which leaves user_theme
            // unchanged. finish removes this screen, so Back from the next step does not return
            // here.
            startActivity(new Intent(getApplicationContext(), WelcomeActivityTwo.class));
            finish();
        }
    };
}
