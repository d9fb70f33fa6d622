/*
 * Receives details for the track captured at construction and writes them into the activity's info
 * fields, using empty strings for artist, album and genre when the details are null. Title and
 * location always come from the track, and comment is always empty. It then refreshes the views
 * and replaces dialog 3 with dialog 2.
 */
package com.galberia.siminyimbozotempya;

  /**
   * Allows the class to see the outer AudioplayerActivity object
   */
  final class TrackDetailsCallback implements TrackDetailsListener 
  {
    final AudioplayerActivity outer;

    final AudioItem track;

    TrackDetailsCallback(AudioplayerActivity o, AudioItem t)
    {
      outer = o;
      track = t;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) 
    {
      outer.removeDialog(3);

      outer.resetTrackInfo();
      outer.infoTitle = track.title;
  
      if(trackDetails != null)
      {
        outer.infoArtist = trackDetails.artist;
        outer.infoAlbum = trackDetails.album;
        outer.infoGenre = trackDetails.genre;
      }
      else
      {
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
      }
  
      outer.infoComment = "";
      outer.infoLocation = track.file;
  
      outer.updateTrackInfo();
      outer.infoReady = true;  
      outer.refreshViews(); 
      outer.showDialog(2);
    }
  }
