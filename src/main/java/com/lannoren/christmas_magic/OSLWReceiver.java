package com.lannoren.christmas_magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that marks the live wallpaper service for reload.
 * 
 */
public class OSLWReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast delivered here only flags the wallpaper service to reload.
		OSLWService.setReload();
	}
}
