/*
 * Caches typefaces loaded from files under a base folder, keyed by file name, loading each one on
 * its first request.
 */
package com.lannoren.christmas_magic;

import android.graphics.Typeface;

import java.io.File;
import java.util.Hashtable;

public class ScreenletFontStore {
	private Hashtable<String, Typeface> hash;
	private String path;
	
	public ScreenletFontStore(String path){
		this.path = path;
	}
	public Typeface getFont(String key){
		Typeface font = null;
		if(key != null && key.length() != 0){
			if(hash == null){
				hash = new Hashtable<String, Typeface>();
			}
			font = hash.get(key);
			if(font == null){
				font = loadFont(key);
				if(font != null){
					hash.put(key, font);
				}
			}
		}
		return font;
	}
	
	
	private Typeface loadFont(String key){
		try{
			// A file that cannot be loaded gives null, which getFont does not cache, so it is
			// retried on the next request.
			return Typeface.createFromFile(path+File.separator+key);
		}catch(RuntimeException e){
			return null;
		}
	}
	
	public int size(){
		return hash == null ? 0 : hash.size();
	}
}
