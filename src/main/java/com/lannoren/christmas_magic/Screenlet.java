/*
 * Provides an abstract base for a positioned, drawable element built from XML. init reads the
 * required x, y, w and h and the optional motion and pin attributes, scales them by the engine
 * scale, then hands each child start tag to the subclass's initComponent. Components are kept in
 * insertion order and drawn relative to the element's position plus the engine offsets, or
 * relative to the pin point when pinned. Between frames, stepAnimation and fly change fade,
 * rotation and position, and drawComponent reads that state when painting. resize always scales
 * from the sizes stored at init.
 */
package com.lannoren.christmas_magic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public abstract class Screenlet {

	protected boolean deleted;

	protected OSLWEngine engine;

	private Vector<ScreenletComponent> children;
	protected String name;
	protected int oldx;
	protected int oldy;
	protected int x;
	protected int y;
	protected int oldw;
	protected int w;
	protected int oldh;
	protected int h;

	/**
	 * Enabled flag. It becomes false after a failed component init or an early end of document,
	 * and draw then does nothing.
	 */
	protected boolean status;

	protected int alpha;
	/**
	 * Fade step per stepAnimation call; 0 turns fading off, and drawComponent then uses alpha
	 * directly.
	 */
	protected int alphad;
	/**
	 * Current faded alpha, moving between 0 and alpha, with adir (1 or -1) as its direction.
	 */
	protected int calp;
	protected int adir;

	protected float scale;

	/**
	 * Holds screen coordinates with the offsets already included; (-1,-1) means not pinned.
	 */
	protected Point pin; // position when pined
	protected Point speed; // travel speed
	protected boolean speedWrap;
	/**
	 * Bounce directions (1 or -1) used by fly when speedWrap is false.
	 */
	protected int vdir; 
	protected int hdir; 
	
	protected int rotate; // animation rotation speed
	protected int crot; // current rotation value
	protected int angle;// preset rotation angle

	public Screenlet(String name) {
		this.name = name;
		this.status = true;
		this.alpha = 255;
		this.alphad = 0;
		this.calp = 255;
		this.adir = 1;
		this.scale = 1.0f;
		this.pin = new Point(-1, -1);
		this.speed = new Point(0, 0);
		this.vdir = 1;
		this.hdir = 1;
		this.rotate = 0;
		this.crot = 0;
		this.angle = 0;
	}

	public void initDone(){
	}

	/**
	 * Returns false without reading any child tag when x, y, w or h is missing or not an integer.
	 * Otherwise it returns status after reaching the element's end tag.
	 */
	public boolean init(OSLWEngine engine, XmlPullParser parser) {
		this.engine = engine;
		try {
			this.x = Integer.parseInt(parser.getAttributeValue(null, "x"));
			this.oldx = Integer.parseInt(parser.getAttributeValue(null, "x"));
		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW, "Screenlet.init() attribute x missing or format error.");
			return false;
		}
		try {
			this.y = Integer.parseInt(parser.getAttributeValue(null, "y"));
			this.oldy = Integer.parseInt(parser.getAttributeValue(null, "y"));
		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW, "Screenlet.init() attribute y missing or format error.");
			return false;
		}
		try {
			this.w = Integer.parseInt(parser.getAttributeValue(null, "w"));
			this.oldw = Integer.parseInt(parser.getAttributeValue(null, "w"));
		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW, "Screenlet.init() attribute w missing or format error.");
			return false;
		}
		try {
			this.h = Integer.parseInt(parser.getAttributeValue(null, "h"));
			this.oldh = Integer.parseInt(parser.getAttributeValue(null, "h"));
		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW, "Screenlet.init() attribute h missing or format error.");
			return false;
		}
		// For optional attributes a missing value makes parseInt throw, which is ignored, so the
		// constructor default stays.
		try{
			speed.x = Integer.parseInt(parser.getAttributeValue(null, "sx"));
		}catch(Exception e){}
		try{
			speed.y = Integer.parseInt(parser.getAttributeValue(null, "sy"));
		}catch(Exception e){}
		try{
			// Only the exact value "1" turns wrap-around on.
			speedWrap = "1".equals(parser.getAttributeValue(null, "sw"));
		}catch(Exception e){}
		
		try{
			this.pin.x = Integer.parseInt(parser.getAttributeValue(null, "px"));
		}catch(Exception e){}
		try{
			this.pin.y = Integer.parseInt(parser.getAttributeValue(null, "py"));
		}catch(Exception e){}

		// scaling for device
		this.x = (int) (x * OSLWEngine.OSLW_SCALE);
		this.y = (int) (y * OSLWEngine.OSLW_SCALE);
		this.w = (int) (w * OSLWEngine.OSLW_SCALE);
		this.h = (int) (h * OSLWEngine.OSLW_SCALE);
		this.oldx = this.x;
		this.oldy = this.y;
		this.oldw = this.w;
		this.oldh = this.h;
		
		boolean isEnd = false;
		try {
			// Moves past the element's own start tag before looking at its children.
			int eventType = parser.next();
			// ---------------------------------init components for this
			// screenlet ---------------------------------
			while (!isEnd) {
				String nodeName = parser.getName();
				// The element ends at the first end tag whose name matches name, ignoring case.
				if (eventType == XmlPullParser.END_TAG
						&& nodeName.equalsIgnoreCase(name)) {
					// screenlet end
					isEnd = true;
					this.initDone();
					break;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					// file end
					isEnd = true;
					this.status = false;
					this.initDone();
					break;
				} else if (eventType == XmlPullParser.START_TAG && status) {
					try {
						status = initComponent(nodeName, parser);
					} catch (Exception e) {
						e.printStackTrace();
						status = false;
					}
					if(!status){
						Log.e(OSLWEngine.OSLW, "Screenlet.init() component <"+nodeName+"> init fail");
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// A parser error stops the walk, and the element is reported as failed.
			return false;
		}
		return this.status;
	}

	public OSLWEngine getEngine() {
		return this.engine;
	}

	public abstract boolean initComponent(String nodeName, XmlPullParser parser);

	public void addComponent(ScreenletComponent component) {
		if (children == null) {
			children = new Vector<ScreenletComponent>();
		}
		children.add(component);
	}

	// get a component with id
	public ScreenletComponent getComponent(int cid) {
		// Linear search by component ID, not by position; returns the first match or null.
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				if (cid == children.get(i).getComponentID()) {
					return children.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Looks up by position in insertion order; returns null when idx is past the end.
	 */
	public ScreenletComponent getComponentIdx(int idx) {
		if (children != null) {
			if (idx < children.size()) {
				return children.get(idx);
			}
		}
		return null;
	}

	public String getType() {
		return name;
	}

	public int getComponentSize() {
		return children != null ? children.size() : 0;
	}

	/**
	 * Screen rectangle: the position plus the engine offsets, or the pin point directly when
	 * pinned, since pin already holds screen coordinates.
	 */
	public Rect getBounds() {
		int left = x + OSLWEngine.OSLW_XOFFSET;
		int top = y + OSLWEngine.OSLW_YOFFSET;
		int right = x + w + OSLWEngine.OSLW_XOFFSET;
		int bottom = y + h + OSLWEngine.OSLW_YOFFSET;
		if(this.isPined()){
			left = pin.x;
			top = pin.y;
			right = pin.x + w;
			bottom = pin.y + h;
		}
		return new Rect(left, top, right, bottom);
	}
	
	public int getAlpha() {
		return this.alpha;
	}
	
	public float getScale() {
		return this.scale;
	}
	
	public int getAngle() {
		return angle;
	}
	
	/**
	 * Same rectangle without the engine offsets or pinning.
	 */
	public Rect getAbsoluteBounds() {
		return new Rect(this.x, this.y, this.x + this.w, this.y + this.h);
	}

	
	/**
	 * Clamps to 0..255 (for example, 250 plus 10 gives 255) and restarts the fade from the new
	 * value.
	 */
	public void setAlphaOffset(int v){
		this.alpha += v;
		if(this.alpha < 0){this.alpha = 0;}else if(this.alpha > 255){this.alpha = 255;}
		this.calp = alpha;
	}
	
	public void setAngle(int v){
		this.angle = v;
	}
	
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		this.calp = alpha;
	}

	public void setAlphaChange(int d) {
		this.alphad = d;
	}

	public int getAlphaChange() {
		return this.alphad;
	}

	public void setPin(int x, int y) {
		this.pin.x = x;
		this.pin.y = y;
	}

	/**
	 * Pins at the current screen position.
	 */
	public void setPin() {
		this.pin.x = this.x + OSLWEngine.OSLW_XOFFSET;
		this.pin.y = this.y + OSLWEngine.OSLW_YOFFSET;
	}

	public void unsetPin() {
		// Runs when either coordinate is set, while isPined needs both. The pin is turned back
		// into a position by removing the offsets, then cleared.
		if (this.pin.x >= 0 || this.pin.y >= 0) {
			this.x = this.pin.x - OSLWEngine.OSLW_XOFFSET;
			this.y = this.pin.y - OSLWEngine.OSLW_YOFFSET;
			this.pin.y = this.pin.x = -1;
		}
	}

	public boolean isPined() {
		return this.pin.x >= 0 && this.pin.y >= 0;
	}

	public Point getPin() {
		return this.pin;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public void setDelete(boolean delete) {
		this.deleted = delete;
	}

	public void setPosition(int x, int y) {
		// Each axis is accepted only if the element stays fully inside. For example, with w 100
		// and width 480, x 379 is taken, but 380 is ignored and x keeps its old value.
		if (x >= 0 && x + this.w < OSLWEngine.OSLW_WIDTH) {
			this.x = x;
		}
		if (y >= 0 && y + this.h < OSLWEngine.OSLW_HEIGHT) {
			this.y = y;
		}
	}

	public void setPositionOffset(int dx, int dy) {
		this.x += dx;
		this.y += dy;
	}

	/**
	 * Starts from the component's stored original bounds, so repeated calls do not compound; for
	 * example, 0,0,40,20 at scale 1.5 becomes 0,0,60,30.
	 */
	public void resizeComponent(ScreenletComponent component, float scale) {
		Rect newbounds = component.getOldBounds();
		newbounds.left = (int) (newbounds.left * scale);
		newbounds.top = (int) (newbounds.top * scale);
		newbounds.right = (int) (newbounds.right * scale);
		newbounds.bottom = (int) (newbounds.bottom * scale);
		component.setBounds(newbounds);
	}

	// scaling shall always base on its first boundary
	public boolean resize(float scale) {
		boolean isResize = true;
		// check size
		int tw = (int) (this.oldw * scale);
		int th = (int) (this.oldh * scale);
		if (tw > OSLWEngine.OSLW_WIDTH || th > OSLWEngine.OSLW_HEIGHT) {
			isResize = false;
		}
		if (isResize) {
			// check pos
			int cx = this.x + this.w / 2 + OSLWEngine.OSLW_XOFFSET;
			int cy = this.y + this.h / 2 + OSLWEngine.OSLW_YOFFSET;

			int nx = cx - (tw / 2) - OSLWEngine.OSLW_XOFFSET;
			int ny = cy - (th / 2) - OSLWEngine.OSLW_YOFFSET;

			if (nx < 0) {
				nx = 0;
			}
			if (ny < 0) {
				ny = 0;
			}
			// The right and bottom clamps come after the left and top ones, so the far edge wins.
			// Because tw never exceeds the width here, nx stays at or above 0.
			if (nx + tw >= OSLWEngine.OSLW_WIDTH) {
				nx = OSLWEngine.OSLW_WIDTH - tw;
			}
			if (ny + th >= OSLWEngine.OSLW_HEIGHT) {
				ny = OSLWEngine.OSLW_HEIGHT - th;
			}
			this.w = tw;
			this.h = th;
			// Component bounds are rescaled only while the element is enabled.
			if (status && children != null) {
				for (int i = 0; i < children.size(); i++) {
					ScreenletComponent component = children.get(i);
					resizeComponent(component, scale);
				}
			}
			this.x = nx;
			this.y = ny;
			this.scale = scale;
		}
		return isResize;
	}

	public boolean isVisible() {
		// Rect.intersect changes only this local device rectangle; the result tells whether the
		// bounds overlap the device screen.
		Rect dimension = new Rect(0, 0, OSLWEngine.OSLW_DEVICE_WIDTH,
				OSLWEngine.OSLW_DEVICE_HEIGHT);
		Rect bounds = this.getBounds();
		return dimension.intersect(bounds);
	}

	public void setSpeed(int dx, int dy) {
		// Adds to the current speed, whereas setAbsoluteSpeed replaces it.
		this.speed.x += dx;
		this.speed.y += dy;
	}

	public void setAbsoluteSpeed(int dx, int dy) {
		this.speed.x = dx;
		this.speed.y = dy;
	}

	public void setSpeedH(int speedh) {
		this.speed.x = speedh;
	}

	public void setSpeedV(int speedv) {
		this.speed.y = speedv;
	}

	public Point getSpeed() {
		return this.speed;
	}
	
	public boolean getSpeedWrap(){
		return this.speedWrap;
	}

	public void setRotate(int r) {
		this.rotate = r;
	}

	public int getRotate() {
		return this.rotate;
	}

	public void fly() {
		// In bounce mode the speed signs are ignored and hdir/vdir set the direction. They flip
		// after a move reaches an edge, so the element can pass an edge by up to one step.
		if (!speedWrap) {
			x += hdir * Math.abs(speed.x);
			y += vdir * Math.abs(speed.y);
			if (x <= 0) {
				hdir = 1;
			}else if(x+w >= OSLWEngine.OSLW_WIDTH){
				hdir = -1;
			}
			if (y <= 0) {
				vdir = 1;
			}else if(y+h >= OSLWEngine.OSLW_HEIGHT){
				vdir = -1;
			}
		} else {
			// In wrap mode the speed is signed, and once fully off one side the element reappears
			// just outside the other. For example, with width 480 and w 50, x reaching -51 jumps
			// to 480.
			x += speed.x;
			y += speed.y;
			if(x + w < 0){
				x = OSLWEngine.OSLW_WIDTH;
			}else if(x > OSLWEngine.OSLW_WIDTH){
				x = -w;
			}
			if(y + h < 0){
				y = OSLWEngine.OSLW_HEIGHT;
			}else if(y > OSLWEngine.OSLW_HEIGHT){
				y = -h;
			}
		}
	}

	public void drawComponent(ScreenletComponent component, Canvas canvas, boolean isGlobalRegionLocked){
		Drawable currentImage = component.getBitmap();
		if (currentImage != null) {
			Rect bounds = component.getBounds();
			// Component bounds are relative to the element's origin, so they are shifted by its
			// screen position or pin point.
			int left = this.x + bounds.left + OSLWEngine.OSLW_XOFFSET;
			int top = this.y + bounds.top + OSLWEngine.OSLW_YOFFSET;
			int right = this.x + bounds.right + OSLWEngine.OSLW_XOFFSET;
			int bottom = this.y + bounds.bottom + OSLWEngine.OSLW_YOFFSET;
			int tx = this.x + OSLWEngine.OSLW_XOFFSET;
			int ty = this.y + OSLWEngine.OSLW_YOFFSET;

			if (this.isPined()) {
				left = pin.x + bounds.left;
				top = pin.y + bounds.top;
				right = pin.x + bounds.right;
				bottom = pin.y + bounds.bottom;
				tx = pin.x;
				ty = pin.y;
			}

			// With fading on, the animated calp is drawn instead of alpha.
			if (alphad == 0) {
				currentImage.setAlpha(alpha);
			} else {
				currentImage.setAlpha(calp);
			}

			currentImage.setBounds(left, top, right, bottom);
			// save and restore bracket the clip and rotation so they do not affect later drawing.
			canvas.save();
			if (!isGlobalRegionLocked) {
				// Without the global lock, drawing is clipped to the component's rectangle cut to
				// the device screen; REPLACE discards any earlier clip.
				left = left > 0 ? left : 0;
				top = top > 0 ? top : 0;
				right = right < OSLWEngine.OSLW_DEVICE_WIDTH ? right : OSLWEngine.OSLW_DEVICE_WIDTH;
				bottom = bottom < OSLWEngine.OSLW_DEVICE_HEIGHT ? bottom : OSLWEngine.OSLW_DEVICE_HEIGHT;
				canvas.clipRect(left, top, right, bottom, Region.Op.REPLACE);
			}

			// Rotation is about the element's centre, not the component's, and a running rotation
			// takes priority over the fixed angle.
			if (rotate != 0) {
				canvas.rotate(crot, tx + (w / 2), ty + (h / 2));
			}else if(angle != 0){
				canvas.rotate(angle, tx + (w / 2), ty + (h / 2));
			}

			currentImage.draw(canvas);
			canvas.restore();
		}
	}

	public void stepAnimation() {
		if (alphad != 0) {
			// Ping-pongs calp between 0 and alpha. For example, with alpha 255 and step 20, 255
			// becomes 275, is held at 255 and turns down. It then falls to 15, and the next step
			// to -5 is held at 0 and turns up.
			calp += alphad * this.adir;
			if (calp > alpha) {
				calp = alpha;
				adir = -1;
			} else if (calp < 0) {
				calp = 0;
				adir = 1;
			}
		}
		if (rotate != 0) {
			// Resets to 0 rather than keeping the remainder; for example, rotate 7 from 357 gives
			// 364, which is stored as 0.
			crot += rotate;
			if (crot >= 360 || crot <= -360) {
				crot = 0;
			}
		}
	}
	

	public void draw(Canvas canvas, boolean isGlobalRegionLocked) {
		// Components are drawn in insertion order, so later ones paint over earlier ones.
		if (status && children != null) {
			for (int i = 0; i < children.size(); i++) {
				ScreenletComponent component = children.get(i);
				drawComponent(component, canvas,isGlobalRegionLocked);
			}
		}
	}

	public void drawBounds(Canvas canvas, boolean isFocus) {
		Paint rectPaint = new Paint();
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setStrokeWidth(1.0f);
		// Draws a 1 px outline of the screen bounds, red when focused and grey otherwise.
		rectPaint.setColor(isFocus ? Color.RED : 0xFFAAAAAA);
		canvas.drawRect(this.getBounds(), rectPaint);
	}

	public void close() {
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}

	// =========================================================================================================================
	// Event Handling
	// =========================================================================================================================
	public void onVisibilityChange(boolean visible){
		
	}
	
	/**
	 * The base class handles none of these events and returns false; subclasses override a hook to
	 * claim an event.
	 */
	public boolean onIconDropped(int x, int y){
		return false;
	}

	public boolean onShake() {
		return false;
	}

	public boolean onSingleTapConfirmed(int x, int y) {
		return false;
	}

}
