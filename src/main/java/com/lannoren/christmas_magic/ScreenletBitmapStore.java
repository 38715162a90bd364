/*
 * Caches decoded images by file name relative to a base folder. getBitmap loads an image on its
 * first request and returns the same drawable afterwards. close recycles every cached bitmap and
 * empties the cache, after which getBitmap loads again.
 */
package com.lannoren.christmas_magic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class ScreenletBitmapStore {
	private Hashtable<String, BitmapDrawable> hash;
	private Context context;
	private String path;
	
	public ScreenletBitmapStore(Context context, String path){
		this.context = context;
		this.path = path;
	}
	public BitmapDrawable getBitmap(String key){
		BitmapDrawable bitmap = null;
		// A null or empty key returns null without touching the cache.
		if(key != null && key.length() != 0){
			if(hash == null){
				hash = new Hashtable<String, BitmapDrawable>();
			}
			bitmap = hash.get(key);
			if(bitmap == null){
				bitmap = loadBitmap(key);
				// A failed load is not cached, so the next request tries the file again.
				if(bitmap != null){
					hash.put(key, bitmap);
				}
			}
		}
		return bitmap;
	}
	
	public void close(){
		if(hash != null){
			Enumeration<String> e = hash.keys();
			if(e != null){
				while(e.hasMoreElements()){
					String key = e.nextElement();
					BitmapDrawable bitmap = hash.get(key);
					if(bitmap != null){
						Bitmap pixels = bitmap.getBitmap();
						if(pixels != null){
							// Recycled pixels can no longer be drawn, so drawables handed out
							// earlier must not be used after close.
							pixels.recycle();
						}
					}
				}
			}
			hash.clear();
			hash = null;
			System.gc();
		}
	}
	
	private BitmapDrawable loadBitmap(String key){
		BitmapDrawable bitmap = null;
		try{
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inPurgeable = true;
			// decodeFile returns null for a missing or unreadable file, and a caught out-of-memory
			// error also yields null.
			Bitmap tempbitmap = BitmapFactory.decodeFile (path + "/" + key, options);
			bitmap = tempbitmap == null ? null : new BitmapDrawable(context.getResources(), tempbitmap);
		}catch(OutOfMemoryError e){
			Log.e(OSLWEngine.OSLW, "ScreenletBitmapStore.loadBitmap() exception: " +e.toString());
		}
		return bitmap;
	}
	
	public int size(){
		return hash == null ? 0 : hash.size();
	}
}
