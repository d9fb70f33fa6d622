package com.galberia.siminyimbozotempya;

/**
 * Receives the details read for one track.
 */
public interface TrackDetailsListener {

	void onTrackDetails(TrackDetails details);

}
