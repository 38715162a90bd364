package com.lannoren.christmas_magic;

import android.content.Context;

// SKELETON: to be written
public class ScreenletSoundStore {
	public ScreenletSoundStore(Context context, String path) {
	}

	public String getSoundId(String name) {
		return null;
	}

	public void play(String id) {
	}

	public int size() {
		return 0;
	}

	public void close() {
	}
}
