/*
 * Robolectric tests that drive the whole app through Host while a local HTTP server from Stations
 * answers its title and cover requests. Each test's temporary folder holds one subfolder per
 * title-server port with a currentsong file and an optional PNG cover. A test writes these files
 * before or during the run to set what the app shows.
 */
package com.ixmeria.pr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixmeria.pr.ui.GlobalVariables;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.Stations;

/** The app as MainActivity starts it, against the stations' stand-in serving a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private HttpServer stations;

    @Before
    public void startStations() throws IOException {
        // Port 0 picks a free port. The real port goes into http.proxyPort so the app's HTTP
        // requests reach this server.
        stations = Stations.start(0, data.getRoot());
        System.setProperty("http.proxyPort", String.valueOf(stations.getAddress().getPort()));
    }

    @After
    public void stopStations() {
        // A delay of 0 closes the server at once, before the next test starts its own.
        stations.stop(0);
    }

    /** Puts a song on the channel whose title server has this port, with a square cover of this size. */
    private void song(int port, String title, int size) throws IOException {
        // Matches the server's lookups: DIR/PORT/currentsong for the title and DIR/PORT/TITLE.png
        // for the cover.
        File folder = new File(data.getRoot(), String.valueOf(port));
        folder.mkdirs();
        Files.write(new File(folder, "currentsong").toPath(), title.getBytes("UTF-8"));
        // A size of 0 writes no image, so the cover request gets a 404 while the title still
        // resolves.
        if (size > 0) ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", new File(folder, title + ".png"));
    }

    @Test
    public void startShowsChannelOneSongAndCoverWithPlay() throws IOException {
        song(9368, "Uno - First", 40);
        Host host = new Host();
        assertEquals("Uno - First", host.title());
        assertEquals(40, host.cover().getWidth());
        assertTrue(host.shows(R.id.imageButtonPlay));
        assertFalse(host.shows(R.id.imageButtonStopPlay));
        // The address is set at start even though nothing plays yet.
        assertEquals("http://203.0.113.10:9954", GlobalVariables.getRadio());
    }

    @Test
    public void playStartsTheServiceAndStopReleasesItsPlayer() {
        Host host = new Host();
        host.tap("imageButtonPlay");
        // toDataSource wraps the string so it compares equal to the source the shadow recorded.
        assertEquals(DataSource.toDataSource("http://203.0.113.10:9954"), host.player().getDataSource());
        // STARTED with no extra waiting, because preparation takes 0 ms and tap idles the looper.
        assertEquals(State.STARTED, host.player().getState());
        assertTrue(host.shows(R.id.imageButtonStopPlay));
        assertFalse(host.shows(R.id.imageButtonPlay));
        host.tap("imageButtonStopPlay");
        // END is the state after release, which shows that stopping the service released its
        // player.
        assertEquals(State.END, host.player().getState());
        assertTrue(host.shows(R.id.imageButtonPlay));
        assertFalse(host.shows(R.id.imageButtonStopPlay));
    }

    @Test
    public void deepRestartsTheServiceOnChannelTwoAndShowsItsSong() throws IOException {
        song(9958, "Dos - Deep", 60);
        Host host = new Host();
        host.tap("imageButtonPlay");
        ServicioMusica first = host.servicio;
        host.tap("imageButtonDeep");
        // Deep stops and restarts the service, and only the new instance reads the new address.
        assertNotSame(first, host.servicio);
        assertEquals(DataSource.toDataSource("http://203.0.113.10:9986"), host.player().getDataSource());
        assertEquals(State.STARTED, host.player().getState());
        assertEquals("Dos - Deep", host.title());
        assertEquals(60, host.cover().getWidth());
    }

    @Test
    public void pollShowsTheNewSongOnTheEighthPollThatDiffers() throws IOException {
        song(9368, "Uno - First", 40);
        Host host = new Host();
        // The song changes after start, so the app must pick it up by polling.
        song(9368, "Uno - Second", 50);
        host.run(25);
        // 25 seconds is not enough for the change to show up.
        assertEquals("Uno - First", host.title());
        assertEquals(40, host.cover().getWidth());
        host.run(1);
        // One more second brings the new title and its 50-pixel cover.
        assertEquals("Uno - Second", host.title());
        assertEquals(50, host.cover().getWidth());
    }

    @Test
    public void rotationLeavesOnePollLoopTicking() {
        Host host = new Host();
        host.activity.recreate();
        // Clearing the log means only ticks after the recreation are counted.
        ShadowLog.clear();
        // The new home screen ticks at 3, 4 and 5 s.
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        // Exactly 3 entries in 5.5 seconds means only one loop is logging. The tag must match
        // exactly, including its trailing space.
        assertEquals(3, ShadowLog.getLogsForTag("Titulo debug ").size());
    }

    @Test
    public void noSongOrCoverLeavesTitleEmptyAndTheAppGoesOn() {
        // No files are written, so every title and cover request gets a 404.
        Host host = new Host();
        assertEquals("", host.title());
        assertNull(host.cover());
        // Six seconds of failing polls must neither crash nor block playback.
        host.run(6);
        host.tap("imageButtonPlay");
        assertEquals("", host.title());
        assertTrue(host.shows(R.id.imageButtonStopPlay));
    }

    @Test
    public void missingCoverImageClearsOnlyTheCover() throws IOException {
        song(9368, "Uno - First", 0);
        Host host = new Host();
        assertEquals("Uno - First", host.title());
        assertNull(host.cover());
    }

    @Test
    public void galleryEntryShowsTheGalleryTextAndBackReturnsHome() {
        Host host = new Host();
        // No view has this id, so Host clicks it as a menu item.
        host.tap("gallery");
        assertEquals("This is gallery fragment",
                ((TextView) host.activity.findViewById(R.id.text_gallery)).getText().toString());
        // The home fragment is hidden under the gallery, so its views report not shown.
        assertFalse(host.activity.findViewById(R.id.textViewCancion).isShown());
        host.tap("back");
        // Back pops the gallery transaction, which unhides the home fragment.
        assertTrue(host.activity.findViewById(R.id.textViewCancion).isShown());
    }
}
