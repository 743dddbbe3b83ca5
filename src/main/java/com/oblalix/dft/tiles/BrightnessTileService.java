/*
 * Toggles a value written to the kcal_val sysfs node between 282 and 258, and keeps the tile's
 * state, label, tint and the "brightness_active" preference in step with it. onStartListening
 * opens two root shells on a background thread, then has the main thread call updateTile.
 * updateTile reads the node through inSh on another thread and hands the parsed integer back
 * through a Handler to updateTileState. onClick writes through outSh and sets the new state at
 * once, without reading the node back. onStopListening closes both shells, so reads and writes
 * depend on onStartListening having run since.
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

public class BrightnessTileService extends TileService
{

    /**
     * inSh is used only to read the node and outSh only to write it; each is replaced when it is
     * null or no longer alive.
     */
    Shell outSh, inSh;
    /**
     * Assigned lazily in onTileAdded, onStartListening or updateTileState; onClick dereferences it
     * with no null check, so one of those must have run first.
     */
    private PreferenceManager pref;


    @Override
    public void onClick()
    {
        super.onClick();
        // Without the "root_granted" flag the click only shows a toast and calls SU.closeShell()
        // with no argument, leaving the tile unchanged.
        if (!pref.getBool("root_granted", false))
        {
            Utils.showToast(getResources().getString(R.string.root_denied), Toast.LENGTH_LONG, getApplicationContext());
            SU.closeShell();
            return;
        }
        Tile tile = getQsTile();
        // The next value is chosen from the tile's displayed state, not from the node.
        boolean isActive = tile.getState() == Tile.STATE_ACTIVE;

        // This check comes before the restart broadcast, so a blocked click sends nothing.
        if (pref.getBool("sunlight_active", false)) return; // Do nothing while sunlight mode is active
        Intent appRestartIntent = new Intent().setAction("android.dft.action.RESTART_APP");
        sendBroadcast(appRestartIntent);

        if (isActive)
        {
            // Active goes to 258 and inactive to 282; updateTile treats only 282 as active, so
            // these writes and that check must stay in agreement.
            SU.execAsync(outSh, "echo 258 >/sys/devices/platform/kcal_ctrl.0/kcal_val");
            updateTileState(Tile.STATE_INACTIVE);
        } else
        {
            SU.execAsync(outSh, "echo 282 >/sys/devices/platform/kcal_ctrl.0/kcal_val");
            updateTileState(Tile.STATE_ACTIVE);
        }
        pref.saveInt("last_active_page", Const.Fragments.FRAGMENT_DISPLAY.ordinal());
        tile.updateTile();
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

        // A Handler built with no Looper binds to the calling thread, here the main thread, so
        // updateTile runs there once the shells exist.
        final Handler threadHndl = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                updateTile();
            }
        };
        // Opening a shell can block, so it happens off the main thread; the empty message only
        // signals that both shells are ready.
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
        Tile tile = getQsTile();
        // The icon is set before the read so that updateTileState, which tints tile.getIcon(), has
        // an icon to work on.
        tile.setIcon(Icon.createWithResource(this, android.R.drawable.ic_menu_gallery));
        final Handler threadHndl = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // The parsed node value travels in msg.what: 282 shows active, while 258 or any
                // other integer shows inactive.
                if (msg.what == 282)
                    updateTileState(Tile.STATE_ACTIVE);
                else updateTileState(Tile.STATE_INACTIVE);
            }
        };
        // Content that is not an integer leaves the tile as it is. Any other value than 282
        // shows the tile as inactive.
        Thread th = new Thread(() ->
        {
            try
            {
                threadHndl.obtainMessage(Integer.parseInt(SU.exec(inSh, "cat /sys/devices/platform/kcal_ctrl.0/kcal_val"))).sendToTarget();
            } catch (NumberFormatException ignored)
            {
            }
        });
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    /**
     * Sets state, tint and label, mirrors the state into "brightness_active" and pushes the
     * change. The sunlight tile reads that flag to ignore its own clicks. Nothing happens when
     * getQsTile() returns null.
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
                tile.setLabel(res.getString(R.string.tile_brightness_normal));
                pref.saveBoolean("brightness_active", false);
            } else
            {
                // Active uses the app's dft_cyan color and every other state uses gray.
                icon.setTint(res.getColor(R.color.dft_cyan, null));
                tile.setLabel(res.getString(R.string.tile_brightness_enabled));
                pref.saveBoolean("brightness_active", true);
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
