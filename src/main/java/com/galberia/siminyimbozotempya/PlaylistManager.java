/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions are declared below. LOAD reads a
 * file into the static loadedPlaylist. EXPAND builds a new playlist from loadedPlaylist plus four
 * string-array resources and may then save it. SAVE writes loadedPlaylist to a file, so EXPAND and
 * SAVE rely on an earlier LOAD or setLoadedPlaylist. Every status change goes through setStatus,
 * which also persists it so the static readStatus helpers can query progress from other
 * components, while CANCEL is handled on the main thread in onStartCommand.
 */
package com.galberia.siminyimbozotempya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads/saves the saved playlist
 */
public class PlaylistManager extends IntentService 
{
  private LocalBroadcastManager
    broadcastManager;
  /**
   * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread in
   * onHandleIntent, which is why it is volatile.
   */
  private volatile boolean
   cancelled;
  /**
   * Static so the playlist produced by LOAD or EXPAND outlives the intent and the service instance
   * and stays reachable through getLoadedPlaylist.
   */
  private static Playlist
       loadedPlaylist;
  /**
   * Holds the current reader or writer so that onStartCommand and onDestroy, running on the main
   * thread, can mark it CANCELLED while the worker is using it.
   */
  private volatile Playlist.PlaylistFile
   playlistFile;
  private volatile Playlist.PlaylistBuilder
   playlistBuilder;
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast send its name.
   */
  private volatile PlaylistStatus
   status = PlaylistStatus.UNKNOWN;

  /**
   * Shared by the action and broadcast names, so getActionPrefix matches both of them; the extra
   * names use a separate prefix.
   */
  private static final String startTag = 
    "com.galberia.siminyimbozotempya.Audioplayer_1580897464_6e67c6d3ed.";
  private static final String actionTag = 
    startTag + "PlaylistManager.action.";
  private static final String broadcastTag = 
    startTag + "PlaylistManager.broadcast.";
  private static final String extraTag =
    "com.galberia.siminyimbozotempya.PlaylistManager.extra.";

  /**
   * Name of the shared preferences file holding the status
   */
  private static final String prefsFile = startTag + "PlaylistManager";
  /**
   * Shared preferences key of the status
   */
  private static final String statusKey = "STATUS";

  /**
   * LOAD needs FILENAME; MAX_AGE_MILLISECS is optional.
   */
  public static final String LOAD = actionTag + "LOAD";
  /**
   * Expand playlist: replace title, file, description, etc. by their
   * resource equivalents: resolve references and substitute.
   */
  public static final String EXPAND = actionTag + "EXPAND";
  public static final String SAVE = actionTag + "SAVE";
  public static final String CANCEL = actionTag + "CANCEL";
  public static final String ERROR = broadcastTag + "ERROR";
  /**
   * Playlist has been successfully saved
   */
  public static final String PLAYLIST_SAVED = broadcastTag + "PLAYLIST_SAVED";
  public static final String PLAYLIST_LOADED = broadcastTag + "PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED = broadcastTag + "PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED = broadcastTag + "PLAYLIST_EXPANDED";
  public static final String FILENAME = extraTag + "FILENAME";
  public static final String STATUS = extraTag + "STATUS";
  /**
   * Resource id of the array of audio files
   */
  public static final String FILES_RES_ID = extraTag + "FILES_RES_ID";
  public static final String TITLES_RES_ID = extraTag + "TITLES_RES_ID";
  public static final String DESCRIPTIONS_RES_ID = extraTag + "DESCRIPTIONS_RES_ID";
  public static final String TRACK_TYPES_RES_ID = extraTag + "TRACK_TYPES_RES_ID";
  public static final String PLAYLIST_ID = extraTag + "PLAYLIST_ID";
  /**
   * A playlist older than this is stale and isn't loaded
   */
  public static final String MAX_AGE_MILLISECS = extraTag + "MAX_AGE_MILLISECS";
  public static final String SAVE_AFTER_EXPANDING = 
    extraTag + "SAVE_AFTER_EXPANDING";

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent carries no MAX_AGE_MILLISECS
   * extra.
   */
  private static final long defaultMaxAgeMillisecs = 24 * /* hrs */ 60 * 
    /* mins */ 60 * 1000;

  public PlaylistManager() 
  {
    super("Audioplayer_1580897464_6e67c6d3ed_PlaylistManager");
  }

  /**
   * Sets MAX_AGE_MILLISECS to 0, which overrides the 24-hour default and turns off the age check
   * in loadPlaylist, because that check only applies when the limit is positive.
   */
  static Intent newLoadIntent(
    Context context, 
    String filename)
  {
    Intent i = new Intent(LOAD, null, context, PlaylistManager.class);
    i.putExtra(FILENAME, filename);
    
    long maxAgeMillisecs = 0;
    i.putExtra(MAX_AGE_MILLISECS, maxAgeMillisecs);
    return i;
  }

  /**
   * @return The loaded playlist or null if it couldn't be loaded
   */
  private Playlist loadPlaylist(
    String filename, 
    long maxAgeMillisecs)
  {
    // Assigned to the field before reading so that a CANCEL arriving meanwhile can reach the
    // reader; a successful, fresh read also calls AudioService.onPlaylistLoaded before returning.
    playlistFile = new Playlist.PlaylistFile();
    Playlist playlist = null;

    // Only the exception paths assign this local, which shadows the field; the other paths call
    // setStatus directly and return from inside the try.
    PlaylistStatus status;

    try 
    {
      // Taken before reading, so the time spent reading the file doesn't count toward the age.
      long t = System.currentTimeMillis();
      playlistFile.read(this, filename);

      // Nothing is loaded if the loader was cancelled or failed
      if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
      {
        // If file is older, don't load
        long age = t - playlistFile.timestamp;

        // A timestamp in the future (negative age) also counts as stale. For example, with the
        // 86,400,000 ms default, a file stamped 25 hours earlier gives an age of 90,000,000 ms, so
        // the method returns null with status STALE.
        if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        playlist = playlistFile.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }

      // Returns null when the reader was cancelled or failed; status then keeps its earlier value,
      // which is LOADING when the call comes from onHandleIntent.
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // A missing file becomes NOT_FOUND without a stack trace, unlike other I/O errors.
      status = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      status = PlaylistStatus.ERROR_LOADING;
    }

    setStatus(status);

    return playlist;
  }

  /**
   * Reads the persisted status rather than a field, so any component with a Context can call it
   * even when no service instance exists; it returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(
    ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      wrapper.getSharedPreferences(prefsFile, MODE_PRIVATE);

    if (null != prefs)
    {
      if (prefs.contains(statusKey)) 
      {
        String statusString = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
        // If the stored string names no PlaylistStatus constant, valueOf throws
        // IllegalArgumentException.
        status = PlaylistStatus.valueOf(statusString);
      }
    }

    return status;
  }

  /**
   * Returns the common prefix of every action and broadcast name declared here, for example to
   * match them all with startsWith; the extra names don't share it.
   */
  public static String getActionPrefix()
  {
    return startTag + "PlaylistManager.";
  }

  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on without running a LOAD.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(
    Playlist playlist,
    String filename)
  {
    // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
    // broadcast, and nothing is written.
    if ((null == playlist) || (null == filename) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // The writer is kept in the field; onDestroy leaves it alone while status is SAVING.
      playlistFile = new Playlist.PlaylistFile(playlist);

      try 
      {
        playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Updates the field and persists the same value, so in-process readers and readStatus callers
   * agree once commit returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    storeStatus(statusKey, status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = 
      getSharedPreferences(prefsFile, MODE_PRIVATE);

    if (null != prefs)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (null != editor)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows it.
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers must call setStatus with the failure status first.
   * filename and playlistId are attached only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS, status.name());

    if (null != filename)
    {
      intent.putExtra(FILENAME, filename);
    }

    if (null != playlistId)
    {
      intent.putExtra(PLAYLIST_ID, playlistId);
    }
    
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);

    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the persisted status, not the field, so they can report progress from
   * outside the service; they return false for UNKNOWN.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast helper uses it, and onCreate runs before any intent
    // reaches onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Don't cancel a save
    if (status != PlaylistStatus.SAVING)
    {
      // Cancel loader if loading or waiting to load
      if ((null != playlistFile) && ((playlistFile.isRunning()) ||
         playlistFile.isPending()))
      {
        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
    }

    // Cancel expander if expanding or waiting to expand
    if ((null != playlistBuilder) && ((playlistBuilder.isRunning()) ||
       playlistBuilder.isPending()))
    {
      // The builder is cancelled whatever the status, unlike the file reader above.
      playlistBuilder.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) 
  {
    // IntentService delivers intents here one at a time on its worker thread, in the order they
    // arrive.
    if (intent != null) 
    {
      final String action = intent.getAction();

      if (LOAD.equals(action)) 
      {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true
        // for the whole read.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(FILENAME);

        // Allow 24 hours by default
        long maxAgeMillisecs = intent.getLongExtra(
          MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
        Playlist playlist;

        if ((null == filename) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else 
        {
          playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Any cancellation flag wins over a result, so a playlist read just before a CANCEL is
          // discarded and reported as CANCELLED_LOADING.
          if (cancelled || ((null != playlistFile) && 
            playlistFile.isCancelled()) || ((null != playlistBuilder) &&
            playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting so that receivers calling getLoadedPlaylist see the new
            // playlist.
            loadedPlaylist = playlist;
            i.putExtra(FILENAME, filename);
            i.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
          }
          else 
          {
            Intent i = new Intent();
            i.setAction(PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
            // tell why nothing was loaded.
            i.putExtra(STATUS, this.status.name());
            i.putExtra(FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          }
        }
      }
      else if (EXPAND.equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        // The static is read once, so a later setLoadedPlaylist doesn't change the source in the
        // middle of the build.
        Playlist foundation = loadedPlaylist;

        if (null == foundation)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else 
        {
          String playlistId = foundation.id;
          // All four array ids must be supplied; a missing extra defaults to 0, which names no
          // resource.
          int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(
            DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

          String filename = intent.getStringExtra(FILENAME);
          // An empty filename turns saving off. A null filename still lets it run, and
          // savePlaylist then fails with ERROR_SAVING.
          boolean saveAfterwards = "".equals(filename) ? false :
            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

          // Checked only once before building; a CANCEL that arrives during the build is caught
          // through playlistBuilder.isCancelled below.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, foundation.id);
            return;
          }
          else if (null != foundation)
          {
            Resources resources = getResources();

            if (null != resources)
            {
              playlistBuilder = new Playlist.PlaylistBuilder(
                foundation.id, foundation.name);

              String files[] = resources.getStringArray(filesResId);
              String titles[] = resources.getStringArray(titlesResId);
              String descriptions[] = resources.getStringArray(
                descriptionsResId);
              String types[] = resources.getStringArray(typesResId);
              playlistBuilder.title = foundation.title;
              playlistBuilder.creator = foundation.creator;
              playlistBuilder.description = foundation.description;
              playlistBuilder.image = foundation.image;
              playlist = playlistBuilder.addTracks(
                files, titles, descriptions, types).build();
            }
          }

          // Allow best case: somehow successful but user cancelled
          if ((null != playlistBuilder) && playlistBuilder.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (null != playlist)
          {
            // EXPANDED is set and broadcast before the optional save, so receivers get the
            // expanded playlist without waiting for the write; the save then moves status on to
            // SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);

            Intent i = new Intent();
            i.setAction(PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            i.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);

            if (saveAfterwards)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if (SAVE.equals(action)) 
      {
        // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING when they
        // are not.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
      }
      else if (CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(
  Intent intent, 
  int flags, 
  int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // CANCEL is acted on here, on the main thread, because onHandleIntent would only reach it
      // after the running request had finished.
      if (CANCEL.equals(action))
      {
        cancelled = true;

        if (null != playlistFile)
        {
          playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (null != playlistBuilder)
        {
          playlistBuilder.cancel();
        }

        // Stopping the service triggers onDestroy, which repeats the cancellation for anything
        // still running or pending.
        stopSelf();
      }
    }

    // Every intent, CANCEL included, is still passed to super and queued; onHandleIntent ignores
    // CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
