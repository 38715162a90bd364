package com.lannoren.christmas_magic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * The editor of a wallpaper package's screenlets. The surface draws the package and picks the
 * focused screenlet; the top and bottom panels show and set its values while it has focus.
 */
public class OSLWPreview extends Activity {
	private static final int MENU_SAVE = 0;
	private static final int MENU_FLY = 1;
	private static final int MENU_LEAVE = 2;
	// SeekBars in getValue/setValue order, and the value each shows at progress 0
	private static final int[] BARS = {R.id.alpha, R.id.size, R.id.angle, R.id.fade, R.id.spin, R.id.speedh, R.id.speedv};
	/**
	 * A bar's value is its progress plus MINS[i]: size progress 140 gives 150, scale 1.5, and
	 * speed progress 3 gives -7.
	 */
	private static final int[] MINS = {0, 10, 0, 0, -10, -10, -10};

	private OSLWEngine engine;
	private Handler handler;
	private View top, bottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the surface covers the whole screen, as the wallpaper's does, so that saved places match it
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		handler = new Handler();
		// The surface takes the engine in its constructor, so it exists before the layout.
		engine = new OSLWEngine(this);
		engine.setEditMode(true);
		setContentView(R.layout.preview);
		top = findViewById(R.id.toppanel);
		bottom = findViewById(R.id.bottompanel);

		for (int i = 0; i < BARS.length; i++) {
			final int idx = i;
			((SeekBar) findViewById(BARS[i])).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// showPanel's setProgress calls arrive here with fromUser false; skipping them
					// keeps filling the panel from writing the values back.
					if (fromUser) setValue(idx, progress + MINS[idx]);
				}
				public void onStartTrackingTouch(SeekBar bar) { }
				public void onStopTrackingTouch(SeekBar bar) { }
			});
		}
		View.OnClickListener check = new View.OnClickListener() {
			public void onClick(View v) {
				boolean on = ((CheckBox) v).isChecked();
				if (v.getId() == R.id.pin) {
					engine.pin(on);
					// pinning stops the screenlet
					showPanel(true);
				} else {
					engine.setDelete(on);
				}
			}
		};
		findViewById(R.id.pin).setOnClickListener(check);
		findViewById(R.id.del).setOnClickListener(check);
	}

	private int getValue(int i) {
		switch (i) {
		case 0: return engine.getAlpha();
		// Scale becomes a percentage, rounded, so 1.5 shows as 150; setValue divides by 100 again.
		case 1: return Math.round(engine.getScale() * 100);
		case 2: return engine.getAngle();
		case 3: return engine.getAlphaChange();
		case 4: return engine.getRotate();
		case 5: return engine.getSpeedH();
		default: return engine.getSpeedV();
		}
	}

	private void setValue(int i, int v) {
		switch (i) {
		case 0: engine.alpha(v); break;
		case 1: engine.resize(v / 100f); break;
		case 2: engine.setAngle(v); break;
		case 3: engine.setAlphaChange(v); break;
		case 4: engine.setRotate(v); break;
		case 5: engine.setSpeedH(v); break;
		default: engine.setSpeedV(v); break;
		}
	}

	public OSLWEngine getEngine() { return engine; }
	public Handler getHandler() { return handler; }
	/**
	 * A hidden panel takes no room, so its height counts as 0.
	 */
	public int getTopPanelHeight() { return top.getVisibility() == View.VISIBLE ? top.getHeight() : 0; }
	public int getBottomPanelHeight() { return bottom.getVisibility() == View.VISIBLE ? bottom.getHeight() : 0; }
	// the home screen spans two device widths
	public int getVirtualScreenNum() { return 2; }
	/**
	 * The package name comes from the "lwp" extra of the starting intent.
	 */
	public String getLWP() { return getIntent().getStringExtra("lwp"); }

	/** Shows the panels filled with the focused screenlet's values, or hides them. */
	public void showPanel(boolean show) {
		int vis = show ? View.VISIBLE : View.GONE;
		top.setVisibility(vis);
		bottom.setVisibility(vis);
		// Hiding leaves the bars and boxes holding their last values.
		if (!show) return;
		for (int i = 0; i < BARS.length; i++) {
			((SeekBar) findViewById(BARS[i])).setProgress(getValue(i) - MINS[i]);
		}
		((CheckBox) findViewById(R.id.pin)).setChecked(engine.isPin());
		((CheckBox) findViewById(R.id.del)).setChecked(engine.isDeleted());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this).setTitle(R.string.edittitle).setMessage(R.string.edittip)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE, 0, R.string.save);
		menu.add(0, MENU_FLY, 0, R.string.flymode).setCheckable(true).setChecked(engine.getFlyMode());
		menu.add(0, MENU_LEAVE, 0, R.string.leave);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			// The toast tells whether saveMod reported success.
			Toast.makeText(this, engine.saveMod() ? R.string.saveok : R.string.savefail, Toast.LENGTH_SHORT).show();
			return true;
		case MENU_FLY:
			engine.setFlyMode(!engine.getFlyMode());
			// The check mark is read back from the engine after the toggle, so the two agree.
			item.setChecked(engine.getFlyMode());
			return true;
		case MENU_LEAVE:
			((OSLWPreviewSurface) findViewById(R.id.surface)).close();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
