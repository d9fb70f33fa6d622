/*
 * Runnable that fills the activity's track info with only the captured track's title and file
 * location and clears artist, album, genre and comment. This gives the same result as
 * TrackDetailsCallback does for null details, and it likewise removes dialog 3 before showing
 * dialog 2.
 */
package com.galberia.siminyimbozotempya;

  /**
   * Shows the track info dialog without any track details.
   */
  final class TrackDetailsFallback implements Runnable 
  {
    final AudioplayerActivity outer;

    final AudioItem track;

    TrackDetailsFallback(AudioplayerActivity o, AudioItem t)
    {
      outer = o;
      track = t;
    }

    @Override
    public final void run()
    {
      outer.removeDialog(3);

      outer.resetTrackInfo();
      outer.infoTitle = track.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoLocation = track.file;
      outer.updateTrackInfo();
      outer.infoReady = true;
      outer.refreshViews();
      outer.showDialog(2); 
    }
  }
