package com.lannoren.christmas_magic;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Hashtable;

/** The package's sounds, each loaded once into a SoundPool; ids are handed out as strings. */
public class ScreenletSoundStore {
	private Hashtable<String, String> ids = new Hashtable<String, String>();
	private String path;
	SoundPool pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

	public ScreenletSoundStore(Context context, String path) {
		this.path = path;
	}

	public String getSoundId(String name) {
		// Names are cached so each file loads once; a failed load is not cached and is tried again
		// on the next call.
		String id = ids.get(name);
		if (id == null) {
			// load returns 0 when the file can't be read
			int sid = pool.load(path + "/" + name, 1);
			if (sid == 0)
				return null;
			id = String.valueOf(sid);
			ids.put(name, id);
		}
		return id;
	}

	public void play(String id) {
		// The id must come from getSoundId of this store.
		pool.play(Integer.parseInt(id), 1.0f, 1.0f, 0, 0, 1.0f);
	}

	public int size() {
		return ids.size();
	}

	public void close() {
		// After release the pool can't be used; clearing the ids drops those that belonged to it.
		pool.release();
		ids.clear();
	}
}
