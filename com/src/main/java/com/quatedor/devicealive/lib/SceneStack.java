/*
 * Holds a stack of Scene views inside one FrameLayout and runs the JSON action commands that move
 * between them. The constructor adds a plain container as child 0. Scenes therefore occupy index 1
 * and up, and a child count of 1 means no scene is left. Push, pop, swap and replace hide the
 * current top through its willHide and didHide hooks and add or remove views. Each then makes the
 * new top visible and focusable and gives it the options menu through setTop. _topScene tracks the
 * scene that receives back keys, menu calls and configuration events, and _stackVars is shared
 * with PackageContainer.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.welvatro.lib.Eval;
import com.quatedor.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneStack extends FrameLayout implements Eval.EvalScope {
	private static final String LOG_ID = "SceneStack";  // Log identifier
	/**
	 * Holds non-persistent values whose keys start with '+' (see setprefs); the constructor hands
	 * this same map to PackageContainer, so both share one store.
	 */
	public HashMap<String,Object> _stackVars = new HashMap<String,Object>();
	public  Intent updatedIntent = null;
	private Context _ctx;
	private Activity _activity;
	/**
	 * Scene that receives menu, back-key and configuration calls; it is null between willHideTop
	 * and setTop, or after drain.
	 */
	private Scene _topScene;
	private VideoView	_videoView;
	/**
	 * Last menu passed to updateOptionsMenu, kept so that setTop can rebuild the menu for each new
	 * top scene.
	 */
	private Menu		_menu;
	
	public SceneStack(Context ctx) {
		super(ctx);
		_ctx = ctx;
		_activity = (Activity) ctx;
		
		Log.i(LOG_ID, "new scene stack: " + ctx.toString());
		// This placeholder stays as child 0, which is why every depth check below compares against
		// 1.
		FrameLayout container = new FrameLayout(ctx);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.addView(container);
		_videoView = null;
		
		// Share our stack variables with the package container
		PackageContainer._stackVars = _stackVars;
	}

	/**
	 * Asks the top scene when there is one; otherwise it reads orientation_unlocked from the
	 * package config, falling back to the Config value and then to false, and an unavailable
	 * config leaves the empty object so that only the fallback applies.
	 */
	public boolean isOrientationUnlocked() {
		boolean orientationUnlocked;
		if(_topScene != null) {
			orientationUnlocked = _topScene.isOrientationUnlocked();
		} else {
			// Default to empty json object
			JSONObject packageConfig = new JSONObject();
			try {
				packageConfig = PackageContainer.getContainer().getConfig();
			} catch(Exception ex){}
			orientationUnlocked = packageConfig.optBoolean("orientation_unlocked", Config.getBoolean("orientation_unlocked", false));
		}
		return orientationUnlocked;
	}

	private void push(Scene s){
		int i = getChildCount();
		Log.i(LOG_ID, "push: depth = " + i);
		// Only a count above 1 means a scene sits above the container child.
		if(i > 1) { // The previous top scene stops being focusable
			getChildAt(i-1).setFocusable(false);
		}
		s.willShow();
		addView(s);
	}

	/**
	 * The old top is told it will hide before the new scene is added, and its didHide runs only
	 * after the new scene is shown, so the old scene stays in the stack underneath.
	 */
	public void doPush(Scene s){
		Scene top = willHideTop(true);
		push(s);
		s.setConfiguration();
		setTop(s);
		didHideTop(top);
		if(s.eventName != null) Logger.inst.addEvent(s.eventName);
	}

	private Scene willHideTop() {
		return willHideTop(false);
	}

	/**
	 * Clears _topScene so that nothing routes events to a leaving scene; the caller must set a new
	 * top afterwards.
	 */
	private Scene willHideTop(boolean syspop) {
		Scene oldTop = null;
		if (_topScene != null) {
			oldTop =  _topScene;
			_topScene.willHide(syspop);
			if(oldTop.eventNameLeave != null) Logger.inst.addEvent(oldTop.eventNameLeave);
			_topScene = null;
		}
		return oldTop;
	}

	private void didHideTop(Scene s) {
		if (s != null) {
			s.didHide();
		}
	}

	private void setTop(Scene s) {
		s.setVisibility(VISIBLE);
		s.setFocusable(true);
		s.didShow();
		_topScene = s;
		bringChildToFront(s);
		// Reloads the stored menu so that it shows the new top scene's items.
		updateOptionsMenu(_menu);
	}

	private void pop() {
		Scene oldTop = willHideTop();
		int i = getChildCount();
		Log.i(LOG_ID, "pop(): i = " + i + ", oldTop = " + oldTop);
		if(oldTop != null){
			removeView(oldTop);
			oldTop.didHide();
		}
	}

	/**
	 * After the top is removed, a count above 1 means a scene remains and is resumed with
	 * onReturn; otherwise only the container is left and the activity is finished.
	 */
	public void doPop(){
		pop();
		int i = getChildCount();
		if(i > 1) {
			Scene s = (Scene)getChildAt(i-1);
			s.setConfiguration();
			s.onReturn();
			setTop(s);
			if(s.eventName != null) Logger.inst.addEvent(s.eventName);
		} else {
			Activity activity = (Activity)_ctx;
			activity.finish();
		}
	}

	public void doSwap(final Scene s) {
		int removeIndex = -1;
		final Scene oldTop = willHideTop();
		// A seamless swap keeps the old scene attached for 50 ms after the new one is added, so
		// the screen never shows a gap between them.
		if((s != null) && s.wantsSeamlessTransition() && oldTop != null) {
			// Remove the old scene shortly after the new one is shown
			postDelayed(new Runnable() {
				public void run(){
					Log.i(LOG_ID, "%%% delayed swap scene cleanup: " + oldTop.toString());
					removeView(oldTop);
					oldTop.didHide();
				}
			}, 50);  // 50 ms
		} else {
			int i = getChildCount();
			if(i > 1){
				// This is the old top's index before the push; the new scene lands after it.
				// Example: a count of 3 gives index 2, the push makes the count 4, and
				// removeViewAt(2) drops the old scene, not the new one.
				removeIndex = i - 1;
			}
		}
		push(s);
		s.setConfiguration();
		setTop(s);
		// A seamless swap hides the old scene in its delayed cleanup instead.
		if(removeIndex >= 0) didHideTop(oldTop);
		if((s.eventName != null) && !s.noEventLogOnReplace) Logger.inst.addEvent(s.eventName);
		if(removeIndex >= 0) {
			removeViewAt(removeIndex);
		}
	}

	public void doReplace(Scene s){
		// Unlike the other transitions, replace logs the leave event itself and does not go
		// through willHideTop.
		if((_topScene != null) && (_topScene.eventNameLeave != null)) Logger.inst.addEvent(_topScene.eventNameLeave);
		if((s != null) && s.wantsSeamlessTransition()) {
			Scene child = null;
			// Scenes are handed to the new scene, which removes them once it is attached
			for (int i=getChildCount(); i>1; --i) {
				child = (Scene) getChildAt(i-1);
				child.willHide();
				s.removeScenesOnAttach.add(child);
			}
		} else {
			while(getChildCount() > 1){
				Scene child = (Scene)getChildAt(getChildCount()-1);
				child.willHide();
				removeViewAt(getChildCount()-1);
				child.didHide();
			}
		}
		if(s != null){
			push(s);
			s.setConfiguration();
			setTop(s);
			if((s.eventName != null) && !s.noEventLogOnReplace) Logger.inst.addEvent(s.eventName);
		}
		// When s is null this makes _topScene null, so drain leaves only the container and no top
		// scene.
		_topScene = s;
	}

	public void drain() {
		doReplace(null);
	}

	public void updateOptionsMenu(Menu menu) {
		_menu = menu;
		// A null menu is still stored, so later setTop calls skip menu work until a real menu is
		// passed in.
		if(_menu == null) return;
		_menu.clear();
		if(_topScene != null) {
			_topScene.loadOptionsMenu(menu);
		}
	}

	public boolean optionsMenuItemSelected(MenuItem menuItem) {
		if(_topScene != null) {
			_topScene.optionsMenuItemSelected(menuItem);
		}
		// Always reports the item as handled, even when there is no top scene.
		return true;
	}

	public void doBackKey() {
		// With a top scene the scene decides what back does; with none, back pops the stack.
		if(_topScene != null) {
			_topScene.onBackKey();
		} else {
			doPop();
		}
	}

	/**
	 * A top scene that was cleared while the window was hidden is shown again once it is visible.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if((visibility == VISIBLE) && (_topScene != null) && !_topScene.isActive()) {
			_topScene.setConfiguration();
			_topScene.didShow();
		}
	}

	public boolean onConfigChanged(Configuration newConfig) {
		if(_topScene != null) {
			return _topScene.onConfigChanged(newConfig);
		}
		return false;
	}

	/**
	 * Each element must itself be an array such as ["push", name, params]. One try covers the
	 * whole loop, so the first failing action stops all later ones and the error is only logged.
	 */
	public void doAction(JSONArray action){
		if (action == null) return;
		Log.i(LOG_ID, "doAction, array: " + action.toString());
		try {
			for(int i = 0; i < action.length(); i++){
				JSONArray arr = action.getJSONArray(i);
				doActionArray(arr);
			}
		} catch(Exception ex){
			Log.e(LOG_ID, ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Names starting with '.' call the bare push or pop, which add or remove the view but skip top
	 * tracking, configuration, menu refresh and event logging. Unknown names fall through to
	 * Config.doActionArray.
	 */
	public void doActionArray(JSONArray action) throws Exception {
		String name = action.getString(0);
		if(name.equals("push")) {
			doPush(targetScene(action));
		} else if(name.equals(".push")) {
            push(targetScene(action));
        } else if(name.equals("pop")) {
			doPop();
        } else if(name.equals(".pop")) {
            pop();
        } else if(name.equals("swap")) {
			doSwap(targetScene(action));
		} else if(name.equals("replace")) {
			doReplace(targetScene(action));
		} else if(name.equals("setprefs")) {
			doAction_setprefs(action);
		} else if(name.equals("rearm_watchdog")) {
			MiscHelper.rearmWatchdog(_activity);
        } else if(name.equals("rebuild")) {
            DemoActivity demo = DemoActivity._latestDemoActivity;
            if(demo != null && DemoActivity._latestActivity == _activity){
                // The optional second element defaults to false when it is absent.
                boolean initialInstall = action.optBoolean(1, false);
                demo.configChanged(initialInstall);
            }
		} else if(name.equals("vibrate")) {
			doAction_vibrate(action);
		} else if(name.equals("mkdir")) {
			doAction_mkdir(action);
		} else if(name.equals("rmdir")) {
			doAction_rmdir(action);
		} else if(name.equals("rm")) {
			doAction_rm(action);
		} else if(name.equals("cp")) {
			doAction_cp(action);
		} else {
			Config.doActionArray(action);
		}
	}
	
	/**
	 * Returns null for unknown keys.
	 */
	protected Object getStackVars(String key) {
		Object value = null;
		try {
			value = _stackVars.get(key);
		} catch(Exception ex) {
			;
		}
		return value;
	}
	
	private void doAction_setprefs(JSONArray action) throws Exception {
		// This opcode is for setting application prefs
		String prefskey = action.getString(1);
		Object value = action.opt(2);
		// Example: ["setprefs","+tmp",3] stores 3 under "+tmp" in memory only, while
		// ["setprefs","volume",3] writes an int preference.
		if(prefskey.startsWith("+")) {
			// Keys starting with '+' are set into the _stackVars store, allowing temporary, non-persistent storage of information
			_stackVars.put(prefskey, value);
			return;
		}
		SharedPreferences prefs = _activity.getPreferences(Activity.MODE_PRIVATE);
		
		SharedPreferences.Editor ed = prefs.edit();
		// A missing third element removes the key. Integer and Long are checked before Number so
		// that whole numbers keep their type, and other numbers such as 1.5 are stored as floats.
		// Any other type writes nothing, although commit still runs.
		if(value == null) {
			ed.remove(prefskey);
		} else if(value instanceof String) {
			ed.putString(prefskey, (String)value);
		} else if(value instanceof Integer) {
			ed.putInt(prefskey, (Integer)value);
		} else if(value instanceof Long) {
			ed.putLong(prefskey, (Long)value);
		} else if(value instanceof Boolean) {
			ed.putBoolean(prefskey, (Boolean)value);
		} else if(value instanceof Number) {
			ed.putFloat(prefskey, ((Number)value).floatValue());
		}
		ed.commit();
	}
	
	private void doAction_vibrate(JSONArray action) throws Exception {
		// This opcode vibrates for the given duration in milliseconds (default 500)
		long duration = action.optLong(1, 500);
		Vibrator vib = (Vibrator)_activity.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(duration);
	}
	
	private void doAction_mkdir(JSONArray action) throws Exception {
		// This opcode performs a "mkdir -p" for each specified path
		for(int i=1; i < action.length(); i++) {
			String path = action.getString(i);
			File pathFile = new File(path);
			pathFile.mkdirs();
		}
	}
	
	private void doAction_rmdir(JSONArray action) throws Exception {
		// This opcode removes all files within the specified directory
		for(int i=1; i < action.length(); i++) {
			String path = action.getString(i);
			File pathFile = new File(path);
			// Only the files returned by listFilesInDir are deleted; the directory itself is not
			// deleted by this loop.
			List<File> files = MiscHelper.listFilesInDir(pathFile);
			for(File f : files) {
				f.delete();
			}
		}
	}
	
	private void doAction_rm(JSONArray action) throws Exception {
		// This opcode removes files
		for(int i=1; i < action.length(); i++) {
			File f = new File(action.getString(i));
			f.delete();
		}
	}
	
	private void doAction_cp(JSONArray action) throws Exception {
		// This opcode copies files to a destination given as the last argument
		int n = action.length();
		String dest = action.getString(n-1);
		File destFile = new File(dest);
		Log.i(LOG_ID, "doAction_cp: destFile = " + destFile.getAbsolutePath());
		for(int i=1; i < n-1; i++) {
			File srcFile = new File(action.getString(i));
			Log.i(LOG_ID, "doAction_cp: srcFile = " + srcFile.getAbsolutePath());
			MiscHelper.copyFile(srcFile, destFile);
		}
	}

	/**
	 * Element 1 names the scene, and element 2 is an optional JSON object that is passed as null
	 * when it is absent or is not an object.
	 */
	private Scene targetScene(JSONArray action) throws Exception {
		return new Scene(_activity, this, action.getString(1), action.optJSONObject(2));
	}

	/**
	 * Answers previous_app/ queries from MiscHelper.getPreviousApp and gives null when no previous
	 * app is found or the subcommand is unknown. All other commands go to a new MiscHelper, and
	 * any exception yields null.
	 */
	@Override
	public Object eval(JSONArray arr) {
		Object result = null;
		try {
			String cmd = arr.optString(0);
			if(cmd.startsWith("previous_app/")) {
				if(cmd.equals("previous_app/package_name")) {
					ComponentName comp = MiscHelper.getPreviousApp(_activity);
					if(comp != null) {
						result = comp.getPackageName();
					}
				} else if(cmd.equals("previous_app/component_name")) {
					ComponentName comp = MiscHelper.getPreviousApp(_activity);
					if(comp != null) {
						result = comp.flattenToString();
					}
				}
			} else {
				result = new MiscHelper(_activity).eval(arr);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
