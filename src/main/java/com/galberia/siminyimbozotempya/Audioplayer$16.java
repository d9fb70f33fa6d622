package com.galberia.siminyimbozotempya;

/**
 * Listener for an HttpTask started for one AudioItem; results are handed back to the player
 * together with that item.
 */
final class Audioplayer$16 implements HttpTask.Listener {

    final Audioplayer player;

    final AudioItem item;
    
	Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem) {
		player = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackDetails httpcm_p) {
		Audioplayer.access$3200(this.player, item, httpcm_p);
	}
	
	@Override
	public final void onError(String notice_p, int noticecode_p) {
		// Only notice codes -3 and -1 are remembered by the player
		if(noticecode_p == -3 ||
				noticecode_p == -1) {
			// Other codes are ignored, leaving any earlier message in place.
			player.lastErrorMessage = notice_p;
		}
	}
	
	
}
