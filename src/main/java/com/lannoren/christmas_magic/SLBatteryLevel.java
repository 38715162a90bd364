/*
 * Shows the battery charge as a percentage gauge. initDone registers for battery broadcasts, and
 * each broadcast updates level. Every frame, update splits level into digit keys for the gauge's
 * parts.
 */
package com.lannoren.christmas_magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/** Battery level in percent as up to three digits; leading zeros are not shown. */
public class SLBatteryLevel extends SLGauge {
	private int level;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setLevel(intent);
		}
	};

	public SLBatteryLevel(String name) {
		super(name, new String[] { "dial", "level100", "level10", "level1", "cover" });
	}

	public void initDone() {
		// the sticky broadcast holds the current level
		setLevel(engine.getContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
	}

	private void setLevel(Intent intent) {
		if (intent != null) {
			// Scaled to percent: level 45 of scale 50 gives 90.
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
					/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		}
	}

	protected void update() {
		// Example: 7 gives null, "", "", "7", null, which hides the hundreds and tens; 100 gives
		// "1", "0", "0".
		keys = new String[] { null, level < 100 ? "" : "" + level / 100, level < 10 ? "" : "" + level / 10 % 10,
				"" + level % 10, null };
	}

	public void close() {
		try {
			// The exception is ignored, so close still returns if the receiver was never
			// registered.
			engine.getContext().unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}
}
