/*
 * Reads the 10-byte ID3v2 header, then exactly the tag body it sizes, and walks the frames to fill
 * title, artist, album and genre. Each call to start runs fetch on a new thread, and every outcome
 * goes through deliver to a main-looper Handler. For a failure the listener receives onError and
 * then onResult, which gets null for codes -1 and -3, or an empty TrackDetails for -2.
 */
package com.galberia.siminyimbozotempya;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the ID3v2 tag at the start of the file at url on a background thread and hands the
 * result to the listener on the main thread. Only the tag is read, never the audio after it.
 * Error codes: -1 could not connect or read, -2 no tag in the file, -3 the server answered an
 * error status.
 */
public class HttpTask {

	public interface Listener {
		void onResult(TrackDetails details);
		void onError(String message, int code);
	}

	private static final int TIMEOUT = 15000;

	private final String url;

	private final Listener listener;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public HttpTask(String url, Listener listener) {
		this.url = url;
		this.listener = listener;
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		}, "HttpTask").start();
	}

	private void fetch() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int status = connection.getResponseCode();
			// Only statuses 400 and above count as errors; any other status goes on to read the
			// header.
			if(status >= 400) {
				deliver("HTTP " + status + " for " + url, -3, null);
				return;
			}
			DataInputStream in = new DataInputStream(connection.getInputStream());
			byte[] header = new byte[10];
			int count = 0;
			// A single read may return fewer bytes than requested, so the loop continues until 10
			// bytes arrive or the stream ends.
			while(count < header.length) {
				int n = in.read(header, count, header.length - count);
				if(n < 0) {
					break;
				}
				count += n;
			}
			if(count < header.length || header[0] != 'I' || header[1] != 'D' || header[2] != '3'
					|| (header[3] != 3 && header[3] != 4)) {
				in.close();
				deliver("No ID3v2 tag in " + url, -2, new TrackDetails());
				return;
			}
			// Header bytes 6 to 9 hold the tag size, excluding the header; for example 00 00 02 01
			// gives 257.
			byte[] tag = new byte[syncsafe(header, 6)];
			in.readFully(tag);
			in.close();
			// Bit 0x40 of flags byte 5 marks an extended header, which parse skips.
			deliver(null, 0, parse(tag, header[3], (header[5] & 0x40) != 0));
		} catch(IOException e) {
			deliver("Could not read " + url + ": " + e, -1, null);
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	private static TrackDetails parse(byte[] tag, int version, boolean extendedHeader) {
		TrackDetails details = new TrackDetails();
		int pos = 0;
		if(extendedHeader && tag.length >= 4) {
			// v2.3 counts the size without its own 4 bytes; v2.4 counts them and is syncsafe.
			pos = version == 3 ? 4 + plain(tag, 0) : syncsafe(tag, 0);
		}
		// The walk stops at padding (a zero byte), when fewer than 10 bytes remain, or when an
		// overflowed extended-header size has made pos negative.
		while(pos >= 0 && pos + 10 <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
			int size = version == 3 ? plain(tag, pos + 4) : syncsafe(tag, pos + 4);
			int start = pos + 10;
			// An oversized frame ends the walk, and the fields already found are kept.
			if(size < 0 || size > tag.length - start) {
				break;
			}
			if(id.equals("TIT2")) {
				details.title = text(tag, start, size);
			} else if(id.equals("TPE1")) {
				details.artist = text(tag, start, size);
			} else if(id.equals("TALB")) {
				details.album = text(tag, start, size);
			} else if(id.equals("TCON")) {
				details.genre = text(tag, start, size);
			}
			pos = start + size;
		}
		return details;
	}

	private static String text(byte[] tag, int start, int size) {
		if(size < 1) {
			return null;
		}
		Charset charset;
		// The frame's first byte selects the text encoding; any value outside 0 to 3 yields null.
		switch(tag[start]) {
			case 0: charset = StandardCharsets.ISO_8859_1; break;
			case 1: charset = StandardCharsets.UTF_16; break;
			case 2: charset = StandardCharsets.UTF_16BE; break;
			case 3: charset = StandardCharsets.UTF_8; break;
			default: return null;
		}
		String value = new String(tag, start + 1, size - 1, charset);
		int end = value.length();
		// Trailing NUL terminators are removed.
		while(end > 0 && value.charAt(end - 1) == 0) {
			end--;
		}
		return value.substring(0, end);
	}

	private static int plain(byte[] b, int at) {
		return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
	}

	private static int syncsafe(byte[] b, int at) {
		// Each byte contributes its low 7 bits; for example 00 00 02 01 gives 2<<7 | 1 = 257.
		return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
	}

	private void deliver(final String message, final int code, final TrackDetails details) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// For an error, onError always runs before onResult.
				if(message != null) {
					listener.onError(message, code);
				}
				listener.onResult(details);
			}
		});
	}

}
