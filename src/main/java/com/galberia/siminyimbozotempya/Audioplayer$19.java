package com.galberia.siminyimbozotempya;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Audioplayer$19 implements Runnable {

    final Audioplayer player;

    Audioplayer$19(Audioplayer audioplayer) {
    	player = audioplayer;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
