/*
 * Runs a JDK HttpServer on loopback at a port the system picks. One handler answers every path and
 * counts hits per path. It sends 404 for /missing.mp3 and otherwise the 40000-byte SONG, typed as
 * HTML for /page.mp3 and as audio for the rest. For /slow.mp3 it writes the first 16384 bytes,
 * then waits on the gate that release() and close() open.
 */
package com.eldevan.popsunda;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Files served on 127.0.0.1 for the downloader: /song.mp3 (audio), /page.mp3 (an HTML page),
 * /missing.mp3 (404), and /slow.mp3, which stops after its first part until release().
 */
final class Served implements AutoCloseable {
	/**
	 * Each byte is its index cast to byte, so index 300 holds 44.
	 */
	static final byte[] SONG = new byte[40000];
	private final HttpServer server;
	private final CountDownLatch gate = new CountDownLatch(1);
	final Map<String, Integer> hits = new ConcurrentHashMap<>();

	static {
		for (int i = 0; i < SONG.length; i++) {
			SONG[i] = (byte) i;
		}
	}

	Served() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			boolean page = path.equals("/page.mp3");
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.equals("/missing.mp3")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// The full length is announced even for /slow.mp3, so a client sees a short body
				// until the gate opens.
				exchange.sendResponseHeaders(200, SONG.length);
				try (OutputStream out = exchange.getResponseBody()) {
					if (path.equals("/slow.mp3")) {
						out.write(SONG, 0, 16384);
						out.flush();
						// Waits at most 10 seconds; after that the rest is sent anyway.
						gate.await(10, TimeUnit.SECONDS);
						out.write(SONG, 16384, SONG.length - 16384);
					} else {
						out.write(SONG);
					}
				} catch (InterruptedException | IOException e) {
					// the client went away
				}
			}
			exchange.close();
		});
		server.start();
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	void release() {
		gate.countDown();
	}

	@Override
	public void close() {
		release();
		// close releases the gate first, so a held slow response can end; stop(0) then stops the
		// server without waiting.
		server.stop(0);
	}
}
