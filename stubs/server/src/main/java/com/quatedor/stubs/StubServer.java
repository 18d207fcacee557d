package com.quatedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the server the app talks to (config, package manifests and files, log uploads,
 * pings): a small HTTP server on 127.0.0.1 that serves a folder. A GET answers the file with
 * ETag (the CRC32 of its bytes), Last-Modified and Date headers (the JDK server sets Date), 304 when If-None-Match names its
 * etag, and 404 when there is no such file. A POST keeps its body and answers with the JSON object
 * kept in the folder at its path, or {} when there is none. With a key store (PKCS12, its
 * certificate naming the server's host) it also serves the folder over HTTPS.
 *
 * Run: java com.quatedor.stubs.StubServer FOLDER [PORT [TLS_PORT KEYSTORE PASSWORD]]
 */
public class StubServer
{
	/** A body the server took. */
	public static class Post {
		public final String path;
		public final String body;

		Post(String path, String body) {
			this.path = path;
			this.body = body;
		}
	}

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

	private final File mRoot;
	private final HttpServer mServer;
	private HttpsServer mTlsServer;
	private final List<Post> mPosts = new CopyOnWriteArrayList<Post>();
	private final List<String> mRequests = new CopyOnWriteArrayList<String>();

	public StubServer(File root, int port) throws IOException {
		mRoot = root.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
	}

	/** Serves the folder over HTTPS on tlsPort too, with the key in keyStore. */
	public void addTls(int tlsPort, File keyStore, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mTlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), tlsPort), 0);
		mTlsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mTlsServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
		if (mTlsServer != null) mTlsServer.start();
	}

	public void stop() {
		mServer.stop(0);
		if (mTlsServer != null) mTlsServer.stop(0);
	}

	/** The bodies taken so far, in order. */
	public List<Post> posts() {
		return mPosts;
	}

	/** Each request taken so far, as "METHOD /path", in order. */
	public List<String> requests() {
		return mRequests;
	}

	public static String etagOf(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return "\"" + Long.toHexString(crc.getValue()) + "\"";
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			File f = new File(mRoot, path).getCanonicalFile();
			boolean inside = f.getPath().startsWith(mRoot.getPath() + File.separator);
			mRequests.add(ex.getRequestMethod() + " " + path);
			System.out.println("stub-server: " + ex.getRequestMethod() + " " + path);

			if (ex.getRequestMethod().equals("POST")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				mPosts.add(new Post(path, body));
				byte[] reply = (inside && f.isFile()) ? Files.readAllBytes(f.toPath()) : "{}".getBytes(StandardCharsets.UTF_8);
				send(ex, 200, reply);
				return;
			}

			if (!inside || !f.isFile()) {
				send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}

			byte[] data = Files.readAllBytes(f.toPath());
			String etag = etagOf(data);
			ex.getResponseHeaders().set("ETag", etag);
			ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(f.lastModified())));
			if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				ex.sendResponseHeaders(304, -1);
				return;
			}
			send(ex, 200, data);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
		if (args.length > 4) server.addTls(Integer.parseInt(args[2]), new File(args[3]), args[4].toCharArray());
		server.start();
		System.out.println("stub-server: serving " + args[0]);
	}
}
