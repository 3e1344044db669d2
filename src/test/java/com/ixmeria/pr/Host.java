/*
 * Drives the app under Robolectric the way a user and the system would. The constructor makes
 * every media source look playable, sets up MainActivity and drains the main looper. tap clicks a
 * view or menu item by its id name, then replays the app's queued stop and start requests onto at
 * most one ServicioMusica controller before idling again. The other methods only read views,
 * GlobalVariables and, through reflection, the service's private player.
 */
package com.ixmeria.pr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeria.pr.ui.GlobalVariables;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The host's and the user's part under Robolectric: starts MainActivity, taps views and menu
 * entries by id name, runs the main looper, and creates and destroys ServicioMusica on the app's
 * startService and stopService, as Android would.
 */
class Host {
    final MainActivity activity;
    private ServiceController<ServicioMusica> service;
    /** The service created last, kept after it is destroyed to show its player. */
    ServicioMusica servicio;

    Host() {
        // A stream: plays for an hour once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during startup so the first screen is filled in before a test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(String name) {
        if (name.equals("back")) {
            activity.onBackPressed();
        } else {
            // Resolves the name to an id at runtime, so steps can be given as plain strings.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View view = activity.findViewById(id);
            if (view != null) view.performClick();
            else shadowOf(activity).clickMenuItem(id);
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Stops are applied before starts, so a tap that stops and then starts (Deep) destroys the
        // old service and builds a new instance. Extra stops with no service running do nothing.
        while (app.getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
        while (app.getNextStartedService() != null) {
            // Several starts in one tap create only one service, since a running service is not
            // created again.
            if (service == null) {
                service = Robolectric.buildService(ServicioMusica.class).create();
                // Kept after destroy so a test can still see the released player.
                servicio = service.get();
            }
        }
        // Lets the new player's preparation complete, so it is already STARTED when tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void run(int seconds) {
        // Advances the main looper's clock and runs the timed posts that fall due.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.textViewCancion)).getText().toString();
    }

    Bitmap cover() {
        Drawable d = ((ImageView) activity.findViewById(R.id.imageView2)).getDrawable();
        // Null when the view has no drawable or one that is not a bitmap.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    ShadowMediaPlayer player() {
        // Reads the private field by reflection, which still works on a destroyed service.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(servicio, "player"));
    }

    /** What the screen shows, the address in GlobalVariables and what the service's player plays. */
    String screen() {
        // Builds text such as "title '' | cover none | Play shows | radio ADDRESS | player none",
        // adding each part only while its view is shown.
        String s = "";
        TextView gallery = activity.findViewById(R.id.text_gallery);
        // The gallery view is absent until the gallery is opened and removed again by Back.
        if (gallery != null && gallery.isShown()) s += "gallery '" + gallery.getText() + "' | ";
        if (activity.findViewById(R.id.textViewCancion).isShown()) {
            Bitmap c = cover();
            s += "title '" + title() + "' | cover " + (c == null ? "none" : c.getWidth() + "x" + c.getHeight())
                    + " | " + (shows(R.id.imageButtonPlay) ? "Play" : "") + (shows(R.id.imageButtonStopPlay) ? "Stop" : "")
                    + " shows | ";
        }
        s += "radio " + GlobalVariables.getRadio() + " | player ";
        if (servicio == null) return s + "none";
        // Reads the string stored inside the shadow's DataSource, next to the player's state.
        return s + ReflectionHelpers.getField(player().getDataSource(), "dataSource") + " " + player().getState();
    }
}
