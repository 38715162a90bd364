/*
 * Plays a frame animation. Each "frame" child tag becomes a component whose ID is its index among
 * the frames that loaded a bitmap. draw shows one frame at a time and moves on once that frame's
 * own "delay" in milliseconds has passed.
 */
package com.lannoren.christmas_magic;

import android.graphics.Canvas;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class SLWallpaper extends Screenlet {
	/**
	 * Counts the frames added. It is also the ID given to the next frame, so a frame without a
	 * bitmap is not counted and its ID is reused.
	 */
	private int totalframe = 0;
	private int currentframe = 0;
	/**
	 * Time the current frame started showing; 0 means no frame has been timed yet.
	 */
	private long lastupdatetime = 0;
	
	public SLWallpaper(String name){
		super(name);
	}

	@Override
	public boolean initComponent(String nodeName, XmlPullParser parser) {
		boolean isOK = false;
		try {                   
			if ("frame".equalsIgnoreCase(nodeName)){
				ScreenletComponent component = new ScreenletComponent(this, totalframe, parser);
				String delay = parser.getAttributeValue(null, "delay");
				// A missing delay becomes "0", so the frame advances on the next draw after any
				// elapsed millisecond.
				if(delay == null){delay = "0";}
				component.setValue("delay", delay);
				if(component.getBitmap() != null){
					addComponent(component);
					totalframe++;
				}
				// Returns true even when the bitmap failed to load, so the parent keeps reading
				// later frames; any other tag name returns false.
				isOK = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(OSLWEngine.OSLW, "SLWallpaper.initComponent<"+nodeName+"> expection: "+e.toString());
		}
		return isOK;
	}
	

	@Override
	public void draw(Canvas canvas, boolean isGlobalRegionLocked) {
		if (status) {
			ScreenletComponent component = getComponent(currentframe);
			
			// When no frame has this ID (for example when totalframe is 0), the index steps on,
			// wrapping to 0, and nothing is drawn.
			if(component == null){
				currentframe++;
				if(currentframe >= totalframe){currentframe=0;}
				return;
			}
			
			String delay = component.getValue("delay");
			// The first draw only starts the clock, so the first frame is shown for at least its
			// delay.
			if(lastupdatetime == 0){
				lastupdatetime = System.currentTimeMillis();
			}else{
				// Advances at most one frame per draw call. For example, delay "200" with 250 ms
				// elapsed moves from frame 2 to 3, or wraps to 0 when 3 equals totalframe.
				if((System.currentTimeMillis()-lastupdatetime)>Integer.parseInt(delay)){
					currentframe++;
					if(currentframe >= totalframe){currentframe=0;}
					component = getComponent(currentframe);
					lastupdatetime = System.currentTimeMillis();
				}
			}
			if (component != null) {
				drawComponent(component, canvas, isGlobalRegionLocked);
			}else{
				Log.e(OSLWEngine.OSLW, "SLWallpaper.draw() current frame " +currentframe + " is null!");
			}
		}
	}
}
