/*
 * Builds one on-screen element of a scripted scene from a JSON blueprint and runs the scripted
 * actions that the element triggers. Every construction path stores the activity, scene stack,
 * scene, blueprint and optional parent, then calls init, which picks an Android view by the
 * blueprint's "type", applies its properties through updateProps, sizes and places it with
 * makeLayout, and attaches touch, click, scroll, hover and media listeners. Groups and carousels
 * build child objects recursively and keep an id map of them; getObject searches that map, then
 * the parent chain, then the scene. Actions arrive as strings or as arrays of arrays; doAction
 * dispatches them, handles the local ones and passes the rest to the scene, but only while the
 * scene is active. The blueprint is mutable shared state: setVar writes its "var" key, and getVar,
 * getIntVar, loop selection and timers read it back later.
 */
package com.quatedor.devicealive.lib;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.welvatro.lib.Eval;
import com.htc.wrap.charm.android.app.HtcWrapNotification;
import com.samsung.spen.lib.input.SPenEventLibrary;
import com.samsung.spensdk.applistener.SPenHoverListener;
import com.quatedor.devicealive.lib.widgets.CMButton;
import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A content object is also the Runnable that the scene's timer fires for "timer" objects and
 * looping videos, and the evaluation scope that log_with_vars hands to Eval, whose calculations
 * are forwarded to the scene.
 */
public class DAContent implements Runnable, Eval.EvalScope
{
    public static final String LOG_ID = "DAContent";
    
    /**
     * The JSON blueprint; read by every builder and action handler, and written by setVar, which
     * stores the current value under "var".
     */
    protected JSONObject _obj;
    /**
     * Every construction path casts the given Context to Activity, so callers must pass an
     * Activity or construction fails with a ClassCastException.
     */
    protected Activity activity;
    /**
     * Natural size taken from a decoded bitmap, or 0 when there is none; init passes these to
     * makeLayout as the fallback width and height.
     */
    protected int _width, _height;
    /**
     * The element's main Android view; it stays null for "timer", "props" and "dialog" objects and
     * for a "text" object without a label.
     */
    protected View _view;
    protected View _widget;
    /**
     * Enclosing group or carousel object, or null at scene level; getObject climbs to it when an
     * id is not found locally, and radio buttons register with it.
     */
    protected DAContent _parent;
    /**
     * Only set for "dialog" objects; updateProps shows or hides it according to "visible".
     */
    protected AlertDialog _dialog;
    /**
     * Copy of the blueprint's "type", set before init branches, so it is set even for types init
     * does not recognise.
     */
    public String _type; 
    /**
     * Owning scene; every listener and action checks its isActive() first, so callbacks that fire
     * after the scene leaves the screen do nothing.
     */
    private Scene _scene;
    /**
     * Scene stack used for push, swap, replace and pop navigation, stack variables and the
     * JavaScript bridge's delayed posting.
     */
    private SceneStack _ctlr;
    /**
     * When true, a button click still updates its radio group but skips the button's "action".
     */
    private boolean _disabled;
    /**
     * True while the user drags a seek bar; updateProps then skips copying the linked video's
     * position into it, so the thumb is not moved under the finger.
     */
    protected boolean _seekBarTrackingTouch;
    /**
     * Children of a group or carousel keyed by their "id"; null for leaf elements. A later child
     * with a duplicate id replaces the earlier one.
     */
    private HashMap<String,DAContent> _idMap;
    /**
     * Created on first use; maps a radio group key to its members in the order they registered,
     * and that order is the position compared with the group's "default".
     */
    private HashMap<String,ArrayList<DAContent>> radioGroups;
    /**
     * Background kept for a "video" object so hiding it can cover the video surface again before
     * it is made GONE.
     */
    protected Drawable _bgDrawable;
    /**
     * Only created for "video_controls" objects; updateProps "show", "hide" and "toggle" act on
     * it.
     */
    public MediaController _mediaController;
    FadeAnimator animator;
    private String _webOrigin; // the start of the URLs that a web view's pages may lead to

    /**
     * May return null for the non-visual types listed on the view field.
     */
    public View getView() {
        return _view;
    }

    /**
     * Logs the whole blueprint on each call; returns null when the blueprint has no "id", and such
     * children are left out of the parent's id map.
     */
    public String getId()
    {
        Log.i(LOG_ID, "getId(" + this + ") = " + _obj.toString());
        return _obj.optString("id", null);
    }
    
    /**
     * Sets the object that getObject falls back to and that owns any radio groups this object
     * joins.
     */
    protected void setParent(DAContent p) {
    	_parent = p;
    }

    /**
     * Only affects the button click handler; other listeners do not check this flag.
     */
    protected void setDisabled(boolean d)
    {
        _disabled = d;
    }
    
    /**
     * If there is a "radio_groups" subobject on the object:
     * - Add the object to the group corresponding to the specified key (making the group if necessary)
     * - Determine if the object should be selected by default, and return that value
     */
    protected boolean addObjectToRadioGroup(String key, DAContent obj)
    {
        // Stays false unless the new member's position matches the group's default, so buttons
        // outside any described group start unchecked.
        boolean selected = false;
        try {
            // Groups are described on the parent, e.g. {"radio_groups": {"g1": {"default": 2}}}; a
            // key missing from that description adds nothing.
            JSONObject desc = _obj.optJSONObject("radio_groups");
            if ((desc != null) && (desc.has(key))) {
                if (radioGroups == null) {
                    radioGroups = new HashMap<String,ArrayList<DAContent>>();
                }
                ArrayList<DAContent> group = radioGroups.get(key);
                if (group == null) {
                    group = new ArrayList<DAContent>();
                    radioGroups.put(key, group);
                }
                // Position is the index the new member receives; with two members already in group
                // g1 the third gets position 2 and is selected when the default is 2.
                int position = group.size();
                group.add(obj);
                // optInt returns 0 when "default" is absent, so the first member registered
                // becomes selected; if the entry is not an object the null dereference is caught
                // and false is returned, though the member has already been added.
                int defaultPosition = desc.optJSONObject(key).optInt("default");
                if (defaultPosition == position) {
                    selected = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The caller applies this result with setChecked on the new radio button.
        return selected;
    }
    
/**
 * Unchecks every radio button in the group; the click handler then checks the clicked one, so
 * exactly one stays checked. If no group exists for the key the resulting exception is caught and
 * nothing happens.
 */
protected void clearRadioGroup(String key)
{
    try {
        // Group members are registered in the order their buttons were built by buildGroup.
        ArrayList<DAContent> group = radioGroups.get(key);
        for (DAContent obj: group) {
            if (obj._view instanceof RadioButton) {
                ((RadioButton)obj._view).setChecked(false);
            }
        }
    } catch (Exception ex) {
    }
}

    /**
     * Reads a coordinate or size: values from -0.5 to 1.5 inclusive are fractions of baseSize,
     * anything else is taken as whole pixels. With baseSize 1280, 0.5 gives 640 and 300 gives 300;
     * note that 1 means the full size, not one pixel.
     */
    private int value(final String vName, final JSONObject obj, final int baseSize)
    {
        // A missing key yields NaN, which fails both range tests, so optInt in the else branch
        // returns 0.
        double v = obj.optDouble(vName);
        if ((v != Double.NaN) && (v <= 1.5) && (v >= -0.5)) {
            // The cast truncates toward zero, so -0.25 with baseSize 1000 gives -250 and 0.3333
            // with 1000 gives 333.
            return (int)(v * baseSize);
        } else {
            return obj.optInt(vName);
        }
    }

    /**
     * Computes AbsoluteLayout parameters from "x", "y", "w", "h" and "align" against the scene's
     * size. The size comes from the display, adjusted for rotation and the scene's orientation, or
     * from the scene's own layout params when those are positive.
     */
    private ViewGroup.LayoutParams makeLayout(final JSONObject obj, int supportedWidth, int supportedHeight)
    {
        // The scene's layout params, when both dimensions are positive, override the
        // display-derived size below.
        ViewGroup.LayoutParams layoutParams = _scene.getLayoutParams();
        boolean deviceLandscape = false;
        int width;
        int height;
        
        // Display size and rotation are read fresh on each call, so a relayout after rotation uses
        // the current values.
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        // A 90 or 270 degree rotation means the device is currently turned from its natural
        // orientation.
        if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
            deviceLandscape = true;
        }
        int requestedOrientation = activity.getRequestedOrientation();
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
        }
         // Config flag telling whether the display's natural orientation is landscape.
         boolean nativeLandscape = Config.getBoolean("native_landscape");

        // This size is the _raw_ size, taking into account rotation etc. but NOT taking into account
        // the native handedness and such of the display device; thus I need to account for it.
        if (deviceLandscape) {
            // Undoes the rotation so width and height are in natural orientation; e.g. a
            // natural-portrait 800x1280 screen turned 90 degrees reports 1280 wide, and this gives
            // back 800x1280.
            width = display.getHeight();
            height = display.getWidth();
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }

        boolean sceneSupportsLandscape = _scene.isLandscape();

        // Swaps again when the scene's orientation differs from the natural one; continuing the
        // example, a landscape scene on a natural-portrait display ends up with 1280x800.
        if (sceneSupportsLandscape != nativeLandscape) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // Both dimensions must be positive; a scene reporting 0 or a match/wrap constant keeps the
        // display-derived size.
        if ((layoutParams != null) && (layoutParams.width > 0) && (layoutParams.height > 0)) {
            width = layoutParams.width;
            height = layoutParams.height;
        }

        // "align" defaults to top-left
        String align = obj.optString("align", "");

        // X, Y
        int x = value("x", obj, width);
        // Fractions for x and w are taken of the width, and fractions for y and h of the height.
        int y = value("y", obj, height);
        
        // Width, Height
        if (obj.has("w")) {
            // An explicit "w" wins; otherwise the caller's natural size is used, and when that is
            // 0 the element spans the full width.
            supportedWidth = value("w", obj, width);
        } else if (supportedWidth == 0) {
            supportedWidth = width;
        }
        if (obj.has("h")) {
            // Same rule for the height: explicit "h", else the natural size, else the full height.
            supportedHeight = value("h", obj, height);
        } else if (supportedHeight == 0) {
            supportedHeight = height;
        }

        // xx and yy become the top-left corner; "align" says which point of the box x and y name.
        int xx = x;
        int yy = y;

        // Convert absolute X,Y coordinate (for top left corner of view)
        // to coordinate required for the actual configuration (dictated by the "align" property).
        
        // If left & top, we're done. Otherwise we must adjust xx, yy for them.
        if ((align.equals("")) || align.contains("left")) {
        }
        else if (align.contains("right")) {
            // For right alignment x names the right edge, so x 1000 with width 200 places the left
            // edge at 800.
            xx = x - supportedWidth;
        } else {
            // Any align text naming neither left nor right, such as "center", centres
            // horizontally: x 640 with width 200 gives 540. "left" is tested first, so "left
            // right" counts as left.
            xx = x - supportedWidth/2;
        }
        
        // If left & top, we're done. Otherwise we must adjust xx, yy for them.
        if ((align.equals("")) || align.contains("top")) {
        }
        else if (align.contains("bottom")) {
            // For bottom alignment y names the bottom edge, so y 700 with height 100 gives a top
            // of 600.
            yy = y - supportedHeight;
        } else {
            // Any other align text centres vertically around y; "top" is tested first.
            yy = y - supportedHeight/2;
        }
        
        // X, Y
        return new AbsoluteLayout.LayoutParams(supportedWidth, supportedHeight, 
                                                xx, yy);
    }
    
    /**
     * Pivot given as fractions of the current size; before the view has been laid out its size is
     * 0, so any fraction yields a pivot of 0.
     */
    void setPivot(float scaleX, float scaleY) {
        // Pivot is in view-local pixels, so 0.5 on a 300 pixel wide view gives 150.
        _view.setPivotX(_view.getWidth() * scaleX);
        _view.setPivotY(_view.getHeight() * scaleY);
    }
    
    /**
     * Uses the same keywords as align: empty or "left"/"top" pins to the edge at 0,
     * "right"/"bottom" to the far edge, anything else to the middle.
     */
    void setPivot(String pivot) {
        if ((pivot.equals("")) || pivot.contains("left")) {
            _view.setPivotX(0.0f);
        }
        else if (pivot.contains("right")) {
            _view.setPivotX(_view.getWidth());
        } else {
            _view.setPivotX(_view.getWidth() / 2.0f);
        }

        if ((pivot.equals("")) || pivot.contains("top")) {
            _view.setPivotY(0.0f);
        }
        else if (pivot.contains("bottom")) {
            _view.setPivotY(_view.getHeight());
        } else {
            _view.setPivotY(_view.getHeight() / 2.0f);
        }
    }
    
    /**
     * Applies one scheduled "transitions" entry: "invisible" wins when present, and otherwise
     * "visible" false makes the view GONE, freeing its space, while INVISIBLE keeps the space.
     */
    void modifyState(final View v, final JSONObject trans)
    {
        if (trans.has("invisible")) {
            // A missing "invisible" value cannot reach here; a non-boolean value falls back to
            // true and hides the view.
            v.setVisibility(trans.optBoolean("invisible", true) ? View.INVISIBLE : View.VISIBLE);
        } else {
            // With neither key present the view becomes visible.
            v.setVisibility(trans.optBoolean("visible", true) ? View.VISIBLE : View.GONE);
        }
    }
    
	/**
	 * Constructor - only makes a new skeleton for later initialization - by 
	 * setting the instance variables, 
	 * 
	 */
	public DAContent() {
	}

	/**
	 * Constructor
	 * 
	 * - instantiates the DAContent from a JSONObject blueprint
	 */
	public DAContent(final Context context, final SceneStack ctlr, final Scene scene, final JSONObject obj) {
		// Every construction path sets these same five fields before init, since init reads all of
		// them.
		activity = (Activity)context;
		_ctlr = ctlr;
		_scene = scene;
		_obj = obj;
        // init builds the view immediately, so the object is complete when the constructor
        // returns.
        init();
	}

	/**
	 * Used by buildGroup and the carousel; the parent is set before init so a radio button can
	 * register with its parent's groups during init.
	 */
	public DAContent(final Context context, final SceneStack ctlr, final Scene scene, final DAContent parent, final JSONObject obj) {
		activity = (Activity)context;
		_ctlr = ctlr;
		_scene = scene;
		_obj = obj;
		// Setting the parent first also lets getObject during init (e.g. a "video_controls"
		// target) climb to siblings.
		_parent = parent;
        init();
	}

	/**
	 * Reinitialises an existing object in place with a parent; the parent is stored first for the
	 * same reason as in the constructor.
	 */
	protected void init(final Context context, final SceneStack ctlr, final Scene scene, final DAContent parent, final JSONObject obj) {
		_parent = parent;
        init(context, ctlr, scene, obj);
	}
	
    /**
     * Reinitialises an existing object in place; init replaces the view and resets the natural
     * size.
     */
    protected void init(final Context context, final SceneStack ctlr, final Scene scene, final JSONObject obj) {
    	activity = (Activity)context;
        _ctlr = ctlr;
        _scene = scene;
        _obj = obj;
        init();
    }

	/**
	 * Factory that picks the class by type: "button" blueprints become CMButton, everything else a
	 * plain DAContent. The no-argument constructor does nothing, so the fields are assigned
	 * directly before init.
	 */
	public static DAContent create(final Context context, final SceneStack ctlr, final Scene scene, final DAContent parent, final JSONObject obj) {
		DAContent content = null;
		// Only the exact type "button" selects the subclass; "xxbutton" and other types use the
		// base class.
		if (obj.optString("type", "").equals("button")) {
			content = new CMButton();
		} else {
			content = new DAContent();
		}
        content.activity = (Activity)context;
        content._ctlr = ctlr;
        content._scene = scene;
        content._obj = obj;
        content._parent = parent;
        content.init();
		return content;
	}
	
    public static DAContent create(final Context context, final SceneStack ctlr, final Scene scene, final JSONObject obj) {
        // Scene-level objects have no parent, so their id lookups go straight from their own map
        // to the scene.
        return create(context, ctlr, scene, null, obj);
    }
    
	/**
	 * Init
	 * 
	 * - instantiates the DAContent from a JSONObject blueprint
	 */
	private void init() {
		// Local copies keep the branches below short; they refer to the same objects as the
		// fields.
		final JSONObject obj = _obj;
		final Context context = activity;
		final SceneStack ctlr = _ctlr;
		Bitmap bitmap = null;

	    // Natural size is reset so an object reinitialised with a blueprint without images does
	    // not keep an old bitmap's size.
	    _width = 0;
	    _height = 0;
	    
		// The type decides which branch builds the view; an unrecognised type returns at the end
		// of this chain without building anything or applying properties.
		String type = _type = obj.optString("type", "");

		// Plain Button whose background is the image, with a pressed variant when "img_pressed" is
		// given; no label is set.
		if (type.equals("xxbutton")) {
		    Button v = new Button(context);
		    
		    try {

		        // "img_normal" falls back to "img"; when neither is present the button gets no
		        // background at all.
		        String normal = obj.optString("img_normal", obj.optString("img", null));
		        String pressed = obj.optString("img_pressed", null);


		        if (normal != null) {
	                // decodeFile returns null for a missing or unreadable file, leaving the
	                // default background and a natural size of 0.
	                bitmap = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normal));

	                if (bitmap != null) {
	        		    if (pressed != null) {
	        		        
	        		        // StateListDrawable uses the first entry whose states match, so the
	        		        // pressed entry comes first and the not-pressed entry covers all other
	        		        // states.
	        		        StateListDrawable ss = new StateListDrawable();
	        		        ss.addState(new int[] {android.R.attr.state_pressed},
	        		                new BitmapDrawable(BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(pressed))));
	        		        ss.addState(new int[] {-android.R.attr.state_pressed},
	        		                new BitmapDrawable(bitmap));
	        		        v.setBackgroundDrawable(ss);
	        		    } else {
	        		        v.setBackgroundDrawable(new BitmapDrawable(bitmap));
	        		    }

	        		    // The normal image's size is the natural size, so the pressed image should
	        		    // have the same dimensions to avoid a jump in layout.
	        		    _width = bitmap.getWidth();
	        		    _height = bitmap.getHeight();
	        		}
		        } else {
                    // Clearing both colour and drawable leaves the button with no visible
                    // background.
                    v.setBackgroundColor(0);
                    v.setBackgroundDrawable(null);
		        }
		        
	            _view = v;
		        
		    } catch (Exception ex) {
		        ex.printStackTrace();
		    }
		    
		/*
		 * button widget
		 */
		} else if (type.equals("button")) {
		    // A "button" becomes one of three widgets: a text Button when "label" is present, a
		    // RadioButton when "radio_group" is present, otherwise an ImageButton. Label wins when
		    // both keys are set.
		    Resources res = activity.getResources();
            try {
                
                String label = obj.optString("label", null);
                String radio = obj.optString("radio_group", null);
                if (label != null) {
                    Button v = new Button(context);
                    v.setText(label);
                    // setTextSize with a float uses scaled pixels; the default is 24.
                    double font_size = obj.optDouble("font_size", 24);
                    v.setTextSize((float)font_size);
                    // Colours are packed ARGB integers in the blueprint; a background of 0 is
                    // fully transparent.
                    v.setTextColor(obj.optInt("font_color", Color.BLACK));
                    v.setBackgroundColor(obj.optInt("bg_color", 0));

                    String normal = obj.optString("img_normal", obj.optString("img", null));
                    if (normal != null) {
                        bitmap = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normal));
                        if (bitmap != null) {
                            // An image replaces the background colour, and its size becomes the
                            // natural size used for layout.
                            v.setBackgroundDrawable(new BitmapDrawable(res, bitmap));
                            _width = bitmap.getWidth();
                            _height = bitmap.getHeight();
                        }
                    }

                    _view = v;
                    
                } else if (radio != null) {

                    // Radio images go into the button drawable, the check indicator, rather than
                    // the background.
                    RadioButton v = new RadioButton(context);
                    v.setBackgroundColor(0);
                    
                    String normal = obj.optString("img_normal", obj.optString("img", null));
                    String pressed = obj.optString("img_selected", null);
                    
                    if (normal != null) {
                        
                        bitmap = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normal));
                        // The "img_selected" image is optional; without it the button shows the
                        // same image whether checked or not.
                        Bitmap bitmap2 = pressed != null ? BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(pressed)) : null;

                        if (bitmap != null) {
                            if (bitmap2 != null) {
                                StateListDrawable ss = new StateListDrawable();
                                // Checked state first, for the same first-match reason as the
                                // pressed state list.
                                ss.addState(new int[] {android.R.attr.state_checked},
                                                        new BitmapDrawable(res, bitmap2));
                                ss.addState(new int[] {-android.R.attr.state_checked},
                                                new BitmapDrawable(res, bitmap));
                                v.setButtonDrawable(ss);

                            } else {
                                BitmapDrawable bmd = new BitmapDrawable(res, bitmap);
                                v.setButtonDrawable(bmd);
                            }
                            _width = bitmap.getWidth();
                            _height = bitmap.getHeight();
                        }
                    } else {
                        v.setBackgroundColor(0);
                        v.setBackgroundDrawable(null);
                    }
                    // Scale settings only act on ImageView subclasses, so for a RadioButton this
                    // call does nothing.
                    setScaleType(v, obj);
                    // Registration needs the parent because the group description lives on the
                    // parent; a radio button at scene level never joins a group and starts
                    // unchecked.
                    if ((_parent != null) && (radio != null)) {
                        // Passes this object so clearRadioGroup can later reach its view; position
                        // is decided by creation order among siblings.
                        boolean selected = _parent.addObjectToRadioGroup(radio, this);
                        Log.i(LOG_ID, "selected = " + selected);
                        v.setChecked(selected);
                    }
                    
                    _view = v;
                    
                } else {

                    // Image-only button: the images are the foreground drawable, so scale type
                    // applies to them.
                    ImageButton v = new ImageButton(context);
                    
                    String normal = obj.optString("img_normal", obj.optString("img", null));
                    String pressed = obj.optString("img_pressed", null);
                    if (normal != null) {
                        bitmap = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normal));
                        Bitmap bitmap2 = pressed != null ? BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(pressed)) : null;
                        if (bitmap != null) {
                            if (bitmap2 != null) {
                                StateListDrawable ss = new StateListDrawable();
                                ss.addState(new int[] {android.R.attr.state_pressed},
                                                        new BitmapDrawable(res, bitmap2));
                                ss.addState(new int[] {-android.R.attr.state_pressed},
                                                new BitmapDrawable(res, bitmap));
                                v.setImageDrawable(ss);

                            } else {
                                BitmapDrawable bmd = new BitmapDrawable(res, bitmap);
                                v.setImageDrawable(bmd);
                            }
                            _width = bitmap.getWidth();
                            _height = bitmap.getHeight();
                            // Background cleared only when an image loaded, so a failed load still
                            // shows the platform's default button look.
                            v.setBackgroundColor(0);
                        }
                    } else {
                        v.setBackgroundColor(0);
                        v.setBackgroundDrawable(null);
                    }

                    // Without "w" and "h" the scale defaults to "none", which keeps ImageView's
                    // default scaling.
                    setScaleType(v, obj);
                    
                    _view = v;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
		    
            
        /*
		 * image widget
		 */
		} else if (type.equals("image")) {
		    // The bitmap is not loaded here; updateProps, called at the end of init, loads "file"
		    // and sets the natural size.
		    ImageView v = new ImageView(context);
            try {

                // Default background 0 keeps the area around the image transparent.
                v.setBackgroundColor(obj.optInt("bg_color", 0));
            
                setScaleType(v, obj);

                _view = v;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
		    
        /*
         * web view
         */
        } else if (type.equals("webview")) {
            // Web content panel whose pages can run actions through the bridge; navigation is
            // limited by DAWebViewClient against the origin recorded when updateProps loads "url"
            // or "file".
            WebView v = new WebView(context);

            Log.i(LOG_ID, "adding webview...");

            // Clearing with true also removes files stored on disk, so the page is fetched again.
            if (obj.optBoolean("clear_cache")) {
                v.clearCache(true);
            }
            // JavaScript is enabled unless the blueprint sets "javascript_enabled" to false; the
            // bridge below is useful only with it on.
            v.getSettings().setJavaScriptEnabled(obj.optBoolean("javascript_enabled", true));
            v.setWebViewClient(new DAWebViewClient());
            v.setWebChromeClient(new DAWebChromeClient());
            // Pages see the bridge object under the global name "_bridge_"; only its
            // @JavascriptInterface methods are callable from script.
            v.addJavascriptInterface(new JavaScriptBridge(this), "_bridge_");

            v.getSettings().setBuiltInZoomControls(obj.optBoolean("zoom_controls", false));
            // A scale of 0, the default, leaves WebView's own default scale.
            v.setInitialScale(obj.optInt("initial_scale", 0));
            
            _view = v;
            
        /*
         * text widget
         */
        } else if (type.equals("text")) {
            // Text is created only when "label" is present; otherwise no view is built and init
            // only applies properties.
            Resources res = activity.getResources();
            try {
                String label = obj.optString("label", null);
                if (label != null) {
                    TextView v = new TextView(context);
                    v.setText(label);
                    // Same font, colour and background handling as the labelled button.
                    double font_size = obj.optDouble("font_size", 24);
                    v.setTextSize((float)font_size);
                    v.setTextColor(obj.optInt("font_color", Color.BLACK));
                    v.setBackgroundColor(obj.optInt("bg_color", 0));

                    String normal = obj.optString("img_normal", obj.optString("img", null));
                    if (normal != null) {
                        bitmap = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normal));
                        if (bitmap != null) {
                            // An image behind the text also sets the natural size, so layout uses
                            // the image size rather than the text size.
                            v.setBackgroundDrawable(new BitmapDrawable(res, bitmap));
                            _width = bitmap.getWidth();
                            _height = bitmap.getHeight();
                        }
                    }

                    _view = v;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
		    
            /*
		 * entry field
		 */
		} else if (type.equals("entry")) {
            // Single-line text entry; its current text is what getVar returns for "entry" objects.
            Resources res = activity.getResources();
            try {
                
                EditText v = new EditText(context);
                String hint = obj.optString("hint", null);
                if (hint != null) {
                    v.setHint(hint);
                }
                // Single-line mode keeps the field to one line of text.
                v.setSingleLine(true);
                double font_size = obj.optDouble("font_size", 24);
                v.setTextSize((float)font_size);
                v.setTextColor(obj.optInt("font_color", Color.BLACK));
                v.setBackgroundColor(obj.optInt("bg_color", 0));

                String normal = obj.optString("img_normal", obj.optString("img", null));
                if (normal != null) {
                    bitmap = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normal));
                    if (bitmap != null) {
                        v.setBackgroundDrawable(new BitmapDrawable(res, bitmap));
                        _width = bitmap.getWidth();
                        _height = bitmap.getHeight();
                    }
                }

                _view = v;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            /*
		 * seekbar field
		 */
		} else if (type.equals("seekbar")) {
            Resources res = activity.getResources();
            try {
                // A seek bar that runs "onchanged" on user drags; when given a "link" to a video
                // in updateProps it mirrors the video's duration and position.
                SeekBar v = new SeekBar(context);
                
                try {
                    // "thumb_img" is decoded the same way as other images; a decode failure gives
                    // a drawable with no bitmap.
                    if (obj.has("thumb_img")) {
                        v.setThumb(new BitmapDrawable(res, 
                                BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(obj.getString("thumb_img")))));
                    }
                    if (obj.has("track_color")) {
                        // MULTIPLY tints the existing progress drawable with the given colour
                        // instead of replacing it.
                        v.getProgressDrawable().setColorFilter(obj.optInt("track_color"), PorterDuff.Mode.MULTIPLY);
                    }

                } catch (Exception sex) {
                    // Styling failures are confined to this inner catch, so the seek bar is still
                    // created and wired.
                    sex.printStackTrace();
                }
                
                v.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user-made changes run "onchanged"; progress set by updateProps from a
                    // linked video has fromUser false, so mirroring the video does not trigger
                    // actions.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            Log.i(LOG_ID, "onProgressChanged(): " + seekBar.toString() + ", " + progress + ", " + fromUser);
                            if (_scene.isActive()) {
                                if (fromUser) {
                                    if (_obj.has("onchanged")) {
                                        JSONArray action = _obj.getJSONArray("onchanged");
                                        doAction(action);                                                
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Set for the duration of a drag so updateProps stops overwriting the
                        // progress while the user holds the thumb.
                        _seekBarTrackingTouch = true;
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        _seekBarTrackingTouch = false;
                    }
                });
                
                _view = v;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
           
		/*
		 * horizontal carousel
		 */
		} else if (type.equals("carousel")) {
            
            // Horizontal carousel whose children are built like group children but supplied to it
            // through an adapter instead of being added as views.
            HorizontalCarouselListView v = new HorizontalCarouselListView(context);
            // Padding, autoscroll period and autoscroll delay default to 0, 25 and 3000.
            v.setPadding(obj.optInt("padding", 0));
            v.setAutoscrollPeriod(obj.optInt("autoscroll_period", 25));
            v.setAutoscrollDelay(obj.optInt("autoscroll_delay", 3000));

            if (v != null) {
                JSONArray objects = obj.optJSONArray("objects");
                if (objects != null) {
                    // Children are registered by id the same way buildGroup does, so actions can
                    // address them with getObject.
                    _idMap = new HashMap<String,DAContent>();
                    final ArrayList<DAContent> children = new ArrayList<DAContent>();
                    for (int i = 0; i < objects.length(); i++) {
                        try {
                            // Each child gets this object as parent and finishes its own init,
                            // including its own children, before the next one is built.
                            DAContent c = new DAContent(context, _ctlr, _scene, this, objects.getJSONObject(i));
                            children.add(c);
                            String id = c.getId();
                            if ((id != null) && (c != null)) {
                                _idMap.put(id, c);
                            }
                        } catch (Exception ex) {
                            // A child that fails to build is skipped; the rest are still created.
                            Log.i(LOG_ID, ex.toString());
                            ex.printStackTrace();
                        }
                    }

                    // The adapter always returns each child's single prebuilt view and ignores
                    // convertView, so no views are recycled.
                    BaseAdapter mAdapter = new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return children.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return children.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            // Every item reports id 0.
                            return 0;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            DAContent c = children.get(position);
                            return c.getView();
                        }

                    };
                    v.setAdapter(mAdapter);
                }
            }
            
            _view = v;
            
		/*
		 * group
		 */
		} else if (type.equals("group")) {
		    // createGroup also builds and registers the children, immediately or one frame later.
		    _view = createGroup();
            
		} else if (type.equals("video_controls")) {

            // An empty view serves as the anchor that the media controller positions itself
            // against.
            View v = new View(context);

            _mediaController = new MediaController(context);
            if (obj.has("target")) {
                try {
                    // The target is resolved once, during init, so it must already be registered,
                    // e.g. a sibling listed earlier in the same group.
                    DAContent target = getObject(obj.getString("target"));
                    if (target._view instanceof VideoView) {
                        final VideoView videoView = (VideoView)target._view;
                        // This Runnable is run immediately on the current thread, not posted.
                        new Runnable() {
                            public void run() {
                                Log.i(LOG_ID, "attaching video_controls");
                                _mediaController.setMediaPlayer(videoView);
                                // The controller is bound to the video view and anchored to this
                                // placeholder; showing and hiding is done later by updateProps.
                                _mediaController.setAnchorView(v);
                            }
                        }.run();
                    }
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            _view = v;

        /*
         * VIDEO!
         */
        } else if (type.equals("video")) {
            // track the background drawable so we can "pause" (really, hide) the video without stopping it so it can resume reasonably quickly.
            
       		VideoView v = new VideoView(context);
       		
            // With "bg_img" the decoded image covers the video area until the background is
            // cleared after preparation.
            if (obj.has("bg_img")) {
                try {
                    Bitmap bkg = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(obj.getString("bg_img")));
                    _bgDrawable = new BitmapDrawable(bkg);
                    v.setBackgroundDrawable(_bgDrawable);
                } catch (Exception ex) {
                    Log.i(LOG_ID, ex.toString());
                    ex.printStackTrace();
                }
            } else {
                // Without an image a solid colour, black by default, covers the video area.
                _bgDrawable = new PaintDrawable(obj.optInt("bg_color", Color.BLACK));
                v.setBackgroundDrawable(_bgDrawable);
            }
            

            try {
                
                // No controller is attached directly; a separate "video_controls" object can
                // attach one.
                v.setMediaController(null);

                
                // "oncomplete" as the string "loop" restarts from 0, as "action" runs the
                // blueprint's "action", and as an array runs that array; a non-null value of
                // another type pops the scene, and other strings do nothing.
                if (obj.has("oncomplete")) {
                    v.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        // Completion is ignored once the scene is inactive.
                        public void onCompletion(MediaPlayer mp) {
                            if (_scene.isActive()) {
                                Log.i(LOG_ID, "video complete: " + obj.toString());
                                Object action = obj.opt("oncomplete");
                                if (action != null) {
                                    if (action instanceof String) {
                                        if (action.equals("loop")) {
                                            v.seekTo(0);
                                            v.start();
                                        } else if (action.equals("action")) {
                                            doAction(obj.opt("action"));
                                        }
                                    } else if (action instanceof JSONArray) {
                                        doAction((JSONArray)action);
                                    } else {
                                        ctlr.doPop();
                                    }
                                }
                            }
                        }
                        });
                }

                v.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    public boolean onError(MediaPlayer arg0, int what, int extra) {
                                // Three log events record the error and its what/extra codes, one
                                // per combination.
                                Logger.inst.addEvent("video_error");
                                Logger.inst.addEvent("video_error_what=" + what);
                                Logger.inst.addEvent("video_error_what=" + what + "_extra=" + extra);
                        Object action = obj.opt("onerror");
                        // An "onerror" array runs its actions; an "onerror" value of another type
                        // only logs.
                        if (action != null) {
                            Log.e(LOG_ID, "video error: " + obj.toString());
                            if (action instanceof JSONArray) {
                                doAction((JSONArray)action);
                            }
                        } else {
                            // if we don't have an onerror, ensure we don't sit on an error screen
                            // forever.
                            Log.e(LOG_ID, "video error, calling finish()");
                            // Without "onerror" the activity finishes.
                            activity.finish();
                        }
                        // Returning true marks the error as handled, so the player does not go on
                        // to call the completion listener.
                        return true;
                    }
                });
                // The view field is set before setVideoLoop, which casts it to VideoView.
                _view = v;

                // With "loops" the chosen loop's start position is sought and its timer armed at
                // creation.
                if (obj.has("loops")) {
                    setVideoLoop();
                }
                

                // Only auto-start the video if there is no "onprepared" specified.
                v.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    // Without "onprepared" playback starts; the string "play" also starts it, an
                    // array runs actions instead, and any other value neither starts nor acts.
                    public void onPrepared(MediaPlayer mp) {
                        if (_scene.isActive()) {
                            Object action = obj.opt("onprepared");
                            Log.i(LOG_ID, "video prepared: " + (obj != null ? obj.toString() : "(null)") + ", canPause = " + v.canPause() + ", canSeekFwd = " + v.canSeekForward() + ", canSeekBack = " + v.canSeekBackward());
                            if (action != null) {
                                if (action instanceof String) {
                                    if (action.equals("play")) {
                                        v.start();
                                    }
                                } else if (action instanceof JSONArray) {
                                    doAction((JSONArray)action);
                                }
                            } else {
                                v.start();
                            }

                            // After "bg_hide_delay" milliseconds, 300 by default, the covering
                            // background is removed so the video picture shows.
                            v.postDelayed(new Runnable()
                            {
                                public void run() {
                                    v.setBackgroundDrawable(null);
                                }
                                },
                                obj.optInt("bg_hide_delay", 300));
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
		/*
		 * TIMER! (handled through updateProps)
		 */
		} else if (type.equals("timer")) {

            /*
		 * props
		 */
		} else if (type.equals("props")) {
		    // A props object applies its "default" value through setVar at creation, which may set
		    // properties on other objects at once.
		    try {
		        if (obj.has("default")) {
			        setVar(obj.get("default"));
		        }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            			
		/*
		 * dialog
		 */
		} else if (type.equals("dialog")) {
		    // The dialog is built hidden; updateProps at the end of init shows it only if the
		    // blueprint has "visible" true.
		    _dialog = new AlertDialog.Builder(activity).create();
		    _dialog.setTitle(obj.optString("title", ""));
		    _dialog.setMessage(obj.optString("message"));
		    final JSONArray buttons = obj.optJSONArray("buttons");
		    if (buttons != null) {
		        for (int i = 0; i < buttons.length(); i++) {
		            try {
		                final JSONObject button = buttons.getJSONObject(i);
		                // Button type defaults to the positive slot; entries with the same type
		                // replace each other, so at most one button per slot remains.
		                _dialog.setButton(button.optInt("type", DialogInterface.BUTTON_POSITIVE), 
		                                    button.optString("label", "Close"),
		                                    new DialogInterface.OnClickListener() 
		                                    {
		                                        // The dialog is dismissed before the button's
		                                        // actions run; a failure in either is ignored.
		                                        public void onClick(DialogInterface dlg, int which) {
		                                            try {
		                                                dlg.dismiss();
		                                                doAction(button.optJSONArray("action"));
		                                            } catch (Exception dex) {
		                                            }
		                                       }
		                                    });
		            } catch (Exception ex) {
		                ex.printStackTrace();
		            }
		        }
		    }
		} else {
		    // unknown type: nothing to set up
		    return;
		}

		// 
		//	apply styling & such, common to all content objects.
		//
		if (_view == null) {
		    // Objects without a view still need properties applied, e.g. a timer's "delay", a
		    // props "var" or a dialog's "visible".
		    updateProps(obj);
            
		} else {
            // Final copy so the transition callbacks can capture the view.
            final View __view = _view;
            try {
                // Autostart only when a file is set and "onprepared" is absent; VideoView
                // remembers the start request and plays once prepared.
                if (type.equals("video") && !obj.has("onprepared") && obj.has("file")) {
                    Log.i(LOG_ID, "autostarting video: " + obj.optString("id") + ":" + obj.optString("file"));
                    ((VideoView)_view).start();
                }
            } catch (Exception vex) {
            }
            try {
                // getJSONArray throws when "transitions" is missing, and the empty catch below
                // absorbs that.
                final JSONArray transitions = obj.getJSONArray("transitions");
                if (transitions != null) {
                    for (int trans_i = 0; trans_i < transitions.length(); trans_i++) {
                        final JSONObject trans = transitions.getJSONObject(trans_i);
                        // Each transition is scheduled independently on the scene's timer, after
                        // "time" milliseconds (0 when missing).
                        long time = trans.optLong("time");
                        
                        _scene.addTimerCallback(new Runnable() {
                            public void run() {
                                // A transition firing after the scene has gone inactive is
                                // skipped.
                                if (_scene.isActive()) {
                                    Log.i(LOG_ID, "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ transition ");
                                    modifyState(__view, trans);
                                }
                            }},
                            time);
                    }
                }
            } catch (Exception ex) {
                // it's OK, "transitions" is optional
            }
            
		    // Properties are applied before layout because an image's "file" sets the natural size
		    // that makeLayout uses.
		    updateProps(obj);
		    
            // Layout parameters are always AbsoluteLayout ones, so positions take effect when the
            // parent is an absolute layout.
            _view.setLayoutParams(makeLayout(obj, _width, _height));
            
            // set up any event handling
            _view.setOnTouchListener(new View.OnTouchListener() {
                // Every touch is reported to the scene; returning false leaves the event to the
                // view so clicks and scrolling still work.
                public boolean onTouch(View v, MotionEvent event) {
                    _scene.onTouch();
                    return false;
                }
            });
            
            // Click handling is attached only to "button" objects.
            if (type.equals("button")) {
                _view.setOnClickListener(new View.OnClickListener() 
                {
                    public void onClick(View v) {
                        try {

                            // if it's a radio button, clear the radio button group...
                            if (v instanceof RadioButton) {
                                try {
                                    // A button without "radio_group" or without a parent makes
                                    // this throw, and the empty catch skips the clearing.
                                    _parent.clearRadioGroup(obj.getString("radio_group"));
                                } catch (Exception dex) {
                                }
                                // ... and then explicitly set this one to checked.
                                RadioButton b = (RadioButton)v;
                                // Checked after the group is cleared, so the clicked button ends
                                // up the only checked one.
                                b.setChecked(true);
                            }
                            
                            if (!_disabled) {
                                Log.i(LOG_ID, "You clicked the button " + obj.toString());
                                // get throws when "action" is missing; the outer catch logs it, so
                                // a button without an action only logs.
                                doAction(obj.get("action"));
                            } else {
                                Log.i(LOG_ID, "clicked, disabled: " + obj.toString());
                            }
                        } catch (Exception ex) {
                            Log.i(LOG_ID, ex.toString());
                        }
                                              
                    } 
                }); 
            } 

            try {
                // With this flag the object's "action" runs each time the navigation bar becomes
                // visible again.
                if (obj.optBoolean("trigger_on_reveal_navigation", false)) {
                    _view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (_scene.isActive()) {
                                // The hide-navigation bit being clear means the bars have been
                                // revealed.
                                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                    try {
                                        doAction(obj.get("action"));
                                    } catch (Exception ex) {
                                        Log.i(LOG_ID, ex.toString());
                                    }
                                }
                            }
                        }
                    });
                }
            } catch (Exception ex) {
            }
            
            try {
            	// "onhover" maps pen events to actions: "start" on hover enter, "stop" on exit,
            	// "button_down" and "button_up" for the pen's button.
            	final JSONObject hover = obj.optJSONObject("onhover");
            	if (hover != null) {
            		SPenEventLibrary mSPenEventLibrary = new SPenEventLibrary();
                	mSPenEventLibrary.setSPenHoverListener(_view, new SPenHoverListener() {
						@Override
						public boolean onHover(View v, MotionEvent event) {
							try {
								if (_scene.isActive()) {
							        // Only enter and exit run actions; hover moves are ignored.
							        int action = event.getActionMasked();
							        if (MotionEvent.ACTION_HOVER_ENTER == action) {
							        	if (hover.has("start")) { doAction(hover.get("start")); }
							        } else if (MotionEvent.ACTION_HOVER_EXIT == action) {
							        	if (hover.has("stop")) { doAction(hover.get("stop")); }
							        }
								}
							} catch (Exception ex) { ex.printStackTrace(); }
							// Hover events are always reported as consumed.
							return true;
						}
						
						@Override
						public void onHoverButtonDown(View v, MotionEvent event) {
							try {
								if (_scene.isActive()) {
									if (hover.has("button_down")) {
										doAction(hover.get("button_down"));
									}
								}
							} catch (Exception ex) { ex.printStackTrace(); }
						}
						
						@Override
						public void onHoverButtonUp(View v, MotionEvent event) {
							Log.i(LOG_ID, "onHoverButtonUp()");
							try {
								if (_scene.isActive()) {
									if (hover.has("button_up")) {
										doAction(hover.get("button_up"));
									}
								}
							} catch (Exception ex) { ex.printStackTrace(); }
						}
                		
                	});
            	}
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
            
		}
	}

    /**
     * Builds the container view chosen by "layout", stores it as the view and fills it with child
     * objects.
     */
    View createGroup()
    {
        JSONObject obj = _obj;
        Context context = activity;
        /*
         * group
         */
        ViewGroup v = null;
        
        // optString returns an empty string when "layout" is missing, which selects the absolute
        // layout below.
        String layout = obj.optString("layout");

        // "linear" is tested before "scroll"; "horiz" selects a horizontal row, anything else a
        // vertical column.
        if (layout.contains("linear")) {
            LinearLayout v2 = new LinearLayout(context);
            v = v2;
            v2.setOrientation(layout.contains("horiz") ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        } else if (layout.contains("scroll")) {
            if (layout.contains("horiz")) {
                HorizontalScrollView scrollView = new HorizontalScrollView(context);
                v = scrollView;

            } else {
                // Vertical scrolling uses MyScrollView so scroll actions and "scroller" properties
                // work; the horizontal variant has neither.
                ScrollView scrollView = new MyScrollView(context, this);
                v = scrollView;
            }

            // "none" hides both scroll bars, "show" keeps them from fading, and "fade" or any
            // other value keeps the default fading.
            String scrollbar = obj.optString("scrollbar", "fade");
            if (scrollbar.equals("none")) {
                v.setVerticalScrollBarEnabled(false);
                v.setHorizontalScrollBarEnabled(false);
            } else if (scrollbar.equals("show")) {
                v.setScrollbarFadingEnabled(false);
            } else if (scrollbar.equals("fade")) {
            }
            
        } else {
            // Default container; it honours the absolute positions that makeLayout gives each
            // child.
            AbsoluteLayout v2 = new AbsoluteLayout(context);
            v = v2;
        }
        
        // The container is stored before buildGroup, which adds the children to it.
        _view = v;

        // goofy, but works, until we have something better.
        if (v != null) {
            // A group that starts hidden builds its children one frame later by posting, so its
            // child ids cannot be found until then; a visible group builds at once.
            if (obj.optBoolean("invisible", false) || !obj.optBoolean("visible", true)) {
                v.postDelayed(new Runnable() {
                        public void run() {
                            buildGroup();
                        }
                    }, 1);
            } else {
                buildGroup();
            }
        }
        
        return v;
    }

    /**
     * Builds each described child with this object as parent, adds its view and registers it by
     * id, in blueprint order.
     */
    void buildGroup()
    {
        JSONArray objects = _obj.optJSONArray("objects");
        if (objects != null) {
            // A fresh map replaces any previous one, so rebuilding drops the old ids.
            _idMap = new HashMap<String,DAContent>();
            for (int i = 0; i < objects.length(); i++) {
                try {
                    // Each child finishes init before the next starts, so a later child can look
                    // up an earlier sibling but not a later one.
                    DAContent c = new DAContent(activity, _ctlr, _scene, this, objects.getJSONObject(i));
                    c.setParent(this);
                    View view = c.getView();
                    // Non-visual children such as timers and props objects add no view but are
                    // still registered by id.
                    if (view != null) {
                        ((ViewGroup)_view).addView(view);
                    }
                    // getId logs the child's blueprint each time.
                    String id = c.getId();
                    if ((id != null) && (c != null)) {
                        _idMap.put(id, c);
                    }
                } catch (Exception ex) {
                	Log.i(LOG_ID, ex.toString());
                    ex.printStackTrace();
                }
            }
        }
    }
    
    void setScaleType(final View view, final JSONObject obj)
    {
        // Only ImageView and its subclasses are affected; other views are left as they are.
        if (view instanceof ImageView) {

            ImageView v = (ImageView)view;
            
            try {

                // Scale defaults to "none" when neither "w" nor "h" is given, otherwise
                // "fit_center"; only "fit_center" changes anything, adjusting the view bounds to
                // the image's aspect ratio.
                String scale = obj.optString("scale", (!obj.has("w") && !obj.has("h")) ? "none" : "fit_center");
                if (scale.equals("fit_center")) {
                    v.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    v.setAdjustViewBounds(true);
                }
            } catch (Exception ex) {
            }
        }
    }
    
    // Runnable - for embedded timers.
    public void run()
    {
        // The scene's timer can still fire after it has gone inactive; then this only logs.
        if (_scene.isActive()) {
        
        try {
            String type = _obj.getString("type");
            Log.i(LOG_ID, "run(), type = " + type + " / " + _obj.toString() + " / " + this.toString());
            // A timer fires its "action" once per scheduling; it repeats only if something sets a
            // new "delay".
            if (type.equals("timer")) {
                doAction(_obj.get("action"));
            } else if (type.equals("video")) {
                // For a video, firing at the end of a loop seeks back to that loop's start and
                // schedules the next pass.
                setVideoLoop();
            }
        } catch (Exception ex) {
            Log.e(LOG_ID, ex.toString());
            ex.printStackTrace();
        }

        } else {
            Log.i(LOG_ID, "run(): !active for " + _obj.toString() + " / " + this.toString());
        }
    }

    /**
     * Plays one segment of the video in a loop: "var" picks an entry of "loops" (index 0 by
     * default), playback jumps to its "start" and this object is scheduled to fire after end minus
     * start milliseconds, e.g. start 2000 and end 5000 fire 3000 ms later.
     */
    public void setVideoLoop() throws Exception
    {
        JSONArray loops = _obj.getJSONArray("loops");
        int loopIndex = _obj.optInt("var");
        // An index outside "loops" or an entry without "start" or "end" throws to the caller.
        JSONObject loop = loops.getJSONObject(loopIndex);

        int startTime = loop.getInt("start");
        int endTime = loop.getInt("end");
        ((VideoView)_view).seekTo(startTime);

        Log.i(LOG_ID, "VIDEO LOOP SET: [" + startTime + ", " + endTime + ")  / " + _obj.toString());
        
        // Removing first keeps only one pending callback, so switching loops cancels the old
        // loop's timer.
        _scene.removeTimerCallback(this);
        _scene.addTimerCallback(this, endTime - startTime);
    }
    
    /*
     * animators v1
     */
    public Animator prepareAnimation(JSONObject animProps)
    {
        // Only the "v1" form is handled; any other key or a failure yields null, and updateProps
        // then starts nothing.
        try {
            Object obj = animProps.opt("v1");
            if (obj != null) {
                return prepareAnimation_v1(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * An object builds one animator and an array builds a set; any other JSON value gives null.
     */
    public Animator prepareAnimation_v1(Object anims) throws Exception
    {
        if (anims != null) {
            if (anims instanceof JSONObject) {
                return prepareAnimation_v1((JSONObject)anims);
            }
            else if (anims instanceof JSONArray) {
                return prepareAnimation_v1((JSONArray)anims);
            }
        }
        return null;
    }
        
    /**
     * Array form, e.g. ["sequential", {...}, [...]]: element 0 chooses sequential or together
     * play, and each later element, object or nested array, is built recursively.
     */
    public Animator prepareAnimation_v1(JSONArray anims) throws Exception
    {
        // first element is "sequential" or anything else (together); the rest are the animations
        AnimatorSet animSet = new AnimatorSet();
        ArrayList<Animator> animsArray = new ArrayList<Animator>();

        // Starts at 1 because element 0 is the mode word.
        for (int i = 1; i < anims.length(); i++) {
            animsArray.add(prepareAnimation_v1(anims.get(i)));
        }
        
        // Any word other than "sequential" plays the animations together.
        if (anims.getString(0).equals("sequential")) {
            animSet.playSequentially(animsArray);
        } else {
            animSet.playTogether(animsArray);
        }
        return animSet;
    }
        
    /**
     * Builds one ObjectAnimator on this object's view; the property name is resolved by
     * ObjectAnimator to a setter on the view.
     */
    public Animator prepareAnimation_v1(JSONObject props) throws Exception
    {
        /* 
          "type"        "int"
          "prop"        "alpha"
           "start"       0
           "end"         255
           "duration"    500
          "interpolator" "decel"
        */

        ObjectAnimator anim;
        // Type "int" is the default and builds an integer animator from 0 to 255 unless "start"
        // and "end" say otherwise; any other type builds a float animator defaulting from 0 to 1.
        if (props.optString("type", "int").equals("int")) {
            if (props.has("start")) {
                anim = ObjectAnimator.ofInt(_view, props.optString("prop", "alpha"), 
                                        props.optInt("start", 0), props.optInt("end", 255));
            } else {
                // Without "start" only the end value is given, so the animation starts from the
                // property's current value.
                anim = ObjectAnimator.ofInt(_view, props.optString("prop", "alpha"), 
                                        props.optInt("end", 255));
            }
        } else {
            if (props.has("start")) {
                anim = ObjectAnimator.ofFloat(_view, props.optString("prop", "alpha"), 
                                        (float)props.optDouble("start", 0), (float)props.optDouble("end", 1));
            } else {
                anim = ObjectAnimator.ofFloat(_view, props.optString("prop", "alpha"), 
                                        (float)props.optDouble("end", 1));
            }
        }
        
        // Duration defaults to 500 ms and start delay to 0.
        anim.setDuration(props.optInt("duration", 500));
        anim.setRepeatCount(props.optInt("repeat_count", 0));
        // Reverse repeat only matters when "repeat_count" is above 0, which it is not by default.
        anim.setRepeatMode(props.optInt("repeat_mode", ValueAnimator.REVERSE));
        anim.setStartDelay(props.optInt("start_delay", 0));

        // An empty or unknown name leaves ObjectAnimator's default interpolator.
        String ipName = props.optString("interpolator");
        Interpolator interpolator = null;
                if (ipName.equals("accel_decel")) interpolator = new AccelerateDecelerateInterpolator();
                else if (ipName.equals("bounce")) interpolator = new BounceInterpolator();
                else if (ipName.equals("accel")) interpolator = new AccelerateInterpolator();
                else if (ipName.equals("decel")) interpolator = new DecelerateInterpolator();
                else if (ipName.equals("linear")) interpolator = new LinearInterpolator();
                else if (ipName.equals("overshoot")) interpolator = new OvershootInterpolator();
                else if (ipName.equals("anticipate_overshoot")) interpolator = new AnticipateOvershootInterpolator();
        if (interpolator != null) {
            anim.setInterpolator(interpolator);
        }
        
        return anim;
    }
    
    /*
     *  updateProps v1
     */
    public void updateProps(final JSONObject props)
    {
        // Any exception aborts the remaining properties of this call; it is logged below.
        try {

            // Properties that act on the view are skipped for objects that have none.
            if (_view != null) {

                if (props.has("visible")) {
                    boolean visible = props.optBoolean("visible", true);
                    // Hiding a video first restores its covering background and makes the view
                    // GONE a moment later, so the video surface is covered before the view
                    // disappears.
                    if (_type.equals("video") && !visible) {
                        _view.setBackgroundDrawable(_bgDrawable);
                        _view.postDelayed(new Runnable() {
                            public void run() {
                                _view.setVisibility(View.GONE);
                            }
                        }, 1);
                    } else {
                        // "visible" false gives GONE, so the view no longer takes up space.
                        _view.setVisibility(props.optBoolean("visible", true) ? View.VISIBLE : View.GONE);
                    }
                }

                // Applied after "visible", so when both keys are present "invisible" decides the
                // result.
                if (props.has("invisible")) {
                    _view.setVisibility(props.optBoolean("invisible", true) ? View.INVISIBLE : View.VISIBLE);
                }

                // Relayout uses natural sizes of 0, so a relayout without "w" or "h" stretches to
                // the full scene size rather than to an image's size.
                if (props.has("relayout")) {
                    _view.setLayoutParams(makeLayout(props.optJSONObject("relayout"), 0, 0));
                }

                // Android Animator
                if (props.has("animate")) {
                    JSONObject animateProps = props.getJSONObject("animate");
                    Animator anim = prepareAnimation(animateProps);
                    if (anim != null) {
                        // "autostart" false builds the animation but discards it, since it is not
                        // stored anywhere.
                        if (animateProps.optBoolean("autostart", true)) {
                            anim.start();
                        }
                    }
                }
                
                if (props.has("scale")) {

                    // One "scale" value sets both axes.
                    _view.setScaleX((float)props.optDouble("scale", 1));
                    _view.setScaleY((float)props.optDouble("scale", 1));
                }

                if (props.has("alpha")) {
                    _view.setAlpha((float)props.optDouble("alpha", 1));
                }
                
                if (props.has("pivot")) {
                    final String pivot = props.optString("pivot");
                    
                    // Before the first layout the size is 0, and the pivot would be computed from
                    // it, so setting is deferred by one frame.
                    if ((_view.getWidth() == 0) && (_view.getHeight() == 0)) {
                        Log.i(LOG_ID, "delaying pivot setting, we don't have dimensions yet");
                        _view.postDelayed(new Runnable()
                        {
                            public void run() {
                                setPivot(pivot);
                            }
                        }, 1);
                    } else {
                        setPivot(pivot);
                    }
                }
                
                // Only "front" has an effect.
                if (props.has("z-order")) {
                    if (props.optString("z-order").equals("front")) {
                        _view.bringToFront();
                    }
                }
                
                // "scroller" acts only on the vertical MyScrollView; other containers ignore it.
                if (props.has("scroller") && (_view instanceof MyScrollView)) {
                    ((MyScrollView)_view).setScrollerProps(props.getJSONObject("scroller"));
                }
                
            }
            
            // Applies to every type, so a "var" in a property update can change props states,
            // video loops and so on.
            if (props.has("var")) {
                setVar(props.get("var"));
            }
            
		    // For media controls the first true flag among "show", "hide" and "toggle" is applied.
		    if (_type.equals("video_controls")) {
                if (props.optBoolean("show")) {
                    _mediaController.show();
                } else if (props.optBoolean("hide")) {
                    _mediaController.hide();
                } else if (props.optBoolean("toggle")) {
                    if (_mediaController.isShowing()) {
                        _mediaController.hide();
                    } else {
                        _mediaController.show();
                    }
                }
		    }
		    
            // cancel timer if delay = 0
            if (_type.equals("timer")) {
                // For a timer a positive "delay" replaces any pending firing, 0 cancels it, and a
                // missing or negative delay (default -1) leaves the schedule unchanged.
                long delay = props.optLong("delay", -1);
                if (delay > 0) {
                    _scene.removeTimerCallback(this);
                    _scene.addTimerCallback(this, delay);
                    Log.i(LOG_ID, "TIMER SET: " + delay + " / " + props.toString());
                } else if (delay == 0) {
                    Log.i(LOG_ID, "TIMER CLEAR: " + props.toString());
                    _scene.removeTimerCallback(this);
                }
            }

            // image
            if (_type.equals("image") && props.has("file")) {
                try {
                    // A failed decode leaves bitmap null, and reading its size throws into the
                    // catch below after the image has been cleared.
                    Bitmap bitmap = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(props.getString("file")));
                    ImageView image = (ImageView)_view;
                    image.setImageBitmap(bitmap);
                    _view.setBackgroundColor(0);
    		        _width = bitmap.getWidth();
    		        _height = bitmap.getHeight();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Loading "url" records its scheme, authority and a trailing slash as the allowed
            // origin; loading "file" records the package's asset folder. DAWebViewClient compares
            // each navigation against that prefix.
            if (_type.equals("webview")) {
                if (props.has("url")) {
                    WebView v = ((WebView)_view);
                    Uri u = Uri.parse(props.optString("url", null));
                    _webOrigin = u.getScheme() + "://" + u.getAuthority() + "/";
                    v.loadUrl(props.optString("url", null));
                }
                if (props.has("file")) {
                    WebView v = ((WebView)_view);
                    _webOrigin = "file://" + PackageContainer.resolveAssetPath("") + "/";
                    // "fileparams" is appended as-is, e.g. a query string, and is empty when
                    // absent.
                    v.loadUrl("file://" + PackageContainer.resolveAssetPath(props.getString("file")) + props.optString("fileparams"));
                }
            }

            if (_type.equals("video")) {
                if (props.has("mute")) {
                    // Muting sets the device volume to 0, and unmuting restores the scene's volume
                    // rather than any earlier value.
                    boolean mute = props.optBoolean("mute", false);
                    if (mute) {
                        Log.i(LOG_ID, "MUTING");
                        SystemConfig.setVolume(activity, 0);
                    } else {
                        Log.i(LOG_ID, "UNMUTING");
                        SystemConfig.setVolume(activity, _scene.getVolume());
                    }
                }
                if (props.has("file")) {
                    String filename = props.optString("file");
                    // An empty "file" clears the video source.
                    if (filename.length() > 0) {
                        Uri fileuri = makeVideoUri(props.getString("file"));
                        ((VideoView)_view).setVideoURI(fileuri);
                    } else {
                        ((VideoView)_view).setVideoURI(null);
                    }
                }
                // Steps run in a fixed order: source, seek, restart, pause, resume, link, stop; so
                // a "position" with "restart" starts from the new position.
                if (props.has("position")) {
                    int position = props.getInt("position");
                    ((VideoView)_view).seekTo(position);
                }
                if (props.optBoolean("restart", false)) {
                    ((VideoView)_view).start();
                }
                if (props.optBoolean("paused", false)) {
                    ((VideoView)_view).pause();
                }
                if (props.optBoolean("resume", false)) {
                    ((VideoView)_view).resume();
                }
                if (props.has("link")) {
                    DAContent target = getObject(props.getString("link"));
                    // The seek bar's progress is used as milliseconds, which holds when its own
                    // "link" update set its maximum to the video's duration.
                    if (target._view instanceof SeekBar) {
                        SeekBar sb = (SeekBar)target._view;
                        ((VideoView)_view).seekTo(sb.getProgress());
                    }
                }
                
                // Stopping is applied last, after any seek or start in the same update.
                if (props.optBoolean("stopped", false)) {
                    ((VideoView)_view).stopPlayback();
                }
            }
            
            if (_type.equals("text")) {
                if (props.has("link")) {
                    JSONObject link = props.getJSONObject("link");
                    // "duration" takes precedence over "position"; both write mm:ss text. For
                    // 125000 ms, 125 seconds gives "02:05"; runs of 100 minutes or more show three
                    // minute digits.
                    if (link.has("duration")) {
                        DAContent target = getObject(link.getString("duration"));
                        if (target._view instanceof VideoView) {
                            VideoView videoView = (VideoView)target._view;
                            int d = videoView.getDuration();
                            int dm = (d / 1000) / 60;
                            int ds = (d / 1000) % 60;
                            Formatter timeFormat = new Formatter().format("%02d:%02d", dm, ds);
                            ((TextView)_view).setText(timeFormat.toString());
                        }
                    }
                    else if (link.has("position")) {
                        DAContent target = getObject(link.getString("position"));
                        if (target._view instanceof VideoView) {
                            VideoView videoView = (VideoView)target._view;
                            int d = videoView.getCurrentPosition();
                            int dm = (d / 1000) / 60;
                            int ds = (d / 1000) % 60;
                            Formatter timeFormat = new Formatter().format("%02d:%02d", dm, ds);
                            ((TextView)_view).setText(timeFormat.toString());
                        }
                    }
                }
            }

            // Seek bars (ProgressBar subclasses) linked to a video copy its duration as maximum
            // and its position as progress, unless the user is dragging.
            if ((_view != null) && (_view instanceof ProgressBar) && !_seekBarTrackingTouch) {
                if (props.has("link")) {
                    DAContent target = getObject(props.getString("link"));
                    if (target._view instanceof VideoView) {
                        VideoView videoView = (VideoView)target._view;
                        ((ProgressBar)_view).setMax(videoView.getDuration());
                        ((ProgressBar)_view).setProgress(videoView.getCurrentPosition());
                    }
                }
            }
            
            if (_type.equals("dialog") && (_dialog != null)) {
                // A missing "visible" counts as false, so any update to a dialog without "visible"
                // true hides it, including a "refresh".
                boolean wanted = props.optBoolean("visible", false);
                boolean showing = _dialog.isShowing();
                Log.i(LOG_ID, "dialog: wanted = " + wanted + ", showing = " + showing);
                if (wanted && !showing) {
                    _dialog.show();
                } else if (!wanted && showing) {
                    _dialog.hide();
                }
                    
            }
            
        } catch (Exception ex) {
        	Log.e(LOG_ID, ex.toString());
            ex.printStackTrace();
        }
    }
    
    private Uri makeVideoUri(String filename)
    {
        // Paths go through the package container's asset resolution, the same as images and web
        // files.
        String fullpath = PackageContainer.resolveAssetPath(filename);
        try {
            // make the file and all its parent directories accessible to the player
            File f = new File(fullpath);
            // The file is made readable by all users, and every parent up to the root readable and
            // searchable; failures are ignored and the URI is returned anyway.
            f.setReadable(true, false);
            while ((f = f.getParentFile()) != null) {
                f.setReadable(true, false);
                f.setExecutable(true, false);
            }
        } catch (Exception ex) {
        }
        Uri fileuri = Uri.parse("file://" + fullpath);
        
        return fileuri;
    }

    // Get 
    public Object getVar(final String subVar)
    {
        // Entry fields return their live text and videos their playback position; everything else,
        // or a video with an unknown or null sub-name, returns the stored "var".
        try {
            if (_type.equals("entry")) {
                return ((EditText)_view).getText().toString();
                
            } else if (_type.equals("video")) {
                VideoView v = (VideoView)_view;

                if (subVar.equals("position_ms")) {
                    return new Integer(v.getCurrentPosition());
                } else if (subVar.equals("position_s")) {
                    // Integer division truncates, so 2999 ms gives 2 seconds.
                    return new Integer(v.getCurrentPosition() / 1000);
                }

            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return _obj.opt("var");
    }
    
    public int getIntVar()
    {
        // optInt also converts a numeric string stored by setVar, so "3" reads as 3; anything else
        // gives 0.
        return _obj.optInt("var", 0);
    }
    
    // Set or change the "var".
    public void setVar(final Object obj)
    {
        // Only Integer and String values are handled; any other type, such as a long, double,
        // boolean or null, is ignored and "var" keeps its old value.
        Object newValue = obj;
        try {
            if (newValue instanceof Integer)  {
                Log.i(LOG_ID, "setVar: (i) " + newValue + ", target = " + this + ", _type = " + _type);
                int v = (Integer)newValue;
                // The integer is stored before any branch, so getIntVar sees it even when the
                // steps below fail.
                _obj.put("var", v);

                // video
                if (_type.equals("video") && _obj.has("loops")) {
                    setVideoLoop();
                    return;
                }
                
                // A props object whose "states" is an array uses the integer as an index into it;
                // an index out of range yields a null map, and the exception it causes is caught
                // below.
                if (_type.equals("props") && _obj.has("states")) {
                    JSONArray states = _obj.optJSONArray("states");
                    if (states != null) {
                        JSONObject map = states.optJSONObject(v);
                        setPropsFromMap(map);
                        return;
                    }
                }
                // Other integers continue as strings, so a props object with "states" as an object
                // can match keys like "3".
                newValue = ((Integer)newValue).toString();
            }
            
            if (newValue instanceof String)  {
                Log.i(LOG_ID, "setVar: (s) " + newValue + ", target = " + this + ", _type = " + _type);
                // Storing the string replaces the stored integer; getIntVar still parses numeric
                // strings.
                _obj.put("var", newValue);
                if (_type.equals("props")) {
                    JSONObject states = _obj.optJSONObject("states");
                    if (states != null) {
                        // Lookup falls back first to "default" and then to "nomatch" when the
                        // value has no state. When "default" is an object, init's setVar ignores
                        // it and it serves only as this fallback map.
                        JSONObject map = states.optJSONObject((String)newValue);
                        if (map == null) {
                            map = _obj.optJSONObject("default");
                        }
                        if (map == null) {
                            map = _obj.optJSONObject("nomatch");
                        }
                        if (map != null) {
                            setPropsFromMap(map);
                        }
                    }
                    return;
                }
            }
            
        } catch (Exception ex) {
            Log.e(LOG_ID, ex.toString());
            ex.printStackTrace();
        }
    }
    
    // For maps as used as the values of "states" subobject members of variable objects.
    public void setPropsFromMap(final JSONObject map) throws Exception
    {
        // Each key of the map names a target object and its value is the property object passed to
        // that target's updateProps; the key "action" runs an action instead. A non-object value
        // throws and stops the remaining keys.
        Log.i(LOG_ID, "setPropsFromMap(): map = " + map.toString());
        Iterator<String> itor = map.keys();
        String key;
        while (itor.hasNext()) {
            key = itor.next();
            if (key.equals("action")) {
                doAction(map.opt("action"));
            } else {
                JSONObject value = map.getJSONObject(key);
                Log.i(LOG_ID, "setPropsFromMap(): key = " + key + ", " + " value = " + value.toString());
                DAContent target = getObject(key);
                // Targets that cannot be found are skipped silently.
                if (target != null) {
                    target.updateProps(value);
                }
            }
        }
    }
    
    // Find an object based on "id".
    protected DAContent getObject(final String obj_id)
    {
    	// Lookup order: the whole id in this object's map, then "first/rest" where first is a
    	// child here, then the parent chain, and finally the scene. "panel/ok" finds child "panel"
    	// and asks it for "ok"; only the first slash splits.
    	String[] parts = null;
    	try {
    		parts = obj_id.split("/", 2);
    	} catch (Exception ex) {
    	}
    	if (_idMap != null) {
    		// The whole id is tried first, so ids that contain a slash themselves are still found
    		// directly.
    		if (_idMap.containsKey(obj_id)) {
    			return _idMap.get(obj_id);
    		} else if ((parts.length == 2) && _idMap.containsKey(parts[0])) {
    			try {
        			// A failure inside the child lookup is swallowed and the search continues with
        			// the parent.
        			return _idMap.get(parts[0]).getObject(parts[1]);
    			} catch (Exception ex) {
    			}
    		}
    	}
    	if (_parent != null) {
    		return _parent.getObject(obj_id);
    	}
    	// The scene is the last resort for objects at scene level and for ids no group knows.
    	return _scene.getObject(obj_id);
    }
    
    private Scene targetScene(final JSONArray action) throws Exception
    {
        return new Scene(activity, _ctlr, action.getString(1), action.optJSONObject(2));
    }

    private Scene targetScene() throws Exception
    {
        // Navigation target comes from this object's "target" name and optional "args" object.
        return new Scene(activity, _ctlr, _obj.getString("target"), _obj.optJSONObject("args"));
    }

    /**
     * Runs a list of action arrays in order, e.g. [["log","x"],["setProps","panel",{...}]]. Each
     * element must itself be an array; the first failure stops the rest and is logged.
     */
    protected void doAction(final JSONArray action)
    {
        Log.i(LOG_ID, "doAction, array: " + action.toString());
        
        try {
            /**
             * for each - doActionArray
             */
            for (int i = 0; i < action.length(); i++) {
                JSONArray a = action.getJSONArray(i);
                doActionArray(a);
            }

        } catch (Exception ex) {
        	Log.e(LOG_ID, ex.toString());
        	ex.printStackTrace();
        }
    }

    private void doActionArray(final JSONArray action) throws Exception
    {
        // Read before the scene checks, so an empty array throws even when the scene is inactive.
        String actionType = action.getString(0);
        
        // With no scene or an inactive scene every action is dropped with a warning.
        if (_scene == null) {
            Log.w(LOG_ID, "doActionArray(): no scene!");
            
        } else if (!_scene.isActive()) {
            Log.w(LOG_ID, "doActionArray(): parent " + _scene.toString() + " NOT ACTIVE: " + action.toString());
            
        } else if (actionType.equals("finish")) {
            doAction_finish(action);
        } else if (actionType.equals("closeLogSession")) {
            doAction_closeLogSession(action);
        } else if (actionType.equals("log")) {
            doAction_addLogEvent(action);
        } else if (actionType.equals("log_with_vars")) {
            doAction_addLogVarsEvent(action);
        } else if (actionType.equals("reloadConfig")) {
            doAction_reloadConfig(action);
        } else if (actionType.equals("killBackgroundApp")) {
            doAction_killBackgroundApp(action);
        } else if (actionType.equals("reboot")) {
            doAction_reboot(action);
        } else if (actionType.equals("startActivity")) {
            doAction_startActivity(action);
        } else if (actionType.equals("htcCharm")) {
            doAction_htcCharm(action);
        } else if (actionType.equals("refresh")) {
            doAction_refresh(action);
        } else if (actionType.equals("setvar_special")) {
            doAction_setvar_special(action);
        } else if (actionType.equals("setProps")) {
            doAction_setProps(action);
            
        } else if (actionType.equals("debug")) {
            doAction_debug(action);
        } else if (actionType.equals("exit")) {
            doAction_exit(action);
        } else if (actionType.equals("restartSoon")) {
            doAction_restartSoon(action);
        } else if (actionType.equals("setVolume")) {
            doAction_setVolume(action);
        } else if (actionType.equals("moto_clearHome")) {
            doAction_motoClearHome(action);
        } else {
            // Names not handled here, such as navigation or other scene-level actions, are passed
            // on to the scene.
            _scene.doActionArray(action);
        }
    }

    private void doAction_debug(final JSONArray action) throws Exception
    {
        // Shows the text from element 1 as a long toast.
        final String str = action.getString(1);
        Toast.makeText(activity, "DEBUG: " + str, Toast.LENGTH_LONG).show();
    }
    
    private void doAction_restartSoon(final JSONArray action) throws Exception
    {
        // Element 1 is the delay in milliseconds, 5000 when missing.
        final long restartDelay = action.optLong(1, 5 * 1000);
        Log.i(LOG_ID, "doAction: exit: restartDelay = " + restartDelay);
        MiscHelper.restartSoon(activity, restartDelay);
    }
    
    private void doAction_exit(final JSONArray action) throws Exception
    {
        // Same default delay of 5000 ms, passed on to the exit helper.
        final long restartDelay = action.optLong(1, 5 * 1000);
        Log.i(LOG_ID, "doAction: exit: restartDelay = " + restartDelay);
        MiscHelper.exit(activity, restartDelay);
    }
    
    private void doAction_setVolume(final JSONArray action) throws Exception
    {
        // Without element 1 the scene's configured volume is applied.
        final int volume = action.optInt(1, _scene.getVolume());
        Log.i(LOG_ID, "doAction: setVolume = " + volume);
        SystemConfig.setVolume(activity, volume);
    }
    
    /*
     * ["setvar_special", <idref>, <propname>, [<args...>]] - idref obj var, special.
     */
    private void doAction_setvar_special(final JSONArray action) throws Exception
    {
        // Computes a device or system value named by element 2 and stores it in the target's var
        // through setVar, so props states can react to it.
        final String idref = action.getString(1);
        final String prop = action.getString(2);
        final DAContent target = getObject(idref);
        Object value = null;
        // An unknown target only logs; the value is never computed.
        if (target == null) {
            Log.i(LOG_ID, "doAction: idref = " + idref + ", target NOT FOUND");
        } else {

            if (prop.equals("time_local_hours")) {
            	Calendar today = MiscHelper.getLocalCalendar();
            	// Hour of day from 0 to 23.
            	int h = today.get(Calendar.HOUR_OF_DAY);
            	value = new Integer(h);
            	
            } else if (prop.equals("time_utc_hours")) {
            	Calendar today = MiscHelper.getUtcCalendar();
            	int h = today.get(Calendar.HOUR_OF_DAY);
            	value = new Integer(h);
            	
            } else if (prop.equals("location_enabled")) {
            	// Booleans become 1 or 0 so an integer-indexed "states" array can react to them.
            	int i = MiscHelper.checkLocationEnabled(activity) ? 1 : 0;
            	value = new Integer(i);
            	
            } else if (prop.equals("location_acquired")) {
            	int i = MiscHelper.checkLocationAcquired(activity) ? 1 : 0;
            	value = new Integer(i);
            	
            } else if (prop.equals("osver")) {
            	// The OS release is stored as a string, so props matching uses string keys.
            	value = Build.VERSION.RELEASE;
            	
            } else if (prop.equals("previous_app.package_name")) {
            	ComponentName comp = MiscHelper.getPreviousApp(activity);
            	// With no previous app value stays null, which setVar ignores.
            	if (comp != null) {
            		value = comp.getPackageName();
            	}
            	
            } else if (prop.equals("previous_app.component_name")) {
            	ComponentName comp = MiscHelper.getPreviousApp(activity);
            	if (comp != null) {
            		value = comp.flattenToString();
            	}
            	
            } else if (prop.equals("getprefs")) {
            	String prefskey = action.getString(3);
            	// A key starting with "+" reads a scene-stack variable, using 0 when it is missing
            	// or not an Integer; other keys read an integer from the activity's private
            	// preferences, defaulting to element 4 or 0.
            	if (prefskey.startsWith("+")) {        	
                    Object o = _ctlr.getStackVars(prefskey);
                    if ((o != null) && (o instanceof Integer)) {
                        Log.i(LOG_ID, "stack prefs " + prefskey + " = " + o.toString());
                        value = o;
                    } else {
                        value = new Integer(0);
                    }
            	} else {
            		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
            		int i = prefs.getInt(prefskey, action.optInt(4, 0));
                	value = new Integer(i);
            	}
            } else if (prop.equals("getvar")) {
                DAContent target2 = getObject(action.getString(3));
                // Copies another object's value; element 4 is the optional sub-name such as
                // "position_ms" for videos.
                value = target2.getVar(action.optString(4, null));
                
            } else if (prop.equals("display_size")) {
                Display display = activity.getWindowManager().getDefaultDisplay();
                // Width and height in the current orientation, as a string like "1280x800".
                value = display.getWidth() + "x" + display.getHeight();
                        
            } else if (prop.equals("package_ready")) {
                PackageContainer pc = PackageContainer.getContainer(action.getString(3));
                // 1 when the named package container reports ready, otherwise 0.
                int i = pc.ready() ? 1 : 0;
                value = new Integer(i);
                        
            } else if (prop.equals("volume.music")) {
                AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                // Current index of the music stream, not a percentage.
                int v = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                value = new Integer(v);
                        
            } else if (prop.equals("package.installed")) {
            	try {
            		// getPackageInfo throws for a package that is not installed, which the catch
            		// turns into 0.
            		PackageInfo info = activity.getPackageManager().getPackageInfo(action.getString(3), 0);
                    int v = (info != null) ?  1 : 0;
                    value = new Integer(v);
            	} catch (Exception ex) {
            		value = new Integer(0);
            	}

            } else {
                // An unknown property name leaves the target's var unchanged.
                Log.w(LOG_ID, "doAction: unknown special var: " + prop);
                return;
            }

            Log.i(LOG_ID, "doAction: idref = " + idref + ", target = " + target + " , value (special) = " + value);
            target.setVar(value); 
        }
    }
	
    private void doAction_setProps(final JSONArray action) throws Exception
    {
        // Element 2 must be a JSON object; another type throws a ClassCastException, which
        // doAction catches, stopping the remaining actions.
        final String idref = action.getString(1);
        final Object value = action.get(2);
        final DAContent target = getObject(idref);
        if (target == null) {
            Log.i(LOG_ID, "doAction: idref = " + idref + ", target NOT FOUND");
        } else {
            Log.i(LOG_ID, "doAction: idref = " + idref + ", target = " + target + " , value = " + value.toString());
            target.updateProps((JSONObject)value);
        }
    }

    private void doAction_finish(final JSONArray action) throws Exception
    {
        // Closes the hosting activity immediately.
        activity.finish();
    }

    // end a log session.
    private void doAction_closeLogSession(final JSONArray action) throws Exception
    {
        Logger.inst.close();
    }
    
	private void doAction_addLogEvent(final JSONArray action) throws Exception {
		// Element 1 is logged as an event name.
		Logger.inst.addEvent(action.getString(1));
	}
	
    // ["log_with_vars", <string>, {...}]
    private void doAction_addLogVarsEvent(final JSONArray action) throws Exception  {
        // Element 1 is the event name and element 2 an optional object whose values are evaluated
        // in this object's scope before being logged.
        final String string = action.getString(1);
        final JSONObject json = action.optJSONObject(2);
    	Log.i(LOG_ID, "addLogVarsEvent " + string);
        Eval eval = new Eval(this, activity);
        HashMap<String, Object> vars = new HashMap<String,Object>();
        if (json != null) {
            Iterator<String> itor = json.keys();
            while (itor.hasNext()) {
                try {
                    String k = itor.next();
                    Object v1 = json.opt(k);
                    Object v2 = eval.eval(v1);
                    // The value is stored before it is logged, so a null result is still recorded
                    // even though logging it throws and is caught.
                    vars.put(k, v2);
                    Log.i(LOG_ID, "log_with_vars: " + k + " = " + v2.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
	    Logger.inst.addEventWithVars(string, vars);
	}
    
    private void doAction_reloadConfig(final JSONArray action) throws Exception
    {
        // After reloading the config the watchdog is rearmed unless element 2 is false; element 1
        // is not read.
        Config.reloadConfig();
        if (action.optBoolean(2, true)) {
            MiscHelper.rearmWatchdog(activity);
        }
    }
    
    private void doAction_killBackgroundApp(final JSONArray action) throws Exception
    {
        final String idref = action.getString(1);
        final ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Element 1 is a package name; the platform requires the kill-background-processes
        // permission for this call.
        am.killBackgroundProcesses(idref);
	}
	
	
	private void doAction_reboot(final JSONArray action) throws Exception
	{
	    PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        // Element 1 is the reboot reason, with a fixed default text.
        pm.reboot(action.optString(1, "DA reboot"));
    }
	
	// run any app...
	private void doAction_startActivity(final JSONArray action) throws Exception
    {
        // ["startActivity", {intent}, [actions on success], [actions on failure]]: any exception
        // while building or sending the intent runs the failure list, or is printed when there is
        // none.
        try {
    	    doAction_startActivity_(action);
        } catch (Exception ex) {
            // handle failure special case.
            final JSONArray a2 = action.optJSONArray(3);
            if (a2 != null) {
                doAction(a2);
            } else {
                ex.printStackTrace();
            }
        }
	}
	    
    private void doAction_startActivity_(final JSONArray action) throws Exception
    {
	    // Element 1 describes the intent; element 2 lists actions to run after it is sent.
	    final JSONObject intent = action.getJSONObject(1);
	    Log.i(LOG_ID, "intent: " + intent.toString());
	    Intent launchIntent;

	    if (intent.has("packageName")) {
	        // get the full intent from the packageName
	        String appPackage = intent.getString("packageName");
            PackageManager manager = activity.getPackageManager();
            // getLaunchIntentForPackage returns null for a package without a launcher entry; the
            // logging line below then throws, which sends control to the failure actions.
            launchIntent = manager.getLaunchIntentForPackage(appPackage);
            
	    } else {
	        // Without "packageName" the intent is built from an action name.
	        launchIntent = new Intent(intent.getString("name"));
	    }
	    
	    Log.i(LOG_ID, "intent = " + launchIntent.toString());

	    long flags = intent.optLong("flags"); 
	    // Positive flags replace all existing flags on the intent.
	    if (flags > 0) {
	    	launchIntent.setFlags((int)flags);
	    }
	    
	    if (intent.has("extras")) {
	        JSONObject extras = intent.getJSONObject("extras");
	        Log.i(LOG_ID, "extras: " + extras.toString());
	        // Extras come as parallel "keys" and "values" arrays of strings; a shorter values
	        // array throws on the first missing value.
	        JSONArray keys = extras.getJSONArray("keys");
	        JSONArray values = extras.getJSONArray("values");
	        for (int j = 0; j < keys.length(); j++) {
	            String key = keys.getString(j);
	            String value = values.getString(j);
                launchIntent.putExtra(key, value);
	        }
	    }
	    
        // This section handles the "return_intent" case... this is an intent to bring us back later.
        if (intent.has("return_intent")) {
            // The extra carries, as a URI string, an intent that launches this app again,
            // optionally with a data URI and flags.
            final Intent returnIntent = new Intent(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()));
            JSONObject rintent = intent.optJSONObject("return_intent");
            if (rintent != null) {
                
                if (rintent.has("data_uri")) {
        	        returnIntent.setData(Uri.parse(rintent.optString("data_uri", null)));
    	        }
                long flags2 = rintent.optLong("flags"); 
        	    if (flags2 > 0) {
        	        returnIntent.setFlags((int)flags2);
        	    }
            }
    	    launchIntent.putExtra("return_intent", returnIntent.toUri(0));
        }
	    
        if (intent.has("class")) {
            JSONObject clazz = intent.getJSONObject("class");
            // An explicit component is set from a package name and class name.
            launchIntent.setClassName(clazz.getString("name"), clazz.getString("value"));
        }
        
	    // Both together need setDataAndType because setData clears any type and setType clears any
	    // data.
	    if (intent.has("mimetype") && intent.has("data_uri")) {
	        launchIntent.setDataAndType(Uri.parse(intent.optString("data_uri", null)), intent.optString("mimetype", null));
	    } else {
	        if (intent.has("data_uri")) {
	            String s = intent.optString("data_uri", null);
	            if (s != null) {
	                launchIntent.setData(Uri.parse(s));
	            }
	        }
	        if (intent.has("mimetype")) {
	            launchIntent.setType(intent.optString("mimetype", null));
	        }
	    }

	    if (intent.has("categories")) {
	        JSONArray categories = intent.getJSONArray("categories");
            for (int j = 0; j < categories.length(); j++) {
                String category = categories.getString(j);
                launchIntent.addCategory(category);
            }
	    }
	    
	    // Stored in a static so the activity can read it later; a missing key stores -2.
	    DemoActivity.mOverrideIdleRestartDelay = intent.optLong("explore_idle_timeout", -2);
	    
	    String type = intent.optString("type", "activity");
		Context appContext = activity.getApplicationContext();
	    if (type.equals("activity")) {
            // Default flags are added only when "flags" is absent; "flags": 0 suppresses them and
            // sets none.
            if (!intent.has("flags")) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			activity.startActivity(launchIntent);
	    } else if (type.equals("activity_with_result") || type.equals("activity_for_result")) {
            if (!intent.has("flags")) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
			// Started with request code 0.
			activity.startActivityForResult(launchIntent, 0);
	    } else if (type.equals("service")) {
			// Services and broadcasts go through the application context; an unknown type sends
			// nothing but still runs the success actions.
			appContext.startService(launchIntent);
	    } else if (type.equals("broadcast")) {
			appContext.sendBroadcast(launchIntent);
	    }
	    
        // Success actions run right after the intent is sent, not when the launched component
        // finishes.
        final JSONArray a2 = action.optJSONArray(2);
        if (a2 != null) {
            doAction(a2);
        }
	}
	
	private void doAction_htcCharm(final JSONArray action) throws Exception
    {
        // true posts notification id 1 built by the platform wrapper; false, the default, cancels
        // id 1.
        boolean enable = action.optBoolean(1, false); 
	    NotificationManager notifyMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (enable) {
            HtcWrapNotification htcNotification = new HtcWrapNotification();
            htcNotification.flags |= 0x02000000;
            htcNotification.setCharmMode(6);
            notifyMgr.notify(1, htcNotification);
        } else {
            notifyMgr.cancel(1);
        }
    }

	private void doAction_refresh(final JSONArray action) throws Exception
    {
	    // Reapplies the whole blueprint, which among other things re-reads linked video durations
	    // and positions into text and seek bars.
	    updateProps(_obj);
    }
	
    /**
     * String actions: "push", "swap" and "replace" build a scene from this object's "target" and
     * "args", "pop" and "finish" act directly, "intent" uses this object's "intent", and any other
     * name is wrapped as [[name]] and dispatched as an array action.
     */
    private void doAction(String name)
    {
        Log.i(LOG_ID, "doAction, string: " + name.toString());
        try {
            if (name.equals("push")) {
                _ctlr.doPush(targetScene());
            } else if (name.equals("swap")) {
                _ctlr.doSwap(targetScene());
            } else if (name.equals("replace")) {
                _ctlr.doReplace(targetScene());
            } else if (name.equals("pop")) {
                _ctlr.doPop();
            } else if (name.equals("finish")) {
                activity.finish();
            } else if (name.equals("intent")) {

                JSONObject intent = _obj.optJSONObject("intent");
                if (intent != null) {
                    Log.i(LOG_ID, "intent: " + intent.toString());
                    
                    // Unlike the startActivity action this form has no package lookup, data or
                    // categories.
                    Intent i = new Intent(intent.getString("name"));

                    long flags = intent.optLong("flags"); 
                    if (flags > 0) {
                        i.setFlags((int)flags);
                    }
                    
                    if (intent.has("extras")) {
                        JSONObject extras = intent.getJSONObject("extras");
                        Log.i(LOG_ID, "extras: " + extras.toString());
                        JSONArray keys = extras.getJSONArray("keys");
                        JSONArray values = extras.getJSONArray("values");
                        for (int j = 0; j < keys.length(); j++) {
                            String key = keys.getString(j);
                            String value = values.getString(j);
                            i.putExtra(key, value);
                        }
                    }
                    
                    if (intent.has("class")) {
                        JSONObject clazz = intent.getJSONObject("class");
                        i.setClassName(clazz.getString("name"), clazz.getString("value"));
                    }
                    
                    String type = intent.optString("type", "activity");
                    // "activity" is the default type; "service" starts a service, and any other
                    // type sends nothing.
                    if (type.equals("activity")) {
                        activity.startActivityForResult(i, Activity.RESULT_OK);
                    } else if (type.equals("service")) {
                        activity.startService(i);
                    }
                }
            } else {
                // E.g. "refresh" becomes [["refresh"]], which reaches doAction_refresh through the
                // array dispatcher.
                final JSONArray action = new JSONArray();
                action.put(new JSONArray().put(name));
                doAction(action);
            }
            
        } catch (Exception ex) {
        	Log.e(LOG_ID, ex.toString());
        }
    }
    
    /**
     * Null actions are ignored silently; types other than string and array are only logged.
     */
    private void doAction(final Object action)
    {
        if (action != null) {
            if (action instanceof String) {
                doAction((String)action);
            }
            else if (action instanceof JSONArray) {
                doAction((JSONArray)action);
            } else {
                Log.w(LOG_ID, "doAction, UNKNOWN: " + action.toString());
            }
        }
    }
    
    public void doAction()
    {
        // Runs this object's own "action" key.
        doAction(_obj.opt("action"));
    }

    public FadeAnimator newAnimator(final JSONObject props, final JSONArray next) {
    	// Creates the runner but does not start it; the caller must run or post it.
    	return new FadeAnimator(this, props, next);
    }

    /**
     * Fades the view's background colour step by step and moves the device volume the opposite
     * way, reposting itself until the target alpha is reached and then running the next actions.
     * Opaque means volume 0 and transparent means the full volume captured at construction.
     */
    public class FadeAnimator implements Runnable
    {
        DAContent mObj;
        JSONObject mProps;
        JSONArray mNextAction;
        /**
         * Captured once, so volume changes made during the fade do not change the scale.
         */
        int mMaxVolume;
        
    	public FadeAnimator(final DAContent obj, final JSONObject props, final JSONArray next) {
            mObj = obj;
            mProps = props;
            mNextAction = next;
            mMaxVolume = mObj._scene.getVolume();
    	}

    	@Override
        public void run() {
        	boolean anotherPass = false;
        	// Pause between steps, 10 ms by default.
        	int delay = mProps.optInt("delay", 10);
        	// A background that is not a plain colour ends the fade on the first pass and runs the
        	// next actions at once.
        	Drawable bkg = mObj._view.getBackground();
        	if (bkg instanceof ColorDrawable) {
        	    int alpha=255, r=0, g=0, b=0;
        	    // getAlpha gives a starting alpha in case getColor is missing; RGB then stay 0, so
        	    // the colour becomes black with that alpha.
        	    alpha = ((ColorDrawable)bkg).getAlpha();
        	    // getColor may be missing on some devices
        	    try {
        	        int color = ((ColorDrawable)bkg).getColor();
                    alpha = Color.alpha(color);
                    r = Color.red(color);
                    g = Color.green(color);
                    b = Color.blue(color);
        	    } catch (Exception gex) {
        	    } catch (NoSuchMethodError gez) {
        	    }
        	    
    	        // A missing "alpha" counts as 0 and selects the fade-out branch, so the "volume"
    	        // branches are reached only when "alpha" is present and neither 0 nor 1.
    	        if ((mProps.optDouble("alpha", 0)) == 1) {
            	    int alphaStep = mProps.optInt("step", 8);
                    if (alpha < 255) {
                        alpha += alphaStep;
                        // Clamped so alpha 250 plus step 8 stops at 255 and ends the fade.
                        if (alpha > 255) alpha = 255;
                        mObj._view.setBackgroundColor(Color.argb(alpha, r, g, b));
                        // Volume scales inversely with alpha: with a maximum of 15 and alpha 128,
                        // 15*127/255 gives 7.
                        int volume = mMaxVolume * (255 - alpha) / 255;
                        SystemConfig.setVolume(mObj.activity, volume);
                    }
                    anotherPass = (alpha < 255);	                
    	        } else if ((mProps.optDouble("alpha", 0)) == 0) {
            	    int alphaStep = mProps.optInt("step", 4);
                    if (alpha > 0) {
                        // Fade-out step defaults to 4, half the fade-in step of 8.
                        alpha -= alphaStep;
                        if (alpha < 0) alpha = 0;
                        mObj._view.setBackgroundColor(Color.argb(alpha, r, g, b));
                        int volume = mMaxVolume * (255 - alpha) / 255;
                        SystemConfig.setVolume(mObj.activity, volume);
                    }
                    anotherPass = (alpha > 0);	                
    	        } else if ((mProps.optDouble("volume", 0)) == 1) {
            	    int alphaStep = mProps.optInt("step", 8);
                    if (alpha < 255) {
                        alpha += alphaStep;
                        if (alpha > 255) alpha = 255;
                        mObj._view.setBackgroundColor(Color.argb(alpha, r, g, b));
                        int volume = mMaxVolume * (255 - alpha) / 255;
                        SystemConfig.setVolume(mObj.activity, volume);
                    }
                    anotherPass = (alpha < 255);	                
    	        } else if ((mProps.optDouble("volume", 0)) == 0) {
            	    int alphaStep = mProps.optInt("step", 4);
                    if (alpha > 0) {
                        alpha -= alphaStep;
                        if (alpha < 0) alpha = 0;
                        mObj._view.setBackgroundColor(Color.argb(alpha, r, g, b));
                        int volume = mMaxVolume * (255 - alpha) / 255;
                        SystemConfig.setVolume(mObj.activity, volume);
                    }
                    anotherPass = (alpha > 0);	                
    	        }
        	}

            // Runs the next actions once the target alpha is reached.
            if (!anotherPass) {
                // we're done
                if (mNextAction != null) {
                    mObj.doAction(mNextAction);
                }
            } else {
            	// Reposting on the view runs the next step on the view's UI thread after the
            	// delay.
            	mObj._view.postDelayed(this, delay);
            }
        }
    	
    }
    
    public class DAWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
             // Page console messages go to the log; returning true marks them handled.
             Log.i(LOG_ID, "** webchrome: " + consoleMessage.sourceId() +
                 ":" + consoleMessage.lineNumber() + " " +
                 consoleMessage.message());
              return true;
        }
    }

    /**
     * Returning true cancels a navigation and false lets the WebView load it; before any "url" or
     * "file" has set an origin every link is cancelled, and afterwards only URLs starting with
     * that origin load.
     */
    public class DAWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
             Log.i(LOG_ID, "** webviewclient: shouldOverrideUrlLoading: " + url);
              // A page leads only to pages from where the scene's page came (its server, or its
              // package's folder), as any page that is shown can run actions through "_bridge_".
              return (_webOrigin == null) || !url.startsWith(_webOrigin);
        }
    }

    /**
     * Answers calls made on the reflective data-observer proxy; only onRemoveCompleted is handled,
     * returning true, and every other method returns null. Any failure is rethrown as a
     * RuntimeException.
     */
    public class MyInvocationHandler implements InvocationHandler
    {
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            Object result = null;
            try {
                if (m.getName().equals("onRemoveCompleted")) {
                    result = onRemoveCompleted((String)args[0], (Boolean)args[1]);
                }
            } catch (Exception e) {
                throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
            } finally {
                // Prints each method name as the call ends, successful or not.
                System.out.println("end method " + m.getName());
            }
            return result;
        }
        
        Object onRemoveCompleted(final String packageName, final boolean succeeded) {
            // Reports completion as handled regardless of the success flag.
            return new Boolean(true);
        }
    }

    // Scroll view that runs the object's "onscroll..." actions.
    public class MyScrollView extends ScrollView
    {
        /**
         * Object whose blueprint supplies the scroll actions.
         */
        DAContent obj;

        public MyScrollView(final Context context, final DAContent obj) {
            super(context);
            this.obj = obj;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Only vertical movement is considered; horizontal changes are ignored.
            if (t != oldt) {
                View child = getChildAt(0);
                if (child != null) {
                    // Reaching the top wins over direction, and reaching the bottom needs exact
                    // equality: a view 800 high over a child 2000 high is at the bottom when t is
                    // 1200.
                    if (t == 0) {
                        if (obj._obj.has("onscrolltop")) {
                            obj.doAction(obj._obj.optJSONArray("onscrolltop"));
                        }
                    } else if (getHeight() + t == child.getHeight()) {
                        if (obj._obj.has("onscrollbottom")) {
                            obj.doAction(obj._obj.optJSONArray("onscrollbottom"));
                        }
                    } else if (t > oldt) {
                        if (obj._obj.has("onscrolldown")) {
                            obj.doAction(obj._obj.optJSONArray("onscrolldown"));
                        }
                    } else if (t < oldt) {
                        if (obj._obj.has("onscrollup")) {
                            obj.doAction(obj._obj.optJSONArray("onscrollup"));
                        }
                    }
                }
            }
        }

        /**
         * Scrolls vertically to "position" pixels, smoothly when "animated" is true; the
         * horizontal offset is always 0.
         */
        public void setScrollerProps(final JSONObject p) {
            if (p.has("position")) {
                int pos = p.optInt("position", 0);
                if (p.optBoolean("animated", false)) {
                    smoothScrollTo(0, pos);
                } else {
                    scrollTo(0, pos);
                }
            }
        }
    }
     
    // MOTOROLA SPECIAL TO CLEAR HOMESCREEN DATA
    private void doAction_motoClearHome(final JSONArray action) throws Exception
    {
        // Element 1 names the package whose user data is cleared, with a fixed package id as
        // default.
        String appid = action.optString(1, "com.motorola.homescreen");
        try {
            ActivityManager am = (ActivityManager)activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        
            // The method is found by name among the activity manager's public methods at run time.
            Method[] methods = am.getClass().getMethods(); 
            InvocationHandler handler = new MyInvocationHandler(); 
            // The observer interface is loaded by name; when it has a nested class whose name ends
            // in "Stub", the proxy implements that class's interfaces instead.
            Class observer = Class.forName("android.content.pm.IPackageDataObserver"); 
            Class[] classes = observer.getClasses(); 
            Class toExtend = observer;
            for (Class c : classes) { 
                if (c.getName().endsWith("Stub")) {
                    toExtend = c; 
                } 
            } 
            
            Object proxy = Proxy.newProxyInstance(toExtend.getClassLoader(), toExtend.getInterfaces(), handler); 
            // Every public method with that name is invoked with the package id and the proxy as
            // observer.
            for (int i = 0; i < methods.length; i++) { 
                Method method = methods[i];
                if (method.getName().equals("clearApplicationUserData")) {
                    Log.e(LOG_ID, "--- FOUND clearApplicationUserData, invoking it now");
                    Object[] arglist = new Object[2];
                    arglist[0] = appid;
                    arglist[1] = proxy; // observer
                    method.invoke(am, arglist);
                }
            }
          }
          catch( Exception ex ) {
            // Any failure, including a missing method or class, is logged and the action list
            // continues.
            Log.e(LOG_ID, "Android Exception: " + ex.toString());
            ex.printStackTrace();
          }
    } 
    // END MOTOROLA SPECIAL

    public Object eval(final JSONArray calculation) {
        // Calculations from Eval are handled by the scene, so they see scene-level variables.
        return _scene.eval(calculation);
    }

	public class JavaScriptBridge
	{
        DAContent mParent;
        
	    JavaScriptBridge(final DAContent parent) {
	        super();
	        Log.i(LOG_ID, "new JavaScriptBridge()");
	        mParent = parent;
        }

        @Override
	    public String toString() {
            Log.i(LOG_ID, "JSBridge: toString()");
	        // Returns a fixed name for the bridge.
	        return "JsBridge";
	    }

	    @JavascriptInterface
	    public void xx() {
            // Only logs.
            Log.i(LOG_ID, "JSBridge: xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	    }
        
	    @JavascriptInterface
	    public void action(final String s) {
            Log.i(LOG_ID, "JSBridge: call(string): " + s);
            try {
                JSONArray arr = new JSONArray(s);
                if (arr != null) {
                    mParent._ctlr.postDelayed(new Runnable()
                    {
                        public void run() {
                            Log.i(LOG_ID, "JSBridge: action: " + String.valueOf(arr));
                            mParent.doAction(arr);
                        }
                    }, 
                    1);
                } else {
                    Log.i(LOG_ID, "JSBridge: arr = null");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
	    }
        
	    @JavascriptInterface
	    public void _action(final Object o) {
            // Only logs the value passed from script.
            Log.i(LOG_ID, "JSBridge: call(object)!");
            Log.i(LOG_ID, "JSBridge: call(object): " + o);
	    }

	}

}
