package com.galberia.siminyimbozotempya;

/**
 * Fills the player's track fields once track info for item arrives, then replaces dialog 3 with
 * dialog 2.
 */
final class Audioplayer$17 implements TrackDetailsListener {

    final Audioplayer player;

    final AudioItem item;
    
    Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem) {
	    player = audioplayer;
	    item = audioitem;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails trackinfo_p) {
		player.removeDialog(3);
		
		Audioplayer.access$4900(player);
		player.trackTitle = item.title;
		// A null result still completes: title and description come from the item, and the other
		// fields are blanked.
		if(trackinfo_p != null) {
			player.trackArtist = trackinfo_p.artist;
			player.trackAlbum = trackinfo_p.album;
			player.trackGenre = trackinfo_p.genre;
		}
		else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
		}
		player.trackComment = "";
		player.trackDescription = item.description;
		Audioplayer.access$4700(player);
		
		player.trackInfoLoaded = true;

		Audioplayer.access$5100(player);
		
		player.showDialog(2);
	}

}
