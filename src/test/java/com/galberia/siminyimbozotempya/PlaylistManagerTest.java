/*
 * Runs three playlist manager IntentServices through the same scenarios. Each is reached through a
 * Manager record of its class, action prefix, resource arrays and static accessors. run registers
 * a local broadcast receiver for the five broadcast actions under the manager's prefix and feeds
 * requests through a Robolectric ServiceController. It then idles the main looper until the named
 * broadcast arrives or five seconds pass. The tests check, as "ACTION:status" strings, the
 * expand/save/load round trip, stale and unreadable files, an expand with no playlist, and
 * cancelling.
 */
package com.galberia.siminyimbozotempya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One day in milliseconds, used as the maximum file age below.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** One of the three managers, reached through its own statics, as its player reaches it. */
    private static final class Manager {
        final Class<? extends IntentService> cls;
        final String prefix;
        /**
         * Array resource ids in the order files, titles, descriptions, track types, which expand
         * reads by index 0 to 3.
         */
        final int[] arrays;
        /**
         * set and get reach the manager's static playlist, and status reads the manager's
         * PlaylistStatus for a context.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        /**
         * Builds that manager's load intent for a file name.
         */
        final BiFunction<Context, String, Intent> load;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> cls, String prefix, int[] arrays, Consumer<Playlist> set,
                Supplier<Playlist> get, BiFunction<Context, String, Intent> load,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.cls = cls; this.prefix = prefix; this.arrays = arrays; this.set = set; this.get = get;
            this.load = load; this.status = status;
        }
    }

    /**
     * The three records differ in class, prefix, arrays and accessor names, but every test below
     * holds them to the same expectations.
     */
    private static final Manager PLAIN = new Manager(PlaylistManager.class, PlaylistManager.getActionPrefix(),
            new int[] {R.array.audioplayer_1580897464_6e67c6d3ed_files, R.array.audioplayer_1580897464_6e67c6d3ed_titles,
                    R.array.audioplayer_1580897464_6e67c6d3ed_descriptions, R.array.audioplayer_1580897464_6e67c6d3ed_track_types},
            PlaylistManager::setLoadedPlaylist, PlaylistManager::getLoadedPlaylist, PlaylistManager::newLoadIntent,
            PlaylistManager::readStatus);
    private static final Manager FF = new Manager(Audioplayer_1580897459_ff190b9a4d_PlaylistManager.class,
            Audioplayer_1580897459_ff190b9a4d_PlaylistManager.getActionPrefix(),
            new int[] {R.array.audioplayer_1580897459_ff190b9a4d_files, R.array.audioplayer_1580897459_ff190b9a4d_titles,
                    R.array.audioplayer_1580897459_ff190b9a4d_descriptions, R.array.audioplayer_1580897459_ff190b9a4d_track_types},
            Audioplayer_1580897459_ff190b9a4d_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1580897459_ff190b9a4d_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1580897459_ff190b9a4d_PlaylistManager::createLoadIntent,
            Audioplayer_1580897459_ff190b9a4d_PlaylistManager::readStatus);
    private static final Manager OC = new Manager(Audioplayer_1580897467_0c51035416_PlaylistManager.class,
            Audioplayer_1580897467_0c51035416_PlaylistManager.getActionPrefix(),
            new int[] {R.array.audioplayer_1580897467_0c51035416_files, R.array.audioplayer_1580897467_0c51035416_titles,
                    R.array.audioplayer_1580897467_0c51035416_descriptions, R.array.audioplayer_1580897467_0c51035416_track_types},
            Audioplayer_1580897467_0c51035416_PlaylistManager::setSharedPlaylist,
            Audioplayer_1580897467_0c51035416_PlaylistManager::getSharedPlaylist,
            Audioplayer_1580897467_0c51035416_PlaylistManager::newLoadIntent,
            Audioplayer_1580897467_0c51035416_PlaylistManager::readStatus);

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the requests to a new instance of the manager (or the given one) and returns what it broadcast until last. */
    private List<Intent> run(Manager m, ServiceController<? extends IntentService> service, String last, Intent... requests)
            throws InterruptedException {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // An IntentFilter accepts only intents whose categories it lists, so this lets broadcasts
        // carrying CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, filter);
        // A given controller keeps the state of requests it already took, such as an earlier
        // cancel.
        ServiceController<? extends IntentService> s = service != null ? service : Robolectric.buildService(m.cls).create();
        for (Intent request : requests) {
            // Each request goes to the same service instance in array order, with flags 0 and
            // start id 2.
            s.withIntent(request).startCommand(0, 2);
        }
        // If the awaited action never arrives within five seconds, the method still returns what
        // was received, and the caller's list comparison fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (received.stream().noneMatch(i -> i.getAction().equals(m.prefix + "broadcast." + last))
                && System.currentTimeMillis() < deadline) {
            // Idling delivers broadcasts posted to the main looper, and the sleep gives the
            // service's worker thread time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Unregistering keeps later runs from adding into this list, and destroy ends this service
        // instance.
        broadcasts.unregisterReceiver(receiver);
        s.destroy();
        return received;
    }

    private static List<String> names(Manager m, List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Each broadcast becomes its action suffix and STATUS extra; PLAYLIST_SAVED without a
            // status gives "PLAYLIST_SAVED:null". The extra keys of PlaylistManager are used for
            // all three managers.
            names.add(i.getAction().substring((m.prefix + "broadcast.").length()) + ":" + i.getStringExtra(PlaylistManager.STATUS));
        }
        return names;
    }

    private Intent expand(Manager m, String filename) {
        // SAVE_AFTER_EXPANDING makes one EXPAND request yield both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED.
        return new Intent(m.prefix + "action.EXPAND", null, app, m.cls).putExtra(PlaylistManager.FILENAME, filename)
                .putExtra(PlaylistManager.FILES_RES_ID, m.arrays[0]).putExtra(PlaylistManager.TITLES_RES_ID, m.arrays[1])
                .putExtra(PlaylistManager.DESCRIPTIONS_RES_ID, m.arrays[2])
                .putExtra(PlaylistManager.TRACK_TYPES_RES_ID, m.arrays[3]).putExtra(PlaylistManager.SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void eachManagerExpandsItsArraysWhenNothingIsSavedAndLoadsTheSavedPlaylistBack() throws Exception {
        for (Manager m : Arrays.asList(PLAIN, FF, OC)) {
            // A file per manager class keeps one manager's saved playlist from being loaded by
            // another.
            String file = m.cls.getSimpleName() + ".json";
            // No request has reported a status yet, so the manager reads UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, m.status.apply(app));
            // The file does not exist yet, so the load gives PLAYLIST_NOT_LOADED with status
            // NOT_FOUND.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"),
                    names(m, run(m, null, "PLAYLIST_NOT_LOADED", m.load.apply(app, file))));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app));

            Playlist foundation = new Playlist("pl", "Songs");
            foundation.title = "Title"; foundation.creator = "Creator"; foundation.description = "About"; foundation.image = "cover.png";
            // The set playlist supplies the id, name and metadata, and the expansion must add the
            // tracks from the resource arrays.
            m.set.accept(foundation);
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"),
                    names(m, run(m, null, "PLAYLIST_SAVED", expand(m, file))));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
            // After saving, the manager's playlist is the same object as AudioService.playlist.
            assertSame(m.get.get(), AudioService.playlist);

            // Clearing the static playlist makes the checks below depend on what is read from the
            // file.
            m.set.accept(null);
            List<Intent> loaded = run(m, null, "PLAYLIST_LOADED", m.load.apply(app, file));
            assertEquals(Arrays.asList("PLAYLIST_LOADED:null"), names(m, loaded));
            // The loaded broadcast carries the playlist id in its PLAYLIST_ID extra.
            assertEquals("pl", loaded.get(0).getStringExtra(PlaylistManager.PLAYLIST_ID));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            Playlist p = m.get.get();
            assertEquals(Arrays.asList("pl", "Songs", "Title", "Creator", "About", "cover.png"),
                    Arrays.asList(p.id, p.name, p.title, p.creator, p.description, p.image));
            String[] files = app.getResources().getStringArray(m.arrays[0]);
            assertTrue(files.length > 0);
            // One track per entry of the files array, with title and type taken from the same
            // index; descriptions are not checked.
            assertEquals(files.length, p.tracks.size());
            for (int i = 0; i < files.length; i++) {
                AudioItem track = p.tracks.get(i);
                assertEquals(Arrays.asList(files[i], app.getResources().getStringArray(m.arrays[1])[i],
                        app.getResources().getStringArray(m.arrays[3])[i]), Arrays.asList(track.file, track.title, track.type));
            }
        }
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndAnUnreadableOneIsAnError() throws Exception {
        // Writes a playlist named "old" to old.json through Playlist.PlaylistFile, as a manager
        // would save it.
        new Playlist.PlaylistFile(new Playlist("old", "Old")).write(app, "old.json");
        // MAX_AGE_MILLISECS of one day makes the file's modification time decide whether it loads.
        Intent load = FF.load.apply(app, "old.json").putExtra(PlaylistManager.MAX_AGE_MILLISECS, DAY);
        // Two days old against a one-day limit, so the load is refused as STALE.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), names(FF, run(FF, null, "PLAYLIST_NOT_LOADED", load)));
        assertEquals(PlaylistStatus.STALE, FF.status.apply(app));

        // Half a day old is within the limit, so the same intent now loads.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - DAY / 2));
        assertEquals(Arrays.asList("PLAYLIST_LOADED:null"), names(FF, run(FF, null, "PLAYLIST_LOADED", load)));

        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Text that is not a playlist makes the load fail with ERROR_LOADING instead of
            // NOT_FOUND.
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"),
                names(FF, run(FF, null, "PLAYLIST_NOT_LOADED", FF.load.apply(app, "bad.json"))));
    }

    @Test
    public void expandWithoutAPlaylistFailsAndCancelStopsTheNextRequest() throws Exception {
        // With no playlist set there is nothing to expand, so the manager broadcasts ERROR with
        // ERROR_EXPANDING.
        OC.set.accept(null);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), names(OC, run(OC, null, "ERROR", expand(OC, "p.json"))));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, OC.status.apply(app));
        // The failed expand leaves the manager not reporting itself as saving or expanding.
        assertFalse(Audioplayer_1580897467_0c51035416_PlaylistManager.isSavingOrExpanding(app));

        new Playlist.PlaylistFile(new Playlist("p", "P")).write(app, "p.json");
        ServiceController<? extends IntentService> service = Robolectric.buildService(OC.cls).create();
        // CANCEL goes first to this service instance, which run then reuses for the load.
        service.withIntent(new Intent(OC.prefix + "action.CANCEL", null, app, OC.cls)).startCommand(0, 1);
        // The load that follows the cancel is stopped with CANCELLED_LOADING instead of loading
        // p.json.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), names(OC, run(OC, service, "ERROR", OC.load.apply(app, "p.json"))));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, OC.status.apply(app));
        assertFalse(Audioplayer_1580897467_0c51035416_PlaylistManager.isLoadingOrExpanding(app));

        for (Manager m : Arrays.asList(PLAIN, FF, OC)) {
            // A playlist is set so that the expand below fails from the cancel, not from a missing
            // playlist.
            m.set.accept(new Playlist("p", "P"));
            ServiceController<? extends IntentService> cancelled = Robolectric.buildService(m.cls).create();
            cancelled.withIntent(new Intent(m.prefix + "action.CANCEL", null, app, m.cls)).startCommand(0, 1);
            Intent save = new Intent(m.prefix + "action.SAVE", null, app, m.cls).putExtra(PlaylistManager.FILENAME, "c.json");
            // The cancel stops only the expand; the SAVE queued after it still runs and broadcasts
            // PLAYLIST_SAVED.
            assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING", "PLAYLIST_SAVED:null"),
                    names(m, run(m, cancelled, "PLAYLIST_SAVED", expand(m, "c.json"), save)));
        }
    }
}
