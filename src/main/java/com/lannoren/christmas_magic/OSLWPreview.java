package com.lannoren.christmas_magic;

import android.app.Activity;
import android.os.Handler;

// SKELETON: to be written
public class OSLWPreview extends Activity {
	public OSLWEngine getEngine() { return null; }
	public Handler getHandler() { return null; }
	public int getTopPanelHeight() { return 0; }
	public int getBottomPanelHeight() { return 0; }
	public void showPanel(boolean show) { }
	public int getVirtualScreenNum() { return 2; }
	public String getLWP() { return null; }
}
