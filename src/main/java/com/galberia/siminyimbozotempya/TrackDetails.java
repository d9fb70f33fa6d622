package com.galberia.siminyimbozotempya;

/**
 * The text fields read from a track's ID3v2 tag. A field is null when the tag has no such frame.
 */
public class TrackDetails {

	public String title;

	public String artist;

	public String album;

	public String genre;

}
