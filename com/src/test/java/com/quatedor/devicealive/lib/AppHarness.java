package com.quatedor.devicealive.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatedor.stubs.StubServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: a copy of stubs/sample served by the stub server on port 80 and, with the key
 * store that the JVM trusts, on 443 (cfg-server.example resolves to 127.0.0.1 through the JVM
 * hosts file), the app's static state set back as a fresh process has it, and DemoActivity
 * started as a device starts it.
 */
public class AppHarness
{
	public static final File SAMPLE = new File(System.getProperty("user.dir"), "../stubs/sample");
	public static final String CONFIG_PATH = "android/v2/com.quatedor.devicealive/1/robolectric/null/config.json";

	public File root;
	public StubServer server;
	public ActivityController<DemoActivity> controller;
	public DemoActivity activity;

	/** Thrown where the app calls System.exit, which would end the test run. */
	public static class ExitTrapped extends SecurityException {}

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(java.security.Permission perm) {}
			@Override public void checkPermission(java.security.Permission perm, Object context) {}
			@Override public void checkExit(int status) {
				for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
					String c = e.getClassName();
					if (c.startsWith("com.quatedor.devicealive.") && !c.startsWith(AppHarness.class.getName())) throw new ExitTrapped();
				}
			}
		});
	}

	public AppHarness() throws Exception {
		resetStatics();
		if (System.getProperty("debug.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		root = Files.createTempDirectory("stub-server").toFile();
		copyTree(SAMPLE.toPath(), root.toPath());
		server = new StubServer(root, 80);
		server.addTls(443, new File(System.getProperty("javax.net.ssl.trustStore")), System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
		server.start();
	}

	public void stop() {
		if (server != null) server.stop();
		if (controller != null) {
			try { controller.pause().stop().destroy(); } catch (Exception e) {}
		}
	}

	/** Starts DemoActivity and waits until its first scene is on screen. */
	public DemoActivity start() {
		controller = Robolectric.buildActivity(DemoActivity.class).setup();
		activity = controller.get();
		waitFor(() -> topScene() != null, 20000);
		return activity;
	}

	/** Starts the app with the main package holding these scenes; "home" is the first. */
	public DemoActivity startWith(String scenes) throws Exception {
		writePackage("main", new JSONObject(scenes));
		return start();
	}

	/** Runs a stack action list, as a log reply or a scene would. */
	public void act(String actions) throws Exception {
		stack().doAction(new org.json.JSONArray(actions));
		idle();
	}

	/** The body of the first POST to path, once it has come. */
	public String posted(String path) {
		waitFor(() -> server.posts().stream().anyMatch(p -> p.path.equals(path)), 10000);
		return server.posts().stream().filter(p -> p.path.equals(path)).findFirst().get().body;
	}

	/** The events of the first JSON usage log uploaded. */
	public org.json.JSONArray loggedEvents() throws Exception {
		return new org.json.JSONArray(posted("/log/json")).getJSONObject(0).getJSONArray("events");
	}

	/** Hides and shows the window as a device does when the activity stops and starts again. */
	public void windowVisibility(int visibility) {
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(visibility);
		idle();
	}

	public String shown() {
		return texts(topScene());
	}

	public SceneStack stack() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (SceneStack) content.getChildAt(0);
	}

	public Scene topScene() {
		SceneStack s = stack();
		for (int i = s.getChildCount() - 1; i > 0; i--) {
			Scene scene = (Scene) s.getChildAt(i);
			if (scene.isActive()) return scene;
		}
		return null;
	}

	public void write(String path, String text) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/** Writes a package's scenes and a manifest listing each of its files. */
	public void writePackage(String pkg, JSONObject scenes) throws Exception {
		write("packages/" + pkg + "/scenes.json", scenes.toString());
		org.json.JSONArray files = new org.json.JSONArray();
		for (File f : new File(root, "packages/" + pkg).listFiles()) {
			if (f.getName().equals("manifest.json")) continue;
			files.put(new JSONObject().put("name", f.getName()).put("etag", StubServer.etagOf(Files.readAllBytes(f.toPath()))));
		}
		write("packages/" + pkg + "/manifest.json", new JSONObject().put("files", files).toString());
	}

	/** Sets the config as Config.setConfig keeps it, without its listener. */
	public static void config(String json) throws Exception {
		JSONObject cfg = new JSONObject(json);
		set(Config.class, "_config", cfg);
		set(Config.class, "_campaign", cfg);
		set(Config.class, "_configReady", true);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}

	/** The texts a view tree shows, in order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append("|");
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
		}
		return sb.toString();
	}

	public static void set(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The statics a fresh process starts with; the test sandbox keeps them between tests. */
	public static void resetStatics() {
		set(com.quatedor.util.Persistence.class, "_db", null);
		set(Persistence2.class, "_db", null);
		set(com.quatedor.util.TimeSync.class, "_error", 0L);
		set(com.quatedor.util.SystemConfig.class, "deviceId", null);
		set(com.quatedor.util.SystemConfig.class, "location", null);
		set(com.quatedor.util.SystemConfig.class, "_locationManager", null);
		set(com.quatedor.util.SystemConfig.class, "_locationListener", null);
		set(Config.class, "_config", new JSONObject());
		set(Config.class, "_campaign", new JSONObject());
		set(Config.class, "_configReady", false);
		set(Config.class, "_configLastRefresh", -1L);
		set(Config.class, "_bgHandler", null);
		set(PackageContainer.class, "_containers", new java.util.HashMap<String, PackageContainer>());
		set(PackageMirror.class, "_busyPackages", new java.util.HashSet<String>());
		PackageMirror.inst = new PackageMirror();
		set(ProgressMonitor.class, "_inst", null);
		Logger.pendingWriteLogs.clear();
		Logger.logResponses.clear();
		Logger.batteryStats = null;
		MiscHelper.batteryStats = null;
		DemoActivity._latestDemoActivity = null;
		DemoActivity._latestActivity = null;
		DemoActivity.myExplorePendingIntent = null;
		DemoActivity.mOverrideIdleRestartDelay = -1;
		Logger.inst.close(); // a new session; nothing is uploaded without the config's URLs
	}

	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t);
				else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
