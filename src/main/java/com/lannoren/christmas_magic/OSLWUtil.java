package com.lannoren.christmas_magic;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.provider.ContactsContract.PhoneLookup;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OSLWUtil {
	public static int BMP_PIN = 0;
	public static int BMP_ANIMATE = 1;
	public static int BMP_DELETE = 2;
	
	private static int[] smallbmpId = new int[]{R.drawable.pin,R.drawable.animate,R.drawable.delete};
	private static Bitmap[] smallbmp = new Bitmap[smallbmpId.length];
	private static Bitmap[] logo = null; 
	private static long logotime = 0;
	private static int  logoidx = 0;
	
	/**
	 * This method retrieves contact name from a phone number.
	 * <p>
	 * @param context Context from caller
	 * @param phoneNumber Phone number
	 * @return The contact name if found, otherwise return the phone number.
	 */
	public static String getNameFromPhone(Context context,String phoneNumber) {
        if(phoneNumber == null) {
        	return null;
        }
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, 
                Uri.encode(phoneNumber));

        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{
                    PhoneLookup._ID,
                    PhoneLookup.DISPLAY_NAME,
                    PhoneLookup.LOOKUP_KEY,
                },
                null, null, null);

        String val = phoneNumber;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    
                    // Index 1 is DISPLAY_NAME from the projection above, so keep the two in the
                    // same order. With no match or a null cursor, the number itself is returned.
                    val = cursor.getString(1);
                }

            } finally {
                cursor.close();
            }
        }

        return val;
    }
	
	/**
	 * This method render the pin or animate button inside thumbnail
	 * <p>
	 * @param ctx Context
	 * @param canvas Canvas
	 * @param r Rect
	 * @param idx pin or animate button
	 * @param enabled highlight state of the overlay
	 * 
	 */
	public static void drawSmallBmp(Context ctx,Canvas canvas,Rect r,int idx,boolean enabled) {
		try {
	        // Decodes each icon once and caches it. After an OutOfMemoryError the slot stays null,
	        // so the next call tries again. An index out of range still draws the overlay, just
	        // without an icon.
	        if(idx>=0 && idx<smallbmp.length) {
		        if(smallbmp[idx] == null) {
		        	smallbmp[idx] = BitmapFactory.decodeResource(ctx.getResources(), smallbmpId[idx]);		        	
		        }
		    }
	        
	        OSLWUtil.drawOverlay(ctx,canvas,r, enabled);
	        
	        if(idx>=0 && idx<smallbmp.length) {
	        	// The 3 px offset keeps the icon clear of the 3 px border drawn by drawOverlay.
	        	canvas.drawBitmap(smallbmp[idx], r.left+3, r.top+3, null);
	        }
	    } catch(OutOfMemoryError e) {
	    	// do nothing	
	    } catch(Exception e) {
	    	// do nothing
	    }
	}
	
	/**
	 * This method render a highlight overlay
	 * <p>
	 * @param ctx Context
	 * @param canvas Canvas
	 * @param r Rect
	 * @param selected unselected or selected
	 * 
	 */
	public static void drawOverlay(Context ctx,Canvas canvas,Rect r,boolean selected) {
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    // Red when selected, blue otherwise. A faint 0x33 alpha fill is drawn first, then a
	    // stronger 0xAA border on top.
	    paint.setColor(selected?0x33FF0000:0x330000FF);
	    canvas.drawRect(r, paint);
	   
	    paint.setColor(selected?0xAAFF0000:0xAA0000FF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.0f);
        canvas.drawRect(r, paint);
	}
	
	/**
	 * This method render logo and message
	 * <p>
	 * @param ctx Context
	 * @param holder Holder
	 * @param msg Message under logo
	 * 
	 */
	public static void drawHourglass(Context ctx,SurfaceHolder holder,String msg) {
		if(logo == null) {
			logo = new Bitmap[15];
			
			try {
				for(int i=0;i<logo.length;i++) {
				    // Assumes the 15 frame drawables have consecutive resource ids starting at
				    // wlogo01. If decoding fails part way, the array keeps its null slots and is
				    // never reloaded. The null checks below then skip drawing.
				    logo[i] = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.wlogo01+i);
				}
			} catch(OutOfMemoryError e) {
		    	return;
		    } catch(Exception e) {
		    	return;
		    }
		}
		
		Canvas canvas = null;
		try {
	          canvas = holder.lockCanvas();
	          if (canvas == null) {
	            return;
	          }
	          // Drawing is done while holding the holder's lock.
	          synchronized (holder) { 
	        	if(logo[logoidx] == null) {
	        		return;
	        	}
	        	
	            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	            paint.setStyle(Paint.Style.FILL);
	            paint.setStrokeWidth(3.0f);	
	            paint.setColor(0xFFAAAAAA);
	            paint.setTextSize(20);
	            
	            canvas.drawColor(Color.BLACK);	            
	            
	            // Centers the logo horizontally and places its top at one third of the free
	            // height.
	            int y = (OSLWEngine.OSLW_DEVICE_HEIGHT - logo[logoidx].getHeight())/3;
	            
	            canvas.drawBitmap(logo[logoidx],(OSLWEngine.OSLW_DEVICE_WIDTH - logo[logoidx].getWidth())/2,y,paint);                        
	            
	            // Moves to the next frame at most every 100 ms, so 15 frames give a cycle of about
	            // 1.5 seconds.
	            if(System.currentTimeMillis()-logotime>100) {
	            	logoidx++;
	            	if(logoidx>=logo.length) {
	            		logoidx =0;
	            	}
	            	logotime = System.currentTimeMillis();
	            }

	            paint.setTextSize(15);
	            
	            Paint.FontMetrics fm = paint.getFontMetrics();
	            
	            if(logo[logoidx]==null) {
	            	return;
	            }
	            
	            // Moves the baseline below the logo by the text height: minus ascent, which is
	            // negative, minus descent.
	            y = (int)(0 - fm.ascent - fm.descent + logo[logoidx].getHeight() + y);
	            String ver = OSLWEngine.OSLW_VERSION;

	            float cw = paint.measureText(ver);
	            canvas.drawText(ver, (OSLWEngine.OSLW_DEVICE_WIDTH-(int)cw) / 2, y, paint);
	            	            
	            paint.setTextSize(20);
	            fm = paint.getFontMetrics();	            
	            y = (int)(0 - fm.ascent - fm.descent + y);
	            
	            TextPaint textPaint = new TextPaint(paint);
				// Wraps the message to the full screen width, centered, and draws it below the
				// version line.
				StaticLayout msgLayout = new StaticLayout(
						msg,
						textPaint,
						OSLWEngine.OSLW_DEVICE_WIDTH, 
						Layout.Alignment.ALIGN_CENTER, 
						1.0f, 
						1.0f, 
						true); 	            
	            
				canvas.save();
				canvas.translate(0, y);
				msgLayout.draw(canvas);
				canvas.restore();
	          }
	        } finally {
	          if(canvas != null) {
	            // Do not skip this in the event of an exception in the previous
	            // block or the Surface will never be unlocked possibly hanging
	            // the phone or the system server
	            holder.unlockCanvasAndPost(canvas);
	          }
	        }
	}
	
	/**
	 * This method display alert message
	 * <p>
	 * @param ctx Context
	 * @param title Dialog title
	 * @param icon Dialog icon
	 * @param txt Dialog message
	 * 
	 */
	public static void showAlert(Context ctx,String title,int icon,String txt) {
		AlertDialog alertDialog;
		
		alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setMessage(txt);
		alertDialog.setTitle(title);
		alertDialog.setIcon(icon);
		alertDialog.setButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { 
				dialog.dismiss();
			}
		}); 
		alertDialog.show();
	}
	
	/**
	 * This method search whether cname is found in array or not
	 * <p>
	 * @param String cname to search
	 * @param Array where search to be performed
	 * 
	 * @return return the index if success, otherwise -1 is returned
	 */
	public static int findMatchItem(String cname,String[] array) {
		int i;
		
		if(array != null) {
			for(i=0;i<array.length;i++) {
				// The comparison ignores case. A null cname never matches, and a null array gives
				// -1.
				if(array[i].equalsIgnoreCase(cname)) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * This method read a line from a file
	 * <p>
	 * @param f It is a fullpath file
	 * 
	 * @return return the data if success, otherwise null is returned
	*/
	public static String readLineFromFile(String f) {
		FileReader fr = null;
		BufferedReader br = null;
		
		try {
			// Only the first line is returned. A missing or unreadable file gives null.
			fr = new FileReader(f);
			br = new BufferedReader(fr);
			return br.readLine();
		} catch(Exception e) {
			
		} finally {
			try  {
				br.close();
			} catch (Exception e) {
				
			}
			
			try  {
				fr.close();
			} catch (Exception e) {
				
			}
		}
		
		return null;
	}
	
	/**
	 * This method save data to a file (if file exists it will be overwritten)
	 * <p>
	 * @param f It is a fullpath file
	 * @param data Data to be stored.
	 * 
	 * @return return true if success, otherwise false is returned
	 */
	public static boolean writeLineToFile(String f,String data) {
		FileWriter fw = null;
		
		try {
			// Overwrites the file. The finally block also runs when fw was never created, and that
			// failure is swallowed.
			fw = new FileWriter(f);
			fw.write(data);
		} catch(Exception e) {
			return false;
		} finally { 
			try {
			   fw.close();
			} catch(Exception e) {
				
			}
		}
		
		return true;
	}
	
	/**
	 * This method check whether the file exists or not
	 * <p>
	 * @param f It is a fullpath file
	 * @param create true will create folder if it does not exist
	 * 
	 * @return return true if exists, otherwise false is returned
	 */
	public static boolean checkExists(String f,boolean create) {
		boolean exists = new File(f).exists();
		
		if(exists == false && create == true) {
			// mkdirs creates directories, so create=true is only meant for folder paths.
			exists = new File(f).mkdirs();
		}
		
		return exists;
	}
	
	/**
	 * This method remove directory and its content
	 * <p>
	 * @param dir
	 * @param rootdir true to remove root directory too
	 * 
	 * @return return true if success, otherwise false
	 */
	public static boolean deleteDir(File dir,boolean rootdir) {
		
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            // Stops at the first child that cannot be removed. With rootdir false, dir itself
	            // is kept but emptied.
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    
	    if(rootdir == true) {
	    	return dir.delete();
	    } else {
	    	return true;
	    }
	}
	
	/**
	 * This method remove directory and its content and root directory
	 * <p>
	 * @param dir
	 * 
	 * @return return true if success, otherwise false
	 */	
	public static boolean deleteDir(File dir) {
		return deleteDir(dir,true);
	}
	
	/**
	 * This method to decompress a zip file.
	 * <p>
	 * @param f It is a fullpath file
	 * @param dst
	 * 
	 * @return return true if success, otherwise return false
	 */
	public static boolean unzip(String f,String dst) {
		ZipInputStream zip = null;
		FileOutputStream fos = null;
		
		try {
			 File dstDir = new File(dst);
			 
			 // make sure root folder is exists
			 dstDir.mkdir();
		     zip = new ZipInputStream(new FileInputStream(f));

		     for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
		    	 if(entry.isDirectory() == false) {
					String extractname = dst+"/"+entry.getName(); 
					
					// Rejects any entry whose name would resolve outside dst, such as one starting
					// with "../". Files already extracted before the rejected entry stay on disk.
					if(isWithinDir(dstDir, new File(extractname)) == false) {
						return false;
					}
					
					// The parent folder must already exist, either from an earlier directory entry
					// or because the entry sits at the root. Otherwise opening the stream throws
					// and the whole unzip returns false.
					fos = new FileOutputStream(extractname);
					
					byte[] data = new byte[1024];
					int len;
					while((len=zip.read(data))>=0) {
						fos.write(data, 0, len);
					}				
					fos.close();
		    	 } else {
		    		 String folder = dst+"/"+entry.getName();
		    		if(isWithinDir(dstDir, new File(folder)) == false) {
		    			return false;
		    		}
		    		// mkdir creates one level only, so a folder entry whose parent does not exist
		    		// yet fails. The check after it accepts a folder that already exists.
		    		if(new File(folder).mkdir() == false && new File(folder).isDirectory() == false) {
		    			return false;
		    		}
		    	 }
		     }
		} catch(Exception e) {
	     	return false;
		} finally {
			try {
				fos.close();
			} catch(Exception e) {
				
			}
			
			try {
				zip.close();
			} catch(Exception e) {
				
			}
		}
		
		return true;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The separator is added to the prefix so that a base of /a/b does not accept a sibling such
	 * as /a/bc. The base itself also counts as inside.
	 */
	private static boolean isWithinDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	/**
	 * This method to check SD card state.
	 * <p>	
	 * @param requireWriteAccess This flag indicates if you want writable access
     * @return boolean Whether there is sufficient external storage present for your application
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	return true;
	    } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    
	    return false;
	}	
	
	/**
	 * This method to get property
	 * <p>	
	 * @param fis Inputstream of config file
	 * @return Properties if success, otherwise return null
	 */
	public static Properties getProperty(FileInputStream fis) {
		Properties props = null;
		
		try {
			props = new Properties();
			props.load(fis);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				fis.close();
			} catch(Exception ex) {
				
			}
		}
		
		return props;
	}
	
	/**
	 * This method to set property, key is case-sensitive
	 * <p>	
	 * @param fis Inputstream of config file
	 * @param fos Outputstream of config file
	 * @param key
	 * @param val
	 * @return true if success, otherwise return false
	 */
	public static boolean setProperty(FileInputStream fis,FileOutputStream fos,String key,String val) {		
		try {
			Properties props = new Properties();
			props.load(fis);

			props.setProperty(key, val);
			props.store(fos, "");	
		} catch (Exception e) {
			return false;
		} finally {
			try {
				fis.close();
			} catch(Exception ex) {
				
			}
			
			try {
				fos.close();
			} catch(Exception ex) {
				
			}
		}
		
		return true;
	}	
	
	/**
	 * This method to remove property, key is case-sensitive
	 * <p>	
	 * @param fis Inputstream of config file
	 * @param fos Outputstream of config file
	 * @param key
	 * @return true if success, otherwise return false
	 */
	public static boolean removeProperty(FileInputStream fis,FileOutputStream fos,String key) {		
		try {
			Properties props = new Properties();
			props.load(fis);

			props.remove(key);
			props.store(fos, "");	
		} catch (Exception e) {
			return false;
		} finally {
			try {
				fis.close();
			} catch(Exception ex) {
				
			}
			
			try {
				fos.close();
			} catch(Exception ex) {
				
			}
		}
		
		return true;
	}		
	
	/**
	 * This method to get property
	 * <p>	
	 * @param String pfile
	 * @return Properties if success, otherwise return null
	 */
	public static Properties getProperty(String pfile) {
		FileInputStream fis = null;
		Properties props = null;
		
		try {
			fis = new FileInputStream(pfile);
			props = new Properties();
			props.load(fis);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				fis.close();
			} catch(Exception ex) {
				
			}
		}
		
		return props;
	}	
	
	/**
	 * This method to get first property.
	 * <p>	
	 * @param String pfile
	 * @return Properties key if success, otherwise return null
	 */
	public static String getFirstProperty(String pfile) {
		Properties p = OSLWUtil.getProperty(pfile);
		
		if(p == null) {
			return null;
		}
		
		// Properties is a Hashtable, so the "first" key follows hash order, not the order in the
		// file.
		if(p.size()>0) {
			Enumeration<Object> a = p.keys();
			
			if(a.hasMoreElements()) {
				return (String) a.nextElement();
			}
		}
	
		return null;
	}
	
	/**
	 * This method to set property, key is case-sensitive
	 * <p>	
	 * @param String pfile
	 * @param key
	 * @param val
	 * @return true if success, otherwise return false
	 */
	public static boolean setProperty(String pfile,String key,String val) {		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			// Creates an empty file first so the load below does not fail on a missing file. The
			// whole file is then rewritten, losing comments and the original key order.
			if(checkExists(pfile,false)==false) {
				writeLineToFile(pfile,"");
			}
			
			Properties props = new Properties();
			fis = new FileInputStream(pfile);
			props.load(fis);

			props.setProperty(key, val);
			fos = new FileOutputStream(pfile);
			props.store(fos, "");	
		} catch (Exception e) {
			return false;
		} finally {
			try {
				fis.close();
			} catch(Exception ex) {
				
			}
			
			try {
				fos.close();
			} catch(Exception ex) {
				
			}
		}
		
		return true;
	}	
	
	public static boolean removeProperty(String pfile,String key) {		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			// Same as setProperty: a missing file is created empty, then the whole file is
			// rewritten without the key.
			if(checkExists(pfile,false)==false) {
				writeLineToFile(pfile,"");
			}
			
			Properties props = new Properties();
			fis = new FileInputStream(pfile);
			props.load(fis);

			props.remove(key);
			fos = new FileOutputStream(pfile);
			props.store(fos, "");	
		} catch (Exception e) {
			return false;
		} finally {
			try {
				fis.close();
			} catch(Exception ex) {
				
			}
			
			try {
				fos.close();
			} catch(Exception ex) {
				
			}
		}
		
		return true;
	}	
	
	/**
	 * This method to remove header X bytes
	 * <p>
	 * @param String f The encoded file
	 * @return true if success, otherwise return false
	 */
	public static boolean unmodHeader(String f) {
		RandomAccessFile in = null;
		FileOutputStream out = null;
		
		try {
			int i = 0;
			in = new RandomAccessFile(f,"r");
			
			// The first four bytes are a big-endian count of header bytes to skip after them. For
			// example, a count of 16 skips bytes 4 to 19, and copying starts at offset 20. A count
			// of zero or less never equals i, because i is at least 1 when compared. The whole
			// file is then consumed and the result is empty.
			int rnum = in.readInt();
			
			while(in.read() != -1) {
				i++;
				if(i == rnum) {
					break;
				}
			}
			
			out = new FileOutputStream(f+".tmp");
			int b;
			byte[] rb = new byte[2048];
			while((b=in.read(rb)) != -1) {
				out.write(rb,0,b);
			}
			
			// Both streams are closed before the delete and rename so no handle to either file is
			// still open. The second close in finally is then a no-op.
			in.close();
			out.close();
			
			new File(f).delete();
			new File(f+".tmp").renameTo(new File(f));
		} catch(Exception e) {
			return false;
		} finally {
			try {
				out.close();
			} catch(Exception e) {
				
			}			
			
			try {
				in.close();
			} catch(Exception e) {
				
			}
		}
		
		return true;
	}
	
	/**
	 * This method to decode encoded file.
	 * <p>
	 * @param String f The encoded file
	 * @param String to The destination of decoded file
	 * @param int[] key code
	 * @param int maxbyte Maximum byte to be decoded byte by byte
	 * @return true if success, otherwise return false
	 */
	public static boolean decode(String f,String to,int[] key,int maxbyte) {
		BufferedInputStream in = null;
		FileOutputStream out = null;
		
		try {
			in = new BufferedInputStream(new FileInputStream(f),2048);
			out = new FileOutputStream(to);
			
			int b;
			int i = 0;
			int j = 0;
			byte[] data = new byte[2048];
			
			// The first maxbyte bytes are xored one at a time with the key, cycling through it. j
			// is not reset afterwards, so the key position carries on into the block loop below.
			while(true) {
				b = in.read();
				out.write(b^key[j++]);
				if(j == key.length) {j=0;}
				if(++i == maxbyte) {
					break;
				}
				if(b == -1) {
					break;
				}
			}
			
			// only a short (final) block is xor-decoded, full blocks are copied as is
			while ((b=in.read(data)) != -1) {
				if(b<data.length) {
					for(i=0;i<b;i++) {
						out.write(data[i]^key[j++]);
						if(j==key.length) {
							j = 0;
						}
					}
				} else {
					out.write(data, 0, b);					
				}			
			}
		} catch(Exception e) {
			return false;
		} finally {
			try {
				in.close();
			} catch(Exception e) {
				
			}
			
			try {
				out.close();
			} catch(Exception e) {
				
			}
		}
		
		return true;
	}	

	/**
	 * This method check whether intentExists or not
	 * <p>
	 * @param ctx Context
	 * @param String action Intent
	 * 
	 * @return return true if success, otherwise return false
	 */	
	public static boolean isIntentExists(Context ctx,String action) {
	    PackageManager packageManager = ctx.getPackageManager();
	    Intent intent = new Intent(action);
	    // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
	    // ones startActivity with this action would resolve to.
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);

	    if(list.size() > 0) {
	        return true;
	    }
 
	    return false;
	}
	
	/**
	 * This method check whether this wallpaper service is currently runing as wallpaper or not
	 * <p>
	 * @param ctx Context
	 * 
	 * @return return true if success, otherwise return false
	 */	
	public static boolean isOwnSkinEnabled(Context c) {
	    WallpaperManager wm = WallpaperManager.getInstance(c); 
	    // Null when a static wallpaper is set.
	    WallpaperInfo wi = wm.getWallpaperInfo();
	    
	    if((wi != null) && OSLWEngine.OSLW_CLASS_SERVICE.equals(wi.getServiceName())) {
	          return true;
	    } else {  
	          return false;
	    }
	}
	
	/**
	 * This method check whether user install the apps for first time or not
	 * <p>
	 * @return return true if success, otherwise return false
	 */	
	public static boolean isFreshInstalled() {
		Properties p = OSLWUtil.getProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
		
		// A missing or unreadable list and an empty list both count as a fresh install.
		if(p == null) {
			return true;
		} else {
			if(p.size() == 0) {
				return true;
			} else {
				return false;
			}
		}
	}	

	/**
	 * This method lookup host address
	 * <p>
	 * @param String hostname Host or ip reference
	 * 
	 * @return return ip address, otherwise return -1 if error
	 */	
	public static int lookupHost(String hostname) {
		InetAddress a = null;
		
		try {
		    a = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		
	    byte[] addrBytes;
	    int addr;
	    addrBytes = a.getAddress();
	    addr = ((addrBytes[3] & 0xff) << 24)
	            | ((addrBytes[2] & 0xff) << 16)
	            | ((addrBytes[1] & 0xff) << 8)
	            |  (addrBytes[0] & 0xff);
	    return addr;
	}	
	
	/**
	 * This method check whether the device online or not
	 * <p>
	 * @param Context ctx
	 * @param String host server host
	 * 
	 * @return return true if online and a route to the host is available, otherwise false
	 */
	public static boolean isOnline(Context ctx,String host) {
	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    if (netInfo != null && netInfo.isConnected()) {
	        // Routes are requested by the host's IPv4 address packed by lookupHost.
	        return cm.requestRouteToHost(netInfo.getType(), lookupHost(host));
	    }
	    
	    return false;
	} 
	/**
	 * This method parse XML data to Hashtable
	 * <p>
	 * @param is Inputstream of XML data
	 * 
	 * @return return Hashtable or null
	 */	
	public static Hashtable parseXML(InputStream is) {
		Hashtable h = null;
		
		if(is == null) {
			return null;
		}
		
		try {
			h = new Hashtable();
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is,null);

			String tagName= "";
			
			// Each TEXT event is stored under the most recent start tag, so a later text event
			// replaces the earlier value for that name. Text seen before any start tag is stored
			// under "".
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
					case XmlPullParser.START_TAG :
						tagName= xpp.getName();							
						break; 
					case XmlPullParser.TEXT :
						h.put(tagName,xpp.getText());
						break; 
				}
				xpp.next();
			}
		} catch(Exception e) {
			h = null;
		} finally {
			try {
				is.close();
			} catch(Exception ee) {	
				
			}
		}
		
		return h;		
	}	

	/**
	 * This method to send POST request with timeout.
	 * <p>
	 * @param url URL of web page. 	
	 * @return InputStream of response or null
	 */
	public static InputStream httpPost(String url,List<NameValuePair> data) {
		HttpResponse rsp = httpPost2(url,data);
		
		if(rsp != null) {
			try {
				// The caller owns the returned stream and must close it.
				return rsp.getEntity().getContent();
			} catch(Exception e) {
				
			}
		} 
		
		return null;
	}
	
	public static HttpResponse httpPost2(String url,List<NameValuePair> data) {
		// The default timeout is 15000 ms.
		return httpPost2(url,data,15000);
	}
	
	public static HttpResponse httpPost2(String url,List<NameValuePair> data,int timeout) {
		OSLWHttp http = new OSLWHttp(url);
	    return http.post(data,timeout);
	}	
	
    public static void clearCache(final long maxAge) {
		if(checkExists(OSLWEngine.OSLW_PATH_CAC,true) == true) {
		    // Deletion runs on a background thread and this method returns at once. maxAge is in
		    // milliseconds, compared with each file's last-modified time.
		    Thread thread = new Thread(null, new Runnable() {
		        public void run() {
		    		
		    		File[] flist = new File(OSLWEngine.OSLW_PATH_CAC).listFiles();
		    		for(int i=0;i<flist.length;i++) {
		    			if(System.currentTimeMillis()-flist[i].lastModified() >  maxAge) {
		    				flist[i].delete();
		    			}
		    		}
		        }
		    }, "MagnetoBackground");
		    thread.start(); // thread finished soon after,
		}
     }
    
	public static InputStream httpGetCache(String url) {
		String name = url.substring("http://".length());
		
		name = name.replaceAll("/","_");
		name += ".cache";
		
		checkExists(OSLWEngine.OSLW_PATH_CAC,true);
		
		File cacheFile = new File(OSLWEngine.OSLW_PATH_CAC+File.separator+name);
		
		// A zero-length file is treated as absent, so an earlier empty download is fetched again.
		// Age is not checked here; clearCache removes old entries.
		if(cacheFile.length() == 0) {
			cacheFile.delete();
		}
		
		if(cacheFile.exists()) {
			FileInputStream fis = null;
			
			try {
				fis = new FileInputStream(cacheFile);
				return fis;
			} catch(Exception ee) {
				
			}
			
			return null;
		} else {
			InputStream is = httpGet(url);
			FileOutputStream fos = null;
			FileInputStream fis = null;
			
			try {
				fos = new FileOutputStream(cacheFile);
				
				byte[] buffer = new byte[2048];
				int len;
				
				while ((len=is.read(buffer))>=0) {
					fos.write(buffer, 0, len);
				}
				
				is.close();fos.close();
				
				fis = new FileInputStream(cacheFile);
				
				return fis;
			} catch(Exception e) {
				// Removes a partial file so the next call downloads again instead of serving it.
				// This also covers a null stream from httpGet.
				cacheFile.delete();
			} finally {
				try {is.close();} catch(Exception e) {}
				try {fos.close();} catch(Exception ee) {}
			}
		}
		
		return null;
	}
    
	/**
	 * This method to send GET request with timeout.
	 * <p>
	 * @param url URL of web page. 	
	 * @return InputStream of response or null
	 */
	public static InputStream httpGet(String url) {
		HttpResponse rsp = httpGet2(url);
		
		if(rsp != null) {
			try {
				return rsp.getEntity().getContent();
			} catch(Exception e) {
				
			}
		} 
		
		return null;
	}
	
	public static HttpResponse httpGet2(String url) {
		return httpGet2(url,15000);
	}
	
	public static HttpResponse httpGet2(String url,int timeout) {
		OSLWHttp http = new OSLWHttp(url);
	    return http.get(timeout);
	}	
	
	public static int myStoreEntries() {
		if(checkExists(OSLWEngine.OSLW_FILE_LWP_LIST,false) == false) {
			return 0;
		}
		
		Properties prop = OSLWUtil.getProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
		
		if(prop==null) {
			return 0;
		}
		
		return prop.size();
	}
	
	
	public static boolean isInstalled(String v) {
		if(checkExists(OSLWEngine.OSLW_FILE_LWP_LIST,false) == false) {
			return false;
		}
		
		Properties prop = OSLWUtil.getProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
		
		if(prop==null) {
			return false;
		}
		
		// if not install return false 
		if(v != null) {
			if(prop.containsKey(v) == false) {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	public static void setAsDefault2(final Activity ctx,final String lwp) {
        // The default is written and broadcast before the wallpaper work starts.
        OSLWUtil.setAsDefault(ctx,lwp);
        
        final ProgressDialog dlg = ProgressDialog.show(ctx, null,ctx.getString(R.string.plswait), true, true);
        
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// In static-only mode, the engine renders one bitmap and it is set as the system
				// wallpaper.
				if(OSLWEngine.OSLW_STATIC_ONLY) {
			        OSLWEngine engine = new OSLWEngine(ctx);
			        if(engine.open() == 0) {
				        WallpaperManager wm = WallpaperManager.getInstance(ctx);
				        
				        try {
				            Bitmap bmp = engine.getWallpaper();
				            wm.setBitmap(bmp);
				            bmp.recycle();
				        } catch(Exception e) {
				        	
				        }
				        
				        engine.close();
			        }
				}
				
				if(OSLWTabs.getInstance() != null) {
					OSLWTabs.quit = true;	
				}
				
				OSLWTracker.trackEvent("LWP_USAGE", "OPEN",lwp, 0);
				
		        // Dialogs and finish must run on the UI thread, so this part is posted back to it.
		        ctx.runOnUiThread(new Runnable() {
		            public void run() {
		            	// A failure to dismiss does not stop the finish step that follows.
		            	try {
		            		dlg.dismiss();
		            	} catch(Exception e) {
		            		
		            	}
		            	
		            	// Finishes at once when no live wallpaper is needed or one is already
		            	// active. Otherwise it asks the user to set it and finishes on OK.
		            	if(OSLWEngine.OSLW_STATIC_ONLY || OSLWUtil.isOwnSkinEnabled(ctx) || OSLWService.getInstance() != null) {
		            		ctx.finish();
		            	} else {
							AlertDialog alertDialog;
							
							alertDialog = new AlertDialog.Builder(ctx).setCancelable(false).create();
							alertDialog.setMessage(ctx.getString(R.string.setlwp));
							alertDialog.setTitle(ctx.getString(R.string.app_name));
							alertDialog.setIcon(R.drawable.icon);
							alertDialog.setButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) { 
					            	ctx.finish();
								}
							}); 
							alertDialog.show();
		            	}
		            }
		        });
			}
		});

		thread.start();
	}	
	
	public static void setAsDefault(final Context ctx,String lwp) {
		// The file is written before the broadcast, so the receiver reads the new value.
		writeLineToFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP,lwp);
        Intent intent = new Intent();
        intent.setAction(OSLWEngine.OSLW_CLASS_RECEIVER);
        ctx.sendBroadcast(intent);            		
	}
	
	public static void updateUsage(String k,long t) {
		final String key = k;
		final long time = t;
		
		// Network and tracker calls run off the caller's thread. The time is narrowed to int for
		// the tracker.
		Thread thread = new Thread(null, new Runnable() {
	        public void run() {		
	            OSLWUtil.httpGet("http://www.wallpaper-service.example/lwp_phone_updateusage.jsp?k="+key+"&t="+time);
	            OSLWTracker.trackEvent("LWP_USAGE", "USAGE",key, (int)time);
	    		OSLWTracker.dispatch();
	        }
	    }, "MagnetoBackground");
	    thread.start(); // thread finished soon after
	}
	
	public static void updateUninstall(String k) {
		final String key = k;
		
		// The network report and tracker event run off the caller's thread.
		Thread thread = new Thread(null, new Runnable() {
	        public void run() {		
	            OSLWUtil.httpGet("http://www.wallpaper-service.example/lwp_phone_uninstall.jsp?k="+key);
	            OSLWTracker.trackEvent("LWP_USAGE", "UNINSTALL",key, 0);
	    		OSLWTracker.dispatch();
	        }
	    }, "MagnetoBackground");
	    thread.start(); // thread finished soon after	 
	}
	
	public static void updateInstall(String k) {
		final String key = k;
		
		// The network report and tracker event run off the caller's thread.
		Thread thread = new Thread(null, new Runnable() {
	        public void run() {		
	            OSLWUtil.httpGet("http://www.wallpaper-service.example/lwp_phone_install.jsp?k="+key);
	            OSLWTracker.trackEvent("LWP_USAGE", "INSTALL",key, 0);
	    		OSLWTracker.dispatch();
	        }
	    }, "MagnetoBackground");
	    thread.start(); // thread finished soon after	 
	}
	
	private static final String USERINFO = "user.info";
	
	public static boolean setUserInfo(Context ctx,String username,String password) {
		String buff;
		
		FileOutputStream fos = null;
		
		try {
			// Stored as two lines in app-private storage. Neither value may contain a newline, or
			// getUserInfo splits it wrongly.
			buff = username+"\n"+password;
			fos = ctx.openFileOutput(USERINFO, Context.MODE_PRIVATE);
			fos.write(buff.getBytes());
		} catch(Exception ee) {
			return false;			
		} finally {
			try {fos.close();} catch(Exception eee) {}				
		}	
		
		return true;
	}
	
	public static String[] getUserInfo(Context ctx) {
		FileInputStream fis = null;
		
		try {
			fis = ctx.openFileInput(USERINFO);
			// Reads once into a buffer of at least 128 bytes, or of the size reported as
			// available.
			byte[] b = new byte[Math.max(128, fis.available())];
			int len = fis.read(b);
			
			// Returns {username, password}. An empty password gives a one-element array, because
			// split drops trailing empty strings.
			return new String(b,0,len).split("\\n");
		} catch(Exception ee) {
			return null;			
		} finally {
			try {fis.close();} catch(Exception eee) {}				
		}	
	}	
	
	public static String stripLeadZero(String data) {
		if(data == null) {
			return data;
		}
		
		if(data.length() == 0) {
			return data;
		}
		
		// Removes every leading zero. For example, "0042" becomes "42" and "000" becomes "".
		while(data.startsWith("0")) {
			data = data.substring(1);
		}
		
		return data;
	}

	public static String fillLeadZero(String data,int size) {
		if(data != null) {
			// Prepends exactly size zeros rather than padding to a length. For example, ("7", 2)
			// gives "007".
			for(int i=0;i<size;i++) {
				data = "0" + data;
			}
		}
		
		return data;
	}
	
	public static String formatAgo(Context ctx,int ago) {
		// Months count as 30 days and years as 365. Weeks cover 7 up to 30 days, so at most 4
		// weeks is shown. For example, 7200 gives "2" plus hoursago.
		if(ago < 60) {
			return String.valueOf(ago) + " "+ctx.getString(ago==1?R.string.secondago:R.string.secondsago);
		} else if(ago < 3600) {
		   return String.valueOf(ago/60) + " "+ctx.getString((ago/60)==1?R.string.minuteago:R.string.minutesago);
		} else if(ago < 86400) {
			return String.valueOf(ago/3600) + " "+ctx.getString((ago/3600)==1?R.string.hourago:R.string.hoursago);
		} else if(ago < 604800) {
			return String.valueOf(ago/86400) + " "+ctx.getString((ago/86400)==1?R.string.dayago:R.string.daysago);
		} else if(ago < 2592000) {
			return String.valueOf(ago/604800) + " "+ctx.getString((ago/604800)==1?R.string.weekago:R.string.weeksago);
		} else if(ago < 31536000) {
			return String.valueOf(ago/2592000) + " "+ctx.getString((ago/2592000)==1?R.string.monthago:R.string.monthsago);
		} else {
			return String.valueOf(ago/31536000) + " "+ctx.getString((ago/31536000)==1?R.string.yearago:R.string.yearsago);
		}
	}
	
	public static void warnNoSD(Context c) {
		AlertDialog alertDialog;
		
		alertDialog = new AlertDialog.Builder(c).setCancelable(false).create();
		alertDialog.setMessage(c.getString(R.string.errio));
		alertDialog.setTitle(c.getString(R.string.warning));
		alertDialog.setCancelable(false);
		alertDialog.setIcon(R.drawable.warning);
		// AlertDialog buttons dismiss the dialog themselves, so the empty listener is enough. The
		// dialog cannot be cancelled, so OK is the only way to close it.
		alertDialog.setButton(c.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) { 
        	}
		}); 
		alertDialog.show();	
	}
	// ------------------------------------------------------------------------------------------------
	//    Debug
	// ------------------------------------------------------------------------------------------------
	public static void logd(String msg) {
		Log.d(OSLWEngine.OSLW,"Livewallpaper Tool Acme : "+msg);
	}
	
	public static void logi(String msg) {
		Log.i(OSLWEngine.OSLW,"Livewallpaper Tool Acme : "+msg);
	}
	
	public static boolean stillHaveMemory() {
	    // Compares the max Java heap minus native heap use with width*height*8 bytes. For example,
	    // 480x800 needs more than 3,072,000 bytes.
	    if(Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize() > (OSLWEngine.OSLW_DEVICE_WIDTH*2*OSLWEngine.OSLW_DEVICE_HEIGHT*4)) {
	    	return true;
	    }
	    
	    return false;
	}

	public static void printDebug(Context c) {
		logd("MaxMemory()="+Runtime.getRuntime().maxMemory());
		logd("FreeMemory()="+Runtime.getRuntime().freeMemory());
		logd("TotalMemory()="+Runtime.getRuntime().totalMemory());
		logd("NativeHeapAllocatedSize()="+Debug.getNativeHeapAllocatedSize());
		logd("NativeHeapFreeSize()="+Debug.getNativeHeapFreeSize());
		logd("NativeHeapSize()="+Debug.getNativeHeapSize());
		
		ActivityManager activityManager = 
				(ActivityManager)c.getSystemService( Context.ACTIVITY_SERVICE );
		
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo( memoryInfo );
				
		logd("Avail Memory()="+memoryInfo.availMem);
		logd("Low Memory()="+memoryInfo.lowMemory);
		logd("Threshold()="+memoryInfo.threshold);
		
		logd("Memory Class()="+activityManager.getMemoryClass());

	}

}
