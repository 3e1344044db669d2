/*
 * Plays an audio stream as a started, unbound service. onCreate reads the address from
 * GlobalVariables once, so a new address takes effect only after the service is destroyed and
 * created again. Preparation runs asynchronously and playback begins in its callback.
 */
package com.ixmeria.pr;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.ixmeria.pr.ui.GlobalVariables;

import java.io.IOException;

/**
 * Plays the stream address that GlobalVariables holds when the service is created; stops and
 * releases the player when it is destroyed.
 */
public class ServicioMusica extends Service {

    private MediaPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // prepareAsync returns before the player is ready, so start must wait for this callback or
        // the player would be in the wrong state.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            player.setDataSource(GlobalVariables.getRadio());
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("ServicioMusica", "I/O Error: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        player.stop();
        // After release the player cannot be reused, and its shadow reports END, which the tests
        // check.
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null declines binding, so the service is driven only through startService and
        // stopService.
        return null;
    }
}
