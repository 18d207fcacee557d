/*
 * Checks the supporting library code. JSONLoader loads over HTTP and from file URLs, using ETags
 * kept by Persistence. TimeSync corrects the clock from server dates. The tests also cover file
 * upload, JSON-backed attribute sets, the context wrapper's resources, file copy and listing
 * helpers, shuffling, and zip expansion. Setup points JSONLoader at the activity's files folder,
 * opens the store, and puts data.json where the harness's server serves it, so these steps come
 * before any load.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.quatedor.util.Persistence;
import com.quatedor.util.TimeSync;
import com.welvatro.lib.ZipExpander;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest
{
	AppHarness h;
	Activity a;
	String url = "http://cfg-server.example/data.json";

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		a = Robolectric.buildActivity(Activity.class).setup().get();
		JSONLoader.setFilesDir(a.getFilesDir());
		Persistence.init(a);
		h.write("data.json", "{\"v\":1}");
	}

	@After
	public void tearDown() { h.stop(); }

	/**
	 * Writes text to a file under the files folder, creating parent folders first, and returns
	 * that file.
	 */
	File file(String name, String text) throws IOException {
		File f = new File(a.getFilesDir(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void etagsAreKeptAcrossAReopenOfTheStore() throws Exception {
		// The second put for key "k" replaces the first, so "e2" is read back.
		Persistence.putETag("k", "f.json", 5, "e1");
		Persistence.putETag("k", "f.json", 6, "e2");
		// Clearing the stored handle makes init reopen the store, showing that ETags survive a
		// reopen.
		AppHarness.set(Persistence.class, "_db", null);
		Persistence.init(a);
		assertEquals("e2", Persistence.getETag("k"));
		assertNull(Persistence.getETag("other"));
	}

	@Test
	public void httpLoadsStampTheObjectAnswer304AndOtherStatuses() throws Exception {
		JSONLoader.Response r = JSONLoader.loadFromUrl(url);
		assertEquals(200, r.statusCode);
		assertEquals(1, r.obj.getInt("v"));
		// A successful load stamps the object with its ETag as "__etag" and adds "__mtime" and
		// "__ltime" fields.
		assertEquals(r.etag, r.obj.getString("__etag"));
		assertTrue(r.obj.getLong("__mtime") > 0 && r.obj.getLong("__ltime") > 0);

		// With the ETag stored, the next load sends it and gets 304 with no object. Passing false
		// skips that and forces a full 200.
		Persistence.putETag(url, "data.json", r.mtime, r.etag);
		JSONLoader.Response again = JSONLoader.loadFromUrl(url);
		assertEquals(304, again.statusCode);
		assertTrue(again.unmodified);
		assertNull(again.obj);
		assertEquals(200, JSONLoader.loadFromUrl(url, false).statusCode);

		JSONLoader.Response missing = JSONLoader.loadFromUrl("http://cfg-server.example/none.json");
		assertEquals(404, missing.statusCode);
		assertNull(missing.obj);
		h.write("bad.json", "not json");
		// A body that is not JSON still gives a response, but with a null object.
		assertNull(JSONLoader.loadFromUrl("http://cfg-server.example/bad.json").obj);
		h.server.stop();
		// With the server down there is no response at all, so the result itself is null.
		assertNull(JSONLoader.loadFromUrl(url));
	}

	@Test
	public void fileUrlsResolveUnderTheFilesFolder() throws Exception {
		file("cfg/x.json", "{\"a\":2}");
		// A file URL path resolves under the files folder, and the ETag comes from a checksum of
		// the content, prefixed "etag_crc_".
		JSONLoader.Response r = JSONLoader.loadFromUrl("file:///cfg/x.json");
		assertEquals(200, r.statusCode);
		assertEquals(2, r.obj.getInt("a"));
		assertTrue(r.etag.startsWith("etag_crc_"));
		// The ETag is stored under the single-slash form of the URL. For a file, the 304 still
		// carries the parsed object.
		Persistence.putETag("file:/cfg/x.json", "x.json", 0, r.etag);
		JSONLoader.Response same = JSONLoader.loadFromUrl("file:///cfg/x.json");
		assertEquals(304, same.statusCode);
		assertNotNull(same.obj);
		file("cfg/y.json", "[1]");
		// A top-level JSON array is not accepted and gives null, as does a missing file.
		assertNull(JSONLoader.loadFromUrl("file:///cfg/y.json"));
		assertNull(JSONLoader.loadFromFile(new File(a.getFilesDir(), "none.json")));
	}

	@Test
	public void asyncLoadAnswersOnTheUiThread() throws Exception {
		List<JSONLoader.Response> got = new ArrayList<JSONLoader.Response>();
		Thread ui = Thread.currentThread();
		// The callback only records a response when it runs on the thread that started the load.
		// The harness then polls until one arrives or 10 s pass.
		JSONLoader.loadFromUrl(url, (u, resp) -> { if (Thread.currentThread() == ui) got.add(resp); });
		AppHarness.waitFor(() -> !got.isEmpty(), 10000);
		assertEquals(1, got.get(0).obj.getInt("v"));
	}

	@Test
	public void clockErrorIsLearnedFromDateHeaders() throws Exception {
		// a clock an hour off is set right by the server's Date header
		AppHarness.set(TimeSync.class, "_error", 3600000L);
		assertTrue(Math.abs(TimeSync.currentTimeMillis() - System.currentTimeMillis() - 3600000) < 1000);
		JSONLoader.loadFromUrl(url, false);
		// The server's Date header agrees with the local clock, so one load sets the learned error
		// back to 0.
		assertEquals(0, TimeSync.error());
	}

	@Test
	public void uploadFilePostsTheFile() throws Exception {
		// The upload is sent in the background, so the test waits for the server to record the
		// POST, then checks its path and body.
		UrlHelper.uploadFile("http://cfg-server.example/upload", file("up.txt", "payload").getPath());
		AppHarness.waitFor(() -> !h.server.posts().isEmpty(), 10000);
		assertEquals("/upload", h.server.posts().get(0).path);
		assertEquals("payload", h.server.posts().get(0).body);
	}

	@Test
	public void attributeSetAndContextWrapper() throws Exception {
		JSONAttributeSet attrs = new JSONAttributeSet(new JSONObject("{\"n\":3,\"b\":true,\"f\":1.5,\"id\":\"x\"}"));
		assertEquals(4, attrs.getAttributeCount());
		assertEquals(3, attrs.getAttributeIntValue(null, "n", 0));
		assertEquals(9, attrs.getAttributeIntValue(null, "none", 9));
		assertTrue(attrs.getAttributeBooleanValue(null, "b", false));
		assertEquals(1.5f, attrs.getAttributeFloatValue(null, "f", 0), 0.001);
		assertEquals("x", attrs.getIdAttribute());
		// The attribute order is not fixed, so the name at index 0 is looked up in the source
		// object to check the matching value.
		String name = attrs.getAttributeName(0);
		assertEquals(new JSONObject("{\"n\":3,\"b\":true,\"f\":1.5,\"id\":\"x\"}").get(name).toString(), attrs.getAttributeValue(0));
		assertNull(attrs.getClassAttribute());
		assertEquals(0, new JSONAttributeSet(new JSONObject()).getAttributeCount());

		// The wrapper's resources return null for this system drawable instead of loading it.
		assertNull(new MyContextWrapper(a)._getResources().getDrawable(android.R.drawable.btn_default));
	}

	@Test
	public void fileHelpersAndZipExpander() throws Exception {
		File src = new File(a.getFilesDir(), "src");
		file("src/a.txt", "A");
		file("src/sub/b.txt", "B");
		file("src/.hidden", "H");
		File dest = new File(a.getFilesDir(), "dest");
		dest.mkdirs();
		MiscHelper.copyFile(src, dest);
		// The copy puts the nested b.txt directly into dest and leaves out the dot file, so dest
		// holds exactly a.txt and b.txt.
		assertEquals(new HashSet<String>(Arrays.asList("a.txt", "b.txt")), new HashSet<String>(Arrays.asList(dest.list())));
		// Only files directly in the folder are listed, so the ".txt" filter finds one. Passing a
		// plain file gives null.
		assertEquals(1, MiscHelper.listFilesInDir(src, ".txt").size());
		assertNull(MiscHelper.listFilesInDir(new File(src, "a.txt")));

		List<Integer> in = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
		List<?> out = MiscHelper.shuffle(in);
		assertEquals(new HashSet<Object>(in), new HashSet<Object>(out));
		// Shuffle returns a list with the same elements and leaves the input in its original
		// order.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), in);

		File to = new File(a.getFilesDir(), "unzipped");
		ZipExpander.expandZip(new ByteArrayInputStream(PackageMirrorTest.zip("d/e/f.txt", "F")), to);
		assertEquals("F", new String(Files.readAllBytes(new File(to, "d/e/f.txt").toPath())));
		try {
			// An entry whose path climbs out of the target folder must throw IOException. No file
			// is written outside the folder, and the earlier contents stay.
			ZipExpander.expandZip(new ByteArrayInputStream(PackageMirrorTest.zip("../evil.txt", "X")), to);
			fail("entry outside the folder");
		} catch (IOException expected) {
		}
		assertFalse(new File(a.getFilesDir(), "evil.txt").exists());
		assertNotEquals(0, to.list().length);
	}
}
