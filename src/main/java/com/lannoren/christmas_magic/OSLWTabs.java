package com.lannoren.christmas_magic;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The wallpaper manager: tab 0 lists the installed wallpapers (OSLWMyStore), tab 1 is the online
 * store (OSLWPubStore). Setting quit closes it at its next resume.
 */
public class OSLWTabs extends TabActivity {
	/**
	 * Checked at each resume and reset by onCreate.
	 */
	public static boolean quit = false;
	// 0 reports the real screen size to the store; 1..3 stand for fixed test sizes (OSLWHttp)
	public static int fakeId = 0;
	private static OSLWTabs instance = null;

	public static OSLWTabs getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		quit = false;
		OSLWEngine.initOSLW(this);

		TabHost host = getTabHost();
		host.addTab(host.newTabSpec("mystore").setIndicator(getString(R.string.mywallpapers))
				.setContent(new Intent(this, OSLWMyStore.class)));
		host.addTab(host.newTabSpec("pubstore").setIndicator(getString(R.string.store))
				.setContent(new Intent(this, OSLWPubStore.class)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (quit) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Only this instance clears the field, so a newer one already set stays.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Tab 0 is the installed wallpapers, tab 1 the store.
	 */
	public void setCurrentTab(int tab) {
		getTabHost().setCurrentTab(tab);
	}

	/**
	 * Shows a server broadcast. It may be called from a worker thread, so the dialog is built on
	 * the UI thread; a null label leaves that button out, and a button runs its action.
	 */
	public void showAlert(final String msg, final String okLabel, final String okAction,
			final String cancelLabel, final String cancelAction) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(OSLWTabs.this)
						.setTitle(getString(R.string.app_name)).setIcon(R.drawable.about).setMessage(msg);
				if (okLabel != null) {
					builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A button without an action only closes the dialog.
							if (okAction != null)
								OSLWBroadcast.startButtonAction(OSLWTabs.this, okAction);
						}
					});
				}
				if (cancelLabel != null) {
					builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (cancelAction != null)
								OSLWBroadcast.startButtonAction(OSLWTabs.this, cancelAction);
						}
					});
				}
				builder.create().show();
			}
		});
	}
}
