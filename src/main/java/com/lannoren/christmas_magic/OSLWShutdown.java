/*
 * Receives a broadcast and, when the wallpaper service instance exists, asks it to record usage;
 * with no service it does nothing.
 */
package com.lannoren.christmas_magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OSLWShutdown extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		OSLWService svc = OSLWService.getInstance();
        if( svc != null )
        {
        	svc.updateUsage();
        }
		
	}

}
