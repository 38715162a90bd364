package com.lannoren.christmas_magic;

import android.service.wallpaper.WallpaperService;

// SKELETON: to be written
public class OSLWService extends WallpaperService {
	private static OSLWService instance;
	public static OSLWService getInstance() { return instance; }
	public static void setReload() { }
	public void forceClose() { }
	public OSLWEngine getEngine() { return null; }
	public void updateUsage() { }
	@Override
	public Engine onCreateEngine() { return new Engine(); }
}
