/*
 * Mirrors the server state in a quick settings tile through a static flag. Intents with the start
 * or stop extra set the flag, onStartListening reads it again from the bound service, and a tap
 * sends the opposite event to SshService. updateTile then shows the tile as active or inactive.
 */
package net.garnovan.android.sshserver.service;

import android.content.ComponentName;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.core.content.ContextCompat;

import net.garnovan.android.sshserver.MainApplication;

/**
 * The quick settings tile: it shows whether the server runs, and a tap starts or stops it.
 * SshService tells it of every start and stop.
 */
public class QuickTileService extends TileService {

    /**
     * Static, so the value outlives any one instance between the start intents and the listening
     * callbacks.
     */
    private static boolean serverRunning;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("Event.ServerStart")) {
            serverRunning = true;
        } else if (intent != null && intent.hasExtra("Event.ServerStop")) {
            serverRunning = false;
        }
        updateTile();
        // Asks the system to bind the tile for listening, which leads to onStartListening reading
        // the real state.
        requestListeningState(this, new ComponentName(this, QuickTileService.class));
        return START_NOT_STICKY;
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        SshService service = ((MainApplication) getApplication()).getSshService();
        // With no bound service, the tile shows as inactive.
        serverRunning = service != null && service.isServerRunning();
        updateTile();
    }

    @Override
    public void onClick() {
        Intent intent = new Intent(this, SshService.class);
        // A stop uses a plain start; a start from the tile needs a foreground start.
        if (serverRunning) {
            startService(intent.putExtra("Event.ServerStop", ""));
        } else {
            ContextCompat.startForegroundService(this, intent.putExtra("Event.ServerStart", ""));
        }
    }

    private void updateTile() {
        Tile tile = getQsTile();
        // getQsTile can return null; then only the flag changes and nothing is shown.
        if (tile != null) {
            tile.setState(serverRunning ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
}
