/*
 * Runs the live wallpaper. The service creates one OSLWEngine, and every LWPEngine it hands out
 * drives that same engine. Surface and visibility changes post a frame loop on the main thread.
 * The loop opens the package when needed, draws its screenlets or the open error, and reschedules
 * itself at OSLW_FPS while visible. Touches, shakes, home-screen drops and scroll offsets go to
 * the engine. The static reload flag and forceClose let other screens make the loop reopen a new
 * default or stop drawing.
 */
package com.lannoren.christmas_magic;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: draws the default package through one OSLWEngine shared by its engines.
 */
public class OSLWService extends WallpaperService {
	/* acceleration change (m/s^2 summed over the axes) that counts as a shake */
	private static final float SHAKE = 12f;
	/**
	 * Set in onCreate and cleared in onDestroy, so other screens can reach the running service and
	 * its engine.
	 */
	private static OSLWService instance;
	/**
	 * The next frame of the loop reads it and clears it.
	 */
	private static boolean reload;
	private OSLWEngine engine;
	/**
	 * Result of the last engine.open. While it is nonzero, the loop draws its message instead of
	 * opening again, until a surface change or a reload resets it to 0.
	 */
	private int engineError;
	/* set by forceClose: no drawing until the wallpaper shows again */
	private boolean closed;

	public static OSLWService getInstance() { return instance; }

	public static void setReload() {
		reload = true;
	}

	public void forceClose() {
		// While closed, loop returns without posting itself, so frames stop until
		// onVisibilityChanged(true) clears the flag. The next frame then finds the engine closed
		// and opens it again.
		closed = true;
		engine.close();
	}

	public OSLWEngine getEngine() { return engine; }

	public void updateUsage() {
		if (engine.getCurrentLWP() != null) {
			OSLWUtil.updateUsage(engine.getCurrentLWP(), engine.getCurrentLWPUptime());
			engine.resetCurrentLWPUptime();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		OSLWEngine.initOSLW(this);
		SharedPreferences prefs = getSharedPreferences("OSLW", MODE_PRIVATE);
		// The fps preference is stored as a string.
		OSLWEngine.OSLW_FPS = Integer.parseInt(prefs.getString("fps", String.valueOf(OSLWEngine.OSLW_FPS)));
		// mask 1: touch sound, mask 4: shake sound, as OSLWSettings keeps them
		OSLWEngine.OSLW_SOUND = (OSLWEngine.OSLW_SOUND & ~5) | (prefs.getBoolean("sound_touch", true) ? 1 : 0)
				| (prefs.getBoolean("sound_shake", false) ? 4 : 0);
		engine = new OSLWEngine(this);
	}

	@Override
	public void onDestroy() {
		engine.close();
		instance = null;
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() { return new LWPEngine(); }

	class LWPEngine extends Engine implements Runnable, SensorEventListener {
		private final Handler handler = new Handler();
		private SurfaceHolder holder;
		private GestureDetector gestures;
		private SensorManager sensors;
		private boolean visible;
		private boolean opening;
		private float lastAccel;
		/* the surface's size: the package opens at it, whatever size the editor set since */
		private int width, height;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			holder = surfaceHolder;
			setTouchEventsEnabled(true);
			sensors = (SensorManager)getSystemService(SENSOR_SERVICE);
			gestures = new GestureDetector(OSLWService.this, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return engine.onSingleTapConfirmed((int)e.getX(), (int)e.getY());
				}
			});
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(runnable);
			sensors.unregisterListener(this);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			super.onSurfaceChanged(surfaceHolder, format, width, height);
			holder = surfaceHolder;
			this.width = width;
			this.height = height;
			// the package scales to the surface at open: open it again at the new size
			engine.close();
			// A new size gets a fresh attempt even if the last open failed.
			engineError = 0;
			// Removing first keeps at most one frame pending.
			handler.removeCallbacks(runnable);
			handler.post(runnable);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			super.onSurfaceDestroyed(surfaceHolder);
			visible = false;
			handler.removeCallbacks(runnable);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			engine.onVisibilityChange(visible);
			handler.removeCallbacks(runnable);
			if (visible) {
				closed = false;
				// The accelerometer is listened to only while the wallpaper is visible.
				sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
				handler.post(runnable);
			}
			else {
				sensors.unregisterListener(this);
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			OSLWEngine.OSLW_USER_XOFFSET = xOffset;
			// Example: a device 720 wide and a package 600 wide centre it at 60. A package 1440
			// wide with xOffset 0.5 gives -360, so the package scrolls left as the home screen
			// pages right.
			if (OSLWEngine.OSLW_DEVICE_WIDTH >= OSLWEngine.OSLW_WIDTH)
				OSLWEngine.OSLW_XOFFSET = (OSLWEngine.OSLW_DEVICE_WIDTH - OSLWEngine.OSLW_WIDTH) / 2;
			else
				OSLWEngine.OSLW_XOFFSET = (int)((OSLWEngine.OSLW_WIDTH - OSLWEngine.OSLW_DEVICE_WIDTH) * xOffset * (-1.0));
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			gestures.onTouchEvent(event);
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			if ("android.home.drop".equals(action)) {
				engine.onIconDropped(x, y);
			}
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		public void onSensorChanged(SensorEvent event) {
			// Sum of the absolute values of the three axes, about 9.8 at rest.
			float accel = Math.abs(event.values[0]) + Math.abs(event.values[1]) + Math.abs(event.values[2]);
			// A lastAccel of 0 marks the first reading, which only sets the baseline. Example: 9.8
			// followed by 25 differs by 15.2, which is above 12 and counts as a shake.
			if (lastAccel != 0 && Math.abs(accel - lastAccel) > SHAKE) {
				engine.onShake();
			}
			lastAccel = accel;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		/* Paints the hourglass on its own thread while the package opens. */
		public void run() {
			while (opening) {
				OSLWUtil.drawHourglass(OSLWService.this, holder, getString(R.string.loadlwp));
				try { Thread.sleep(1000/OSLWEngine.OSLW_FPS); } catch (Exception e) {}
			}
		}

		private void loop() {
			// Returns without rescheduling, which ends the loop until it is posted again.
			if (closed) return;
			if (reload) {
				// a new default was chosen: report the old one's usage and open the new one
				reload = false;
				updateUsage();
				engine.close();
				engineError = 0;
			}
			if (engine.isOpen()) {
				OSLWPreviewSurface.drawScreenlets(engine, holder);
			}
			else
			if (engineError != 0) {
				OSLWUtil.drawHourglass(OSLWService.this, holder, engine.getErrorMessage(engineError));
			}
			else {
				// engine.open blocks this thread: the hourglass thread paints meanwhile
				OSLWEngine.OSLW_DEVICE_WIDTH = width;
				OSLWEngine.OSLW_DEVICE_HEIGHT = height;
				opening = true;
				new Thread(this).start();
				engineError = engine.open();
				// This ends the hourglass thread's loop after its current sleep.
				opening = false;
			}
			handler.removeCallbacks(runnable);
			// An invisible wallpaper stops here; onVisibilityChanged posts the loop again.
			if (visible) handler.postDelayed(runnable, 1000/OSLWEngine.OSLW_FPS);
		}

		private final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				loop();
			}
		};
	}
}
