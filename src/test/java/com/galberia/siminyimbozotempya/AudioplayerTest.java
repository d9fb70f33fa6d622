/*
 * Runs the same scenarios against all three player activities in PLAYERS: expanding built-in
 * string arrays when no playlist file exists, tapping tracks of a saved playlist, and the row's
 * download button. A loopback server answers /tagged.mp3 with an ID3 tag built by id3(),
 * /plain.mp3 with untagged bytes, and every other path with HTTP 500. Robolectric only records
 * service starts, so open() runs each start of the player's manager service until the list has
 * rows. row() forces a layout so view holders exist before a click, and await() idles the main
 * looper so results posted from background work are delivered.
 */
package com.galberia.siminyimbozotempya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * Every test loops over these three classes, so each must expose recyclerView and the methods
     * used below.
     */
    private static final List<Class<? extends AbstractAudioplayerActivity>> PLAYERS = Arrays.asList(
            Audioplayer.class, Audioplayer_1580897464_6e67c6d3ed.class, AudioplayerActivity.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity opened by open(); tearDown destroys each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        byte[] tagged = id3("TIT2", "Tag Title", "TPE1", "Tag Artist", "TALB", "Tag Album", "TCON", "Tag Genre");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single handler for all paths; the body chosen for the path also decides the status.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/tagged.mp3") ? tagged
                    : path.equals("/plain.mp3") ? "plain audio, no tag at all".getBytes(StandardCharsets.UTF_8) : null;
            // A length of -1 sends no body, so the failing path gives the player only the 500
            // status.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Ends the exchange in the 500 case too, where no body stream was opened and closed.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        server.stop(0);
    }

    /** No saved playlist: each player expands its foundation from its string arrays, lists and saves it. */
    @Test
    public void playersExpandTheirArraysWhenNoPlaylistIsSaved() {
        for (Class<? extends AbstractAudioplayerActivity> cls : PLAYERS) {
            AbstractAudioplayerActivity player = open(cls);
            // Element 1 of getPlaylistArrays() is read as the titles; the list must show one row
            // per title, with the first title in row 0.
            String[] titles = player.getResources().getStringArray(player.getPlaylistArrays()[1]);
            assertEquals(cls.getSimpleName(), titles.length, player.recyclerView.getAdapter().getItemCount());
            assertEquals(titles[0], rowText(player, 0, R.id.player_track_title));
            // The expanded playlist is saved in the background, so the test waits until the file
            // exists.
            await(() -> player.getFileStreamPath(player.getPlaylistFileName()).exists());
        }
    }

    /** Saved playlist at this machine: a tag fills dialog 2, no tag gives dialog 2 from the item, HTTP 500 the toast. */
    @Test
    public void trackTapsShowTagsItemOrToast() throws Exception {
        String unable = app.getString(R.string.unable_to_get_track_info);
        for (Class<? extends AbstractAudioplayerActivity> cls : PLAYERS) {
            // The playlist file is written before the activity is built, so the player lists those
            // three tracks instead of expanding its arrays.
            AbstractAudioplayerActivity player = open(savePlaylist(cls));
            assertEquals(3, player.recyclerView.getAdapter().getItemCount());
            assertEquals("Plain", rowText(player, 1, R.id.player_track_title));

            // The tagged track's dialog 2 must show the artist and album read from the ID3 frames.
            String tags = tapForDialog2(player, 0);
            assertTrue(cls.getSimpleName() + ": " + tags, tags.contains("Artist: Tag Artist")
                    && tags.contains("Album: Tag Album"));

            String item = tapForDialog2(player, 1);
            assertFalse(item, item.contains("Tag Artist"));
            // With no tag, Audioplayer shows the track's description and the other players show
            // its URL.
            assertTrue(item, item.contains(player instanceof Audioplayer ? "About plain" : base + "/plain.mp3"));

            int toasts = ShadowToast.shownToastCount();
            // The third track's URL gets HTTP 500, which must end in the "unable" toast, with the
            // status code in the player's stored error text.
            row(player, 2).performClick();
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(unable, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(player).getDialogById(3));
            assertTrue(remembered(player), remembered(player).contains("500"));
        }
    }

    /** The row button downloads through the bound AudioCacheService, and offers Cancel once queued. */
    @Test
    public void rowButtonDownloadsThroughBoundCacheService() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes the player's bindService call receive this service's binder, so the button talks
        // to a real AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        AbstractAudioplayerActivity player = open(savePlaylist(Audioplayer.class));
        Button button = (Button) row(player, 0).findViewById(R.id.player_track_button);
        assertEquals(app.getString(R.string.player_download), button.getText().toString());

        button.performClick();
        // The download start must carry the track URL and the player's own cache file name.
        Intent download = nextStarted(FileDownloader.class);
        assertEquals(base + "/tagged.mp3", download.getStringExtra("com.galberia.siminyimbozotempya.extra.FROM_URI"));
        assertEquals(player.getCacheFileName(),
                download.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));

        // Lets the queued status reach the row; the button is looked up again because the row may
        // be rebound with new views.
        shadowOf(Looper.getMainLooper()).idle();
        button = (Button) row(player, 0).findViewById(R.id.player_track_button);
        assertEquals(app.getString(R.string.player_status_queued), rowText(player, 0, R.id.player_track_status));
        // A second click on a queued row must send FileDownloader a CANCEL start.
        button.performClick();
        assertEquals("com.galberia.siminyimbozotempya.FileDownloader.action.CANCEL",
                nextStarted(FileDownloader.class).getAction());
    }

    /** Writes a playlist of three tracks served by this test's server under the player's file name. */
    private <T extends AbstractAudioplayerActivity> Class<T> savePlaylist(Class<T> cls) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("1", "Tagged", "About tagged", base + "/tagged.mp3", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("2", "Plain", "About plain", base + "/plain.mp3", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("3", "Broken", "About broken", base + "/error.mp3", "audio/mpeg"));
        // The activity is only built, not started, to read its playlist file name, so the file
        // sits where open() will look for it.
        new Playlist.PlaylistFile(playlist).write(app, Robolectric.buildActivity(cls).get().getPlaylistFileName());
        return cls;
    }

    /** Opens the player and, as the host would, runs the services it starts until its tracks are listed. */
    @SuppressWarnings("unchecked")
    private AbstractAudioplayerActivity open(Class<? extends AbstractAudioplayerActivity> cls) {
        ActivityController<? extends AbstractAudioplayerActivity> controller = Robolectric.buildActivity(cls).setup();
        opened.add(controller);
        AbstractAudioplayerActivity player = controller.get();
        // getManagerClass() is cast without a check; the cast relies on it returning a Service
        // subclass.
        Class<? extends Service> manager = (Class<? extends Service>) player.getManagerClass();
        await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            // Each pass consumes one recorded start; starts for other services are dropped, and
            // the manager's start runs in a new service.
            if (next != null && next.getComponent().getClassName().equals(manager.getName())) {
                Robolectric.buildService(manager, next).create().startCommand(0, 1);
            }
            return player.recyclerView.getAdapter().getItemCount() > 0;
        });
        return player;
    }

    private String tapForDialog2(AbstractAudioplayerActivity player, int position) {
        row(player, position).performClick();
        // A tap shows dialog 3 at once; dialog 2 replaces it once the track info has been fetched.
        assertEquals(3, (int) shadowOf(player).getLastShownDialogId());
        await(() -> shadowOf(player).getLastShownDialogId() == 2);
        return shadowOf((AlertDialog) shadowOf(player).getDialogById(2)).getMessage().toString();
    }

    private static String remembered(AbstractAudioplayerActivity player) {
        // Each player keeps its last error text in a field with a different name.
        return player instanceof Audioplayer ? ((Audioplayer) player).lastErrorMessage
                : player instanceof AudioplayerActivity ? ((AudioplayerActivity) player).infoMessage
                : ((Audioplayer_1580897464_6e67c6d3ed) player).lastErrorMessage;
    }

    private Intent nextStarted(Class<?> cls) {
        Intent next;
        // Consumes recorded starts until one for cls turns up, dropping the others on the way.
        do {
            next = shadowOf(app).getNextStartedService();
        } while (next != null && !next.getComponent().getClassName().equals(cls.getName()));
        assertTrue("no intent for " + cls.getSimpleName(), next != null);
        return next;
    }

    private static View row(AbstractAudioplayerActivity player, int position) {
        // RecyclerView creates view holders only after measure and layout, so a fixed 480 by 1600
        // px area is laid out before a row is fetched.
        player.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        player.recyclerView.layout(0, 0, 480, 1600);
        return player.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(AbstractAudioplayerActivity player, int position, int id) {
        return ((TextView) row(player, position).findViewById(id)).getText().toString();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The check comes after the condition, so a condition that already holds passes even
            // at the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An ID3v2.3 tag of ISO-8859-1 text frames (id, text pairs), then a little audio. */
    private static byte[] id3(String... frames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            // Each frame's text starts with encoding byte 0, which means ISO-8859-1.
            byte[] text = ("\0" + frames[i + 1]).getBytes(StandardCharsets.ISO_8859_1);
            body.write(frames[i].getBytes(StandardCharsets.ISO_8859_1));
            // Frame header: the 4-letter id, then 6 bytes holding a 4-byte big-endian text size
            // and two zero flag bytes.
            body.write(ByteBuffer.allocate(6).putInt(text.length).array());
            body.write(text);
        }
        // The tag size counts the frames only, not the 10-byte header written next.
        int size = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "ID3", version 3.0, no flags, then the size in four 7-bit groups; for example, 300
        // becomes 0, 0, 2, 44, since 2 × 128 + 44 = 300.
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
                (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        body.writeTo(out);
        // 64 zero bytes after the tag act as the audio.
        out.write(new byte[64]);
        return out.toByteArray();
    }
}
