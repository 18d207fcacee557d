/*
 * Robolectric tests of PackageMirror.sync, which fetches a package's manifest and the files it
 * lists from the harness's stub server into filesDir/packages/<pkg>. setUp builds a plain
 * Activity, points JSONLoader and Persistence at its files directory, and sets a config with the
 * packages and JSON log URLs. sync runs one sync with a Recorder listener and waits for its first
 * completion or error call. gets filters the server's request log down to GETs, so tests can count
 * downloads. The tests cover etag-based skipping, throttling after a 304, unzipping, path checks,
 * alternative sources, busy packages, failed archives, and the progress and error dialogs.
 */
package com.quatedor.devicealive.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.quatedor.util.Persistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PackageMirrorTest
{
	AppHarness h;
	Activity a;

	/**
	 * Records only end results, as "complete <allOk>" or "error <status>"; progress calls are
	 * ignored.
	 */
	static class Recorder implements PackageMirror.MirrorListener {
		List<String> calls = new ArrayList<String>();
		public void onProgress(String pkg, int index, int max, int percent) {}
		public void onComplete(String pkg, boolean allOk) { calls.add("complete " + allOk); }
		public void onError(String pkg, int statusCode) { calls.add("error " + statusCode); }
	}

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		a = Robolectric.buildActivity(Activity.class).setup().get();
		JSONLoader.setFilesDir(a.getFilesDir());
		Persistence.init(a);
		AppHarness.config("{\"packagesUrl\":\"http://cfg-server.example/packages\",\"jlog_url\":\"http://cfg-server.example/log/json\"}");
	}

	@After
	public void tearDown() { h.stop(); }

	String sync(String pkg, boolean dialog) throws Exception {
		Recorder r = new Recorder();
		PackageMirror.inst.sync(a, pkg, dialog, r);
		// The result arrives asynchronously, so the test polls up to 15 seconds for the first
		// listener call.
		AppHarness.waitFor(() -> !r.calls.isEmpty(), 15000);
		return r.calls.get(0);
	}

	File local(String pkg, String name) {
		// Where a synced file is expected on the device; for example, pkg "extra" and name
		// "a.json" give filesDir/packages/extra/a.json.
		return new File(a.getFilesDir(), "packages/" + pkg + "/" + name);
	}

	List<String> gets() {
		List<String> l = new ArrayList<String>();
		for (String r : h.server.requests()) if (r.startsWith("GET")) l.add(r);
		return l;
	}

	void manifest(String pkg, String files) throws Exception {
		// Writes the manifest the server serves for pkg, wrapping the given JSON array as its
		// files list.
		h.write("packages/" + pkg + "/manifest.json", "{\"files\":" + files + "}");
	}

	/**
	 * Builds a zip archive in memory with one entry, so tests can serve a real archive.
	 */
	static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bytes);
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes());
		z.close();
		return bytes.toByteArray();
	}

	@Test
	public void syncPutsFilesInPlaceUnzipsThenFindsNothingNewAndThrottles() throws Exception {
		h.write("packages/extra/scenes.json", "{\"start\":{\"bg_color\":1}}");
		Files.write(new File(h.root, "packages/extra/web.zip").toPath(), zip("site/index.html", "<p>hi</p>"));
		// web.zip carries an unzip entry, so after download its contents are expanded under www,
		// putting site/index.html at www/site/index.html in the package.
		manifest("extra", "[{\"name\":\"scenes.json\",\"etag\":\"s1\"},{\"name\":\"web.zip\",\"etag\":\"z1\",\"unzip\":{\"dest\":\"www\"}}]");

		assertEquals("complete true", sync("extra", false));
		assertEquals("<p>hi</p>", new String(Files.readAllBytes(local("extra", "www/site/index.html").toPath())));
		assertTrue(PackageContainer.getContainer("extra").ready());
		// The scene file has no start_or=p scene, so the lookup falls back to start and reads its
		// bg_color.
		assertEquals(1, PackageContainer.getContainer("extra").getSceneDefinition(Arrays.asList("start_or=p", "start")).getInt("bg_color"));

		// each written file is logged as a usage event
		Logger.inst.close();
		String log = h.posted("/log/json");
		assertTrue(log, log.contains("\"file\":\"scenes.json\"") && log.contains("\"file\":\"web.zip\""));

		// the manifest is unchanged: 304, nothing downloaded
		int before = gets().size();
		assertEquals("complete true", sync("extra", false));
		assertEquals(before + 1, gets().size());
		// ... and a sync right after a 304 asks nothing
		assertEquals("error -1", sync("extra", false));
		assertEquals(before + 1, gets().size());
	}

	@Test
	public void changedEtagDownloadsJustThatFile() throws Exception {
		h.write("packages/extra/scenes.json", "{}");
		h.write("packages/extra/config.json", "{\"explore_timeout\":5}");
		manifest("extra", "[{\"name\":\"scenes.json\",\"etag\":\"s1\"},{\"name\":\"config.json\",\"etag\":\"c1\"}]");
		assertEquals("complete true", sync("extra", false));

		h.write("packages/extra/config.json", "{\"explore_timeout\":6}");
		manifest("extra", "[{\"name\":\"scenes.json\",\"etag\":\"s1\"},{\"name\":\"config.json\",\"etag\":\"c2\"}]");
		int before = gets().size();
		assertEquals("complete true", sync("extra", false));
		// Only the manifest and config.json are fetched, because only config.json's etag changed
		// (c1 to c2); scenes.json keeps s1 and is skipped.
		assertEquals(Arrays.asList("GET /packages/extra/manifest.json", "GET /packages/extra/config.json"), gets().subList(before, gets().size()));
		// The container reads the new config, so 6 replaces 5.
		assertEquals(6, PackageContainer.getContainer("extra").getConfig().getInt("explore_timeout"));
	}

	@Test
	public void namesOutsideThePackageAreRefusedAndForcePackageRedirects() throws Exception {
		h.write("packages/extra/x.json", "{}");
		// A name that climbs out of the package with ../ is refused, even with an explicit url.
		// The whole sync reports allOk false, and nothing lands in main.
		manifest("extra", "[{\"name\":\"../main/x.json\",\"etag\":\"1\",\"url\":\"http://cfg-server.example/packages/extra/x.json\"}]");
		assertEquals("complete false", sync("extra", false));
		assertFalse(local("main", "x.json").exists());

		// force_package stores the file under the named package, shared, instead of extra.
		manifest("extra", "[{\"name\":\"x.json\",\"etag\":\"1\",\"force_package\":\"shared\"}]");
		assertEquals("complete true", sync("extra", false));
		assertTrue(local("shared", "x.json").isFile());
	}

	@Test
	public void sourceComesFromPackageMapFilterOrPackagesEntry() throws Exception {
		h.write("mirror/extra/manifest.json", "{\"files\":[{\"name\":\"a.json\",\"etag\":\"1\"}]}");
		h.write("mirror/extra/a.json", "{\"from\":\"mirror\"}");
		// The first source's filter ["==",1,2] is false, so that source is skipped. The second
		// compares build/product with robolectric and matches in this environment, so the manifest
		// and files come from mirror/extra.
		AppHarness.config("{\"package_map\":{\"extra\":{\"sources\":["
				+ "{\"filter\":[\"==\",1,2],\"url\":\"http://cfg-server.example/nowhere\"},"
				+ "{\"filter\":[\"==\",[\"build/product\"],\"robolectric\"],\"url\":\"http://cfg-server.example/mirror/extra\"}]}}}");
		assertEquals("complete true", sync("extra", false));
		assertTrue(local("extra", "a.json").isFile());

		h.write("elsewhere/list.json", "{\"files\":[{\"name\":\"b.json\",\"etag\":\"1\"}]}");
		// With no package_map entry, the packages entry supplies the base url for files and a
		// separate manifestUrl, so b.json is fetched from mirror/extra.
		AppHarness.config("{\"packages\":{\"other\":{\"url\":\"http://cfg-server.example/mirror/extra\",\"manifestUrl\":\"http://cfg-server.example/elsewhere/list.json\"}}}");
		h.write("mirror/extra/b.json", "{}");
		assertEquals("complete true", sync("other", false));
		assertTrue(local("other", "b.json").isFile());
	}

	@Test
	public void altsAndManifestSourceStandInForAMissingFile() throws Exception {
		h.write("alt/a.json", "{\"alt\":1}");
		// a.json is absent from the package path on the server, so the alt with its own url and
		// etag is fetched and saved under the name a.json.
		manifest("extra", "[{\"name\":\"a.json\",\"etag\":\"1\",\"alts\":[{\"name\":\"a.json\",\"etag\":\"2\",\"url\":\"http://cfg-server.example/alt/a.json\"}]}]");
		assertEquals("complete true", sync("extra", false));
		assertEquals("{\"alt\":1}", new String(Files.readAllBytes(local("extra", "a.json").toPath())));

		h.write("src/extra/b.json", "{\"src\":1}");
		// A source url in the manifest replaces the default base, so b.json is requested from
		// src/extra.
		h.write("packages/extra/manifest.json", "{\"source\":{\"url\":\"http://cfg-server.example/src/extra\"},\"files\":[{\"name\":\"b.json\",\"etag\":\"1\"}]}");
		assertEquals("complete true", sync("extra", false));
		assertTrue(h.server.requests().contains("GET /src/extra/b.json"));
		assertTrue(local("extra", "b.json").isFile());
	}

	@Test
	public void busyPackageIsRefused() throws Exception {
		h.write("packages/extra/a.json", "{}");
		manifest("extra", "[{\"name\":\"a.json\",\"etag\":\"1\"}]");
		Recorder first = new Recorder();
		PackageMirror.inst.sync(a, "extra", false, first);
		// While the first sync of extra still runs, a second one is refused with error -1; the
		// first then completes normally.
		assertEquals("error -1", sync("extra", false));
		AppHarness.waitFor(() -> !first.calls.isEmpty(), 15000);
		assertEquals("complete true", first.calls.get(0));

		// a package with no manifest to fetch is done at once, and stays free
		AppHarness.config("{\"packages\":{\"local\":{\"manifestUrl\":\"\"}}}");
		PackageMirror.inst.sync(a, "local", false, null);
		// The earlier call passed a null listener; the package is still free for this sync.
		assertEquals("complete true", sync("local", false));
	}

	@Test
	public void anArchiveThatFailsToUnzipIsFetchedAgain() throws Exception {
		byte[] whole = zip("index.html", "<p>hi</p>");
		manifest("extra", "[{\"name\":\"web.zip\",\"etag\":\"z1\",\"unzip\":{\"dest\":\"www\"}}]");
		// Cut to 45 bytes, the archive cannot be unzipped and the sync reports false. Serving the
		// whole archive under the same etag z1 then succeeds, so the failed file was not kept as
		// current.
		Files.write(new File(h.root, "packages/extra/web.zip").toPath(), Arrays.copyOf(whole, 45));
		assertEquals("complete false", sync("extra", false));

		Files.write(new File(h.root, "packages/extra/web.zip").toPath(), whole);
		assertEquals("complete true", sync("extra", false));
		assertTrue(local("extra", "www/index.html").isFile());
	}

	@Test
	public void dialogClosesWhenDoneAndFailureShowsTheNetworkAlert() throws Exception {
		h.write("packages/extra/a.json", "{}");
		manifest("extra", "[{\"name\":\"a.json\",\"etag\":\"1\"}]");
		assertEquals("complete true", sync("extra", true));
		// The progress dialog shown when dialog is true is dismissed once the sync completes.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertFalse(progress.isShowing());

		// With one download attempt and a file the server lacks, the sync fails and shows a
		// network alert. The listener gets no call while that alert is up.
		AppHarness.config("{\"packagesUrl\":\"http://cfg-server.example/packages\",\"download_attempts\":1}");
		manifest("extra", "[{\"name\":\"missing.json\",\"etag\":\"1\"}]");
		Recorder r = new Recorder();
		PackageMirror.inst.sync(a, "extra", true, r);
		// ProgressDialog is a subclass of AlertDialog, so it is excluded in order to wait for the
		// alert itself.
		AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 15000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(r.calls.isEmpty());
	}
}
