/*
 * Tests HttpTask against a local HttpServer that serves the byte arrays in files by request path.
 * The helpers frame, tag and size build ID3v2.3 and v2.4 tags. The tests check that title, artist,
 * album and genre are decoded from them, and that a missing tag, a 404 and a refused connection
 * give the codes -2, -3 and -1. run starts a task and polls the main looper until onResult
 * arrives, recording every callback in order and checking that each comes on the main thread.
 */
package com.galberia.siminyimbozotempya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

	private HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which url reads back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A path absent from files gets a 404, and the length -1 tells the server no body
			// follows.
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if(body != null) {
				try(OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void readsTextFramesOfV23AndV24Tags() throws Exception {
		// This is 80 characters, so with the BOM the TPE1 frame holds 162 bytes plus one encoding
		// byte, 163. That is above 127, so reading a v2.3 frame size as syncsafe would give a
		// wrong length.
		String artist = "Ærøskøbing Ensemble ".repeat(4);
		byte[] utf16le = artist.getBytes(StandardCharsets.UTF_16LE);
		byte[] bomArtist = new byte[utf16le.length + 2];
		// These two bytes are the little-endian byte order mark that precedes UTF-16 text in
		// encoding 1.
		bomArtist[0] = (byte)0xff;
		bomArtist[1] = (byte)0xfe;
		System.arraycopy(utf16le, 0, bomArtist, 2, utf16le.length);
		// The empty 140-byte COMM frame comes first and must be skipped. The NUL after the TIT2
		// text and the two after TALB must be dropped from the values.
		files.put("/v3.mp3", tag(3, false,
				frame(3, "COMM", 0, new byte[140]),
				frame(3, "TIT2", 0, "Café Song\0".getBytes(StandardCharsets.ISO_8859_1)),
				frame(3, "TPE1", 1, bomArtist),
				frame(3, "TALB", 0, "Album\0\0".getBytes(StandardCharsets.ISO_8859_1))));
		TrackDetails v3 = expectResult(run(url("/v3.mp3")));
		assertEquals("Café Song", v3.title);
		assertEquals(artist, v3.artist);
		assertEquals("Album", v3.album);
		// No TCON frame is written, so genre stays null.
		assertNull(v3.genre);

		// This is 15 characters with four two-byte ones, so 19 UTF-8 bytes; ten copies make 190
		// bytes and the frame size is 191. As a syncsafe number that is 0,0,1,63, so a v2.4 size
		// read as plain bytes would be wrong.
		String title = "Ünïcødé ballad ".repeat(10);
		// This tag also carries the extended header, which the parser must skip before the first
		// frame.
		files.put("/v4.mp3", tag(4, true,
				frame(4, "TIT2", 3, title.getBytes(StandardCharsets.UTF_8)),
				frame(4, "TPE1", 3, "Ōkami\0".getBytes(StandardCharsets.UTF_8)),
				frame(4, "TCON", 0, "Jazz".getBytes(StandardCharsets.ISO_8859_1))));
		TrackDetails v4 = expectResult(run(url("/v4.mp3")));
		assertEquals(title, v4.title);
		assertEquals("Ōkami", v4.artist);
		assertNull(v4.album);
		assertEquals("Jazz", v4.genre);
	}

	@Test
	public void fileWithoutTagGivesErrorThenEmptyDetails() throws Exception {
		// The body does not begin with "ID3", so there is no tag to parse.
		files.put("/plain.mp3", "\u00ff\u00fb\u0090 no tag here at all".getBytes(StandardCharsets.ISO_8859_1));
		List<Object> events = run(url("/plain.mp3"));
		// The events are onError's message and code followed by onResult's details, which are
		// present but all empty.
		assertEquals(3, events.size());
		assertEquals(-2, events.get(1));
		TrackDetails details = (TrackDetails)events.get(2);
		assertTrue(details.title == null && details.artist == null && details.album == null && details.genre == null);
	}

	@Test
	public void failuresGiveErrorCodeThenNull() throws Exception {
		// A 404 reports -3, and onResult then gets null instead of details.
		List<Object> missing = run(url("/missing.mp3"));
		assertEquals(-3, missing.get(1));
		assertEquals(3, missing.size());
		assertNull(missing.get(2));

		int port;
		// Binding and then closing this socket leaves a port on which nothing listens, so the
		// connection is refused.
		try(ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		List<Object> refused = run("http://127.0.0.1:" + port + "/a.mp3");
		assertEquals(-1, refused.get(1));
		assertEquals(3, refused.size());
		assertNull(refused.get(2));
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Records [message, code] for onError and the details for onResult; checks the main thread. */
	private List<Object> run(String url) throws InterruptedException {
		List<Object> events = new ArrayList<>();
		// done is a one-element array so the anonymous listener can set it.
		boolean[] done = new boolean[1];
		Thread main = Thread.currentThread();
		new HttpTask(url, new HttpTask.Listener() {
			@Override
			public void onResult(TrackDetails details) {
				// Callbacks must come on the thread that called run, which is the thread whose
				// looper is idled below.
				assertSame(main, Thread.currentThread());
				events.add(details);
				done[0] = true;
			}

			@Override
			public void onError(String message, int code) {
				assertSame(main, Thread.currentThread());
				events.add(message);
				events.add(code);
			}
		}).start();
		// Waits at most 1000 passes of 10 ms, about 10 seconds. Each pass idles the main looper so
		// callbacks posted from the task run. Only onResult ends the wait, so any onError arrives
		// in events before it.
		for(int i = 0; i < 1000 && !done[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no result for " + url, done[0]);
		return events;
	}

	private static TrackDetails expectResult(List<Object> events) {
		// Exactly one event means no onError came before the result; the event list is the failure
		// message.
		assertEquals(events.toString(), 1, events.size());
		return (TrackDetails)events.get(0);
	}

	private static byte[] frame(int version, String id, int encoding, byte[] text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
		// The size counts the encoding byte plus the text, syncsafe in v2.4 and plain in v2.3.
		out.writeBytes(size(text.length + 1, version == 4));
		// Two zero flag bytes, then the text encoding byte, precede the text.
		out.writeBytes(new byte[] {0, 0, (byte)encoding});
		out.writeBytes(text);
		return out.toByteArray();
	}

	/** A tag with an optional v2.4 extended header and padding, followed by some audio bytes. */
	private static byte[] tag(int version, boolean extendedHeader, byte[]... frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if(extendedHeader) {
			// A six-byte extended header, announced by flag 0x40 in the tag header below.
			body.writeBytes(new byte[] {0, 0, 0, 6, 1, 0});
		}
		for(byte[] frame : frames) {
			body.writeBytes(frame);
		}
		// 32 zero bytes of padding lie after the last frame but inside the tag size, so the parser
		// must stop at them.
		body.writeBytes(new byte[32]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tag header is "ID3", the major version, a zero revision and the flags byte.
		out.writeBytes(new byte[] {'I', 'D', '3', (byte)version, 0, (byte)(extendedHeader ? 0x40 : 0)});
		// The tag size is syncsafe in both versions and excludes this 10-byte header, so the
		// trailing audio bytes lie outside it.
		out.writeBytes(size(body.size(), true));
		out.writeBytes(body.toByteArray());
		out.writeBytes("audio frames after the tag".getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	private static byte[] size(int n, boolean syncsafe) {
		int shift = syncsafe ? 7 : 8, mask = syncsafe ? 0x7f : 0xff;
		// Big-endian, with 7 bits per byte when syncsafe and 8 when not: 191 gives 0,0,1,63
		// syncsafe and 0,0,0,191 plain.
		return new byte[] {(byte)(n >> 3 * shift & mask), (byte)(n >> 2 * shift & mask), (byte)(n >> shift & mask), (byte)(n & mask)};
	}
}
