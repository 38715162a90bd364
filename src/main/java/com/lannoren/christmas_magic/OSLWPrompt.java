package com.lannoren.christmas_magic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;

/*
 * This activity guides the user either choosing a statically rendered one
 * or selecting the live one if the Android live wallpaper is supported.
 *
 */
public class OSLWPrompt extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prompt);

		/* Set click handler for "OK" button */
		Button ok = (Button) findViewById(R.id.ok);
		ok.setText(getString(android.R.string.ok));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Display d = getWindowManager().getDefaultDisplay();
		OSLWEngine.OSLW_DEVICE_WIDTH = d.getWidth();
		OSLWEngine.OSLW_DEVICE_HEIGHT = d.getHeight();
		chooseMode();
	}

    /* Ask user for live wallpaper or static wallpaper */
    private void chooseMode() {
    	AlertDialog dlg = new AlertDialog.Builder(this).
    			setCancelable(false).
    			setPositiveButton(getString(R.string.staticwp), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Static-only mode is recorded in a global before the tabs activity
						// starts, so the store and the engine opened from it see it.
						OSLWEngine.OSLW_STATIC_ONLY = true;
						startActivity(new Intent(OSLWPrompt.this, OSLWTabs.class));
						finish();
					}
				}).
    			setNegativeButton(getString(R.string.livewp), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		        		OSLWEngine.OSLW_STATIC_ONLY = false;
		        		// prompt user to select live wallpaper
		        		try {
							// Shows the screen size so the user can match the wallpaper to it; any
							// failure falls back to the static-only prompt.
							promptLwpPicker(getString(R.string.prompt) + " " +
									getString(R.string.phonescreensize) + " " +
									OSLWEngine.OSLW_DEVICE_WIDTH +
									"x" +
									OSLWEngine.OSLW_DEVICE_HEIGHT);
						} catch (Exception e) {
							promptNoLwpPicker();
						}
					}
				}).create();
        dlg.setMessage(getString(R.string.modedesc));
        dlg.setTitle(getString(R.string.modetitle));
        dlg.setIcon(R.drawable.icon);
        dlg.show();
    }
    
	/* Directs to the live wallpaper picker */
	private void promptLwpPicker(String msg) {
		// Set here as well so the flag holds on every path that reaches the picker prompt.
		OSLWEngine.OSLW_STATIC_ONLY = false;
        final AlertDialog alertDialog = new AlertDialog.Builder(this).
        	setCancelable(false).create();
    	alertDialog.setMessage(msg);
    	alertDialog.setTitle(getString(R.string.app_name));
    	alertDialog.setIcon(R.drawable.icon);
 
    	alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface dialog, int which) {
    	    	  try {
    	    		// Opens the system live wallpaper chooser; if no activity handles the action,
    	    		// the exception leads to the static-only prompt.
    	    		startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
    	    		finish();
    	          } catch (Exception e) {
    	    		promptNoLwpPicker();
    	    	  }
    	      }
    	});
    	
    	alertDialog.show();
	}
	
	/* Inform user that there is no live wallpaper picker. */
	private void promptNoLwpPicker() {
		// Set both here and on OK so static mode holds even before the user confirms.
		OSLWEngine.OSLW_STATIC_ONLY = true;
        final AlertDialog alertDialog = new AlertDialog.Builder(this).
        	setCancelable(false).create();
    	alertDialog.setMessage(getString(R.string.nolwpsupport));
    	alertDialog.setTitle(getString(R.string.app_name));
    	alertDialog.setIcon(R.drawable.icon);
 
    	alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
    	      @Override
			public void onClick(DialogInterface dialog, int which) {
    	    	  OSLWEngine.OSLW_STATIC_ONLY = true;
    	    	  startActivity(new Intent(OSLWPrompt.this, OSLWTabs.class));
    	    	  finish();
    	      }
    	});
    	
    	alertDialog.show();
	}

}
