package com.lannoren.christmas_magic;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/*
 * The editor's drawing surface: it draws the package being edited and moves the focused
 * screenlet by touch.
 */
public class OSLWPreviewSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public volatile boolean opening;
	public volatile boolean closing;
	private static boolean tipShown = false;
	private boolean quit = false;
	private boolean modified;
	private Context context;
	OSLWPreview preview;
	/* The associated OSLW engine */
	OSLWEngine engine;
	/* The event handler */
	Handler handler;
	private int engineError;
	private int screenIdx;
	private int lastX, lastY;
	private int offsetW, offsetH;
	private boolean dragging;
	private int lastEdge;
	private int downX, downY;

	public OSLWPreviewSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The view must be inflated by an OSLWPreview activity; any other Context makes this cast
		// throw.
		this.preview = (OSLWPreview)context;
		this.engine = preview.getEngine();
		this.handler = preview.getHandler();

		getHolder().addCallback(this);
		engineError = 0;
	}
	
	public int getPointerX() { return lastX; }
	public int getPointerY() { return lastY; }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Holds the same lock drawScreenlets uses, so moves never run while a frame is being
		// drawn.
		synchronized(getHolder()) {
		int x = (int)event.getX(0);
		int y = (int)event.getY(0);
		
		if (engine.getFocus() >= 0) {
			// Touches on the top or bottom panel are handed back to the panels while an object has
			// focus.
			if (y <= preview.getTopPanelHeight()) return false;
			if (y >= this.getHeight() - preview.getBottomPanelHeight()) return false;
		}
					
		switch(event.getAction()&MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				int dx = x - downX;
				// A release without dragging counts as a swipe only beyond half the width; swiping
				// right goes to the previous screen.
				if (Math.abs(dx) > getWidth()/2) {
					changeScreen(dx>0?-1:1);
				}
			}
			dragging = false;
			preview.showPanel(engine.getFocus() >= 0);
			break;
		case MotionEvent.ACTION_DOWN:
			// Focus is cleared first so that it ends up set only when highlight finds an object at
			// the touch point.
			engine.setFocus(-1);
			engine.highlight(x, y);
			preview.showPanel(false);
			if (engine.getFocus() >= 0) {
				dragging = true;
				lastEdge = 0;
			}
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				// lastX and lastY hold the previous event's point, so dx and dy are the step since
				// then.
				int dx = x - lastX;
				int dy = y - lastY;
				engine.move(dx, dy);
				// Removing before posting keeps only one pending redraw however fast move events
				// arrive.
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, 0);

				// if the focused object is at the edge of the screen, flip to page
				int edge = engine.focusedAtEdge();
				if (edge < 0 && screenIdx > 0) {
					// lastEdge blocks flipping back the other way during the same drag, and is
					// reset on each new press.
					if (lastEdge != +1) {
						changeScreen(-1);
						lastEdge = -1;
					}
				}
				else
				if (edge > 0 && screenIdx < preview.getVirtualScreenNum()-1) {
					if (lastEdge != -1) {
						changeScreen(+1);
						lastEdge = +1;
					}
				}
			}
			break;
		default:
			break;
		}

		lastX = x;
		lastY = y;

		/* discard events generated on the canvas if needed */
		try { Thread.sleep(1000/60); } catch (Exception e) { }
		return true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		OSLWEngine.OSLW_DEVICE_WIDTH  = width;
		OSLWEngine.OSLW_DEVICE_HEIGHT = height;
		OSLWEngine.OSLW_XOFFSET = 0;
		OSLWEngine.OSLW_YOFFSET = 0;
		// Starts the draw loop; loop reposts itself, so this is the only place it is kicked off.
		handler.postDelayed(runnable, 1000/OSLWEngine.OSLW_FPS);
   	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
   	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		handler.removeCallbacks(runnable);
		engine.close();
		closing = false;
	}

	/**
	 * Runs on a separate thread and paints the hourglass until the opening or closing flag is
	 * cleared.
	 */
	public void run() {
		// show hourglass while loading
		while (opening || closing) {
			OSLWUtil.drawHourglass(preview,
					getHolder(), preview.getString(opening ? R.string.loadlwp : R.string.saving2));
			try { Thread.sleep(1000/OSLWEngine.OSLW_FPS); } catch (Exception e) {}
		}
	}
	
	public void close() {
		/* paint the hourglass on its own thread while the engine closes */
		handler.removeCallbacks(runnable);
		// The flag must be set before the thread starts, or run would find both flags false and
		// exit at once.
		closing = true;
		new Thread(this).start();
		engine.close();
		opening = false;
	}

	public boolean isModified() {
		return modified;
	}
	
	private void onOffsetsChanged() {
		if (OSLWEngine.OSLW_DEVICE_WIDTH >= OSLWEngine.OSLW_WIDTH)
			OSLWEngine.OSLW_XOFFSET = (OSLWEngine.OSLW_DEVICE_WIDTH-OSLWEngine.OSLW_WIDTH) / 2;
		else {
			/* calculate xOffset of desktop image */
			float xOffset = (1.0f/(preview.getVirtualScreenNum()-1)) * screenIdx;
			OSLWEngine.OSLW_XOFFSET = (int)((OSLWEngine.OSLW_WIDTH - OSLWEngine.OSLW_DEVICE_WIDTH )*xOffset*-1.0);
		}

		if (OSLWEngine.OSLW_DEVICE_HEIGHT >= OSLWEngine.OSLW_HEIGHT)
			OSLWEngine.OSLW_YOFFSET = (OSLWEngine.OSLW_DEVICE_HEIGHT-OSLWEngine.OSLW_HEIGHT) / 2;
		else {
			/* calculate yOffset of desktop image */
			double yOffset = 0.0;
			OSLWEngine.OSLW_YOFFSET = (int)((OSLWEngine.OSLW_HEIGHT - OSLWEngine.OSLW_DEVICE_HEIGHT)*yOffset*-1.0);
		}
	}

	public void changeScreen(int direction) {
		if (direction < 0) {
			if (screenIdx > 0) {
				screenIdx--;
				onOffsetsChanged();
			}
		}
		else {
			if (screenIdx < preview.getVirtualScreenNum()-1) {
				screenIdx++;
				onOffsetsChanged();
			}
		}
	}

	public int getScreenIdx() { return screenIdx; }
	
	/* Draw screenlets in the preview surface (and the live wallpaper's) */
	static void drawScreenlets(OSLWEngine engine, SurfaceHolder holder) {
		Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas != null) {
            	synchronized(holder) {
                	// draw programmatic wallpaper                    
	            	engine.drawLWP(canvas, false);            	
            	}
            }
        } finally {
            // do this in a finally so that if an exception is thrown
            // during the above, we don't leave the Surface in an
            // inconsistent state
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
	}
	
	private void loop() {
		if (engine.isOpen()) {
			drawScreenlets(engine, getHolder());
		}
		else
		if (engineError != 0) {
			// show error
			OSLWUtil.drawHourglass(preview, getHolder(), engine.getErrorMessage(engineError));
		}
		else {
			// engine.open blocks this thread, so the hourglass thread is started to keep the
			// surface painted meanwhile.
			opening = true;
			new Thread(this).start();
			engineError = engine.open(preview.getLWP());
			opening = false;
			// The tip dialog is shown once per process, as tipShown is static.
			if (engineError == 0 && !tipShown) {
				preview.showDialog(0);
				tipShown = true;
			}
			preview.showPanel(false);
		}

		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 1000/OSLWEngine.OSLW_FPS);
	}
	
    private final Runnable runnable = new Runnable() {
    	@Override
    	public void run() {
    		loop();
    	}
    };

}
