package com.galberia.siminyimbozotempya;

/**
 * Fallback with no track info: title and description come from item, the other fields are blanked,
 * and the info is marked loaded.
 */
final class Audioplayer$18 implements Runnable {

    final Audioplayer player;

    final AudioItem item;
    
    Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem) {
	    player = audioplayer;
	    item = audioitem;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);
		
		Audioplayer.access$4900(player);
		Audioplayer.access$5100(player);
		
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackDescription = item.description;
		Audioplayer.access$4700(player);
		
		player.trackInfoLoaded = true;

		player.showDialog(2);
	}

}
