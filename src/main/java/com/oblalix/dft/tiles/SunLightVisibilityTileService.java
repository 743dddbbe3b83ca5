/*
 * Toggles a value written to the kcal_cont sysfs node between 284 and 266, mirroring the state in
 * the "sunlight_active" preference, which the brightness tile checks before acting.
 * onStartListening opens two root shells off the main thread and then calls updateTile. updateTile
 * reads the node through inSh on a background thread and hands the integer to updateTileState
 * through a main-thread Handler. Clicks write through outSh and are ignored while
 * "brightness_active" or "videomode_active" is set. onStopListening closes the shells.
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

public class SunLightVisibilityTileService extends TileService
{

    Shell outSh, inSh;
    private PreferenceManager pref;

    @Override
    public void onClick()
    {
        super.onClick();
        // pref is used without a null check, so onTileAdded or onStartListening must have assigned
        // it.
        if (!pref.getBool("root_granted", false))
        {
            getQsTile().setState(Tile.STATE_UNAVAILABLE);
            Utils.showToast(getResources().getString(R.string.root_denied), Toast.LENGTH_LONG, getApplicationContext());
            return;
        }
        Tile tile = getQsTile();
        // The next value comes from the displayed state, read before the broadcast and the block
        // check.
        boolean isActive = tile.getState() == Tile.STATE_ACTIVE;
        Intent appRestartIntent = new Intent().setAction("android.dft.action.RESTART_APP");
        sendBroadcast(appRestartIntent);
        // Unlike the brightness tile, the restart broadcast has already been sent when this
        // returns.
        if (pref.getBool("brightness_active", false) || pref.getBool("videomode_active", false))
        {
            return;
        }
        if (isActive)
        {
            // Active goes to 266 and inactive to 284; updateTile treats only 284 as active, so
            // both must stay in agreement.
            SU.execAsync(outSh, "echo 266 >/sys/devices/platform/kcal_ctrl.0/kcal_cont");
            updateTileState(Tile.STATE_INACTIVE);
        } else
        {
            SU.execAsync(outSh, "echo 284 >/sys/devices/platform/kcal_ctrl.0/kcal_cont");
            updateTileState(Tile.STATE_ACTIVE);
        }
        // No extra tile.updateTile is needed here because updateTileState already pushes the
        // change.
        pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_DISPLAY.ordinal());
    }

    @Override
    public void onTileAdded()
    {
        super.onTileAdded();

        if (pref == null) pref = PreferenceManager.getInstance(this);
        updateTile();
    }

    @Override
    public void onStartListening()
    {
        super.onStartListening();


        if (pref == null) pref = PreferenceManager.getInstance(this);

        final Handler threadHndl = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                updateTile();
            }
        };
        Thread th = new Thread(() ->
        {
            if (inSh == null || !inSh.isAlive()) inSh = Shell.newInstance("su");
            if (outSh == null || !outSh.isAlive()) outSh = Shell.newInstance("su");
            threadHndl.obtainMessage().sendToTarget();
        });
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    void updateTile()
    {
        // Runs on every onStartListening, so a missing root flag shows the toast each time and
        // leaves the tile as it is.
        if (!pref.getBool("root_granted", false))
        {
            Utils.showToast(getResources().getString(R.string.root_denied), Toast.LENGTH_LONG, getApplicationContext());
            return;
        }
        Tile tile = getQsTile();
        // The icon is set before the read so that updateTileState can tint tile.getIcon().
        tile.setIcon(Icon.createWithResource(this, R.drawable.vector_sun));
        final Handler threadHndl = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // The node value arrives as msg.what: 284 shows active, while 266 or any other
                // integer shows inactive.
                if (msg.what == 284)
                    updateTileState(Tile.STATE_ACTIVE);
                else updateTileState(Tile.STATE_INACTIVE);
            }
        };
        // Content that is not an integer leaves the tile as it is.
        Thread th = new Thread(() ->
        {
            try
            {
                threadHndl.obtainMessage(Integer.parseInt(SU.exec(inSh, "cat /sys/devices/platform/kcal_ctrl.0/kcal_cont"))).sendToTarget();
            } catch (NumberFormatException ignored)
            {
            }
        });
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    /**
     * Besides tint and label, this writes "sunlight_active", which the brightness tile's onClick
     * reads to ignore clicks while it is true. Nothing happens when getQsTile() returns null.
     */
    private void updateTileState(int state)
    {
        Tile tile = getQsTile();
        if (tile != null)
        {
            if (pref == null)
                pref = PreferenceManager.getInstance(this);
            tile.setState(state);
            Icon icon = tile.getIcon();
            Resources res = getResources();
            if (state != Tile.STATE_ACTIVE)
            {
                icon.setTint(Color.GRAY);

                tile.setLabel(res.getString(R.string.tile_sunlight_norm));
                pref.saveBoolean("sunlight_active", false);
            } else
            {
                icon.setTint(res.getColor(R.color.dft_cyan, null));
                tile.setLabel(res.getString(R.string.tile_sunlight_enabled));
                pref.saveBoolean("sunlight_active", true);
            }
            tile.updateTile();

        }
    }

    @Override
    public void onStopListening()
    {
        super.onStopListening();
        // onStartListening opens them again.
        if (inSh != null) SU.closeShell(inSh);
        if (outSh != null) SU.closeShell(outSh);
    }
}
