/*
 * Shows one screen of the app as an absolute-position layout built from a JSON scene definition,
 * and runs that definition's event actions. The first constructor looks up the definition in a
 * package container by trying names from most to least specific: intent, NFC payload, dock mode,
 * orientation, then the bare name. The second constructor takes the definition as given. build()
 * turns the "objects" entries into DAContent children and indexes them by id. The show and hide
 * callbacks build, clear or suspend the scene, and they start or stop the proximity sensor and
 * audio. Touch, fling, key, menu, configuration, sensor and timer events all feed action lists
 * into doAction. doActionArray handles scene-local actions itself and forwards any other name to
 * the SceneStack.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Environment;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.welvatro.lib.Eval;
import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own gesture listener, audio-focus listener and expression scope, so the detector,
 * the audio manager and Eval all call back into this instance.
 */
public class Scene
	extends AbsoluteLayout
	implements GestureDetector.OnGestureListener, AudioManager.OnAudioFocusChangeListener, Eval.EvalScope
{
	private static final String LOG_ID = "Scene";

	/**
	 * The scene definition read by nearly every method; the first constructor substitutes an empty
	 * object when no definition is found.
	 */
	private JSONObject mSceneDef;
	/**
	 * Overrides set at runtime by actions, read before mSceneDef; the only key written here is
	 * "orientation", by set_orientation.
	 */
	private JSONObject mSceneProps = new JSONObject();
	/**
	 * Callbacks posted through addTimerCallback, kept so that clearTimers can cancel them;
	 * runAfter posts are not recorded here.
	 */
	private ArrayList<Runnable> mTimers = new ArrayList<Runnable>();
	/**
	 * Object id to content, filled by build and emptied by clear; getObject resolves ids and
	 * "parent/child" paths against it.
	 */
	private HashMap<String,DAContent> mIdMap = new HashMap<String,DAContent>();
	public JSONObject args;
	public String eventName = null;
	public String eventNameLeave = null;
	/**
	 * Starts true so the first willShow or didShow builds the children; clear sets it back to
	 * true, and build sets it false.
	 */
	private boolean mNeedsRebuild = true;
	public boolean mActive = false;
	/**
	 * Created by build only when the definition has "ongesture"; while null, onTouchEvent falls
	 * through to the superclass.
	 */
	public GestureDetector gestureScanner;
	private Context mContext;
	private SceneStack mController;
	private PackageContainer packageContainer;
	/**
	 * Shared by play_audio and the shuffle playlist; reused through openAudioPlayer and released
	 * only in didHide.
	 */
	public MediaPlayer mp;
	SensorManager mSensorManager;
    Sensor mProximitySensor;
	MotionEventListener mMotionListener;
    SensorEventListener mProximityListener;
    /**
     * True only while audio focus obtained for shuffle playback is held, so onAudioFocusChange
     * abandons focus at most once.
     */
    public boolean hasAudioFocus;
	/**
	 * Remaining shuffle queue; playNextSong removes from the front, and stop_music sets it to null
	 * to end the chain.
	 */
	public List<File> songs;
	public boolean noEventLogOnReplace;

	/**
	 * Scenes that this scene's onAttachedToWindow removes from the controller 50 ms after this
	 * scene is attached.
	 */
	public ArrayList<Scene> removeScenesOnAttach = new ArrayList<Scene>();
	// scenes to remove when this scene becomes visible (not just attached)
	public ArrayList<Scene> removeScenesOnVisible= new ArrayList<Scene>();

	/**
	 * The name may be "container#scene", which picks the package container; a plain name uses the
	 * default container.
	 */
	public Scene(Context ctx, SceneStack ctlr, String name, JSONObject args)
	{
		super(ctx);
		mContext = ctx;
		mController = ctlr;
		this.args = args;

		// Example: "pkg#home" splits into container "pkg" and scene "home"; "home" alone gives a
		// single element and the default container.
		String names[] = name.split("#");

		if (names.length > 1) {
			packageContainer = PackageContainer.getContainer(names[0]); 
			name = names[1];
		}
		else {
			packageContainer = PackageContainer.getContainer();
		}

		packageContainer.getConfig();

		{
			// The container gets the whole ordered list of candidates, from the most specific
			// variant down to the bare name.
			ArrayList<String> screenNames = possibleScreenNames(ctx, name);

			mSceneDef = packageContainer.getSceneDefinition(screenNames);

			if (mSceneDef == null)
				mSceneDef = new JSONObject();
		}

		setLogEventNames(mSceneDef);
	}
	/**
	 * Uses the given definition directly and resolves no package container, so packageContainer
	 * stays null for scenes built this way.
	 */
	public Scene(Context ctx, SceneStack ctlr, JSONObject skin, JSONObject args)
	{
		super(ctx);
		mContext = ctx;
		mController = ctlr;
		mSceneDef = skin;
		this.args = args;

		Log.i(LOG_ID, "new scene: "+skin.toString());
		setLogEventNames(skin);
	}
	public boolean isActive() {
		return mActive;
	}
	/**
	 * Precedence runs container config (falling back to the global Config), then the scene's own
	 * flag, then any orientation string containing "unlock", which forces true. Example: an
	 * orientation of "l_unlock" gives true. When packageContainer is null the first step throws,
	 * the catch swallows it, and the value stays false.
	 */
	public boolean isOrientationUnlocked() {
		boolean orientationUnlocked = false;
		try { orientationUnlocked = packageContainer.getConfig().optBoolean("orientation_unlocked", Config.getBoolean("orientation_unlocked", false)); } catch (Exception e) {}
		try { orientationUnlocked = mSceneDef.optBoolean("orientation_unlocked", orientationUnlocked); } catch (Exception e) {}
		try { 
			if (mSceneProps.optString("orientation", mSceneDef.optString("orientation", "")).contains("unlock"))
				orientationUnlocked = true;
		}
		catch (Exception e) {}
		return orientationUnlocked;
	}
	/**
	 * args may be null; the resulting exception is swallowed and the answer is false.
	 */
	public boolean wantsSeamlessTransition() {
		boolean wantsSeamless = false;
		try { wantsSeamless = args.optBoolean("seamless_transition", false); } catch (Exception e) {}
		return wantsSeamless;
	}
	/**
	 * "logname" is either a string naming the enter event, or an array [enter, leave]. A
	 * one-element array sets eventName and then throws on index 1, so eventNameLeave stays null.
	 */
	private void setLogEventNames(JSONObject skin)
	{
		try {
			if (skin.has("logname")) {
				Object nameObj = skin.get("logname");
				if (nameObj instanceof String) {
					eventName = (String) nameObj;
				}
				else if (nameObj instanceof JSONArray) {
					JSONArray a = (JSONArray) nameObj;
					eventName = a.getString(0);
					eventNameLeave = a.getString(1);
				}
			}
		}
		catch (Exception e) {}
	}
	/**
	 * Yields one candidate per MIME-media record in an NDEF-discovered intent, shaped as
	 * root_nfc_mime=<type>_data=<payload>. Type and payload are decoded with the platform default
	 * charset. Any other intent action yields an empty list.
	 */
	private ArrayList<String> possibleScreenNamesNfc(String root, Intent intent) {
		ArrayList<String> arr = new ArrayList<String>();
        // Check to see if it was an NDEF discovery intent
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            // Get all messages in the intent
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (messages != null) {
                NdefMessage[] ndefMessages = new NdefMessage[messages.length];
                for (int i = 0; i < messages.length; i++) {
                	ndefMessages[i] = (NdefMessage) messages[i];
                    Log.i(LOG_ID, "NdefMessage: "+ndefMessages[i].toString());
                    NdefRecord[] records = ndefMessages[i].getRecords();
                    for (int j = 0; j < records.length; j++) {
                    	NdefRecord r = records[j];
                        int tnf = r.getTnf();
                    	if (NdefRecord.TNF_MIME_MEDIA == tnf) {
                    		arr.add(root+"_nfc_mime="+(new String(r.getType()))+"_data="+(new String(r.getPayload())));
                    	}
                    }
                }
            }
        }
        return arr;
	}
	/**
	 * Order is: the controller's updated intent (NFC, action plus data, action), then the
	 * activity's launch intent, dock mode, orientation, and last the bare root. Example for root
	 * "home" launched with action MAIN and no data, in portrait:
	 * home_intent=android.intent.action.MAIN_data=null, home_intent=android.intent.action.MAIN,
	 * home_or=p, home.
	 */
	private ArrayList<String> possibleScreenNames(Context ctx, String root) {
		ArrayList<String> arr = new ArrayList<String>();
		if (ctx instanceof Activity) {
			Activity activity = (Activity)ctx;
			if (mController.updatedIntent != null) {
				Intent i = mController.updatedIntent;
		        arr.addAll(possibleScreenNamesNfc(root, i));
		        try { arr.add(root+"_intent="+i.getAction()+"_data="+i.getDataString()); } catch (Exception e) {}
		        try { arr.add(root+"_intent="+i.getAction()); } catch (Exception e) {}
			}
	        arr.addAll(possibleScreenNamesNfc(root, activity.getIntent()));
	        try { arr.add(root+"_intent="+activity.getIntent().getAction()+"_data="+activity.getIntent().getDataString()); } catch (Exception e) {}
	        try { arr.add(root+"_intent="+activity.getIntent().getAction()); } catch (Exception e) {}
		}
		if (SystemConfig.dockMode != null) {
	        arr.add(root+"_dock="+SystemConfig.dockMode);
		}
		
        // Orientations other than portrait or landscape add no orientation candidate.
        int or = getCurrentOrientation();
        if (or == Configuration.ORIENTATION_PORTRAIT)
        	arr.add(root+"_or=p");
        else if (or == Configuration.ORIENTATION_LANDSCAPE)
        	arr.add(root+"_or=l");

        arr.add(root);
		Log.i(LOG_ID, "possibleScreenNames("+root+"): "+arr.toString());
		return arr;
	}
	/**
	 * Only cancels callbacks registered through addTimerCallback, then forgets them.
	 */
	public void clearTimers() {
		for (Runnable r : mTimers) {
			removeCallbacks(r);
		}
		mTimers.clear();
	}
	/**
	 * Tears the scene down so that a later build starts empty. WebViews are destroyed and media
	 * controllers hidden before the id map is dropped, because afterwards nothing here can reach
	 * those objects.
	 */
	public void clear() {
		clearTimers();  // stop timers
		try {
			removeAllViews();
		}
		catch (Exception e) {}
		Collection<DAContent> objects = mIdMap.values();  // enumerating the objects (not the keys)
		for (DAContent o : objects) {
			try {
				View v = o.getView();
				if (v != null && v instanceof WebView) {
					Log.i(LOG_ID, "********* clear(): destroying webview");
					((WebView)v).destroy();  // stop webview bg processing
				}
				if (o._mediaController != null)
					o._mediaController.hide();
			} 
			catch (Exception e) {}
		}
		// Leaves the scene marked for rebuild, so the next willShow or didShow recreates the
		// children.
		mIdMap.clear();  
		mNeedsRebuild = true;
	}
	public void build()
	{
		Log.i(LOG_ID, "Scene.build(): "+mSceneDef.toString());

		clear();
		// Set after clear(), which itself sets the flag back to true.
		mNeedsRebuild = false;

		try { 
			// The default is opaque black.
			setBackgroundColor(mSceneDef.optInt("bg_color", Color.BLACK));
		}
		catch (Exception e) {}

		if (mSceneDef.has("bg_img")) {
			try {
				// The path goes through PackageContainer; any decoding or lookup failure is logged
				// and the current background is kept.
				Bitmap bkg = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(mSceneDef.getString("bg_img")));
				Drawable bkgDrawable = new BitmapDrawable(bkg);
				setBackgroundDrawable(bkgDrawable);
			} catch (Exception e) {
				Log.i(LOG_ID, e.toString());
				e.printStackTrace();
			}
		}

		try
		{
			// Both "w" and "h" are required. Existing layout params are changed in place;
			// otherwise new absolute params are set at position 0,0.
			if (mSceneDef.has("w") && mSceneDef.has("h")) {
				ViewGroup.LayoutParams lp = getLayoutParams();
				if (lp != null) {
					lp.width = mSceneDef.optInt("w");
					lp.height = mSceneDef.optInt("h");
				}
				else setLayoutParams(new AbsoluteLayout.LayoutParams(mSceneDef.optInt("w"), mSceneDef.optInt("h"), 0, 0));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (mSceneDef.has("ongesture")) {
			gestureScanner = new GestureDetector(mContext, this);
		}

		if (mSceneDef.has("objects"))
		{
			try {
				JSONArray objects = mSceneDef.getJSONArray("objects");
				int i;
				// Views are added in definition order, so later objects are drawn above earlier
				// ones. Objects without an id are not indexed. An exception stops the loop, and
				// the remaining objects are skipped.
				for (i=0; i<objects.length(); i++)
				{
					JSONObject o = objects.getJSONObject(i);
					DAContent c = DAContent.create(mContext, mController, this, o);
					View v = c.getView();
					if (v != null) addView(v);
					String id = c.getId();
					if (id != null) {
						if (c != null)
							mIdMap.put(id, c);
					}
				}
			}
			catch (Exception e) {
				Log.i(LOG_ID, e.toString());
				e.printStackTrace();
			}
		}
	}
    /**
     * ontouch actions run for every motion event (down, each move and up), so a single gesture can
     * trigger them several times.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
    	onTouch();
        return gestureScanner != null ? gestureScanner.onTouchEvent(me) : super.onTouchEvent(me);
    }
	
	/**
	 * Returning true on down is what lets the detector go on tracking the gesture and later report
	 * flings.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	public void onTouch() {
		JSONObject o = mSceneDef.optJSONObject("ongesture");
		if (o != null) {
			JSONArray a = o.optJSONArray("ontouch");
			if (a != null) {
				doAction(a);
			}
		}
	}
    /**
     * A fling counts as directional only above 1000 px/s on its dominant axis. Example: vx=-1500,
     * vy=300 picks "swipe_left". Slower flings, or a missing directional entry, fall back to the
     * generic "swipe" list.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		JSONObject o = mSceneDef.optJSONObject("ongesture");
		if (o != null)
		{
			JSONArray a = null;
			float threshold = 1000.0f;
			float absX = Math.abs(velocityX);
			float absY = Math.abs(velocityY);
			if (absX > threshold || absY > threshold) {
				if (absX > absY) {
					a = o.optJSONArray(velocityX > 0 ? "swipe_right" : "swipe_left");
				}
				else {
					a = o.optJSONArray(velocityY > 0 ? "swipe_down" : "swipe_up");
				}
			}
			
			if (a == null)
				a = o.optJSONArray("swipe");
			if (a != null) {
				doAction(a);
			}
		}
        return true;
    }
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	/**
	 * Tries an exact id first, then splits at the first slash and asks the parent object for the
	 * rest. Example: "menu/item/3" looks up "menu" and then calls getObject("item/3") on it. An
	 * unknown parent throws inside the try, so the result is null.
	 */
	protected DAContent getObject(String idref) {
		DAContent o = mIdMap.get(idref);
		if (o == null) {
			try {
				String sp[] = idref.split("/", 2);
				if (sp.length == 2) {
					o = mIdMap.get(sp[0]);
					o = o.getObject(sp[1]);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return o;
	}
	/**
	 * Refs starting with "+" read the controller's stack variables; only Integer values count, and
	 * anything else gives 0. Other refs read the named object's int value, and a missing object
	 * makes this throw to the caller.
	 */
	protected int loadIntVarFromRefOrPrefs(String varRef) throws Exception
	{
		// load from stack or object
		int returnValue = 0;
		if (varRef.startsWith("+")) {
			Object x = mController.getStackVars(varRef);
			if (x != null && x instanceof Integer) {
				Log.i(LOG_ID, "stack prefs "+varRef+" = "+x.toString());
				returnValue = (Integer)x;
			}
		}
		else {
			DAContent target = getObject(varRef);
			returnValue = target.getIntVar();
		}
		return returnValue;
	}
	/**
	 * Mirrors loadIntVarFromRefOrPrefs: "+" refs are written into the controller's stack map, and
	 * other refs into the named object.
	 */
	protected void saveIntVarToRefOrPrefs(String varRef, Integer newValue) throws Exception
	{
		// save to stack or object
		if (varRef.startsWith("+")) {
			mController._stackVars.put(varRef, newValue);
		}
		else {
			DAContent target = getObject(varRef);
			target.setVar(newValue);
		}
	}
	public int getCurrentOrientation() {
		Configuration config = mContext.getResources().getConfiguration();
		return config.orientation;
	}

	/**
	 * When locked, this consults only the definition's orientation (default "p") and ignores any
	 * runtime override in mSceneProps.
	 */
	public boolean isLandscape() {
		if (isOrientationUnlocked()) 
			return getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE;
		return mSceneDef.optString("orientation", "p").startsWith("l");
	}
	/**
	 * The runtime override wins over the definition; the default is portrait.
	 */
	private String getSceneOrientation() {
		return mSceneProps.optString("orientation", mSceneDef.optString("orientation", "p"));
	}
	/**
	 * Strings starting with "p" give portrait; strings starting with "l" give landscape, or sensor
	 * landscape if they contain "sensor". Any other string leaves the activity's requested
	 * orientation unchanged. An unlocked scene always asks for full sensor rotation. The context
	 * must be an Activity.
	 */
	private void setOrientation() {
		if (!isOrientationUnlocked()) {
			int orientation = -1;
			String specificOrientation = getSceneOrientation();
			if (specificOrientation.startsWith("p")) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			else if (specificOrientation.startsWith("l")) {
				if (specificOrientation.contains("sensor")) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				}
				else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
			}

			if (orientation >= 0) {
				Log.i(LOG_ID, "****************@@@@@@@@@@@@@@@@@@@@@ requesting orientation: "+specificOrientation);
				((Activity)mContext).setRequestedOrientation(orientation);
			}
		}
		else {
			Log.i(LOG_ID, "** unlocking orientation");
			((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	public void setBrightness() {
		try {
			// optDouble returns NaN when "brightness" is absent, and NaN fails the range test
			// below, so the result is full brightness.
			double brightness = mSceneDef.optDouble("brightness");
			// Only values in [0, 1) are kept. Example: 0.3 stays 0.3, while -1, 1.0 or 7 become
			// 1.0.
			if (!(brightness >= 0 && brightness < 1.0)) {
				brightness = 1.0;
				Log.i(LOG_ID, "scene brightness = "+brightness);
			}
			setBrightness(brightness);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Clamps to MiscHelper's maximum and writes the window's screenBrightness. Example: a request
	 * of 1.0 with a maximum of 0.8 is applied as 0.8.
	 */
	public void setBrightness(double brightness) {
		try {
			double maximumBrightness = MiscHelper.getMaximumBrightness();
			if (brightness > maximumBrightness) {
				Log.i(LOG_ID, "clamping brightness: "+brightness+" --> "+maximumBrightness);
				brightness = maximumBrightness;
			}
	    	WindowManager.LayoutParams p = ((Activity)mContext).getWindow().getAttributes();
	    	p.screenBrightness = (float)brightness;
	        ((Activity)mContext).getWindow().setAttributes(p);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the scene's device settings: orientation, volume, fullscreen, navigation hiding,
	 * brightness, a watchdog re-arm and hiding the soft keyboard. Each step has its own guard, so
	 * one failing step does not stop the later ones.
	 */
	public void setConfiguration() {
		setOrientation();

		int volume = getVolume();
		// getVolume returns -1 to mean "leave the volume alone".
		if (volume >= 0) {
			SystemConfig.setVolume(mContext, volume);
		}

		try {
			final Window window = ((Activity)mContext).getWindow();
			// Fullscreen is the default; only an explicit false clears the flag.
			if (mSceneDef.optBoolean("fullscreen", true)) 
		        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (mSceneDef.optBoolean("hide_navigation", false)) {
			Log.i(LOG_ID, "** hide navigation **");
			try { setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN); } catch (Exception e) {}
		}
		
		setBrightness();

		try {
			MiscHelper.rearmWatchdog(mContext);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * type names a section such as "onevent", and event names a list inside it. The result is true
	 * whenever the list exists, even if its actions fail. A missing section throws, the exception
	 * is swallowed, and the result is false.
	 */
	public boolean dispatch(String type, String event)
	{
		Log.i(LOG_ID, "dispatch: "+type+" : "+event);
		boolean handled = false;
		try {
			JSONObject onevent = mSceneDef.getJSONObject(type);
			JSONArray a = onevent.optJSONArray(event);
			if (a != null) {
				handled = true;
				doAction(a);
			}
		}
		catch (Exception e) {}
		return handled;
	}
	public boolean dispatchEvent(String event)
	{
		return dispatch("onevent", event);
	}
	public void willHide() {
		willHide(false);
	}
	/**
	 * With safeToClear and a "suspend" list present, the suspend actions run instead of clear(),
	 * so children and timers survive. In every other case the scene is cleared. Either way it is
	 * marked inactive and the proximity listener is dropped.
	 */
	public void willHide(boolean safeToClear) {
		Log.i(LOG_ID, "------ willHide(): "+safeToClear+", #timers = "+mTimers.size());
		boolean handled = false;
		// dispatch "suspend" event to allow this scene to shutdown externals
		try {
			JSONObject onevent = mSceneDef.optJSONObject("onevent");
			JSONArray a2 = onevent != null ? onevent.optJSONArray("suspend") : null;
			if (safeToClear && a2 != null) {
				handled = true;
				doAction(a2);
			}
		}
		catch (Exception e) {}
		
		if (!handled) {
			clear();
		}
		
		mActive = false;
		stopSensors();
	}
	/**
	 * Removes views only when the scene was cleared, so a suspended scene keeps its children. Also
	 * releases the media player and abandons any held audio focus.
	 */
	public void didHide() {
		Log.i(LOG_ID, "------ didHide(): "+mTimers.size());

		mActive = false;
		if (mNeedsRebuild)
			removeAllViews();

		if (mp != null) {
			mp.stop();
			mp.reset();
			mp.release();
			mp = null;
		}
		onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // gives up the focus that shuffle playback took
	}
	public void willShow() {
		if (mNeedsRebuild)
			build();
	}
	/**
	 * Builds first if needed so orientation and sensors apply to a populated scene; mActive is set
	 * before startSensors.
	 */
	public void didShow() {
		if (mNeedsRebuild)
			build();
		setOrientation();
		mActive = true;
		startSensors();
	}
	/**
	 * Posts on this view's handler; register here rather than calling postDelayed directly, so
	 * that clear() can cancel it.
	 */
	public void addTimerCallback(Runnable cb, long delayMs) {
		mTimers.add(cb);
		postDelayed(cb, delayMs);
	}
	public void removeTimerCallback(Runnable cb) {
		try {
			removeCallbacks(cb);
			mTimers.remove(cb);
		}
		catch (Exception e) {}
	}
	/**
	 * Falls back to the global Config "volume", then to -1 meaning unchanged; with no definition
	 * it returns 0.
	 */
	public int getVolume() {
		return mSceneDef != null ? mSceneDef.optInt("volume", Config.getInt("volume", -1)) : 0;
	}
	@Override
	public void onAttachedToWindow() {
		Log.i(LOG_ID, "onAttachedToWindow(): "+this);
		super.onAttachedToWindow();
		
		// Each removal is deferred 50 ms. The list is cleared afterwards, so a scene is removed
		// only once even if this view is attached again.
		for (final Scene s : removeScenesOnAttach)
		{
			Log.i(LOG_ID, "removing scene: "+s.toString());
			postDelayed(new Runnable() {
				public void run() {
					Log.i(LOG_ID, "%%% delayed new scene cleanup: "+s.toString());
					mController.removeView(s);
					s.didHide();
				}
			}, 50);
		}
		removeScenesOnAttach.clear();
	}
	@Override
	public void onDetachedFromWindow() {
		Log.i(LOG_ID, "onDetachedFromWindow(): "+this);
		// Passes true, so a scene with "suspend" actions suspends instead of being cleared.
		willHide(true);
		mMotionListener = null;
		super.onDetachedFromWindow();
	}
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		// A hidden window calls willHide(false), which always clears, because suspend actions need
		// safeToClear.
		if (visibility != VISIBLE) {
			willHide();
		}
		super.onWindowVisibilityChanged(visibility);
	}
	/**
	 * Each item's id and order are its index in "options_menu"; optionsMenuItemSelected uses that
	 * id to find the entry again.
	 */
	public void loadOptionsMenu(Menu m) {
		try {
			JSONArray menu = mSceneDef.getJSONArray("options_menu");
			int i;
			for (i=0;i<menu.length();i++) {
				m.add(Menu.NONE, i, i, menu.getJSONObject(i).getString("title"));
			}
		}
		catch (Exception e) {}
	}
	/**
	 * Builds a fresh DAContent from the selected entry on each selection and runs its action; it
	 * is not added to the scene.
	 */
	public void optionsMenuItemSelected(MenuItem mi) {
		try {
			JSONArray onevent = mSceneDef.getJSONArray("options_menu");
			JSONObject o = onevent.getJSONObject(mi.getItemId());
			DAContent c = DAContent.create(mContext, mController, this, o);
			c.doAction();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Looks first for a list keyed by the new orientation constant, for example
	 * "orientation_changed_2" when switching to landscape, then for the generic
	 * "orientation_changed". Returns true only if a list ran.
	 */
	public boolean onConfigChanged(Configuration newConfig) {
		try {
			JSONObject onevent = mSceneDef.optJSONObject("onevent");
			if (onevent != null) {
				mContext.getResources().getConfiguration();
				String actionName = "orientation_changed_"+newConfig.orientation;
				Log.i(LOG_ID, "orientation changed: "+actionName);
				JSONArray a2 = onevent.optJSONArray(actionName);
				if (a2 == null) {
					a2 = onevent.optJSONArray("orientation_changed");
				}
				
				if (a2 != null) {
					Log.i(LOG_ID, "actions: "+a2.toString());
					doAction(a2);
					return true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Compares the resources' current configuration with the new one and acts only when
	 * orientation differs. A missing "onevent" section or list throws and is logged.
	 */
	public void __onConfigurationChanged(Configuration newConfig) {
		try {
			JSONObject gestures = mSceneDef.getJSONObject("onevent");
			JSONArray a2 = null;
			Configuration oldConfig = mContext.getResources().getConfiguration();
			if (oldConfig.orientation != newConfig.orientation) {
				Log.i(LOG_ID, "orientation changed: "+newConfig.orientation+"  <-- "+oldConfig.orientation);
				a2 = gestures.getJSONArray("orientation_changed");
			}			
			if (a2 != null) {
				doAction(a2);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A missing "back" list makes getJSONArray throw; handled stays false and the controller pops
	 * the scene. So "back" replaces the default pop only when defined.
	 */
	public void onBackKey() {
		boolean handled = false;
		try {
			JSONObject gestures = mSceneDef.optJSONObject("onevent");
			if (gestures != null) {
				JSONArray a2 = gestures.getJSONArray("back");
				if (a2 != null) {
					handled = true;
					doAction(a2);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!handled) {
			mController.doPop();
		}
	}

	/**
	 * Runs the scene's "return" actions if they are defined; a missing list throws and is logged,
	 * with no fallback.
	 */
	public void onReturn() {
		try {
			JSONObject gestures = mSceneDef.optJSONObject("onevent");
			if (gestures != null) {
				JSONArray a2 = gestures.getJSONArray("return");
				if (a2 != null) {
					doAction(a2);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects an array of action arrays, each shaped [name, args...]. The first entry that is not
	 * an array, or that throws, stops all remaining entries.
	 */
	public void doAction(JSONArray action)
	{
		if (action != null) {
			Log.i(LOG_ID, "doAction, array: "+action.toString());
			int i;
			try {
				for (i=0; i<action.length(); i++) {
					JSONArray action2 = action.getJSONArray(i);  
					doActionArray(action2);
				}
			}
			catch (Exception e) {
				Log.e(LOG_ID, e.toString());
				e.printStackTrace();
			}
		}
	}
	/**
	 * Dispatches on the action name; names not handled here go to the controller. Example:
	 * ["addvar", "+score", 5] adds 5 to the stack variable "+score".
	 */
	public void doActionArray(JSONArray action) throws Exception
	{
		String action_name = action.getString(0);
		if (action_name.equals("setBrightness")) {
			// Takes a percentage. Example: 40 sets 0.4; a missing or negative value restores the
			// scene's configured brightness.
			int b = action.optInt(1, -1);
			if (b >= 0)
				setBrightness(b/100.0);
			else
				setBrightness();
		}
		else if (action_name.equals("setvar")) {
			doAction_setvar(action);
		}
		else if (action_name.equals("xorvar")) {
			doAction_xorvar(action);
		}
		else if (action_name.equals("orvar")) {
			doAction_orvar(action);
		}
		else if (action_name.equals("andvar")) {
			doAction_andvar(action);
		}
		else if (action_name.equals("modvar")) {
			doAction_modvar(action);
		}
		else if (action_name.equals("addvar")) {
			doAction_addvar(action);
		}
		else if (action_name.equals("mulvar")) {
			doAction_mulvar(action);
		}
		else if (action_name.equals("setProps")) {
			doAction_setProps(action);
		}
		else if (action_name.equals("animateProps")) {
			doAction_animateProps(action);
		}
		else if (action_name.equals("htc_demoflo")) {
			doAction_htcDemoFlo(action);
		}
		else if (action_name.equals("tmo_http_ping")) {
			doAction_tmoHttpPing(action);
		}
		else if (action_name.equals("play_music_shuffle")) {
			doAction_playMusicShuffle(action);
		}
		else if (action_name.equals("play_audio")) {
			doAction_playAudio(action);
		}
		else if (action_name.equals("stop_music")) {
			doAction_stopMusic(action);
		}
		else if (action_name.equals("load_public_content")) {
			doAction_loadPublicContent(action);
		}
		else if (action_name.equals("runAfter")) {
			doAction_runAfter(action);
		}
		else if (action_name.equals("set_nfc_ndef_message")) {
			doAction_setNfcPresenceCallback(action);
		}
		else if (action_name.equals("set_block_screen_off_restart")) {
			doAction_setBlockScreenOffRestart(action);
		}
		else if (action_name.equals("set_screen_off_delay")) {
			doAction_setIdleRestartDelay(action);
		}
		else if (action_name.equals("set_orientation")) {
			doAction_setOrientation(action);
		}
		else {
			mController.doActionArray(action);
		}
	}
	/* drop all actionable methods into below this line ****************/
	private void doAction_setBlockScreenOffRestart(JSONArray action)
	{
		// A missing argument reads as false.
		boolean blockRestarts = action.optBoolean(1);
		IdleServiceImpl.setBlockScreenOffRestarts(mContext, blockRestarts);
	}
	private void doAction_setIdleRestartDelay(JSONArray action)
	{
		// The same delay, 0 when missing, goes both to SystemConfig and to DemoActivity's
		// override.
		SystemConfig.setBackground(mContext, action.optLong(1));
		DemoActivity.mOverrideIdleRestartDelay = action.optLong(1);
	}
	private void doAction_runAfter(JSONArray action) throws Exception
	{
		// The delay defaults to 1 ms. This post is not recorded in mTimers, so clear() does not
		// cancel it.
		final long delayMs = action.optLong(1, 1);
		final JSONArray action2 = action.getJSONArray(2);
		postDelayed(new Runnable() {
			public void run() {
				doAction(action2);
			}
		}, delayMs);		
	}
	/**
	 * Rate-limited broadcast, with the last send time kept in the activity's private preferences
	 * under a configurable key. The default rate is 86,400,000 ms, which is 24 h. Example: a send
	 * 10 h ago gives a delta of 36,000,000, so nothing is sent and the log shows 50,400 s
	 * remaining.
	 */
	private void doAction_htcDemoFlo(JSONArray action) throws Exception
	{		
		Activity a = (Activity)mContext;		
		SharedPreferences mPrefs = a.getPreferences(Context.MODE_PRIVATE);

		long rateMs = action.optLong(1, 1000*60*60*24);
		String htcProfileName = action.optString(2, "com.htc.DemoFLO");
		String prefsKey = action.optString(3, "htc_demoflo_last");
		String packageName = action.optString(4, "com.htc.demoflo");
		
		long delta = System.currentTimeMillis() - mPrefs.getLong(prefsKey, 0); 
		if (delta >= rateMs) {
			Log.i(LOG_ID, "=== invoking DemoFLO === "+htcProfileName);
			// The action is the profile name plus ".DATARESTORESTART", sent explicitly to the
			// component packageName + ".DFReceiver".
			Intent intent = new Intent(htcProfileName+".DATARESTORESTART");
			if (packageName != null) {
				intent.setComponent(new ComponentName(packageName, packageName+".DFReceiver"));
			}
			a.sendBroadcast(intent);
			SharedPreferences.Editor ed = mPrefs.edit();
			// The timestamp is stored only after a broadcast, so skipped calls never push the next
			// send further away.
			ed.putLong(prefsKey, System.currentTimeMillis());
			ed.commit();
		}
		else {
			Log.i(LOG_ID, "=== not invoking DemoFLO, t = "+((rateMs-delta)/1000));
		}		
	}
	private void doAction_loadPublicContent(JSONArray action) throws Exception
	{
		Activity a = (Activity)mContext;		
		a.getPreferences(Context.MODE_PRIVATE);
	
		// The URL is required and the rate defaults to 24 h; DemoActivity decides whether and when
		// to fetch.
		String url = action.getString(1);
		long rateMs = action.optLong(2, 1000*60*60*24);
		DemoActivity.checkPublicContent(a, url, rateMs);
	}
	/**
	 * The value must be a JSON object of properties; anything else throws ClassCastException,
	 * which aborts the rest of the action list.
	 */
	private void doAction_setProps(JSONArray action) throws Exception
	{
		String idref = action.getString(1);
		Object value = action.get(2);		
		DAContent target = getObject(idref);		
		if (target == null) {
			Log.i(LOG_ID, "doAction: idref = "+idref+", target NOT FOUND");
		}
		else {		
			Log.i(LOG_ID, "doAction: idref = "+idref+", target = "+target+" , value = "+value.toString());
			target.updateProps((JSONObject)value);
		}
	}
	/**
	 * Starts an animation only when the properties include "alpha" or "volume". The animator is
	 * stored on the target, replacing any previous one, and posted to the target's view after 250
	 * ms. The optional fourth element is passed along as the follow-up action.
	 */
	private void doAction_animateProps(JSONArray action) throws Exception
	{
		String idref = action.getString(1);
		Object value = action.get(2);
		JSONArray newaction = action.optJSONArray(3);
		DAContent target = getObject(idref);		
		if (target == null) {
			Log.i(LOG_ID, "doAction: idref = "+idref+", target NOT FOUND");
		}
		else {		
			Log.i(LOG_ID, "doAction: idref = "+idref+", target = "+target+" , value = "+value.toString());
			if (value instanceof JSONObject) {
				JSONObject j = (JSONObject)value;
				if (j.has("alpha") || j.has("volume")) {
					target.animator = target.newAnimator(j, newaction);
					target._view.postDelayed(target.animator, 250);
				}
			}
		}
	}
	/**
	 * The value is cast to Integer, so a non-integer throws and stops the remaining actions in the
	 * list.
	 */
	private void doAction_setvar(JSONArray action) throws Exception
	{
		String idref = action.getString(1);
		Object value = action.get(2);
		Log.i(LOG_ID, "doAction: idref = "+idref+" , value = "+value.toString());
		saveIntVarToRefOrPrefs(idref, (Integer)value);
	}
	/**
	 * Non-integer values are ignored. A missing target is caught and logged here, so later actions
	 * still run. Example: old 6, v 3 gives 6 ^ 3 = 5.
	 */
	private void doAction_xorvar(JSONArray action) throws Exception
	{
		String idref = action.getString(1);
		Object value = action.get(2);
		Log.i(LOG_ID, "doAction: idref = "+idref+" , value = "+value.toString());
		if (value instanceof Integer) {
			int v = (Integer)value;
			try {
				int old = loadIntVarFromRefOrPrefs(idref);
				Log.i(LOG_ID, "xor: "+(v)+" ^ "+(old)+" = "+(new Integer((v ^ old))));
				saveIntVarToRefOrPrefs(idref, new Integer(v ^ old));
			}
			catch (Exception e) {
				 Log.i(LOG_ID, "doAction: idref = "+idref+", target NOT FOUND");
			}
		}
	}
	/**
	 * Same pattern as xorvar. Example: 6 | 3 = 7.
	 */
	private void doAction_orvar(JSONArray action) throws Exception
	{
		String idref = action.getString(1);
		Object value = action.get(2);
		Log.i(LOG_ID, "doAction: idref = "+idref+" , value = "+value.toString());
		if (value instanceof Integer) {
			int v = (Integer)value;
			try {
				int old = loadIntVarFromRefOrPrefs(idref);
				Log.i(LOG_ID, "or: "+(v)+" | "+(old)+" = "+(new Integer((v | old))));
				saveIntVarToRefOrPrefs(idref, new Integer(v | old));
			}
			catch (Exception e) {
				 Log.i(LOG_ID, "doAction: idref = "+idref+", target NOT FOUND");
			}
		}
	}
	/**
	 * Same pattern as xorvar. Example: 6 & 3 = 2.
	 */
	private void doAction_andvar(JSONArray action) throws Exception
	{
		String idref = action.getString(1);
		Object value = action.get(2);
		Log.i(LOG_ID, "doAction: idref = "+idref+" , value = "+value.toString());
		if (value instanceof Integer) {
			int v = (Integer)value;
			try {
				int old = loadIntVarFromRefOrPrefs(idref);
				Log.i(LOG_ID, "and: "+(v)+" & "+(old)+" = "+(new Integer((v & old))));
				saveIntVarToRefOrPrefs(idref, new Integer(v & old));
			}
			catch (Exception e) {
				 Log.i(LOG_ID, "doAction: idref = "+idref+", target NOT FOUND");
			}
		}
	}
	/**
	 * Int arithmetic wraps on overflow, as in Java. Example: old 6 plus v 3 stores 9.
	 */
	private void doAction_addvar(JSONArray action) throws Exception
	{
		String idref = action.getString(1);
		Object value = action.get(2);
		Log.i(LOG_ID, "doAction: idref = "+idref+" , value = "+value.toString());
		if (value instanceof Integer) {
			int v = (Integer)value;
			try {
				int old = loadIntVarFromRefOrPrefs(idref);
				Log.i(LOG_ID, "add: "+(v)+" + "+(old)+" = "+(new Integer((v + old))));
				saveIntVarToRefOrPrefs(idref, new Integer(v + old));
			}
			catch (Exception e) {
				 Log.i(LOG_ID, "doAction: idref = "+idref+", target NOT FOUND");
			}
		}
	}
	/**
	 * Same pattern as addvar, with wrapping multiplication. Example: 6 * 3 stores 18.
	 */
	private void doAction_mulvar(JSONArray action) throws Exception
	{
		String idref = action.getString(1);
		Object value = action.get(2);
		Log.i(LOG_ID, "doAction: idref = "+idref+" , value = "+value.toString());
		if (value instanceof Integer) {
			int v = (Integer)value;
			try {
				int old = loadIntVarFromRefOrPrefs(idref);
				Log.i(LOG_ID, "add: "+(v)+" * "+(old)+" = "+(new Integer((v * old))));
				saveIntVarToRefOrPrefs(idref, new Integer(v * old));
			}
			catch (Exception e) {
				 Log.i(LOG_ID, "doAction: idref = "+idref+", target NOT FOUND");
			}
		}
	}
	/**
	 * The stored value is old % v, which takes the sign of old. Example: 7 % 3 = 1, and -7 % 3 =
	 * -1.
	 */
	private void doAction_modvar(JSONArray action) throws Exception
	{
		String idref = action.getString(1);
		Object value = action.get(2);
		Log.i(LOG_ID, "doAction: idref = "+idref+" , value = "+value.toString());
		if (value instanceof Integer) {
			int v = (Integer)value;
			try {
				int old = loadIntVarFromRefOrPrefs(idref);
				Log.i(LOG_ID, "mod: "+(old)+" % "+(v)+" = "+(new Integer((old % v))));
				saveIntVarToRefOrPrefs(idref, new Integer(old % v));
			}
			catch (Exception e) {
				 Log.i(LOG_ID, "doAction: idref = "+idref+", target NOT FOUND");
			}
		}
	}
	private void doAction_setOrientation(JSONArray action) throws Exception 
	{
		// Without a string the override is removed, so the definition's orientation applies again;
		// either way it is reapplied at once.
		String orientation = action.optString(1, null);
		if (orientation != null)
			mSceneProps.put("orientation", orientation);
		else mSceneProps.remove("orientation");
		setOrientation();
	}
	/**
	 * Fetches params.url in the background. The optional third and fourth elements name objects
	 * that receive the status code (-1 with no response) and the body ("" when absent). The writes
	 * happen on the UI thread, each with its own guard, so a failure on one variable does not
	 * block the other.
	 */
	private void doAction_tmoHttpPing(JSONArray action) throws Exception 
	{
		JSONObject params = action.getJSONObject(1);
		final String httpStatusCodeVar = action.optString(2, null);
		final String httpResultVar = action.optString(3, null);
		String url = params.getString("url");
		Log.i(LOG_ID, "HTTP PING: "+url);
		HTTPMisc.loadFromUrl(url, new HTTPMisc.Callback() {
			public void onHTTPMiscFetchComplete(String url, final HTTPMisc.Response resp) {
				Log.i(LOG_ID, "HTTP COMPLETE: "+url+", --> "+(resp != null ? resp.statusCode : "N/A"));
				if (httpStatusCodeVar != null || httpResultVar != null) {
					((Activity)mContext).runOnUiThread(new Runnable() {
						public void run() {
							try {
								DAContent target = getObject(httpStatusCodeVar);
								target.setVar(new Integer(resp != null ? resp.statusCode : -1));
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							try {
								DAContent target = getObject(httpResultVar);
								target.setVar(resp != null && resp.obj != null ? resp.obj : "");
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
	}
	/**
	 * Creates the player once for the music stream; later calls reset it to the idle state, so
	 * setDataSource can be called again.
	 */
	private void openAudioPlayer() {
		if (mp == null) {
			Log.i(LOG_ID, "new MediaPlayer()");
			mp = new MediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		else {
			mp.reset();
		}
	}
	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.i(LOG_ID, "onAudioFocusChange(): "+focusChange);
		// Any loss, including a transient one, abandons focus, so playback does not regain it
		// automatically.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (hasAudioFocus) {
					AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
					hasAudioFocus = false;
					am.abandonAudioFocus(this);
				}
				break;
			default:
				break;
		}
	}
	private void doAction_playMusicShuffle(JSONArray action) throws Exception
	{
		// The directory is relative to the public external storage root; only .mp3 files are
		// listed, and the list is shuffled into the queue.
		String dir = action.optString(1, "Music");  // presumably "Music" or "Music/YOUR_DIR"
		final JSONArray oncomplete = action.optJSONArray(2);
		AudioManager am;
		
		songs = MiscHelper.listFilesInDir(Environment.getExternalStoragePublicDirectory(dir), ".mp3");
		songs = MiscHelper.shuffle(songs);
		Log.i(LOG_ID, "**** music files: "+songs.toString());
		
		am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// Playback starts even when focus is not granted; hasAudioFocus only records whether there
		// is focus to give up later.
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
			hasAudioFocus = true;
		}		

		playNextSong(oncomplete);
	}
	/**
	 * Takes the next file from the front of the queue and prepares it asynchronously, starting
	 * playback once prepared. Both completion and error move on to the following file. An empty
	 * queue runs oncomplete once, and a null queue, set by stop_music, does nothing.
	 */
	private void playNextSong(final JSONArray oncomplete) throws Exception 
	{
		if (songs != null) {
			openAudioPlayer();
			if (!songs.isEmpty()) {
				File file = songs.remove(0);
				Log.i(LOG_ID, "*** music shuffle: next song = "+file.toString());
				if (Config.isDebugMode()) {
					Toast.makeText(mContext, "** shuffle: "+file.getName(), Toast.LENGTH_LONG).show();
				}
				mp.setDataSource(file.getAbsolutePath());
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						try {
							mp.reset();
							playNextSong(oncomplete);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						try {
							mp.reset();
							playNextSong(oncomplete);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
				mp.prepareAsync();
			}
			else {
				doAction(oncomplete);
			}
		}
	}
	/**
	 * Plays one resolved asset file. Its oncomplete list runs 2000 ms after playback ends. No
	 * error listener is set, so a failed file never triggers oncomplete.
	 */
	private void doAction_playAudio(JSONArray action) throws Exception
	{
		openAudioPlayer();
		String file = action.optString(1, null);
		final JSONArray oncomplete = action.optJSONArray(2);
		if (file != null) {
			file = PackageContainer.resolveAssetPath(file);
			mp.setDataSource(file);
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			final Scene scene = this;
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					try {
						mp.reset();
						if (oncomplete != null) {
							Runnable r = new Runnable() {
								public void run() {
									doAction(oncomplete);
								}
							};
							scene.postDelayed(r, 2000);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mp.prepareAsync();
		}
	}
	private void doAction_stopMusic(JSONArray action) throws Exception
	{
		// Nulling the queue makes any pending playNextSong do nothing, so the shuffle chain stops;
		// the player is reset but kept for reuse.
		songs = null;
		if (mp != null) {
			mp.stop();
			mp.reset();
		}
		onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // gives up the focus that shuffle playback took
	}
	/**
	 * Encodes the MIME type as US-ASCII and uses an empty record id, as NDEF MIME-media records
	 * expect.
	 */
	public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        NdefRecord mimeRecord = new NdefRecord(
                NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
        return mimeRecord;
    }
	/**
	 * With an enabled adapter and text, it registers a push-complete callback that runs onsuccess,
	 * plus a message builder for each push. Without text, only the completion callback is removed.
	 * With no adapter or a disabled one, onfailure runs only if text was given.
	 */
	private void doAction_setNfcPresenceCallback(JSONArray action) throws Exception
	{
		final String nfcText = action.optString(1, null);  // mime content
		final JSONArray onsuccess = action.optJSONArray(2);
		final JSONArray onfailure = action.optJSONArray(3);

        Activity a = (Activity)mContext;		
        NfcAdapter na = NfcAdapter.getDefaultAdapter(mContext);
        
        if (na != null && na.isEnabled())
        {
        	if (nfcText != null) {
        		na.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback() {
        			public void onNdefPushComplete(NfcEvent event) {
        				Log.i(LOG_ID, "NDEF PUSH COMPLETE");
        				doAction(onsuccess);
        			}
        		}, a);
        		
        		na.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
        			public NdefMessage createNdefMessage(NfcEvent event) {
        				return new NdefMessage(
        		                new NdefRecord[] {
        		                	createMimeRecord("application/com.welvatro.nfcdemo", nfcText.getBytes()),
        		                   NdefRecord.createApplicationRecord("com.welvatro.vzw.samsung.galaxys3")
        		                });
        			}
        		}, a);
			}
        	else {
        		Log.i(LOG_ID, "NDEF UNREGISTER");
        		na.setOnNdefPushCompleteCallback(null, a);
        	}
		}
		else {
			if (nfcText != null) {
				doAction(onfailure);
			}
		}
	}
	/**
	 * Registers a proximity listener only when "ongesture" has a "proximity" list. A reading below
	 * a quarter of the sensor's maximum range runs the actions on the UI thread. Example: maximum
	 * 5 with reading 0 gives 0 < 0.25 and triggers, while reading 5 gives 1.0 and does not. Every
	 * qualifying event triggers again.
	 */
	private void startSensors() {
		JSONObject gestures = mSceneDef.optJSONObject("ongesture");
		if (gestures != null) {
			try {
				if (gestures.has("proximity")) {
					final JSONArray actions = gestures.getJSONArray("proximity");
					mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		            mProximityListener = new SensorEventListener() {
						@Override
						public void onAccuracyChanged(Sensor sensor, int accuracy) {
						}
	
						@Override
						public void onSensorChanged(SensorEvent event) {
							if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
								float maximumRange = mProximitySensor.getMaximumRange();
								float currentDistance = event.values[0];
								if (currentDistance/maximumRange < 0.25) {
									Log.i(LOG_ID, "++ proximity: "+event.values[0]+"  /   "+maximumRange);
									((Activity)mContext).runOnUiThread(new Runnable() {
										public void run() {
											doAction(actions);
										}
									});
								}
								else {
									Log.i(LOG_ID, "-- proximity: "+event.values[0]+"  /   "+maximumRange);
								}
							}
						}
		           };
		           mSensorManager.registerListener(mProximityListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Called from willHide; mSensorManager is set whenever a listener exists, because startSensors
	 * assigns both together.
	 */
	private void stopSensors() {
		if (mProximityListener != null) {
			mSensorManager.unregisterListener(mProximityListener);
			mProximityListener = null;
		}
		
	}
	
	/**
	 * ["obj_value", id, prop] reads a property from a scene object, and every other expression
	 * goes to the controller. Any failure, such as an unknown id, is logged and the result is
	 * null.
	 */
	@Override
	public Object eval(JSONArray expr) {
		Object ret = null;
		try {
			if (expr.optString(0).equals("obj_value")) {
				String objectId = expr.optString(1);
				String property = expr.optString(2);
				DAContent obj = getObject(objectId);
				ret = obj.getVar(property);
			}
			else {
				ret = mController.eval(expr);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
