/*
 * Quick Settings tile that switches the kcal display saturation between 268 and 292 through a root
 * shell and shows which value is set. onStartListening opens two su shells on a worker thread,
 * then posts to a Handler that calls updateTile. updateTile reads kcal_sat through inSh and shows
 * the tile as active for 292 and inactive for any other integer. onClick writes the other value
 * through outSh and redraws the tile at once through updateTileState, which also saves the
 * videomode_active preference. onStopListening closes whichever shells exist, so they live only
 * while the tile is being listened to.
 */
package com.oblalix.dft.tiles;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Message;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.oblalix.dft.R;
import com.oblalix.dft.util.Const;
import com.oblalix.dft.util.PreferenceManager;
import com.oblalix.dft.util.SU;
import com.oblalix.dft.util.Utils;
import com.topjohnwu.superuser.Shell;

public class VideoModeTileService extends TileService {
    /**
     * inSh is used only for reading kcal_sat and outSh only for writing it; both stay null until
     * the worker thread in onStartListening creates them.
     */
    Shell inSh, outSh;
    private PreferenceManager pref;

    @Override
    public void onClick() {
        super.onClick();
        // Checked before anything else, so without the root flag no broadcast, write or preference
        // change happens; the tile is marked unavailable and a long toast shows the root_denied
        // text.
        if(!pref.getBool("root_granted", false)){
            getQsTile().setState(Tile.STATE_UNAVAILABLE);
            Utils.showToast(getResources().getString(R.string.root_denied),Toast.LENGTH_LONG, getApplicationContext());
            return;
        }

        Tile tile = getQsTile();
        // The state the tile currently shows, not a fresh read of kcal_sat, decides which value is
        // written next.
        boolean isActive = tile.getState() == Tile.STATE_ACTIVE;

        // While sunlight_active is true the click is ignored completely, including the restart
        // broadcast below.
        if(pref.getBool("sunlight_active", false)){
            return;
        }

        // Sent on every accepted click, before the saturation value is written.
        Intent appRestartIntent = new Intent().setAction(Const.INTENT_ACTION_RESTART_APP);
        sendBroadcast(appRestartIntent);

        // Example: an active tile writes 268 and turns inactive; an inactive tile writes 292 and
        // turns active. The write is asynchronous, so the tile changes without waiting for the
        // shell.
        if (isActive){
            SU.execAsync(outSh, "echo 268 >/sys/devices/platform/kcal_ctrl.0/kcal_sat");
            updateTileState(Tile.STATE_INACTIVE);
        }else{
            SU.execAsync(outSh, "echo 292 >/sys/devices/platform/kcal_ctrl.0/kcal_sat");
            updateTileState(Tile.STATE_ACTIVE);
        }
        // Stores FRAGMENT_DISPLAY's ordinal, 4, so the saved page depends on the declaration order
        // of Const.Fragments.
        pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_DISPLAY.ordinal());
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        // pref is created lazily in several methods, because no constructor sets it and any of
        // them may be the first to run.
        if(pref == null) pref = PreferenceManager.getInstance(this);
        updateTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        if(pref == null) pref = PreferenceManager.getInstance(this);
        // A Handler made with no arguments binds to the calling thread's Looper, so updateTile
        // runs back on that thread once the worker posts.
        Handler threadHndl = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateTile();
            }
        };

        Thread th = new Thread(() -> {
            // A shell is replaced only when it is missing or no longer alive, so repeated start
            // calls reuse shells that are still open.
            if(inSh == null || !inSh.isAlive()) {
                inSh = Shell.newInstance("su");
            }
            if(outSh == null || !outSh.isAlive()) {
                outSh = Shell.newInstance("su");
            }
            // The empty message only signals that both shells now exist; only then is the first
            // read started.
            threadHndl.obtainMessage().sendToTarget();

        });
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    /**
     * Reads kcal_sat on a separate thread and sets the tile from the result through a Handler
     * bound to the calling thread.
     */
    void updateTile(){
        if(pref == null) pref = PreferenceManager.getInstance(this);
        Tile tile = getQsTile();
        Handler threadHndl = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.what carries the parsed value, e.g. output "292" becomes 292 and gives
                // STATE_ACTIVE; "268" or any other integer gives STATE_INACTIVE.
                if(msg.what == 292) updateTileState(Tile.STATE_ACTIVE);
                else updateTileState(Tile.STATE_INACTIVE);
            }
        };

        // Output that is not a bare integer posts no message, and the tile stays as it is.
        Thread th = new Thread(()-> {
            try {
                threadHndl.obtainMessage(Integer.parseInt(SU.exec(inSh,"cat /sys/devices/platform/kcal_ctrl.0/kcal_sat"))).sendToTarget();
            } catch (NumberFormatException ignored) {
            }
        });
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    /**
     * Any state other than STATE_ACTIVE, STATE_UNAVAILABLE included, gets the grey "video off"
     * icon and label and stores videomode_active as false.
     */
    private void updateTileState(int state){
        Tile tile = getQsTile();
        // When no tile is available, nothing is changed, not even the preference.
        if(tile != null) {
            if(pref == null) pref = PreferenceManager.getInstance(this);
            tile.setState(state);
            Resources res = getResources();
            if(state != Tile.STATE_ACTIVE){
                tile.setIcon(Icon.createWithResource(this, R.drawable.vector_video_off));
                tile.getIcon().setTint(Color.GRAY);
                tile.setLabel(res.getString(R.string.tile_videomode_normal));
                pref.saveBoolean("videomode_active", false);
            }else{
                tile.setIcon(Icon.createWithResource(this, R.drawable.vector_video_on));
                tile.getIcon().setTint(res.getColor(R.color.dft_cyan, null));
                tile.setLabel(res.getString(R.string.tile_videomode_enabled));
                pref.saveBoolean("videomode_active", true);
            }
            // Pushes the new state, icon and label to the system UI; the setters above have no
            // visible effect without this call.
            tile.updateTile();
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        // onStartListening opens them again.
        if(inSh != null) SU.closeShell(inSh);
        if(outSh != null) SU.closeShell(outSh);
    }
}
