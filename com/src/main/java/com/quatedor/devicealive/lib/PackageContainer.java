package com.quatedor.devicealive.lib;

import com.quatedor.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A package as PackageMirror delivers it into local storage: the folder
 * <files folder>/packages/<name>/, holding the package's files. Two of them are read here:
 * - config.json: the package's own settings, a JSON object (keys such as explore_timeout,
 *   watchdog_restart and orientation_unlocked, which win over the config's).
 * - scenes.json: the scene definitions, a JSON object from scene name to definition.
 * The default package is the one the config's "default_package" names ("main" without it).
 */
public class PackageContainer
{
	private static final String LOG_ID = "PackageContainer";

	public static final String DEFAULT_PACKAGE_KEY = "default_package";
	public static final String DEFAULT_PACKAGE = "main";
	public static final String CONFIG_FILE = "config.json";
	public static final String SCENES_FILE = "scenes.json";

	/**
	 * The stack variables, shared by the SceneStack; their names begin with '+'.
	 */
	public static HashMap<String,Object> _stackVars;

	private static HashMap<String,PackageContainer> _containers = new HashMap<String,PackageContainer>();

	private String mName;
	private JSONObject mConfig;
	private JSONObject mScenes;

	private PackageContainer(String name) {
		mName = name;
	}

	public static String currentPackageName() {
		return Config.getString(DEFAULT_PACKAGE_KEY, DEFAULT_PACKAGE);
	}

	public static PackageContainer getContainer() {
		return getContainer(currentPackageName());
	}

	/**
	 * Kept until flushContainer(name) drops it, so the next use reads the package's files again.
	 */
	public static synchronized PackageContainer getContainer(String name) {
		PackageContainer pc = _containers.get(name);
		if (pc == null) {
			pc = new PackageContainer(name);
			_containers.put(name, pc);
		}
		return pc;
	}

	public static synchronized void flushContainer(String name) {
		_containers.remove(name);
	}

	/**
	 * The path of name in the package's folder; create makes that folder when it is missing, as
	 * PackageMirror does before writing into it.
	 */
	public static String resolveAssetPath(String pkg, String name, boolean create) {
		File dir = new File(new File(JSONLoader._filesDir, "packages"), pkg);
		if (create && !dir.isDirectory()) {
			dir.mkdirs();
		}
		return new File(dir, name).getPath();
	}

	public static String resolveAssetPath(String name) {
		return resolveAssetPath(currentPackageName(), name, false);
	}

	private static final Pattern STACK_VAR_REF = Pattern.compile("\\{(\\+[^}]*)\\}");

	/**
	 * Puts the value of each stack variable named as "{+name}" in the text in place of the
	 * reference; a reference to a variable that isn't set stays as it is.
	 */
	public static String performSubstitutions(String text) {
		if (text == null || _stackVars == null) return text;
		Matcher m = STACK_VAR_REF.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = _stackVars.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value.toString() : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private JSONObject loadFile(String name) {
		JSONObject o = JSONLoader.loadFromFile(new File(resolveAssetPath(mName, name, false)));
		if (o == null) {
			Log.w(LOG_ID, mName + ": no " + name);
			o = new JSONObject();
		}
		return o;
	}

	/**
	 * The package's settings; empty when it has none.
	 */
	public synchronized JSONObject getConfig() {
		if (mConfig == null) mConfig = loadFile(CONFIG_FILE);
		return mConfig;
	}

	/**
	 * The definition of the first of the names that the package defines, else null.
	 */
	public synchronized JSONObject getSceneDefinition(List<String> names) {
		if (mScenes == null) mScenes = loadFile(SCENES_FILE);
		for (String name : names) {
			JSONObject def = mScenes.optJSONObject(name);
			if (def != null) {
				Log.i(LOG_ID, mName + ": scene " + name);
				return def;
			}
		}
		return null;
	}

	/**
	 * The package's scenes are in place.
	 */
	public boolean ready() {
		return new File(resolveAssetPath(mName, SCENES_FILE, false)).isFile();
	}
}
