/*
 * Loads an lwp package, keeps its screenlets, and drives how they are drawn, edited and animated.
 * initOSLW runs first: it checks for a bundled asset to decide whether the app is standalone, sets
 * every path field, and copies that asset into the package directory once. open() checks the
 * directories and the default-package file, then loadLWP unpacks the package into the tmp
 * directory, preloads images, sounds and fonts into three stores, builds the screenlet list from
 * oslw.xml, works out scale and offsets, reapplies saved edits, and starts run() on its own
 * thread. The edit-mode methods act only on the focused screenlet, saveMod and loadMod store those
 * edits per package, and close() stops the animation loop.
 */
package com.lannoren.christmas_magic;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements Runnable so that loadLWP can start a thread on this instance that animates the
 * screenlets until close() clears the opened flag.
 */
public class OSLWEngine implements Runnable{
    
    public static final String OSLW = "OSLW1.8.5";
    public static final String OSLW_VERSION = "1.8.5";
    public static final String OSLW_BUILD = "Build 061.2102.044";
    public static final String OSLW_CLASS_SERVICE = "com.lannoren.christmas_magic.OSLWService";
    public static final String OSLW_CLASS_RECEIVER = "com.lannoren.christmas_magic.OSLWReceiver";
    public static final String OSLW_XML = "oslw.xml";
    
    /**
     * Design size from the screen element's w and h attributes; loadLWP then multiplies both by
     * OSLW_SCALE, so after a load they hold the scaled size in device pixels.
     */
    public static int OSLW_WIDTH = 0;
    public static int OSLW_HEIGHT = 0;
    /**
     * Offsets of the scaled design from the device origin, set at the end of loadLWP: half the
     * spare space when the device is larger, otherwise a negative shift.
     */
    public static int OSLW_XOFFSET = 0;
    public static int OSLW_YOFFSET = 0;
    /**
     * Fractions of the overflowing design width and height to shift by when the design is larger
     * than the device; loadLWP multiplies the overflow by them and negates the result.
     */
    public static float OSLW_USER_XOFFSET = 0F;
    public static float OSLW_USER_YOFFSET = 0F;
    /**
     * Read when the screen element is parsed and by drawLWP, highlight and focusedAtEdge, so they
     * must hold the device size before a package is loaded; if they are zero the computed scale is
     * zero.
     */
    public static int OSLW_DEVICE_WIDTH = 0;
    public static int OSLW_DEVICE_HEIGHT = 0;
    public static int OSLW_FPS = 10;
    /**
     * The larger of the horizontal and vertical design-to-device ratios, so the scaled design
     * covers the device on both axes and overflows on one.
     */
    public static float OSLW_SCALE;
    public static int OSLW_SOUND = 1;
    public static int OSLW_LANDSCAPE_MODE = 0;
    /**
     * Rough load progress that loadLWP raises in steps (0, 30, 50, 60, 70, 80, 90, 99); it is not
     * reset after a load finishes or fails.
     */
    public static int OSLW_LOAD_PERCENT = 0;
    /**
     * Set by initOSLW only when the bundled asset can be opened; it selects the private storage
     * root, when directories are created, and whether loadLWP reuses unpacked data.
     */
    public static boolean OSLW_STANDALONE = false;
    /**
     * When true, loadLWP leaves the shared public store's bitmaps alone instead of freeing them
     * before a load.
     */
    public static boolean OSLW_STATIC_ONLY = false;
    
    /**
     * Element names matched case-insensitively in loadLWP; animator, wallpaper, background and
     * actor are also the only types drawLWP paints in static-only mode.
     */
    public static final String OSLW_XML_SCREEN = "screen";
    public static final String OSLW_XML_BACKGROUND = "background";
    public static final String OSLW_XML_ACTOR = "actor";
    public static final String OSLW_XML_DIGITAL_CLOCK = "digitalclock";
    public static final String OSLW_XML_ANALOGUE_CLOCK = "analogueclock";
    public static final String OSLW_XML_HOUR_CLOCK = "hourclock";
    public static final String OSLW_XML_CALENDAR = "calendar";
    public static final String OSLW_XML_BATTERY = "battery";
    public static final String OSLW_XML_BATTERY_LEVEL = "batterylevel";
    public static final String OSLW_XML_COMPASS = "compass";
    public static final String OSLW_XML_SMSBOX = "smsbox";
    public static final String OSLW_XML_WALLPAPER = "wallpaper";
    public static final String OSLW_XML_ANIMATOR = "animator";
    
    /**
     * Result codes from open, setDefaultLWP, loadLWP and unpackLWP; getErrorMessage has its own
     * text for six of them, and font, sound and generic errors share the generic message.
     */
    public static final int OSLW_ERR_NONE = 0;
    public static final int OSLW_ERR_GENERIC = 9999;
    public static final int OSLW_ERR_IO = 1000;
    public static final int OSLW_ERR_NO_DEFAULT = 1001;
    public static final int OSLW_ERR_LWP_FILE = 1002;
    public static final int OSLW_ERR_BITMAP = 1003;
    public static final int OSLW_ERR_LWP_XML = 1004;
    public static final int OSLW_ERR_FONT = 1005;
    public static final int OSLW_ERR_SOUND = 1006;
    
    /**
     * Static initializers give the external-storage layout; initPath rebuilds every derived path,
     * because the concatenations here run only once and would otherwise keep the old root.
     */
    public static String OSLW_HOME = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ownskin";
    public static String OSLW_PATH_TMP = OSLW_HOME + "/tmp";
    public static String OSLW_PATH_LWP = OSLW_HOME + "/lwp";
    public static String OSLW_PATH_MOD = OSLW_HOME + "/mod";
    public static String OSLW_PATH_CAC = OSLW_HOME + "/cac";
    public static String OSLW_FILE_DEFAULT_LWP = OSLW_HOME + "/oslw.default";
    public static String OSLW_FILE_LWP_LIST = OSLW_HOME + "/oslw.list";
    public static String OSLW_FILE_BID = OSLW_HOME + "/oslw.bid";
    public static String OSLW_FILE_USER = OSLW_HOME + "/oslw.user";
    public static String OSLW_FILE_LWP_XML = OSLW_PATH_TMP + "/" + OSLW_XML;
    
    /**
     * Asset name of the bundled package, also used as its file name in the lwp directory and as
     * the value written to the default-package file.
     */
    public static final String OSLW_STANDALONE_DATA = "oslwdata2";

    private Context context;
    /**
     * Volatile because the animation thread started by loadLWP polls it in run(); clearing it ends
     * that loop after its current pass.
     */
    private volatile boolean opened;
    
    /**
     * Index into screenlets of the screenlet being edited, or -1 for none; it is reset to -1 each
     * time a screen element starts a new list.
     */
    private int focus;
    private boolean editmode;
    /**
     * When true run() calls fly() on each screenlet every tick; drawLWP shows the animate marker
     * only while it is false in edit mode.
     */
    private boolean flymode;
    /**
     * Set again on each load; it ends up reflecting whether the last actor that loaded has a
     * single-tap event.
     */
    private boolean interactive;
    
    /**
     * Screenlets in document order: drawLWP paints from first to last so later ones cover earlier
     * ones, and hit tests walk from last to first so the topmost one answers first.
     */
    private Vector<Screenlet> screenlets;
    private ScreenletBitmapStore bmpstore;
    private ScreenletFontStore fontstore;
    private ScreenletSoundStore soundstore;
    
    /**
     * Package file name without directories; it names the edit file in the mod directory and
     * decides whether the uptime timer restarts.
     */
    private String openedLWP;
    /**
     * SystemClock.elapsedRealtime() taken when a package with a different name than the previous
     * one was loaded, or when resetCurrentLWPUptime was called.
     */
    private long openedTime; 
    
    /**
     * Run on its own low-priority thread by onShake; it pauses 5 ms between screenlets and
     * re-checks the list for null on each pass of the loop.
     */
    Runnable runShake = new Runnable(){
        @Override
        public void run() {
            for(int i = 0; screenlets!= null && i < screenlets.size(); i ++){
                Screenlet s = screenlets.get(i);
                s.onShake();
                try{Thread.sleep(5);}
                catch(Exception e){
                }
            }
        }
    };

    /**
     * Nothing is loaded here: stores and screenlets stay null until a successful open(), fly mode
     * starts on and nothing is focused.
     */
    public OSLWEngine(Context context){
        this.context = context;
        this.opened = false;
        this.editmode = false;
        this.flymode = true;
        this.interactive = false;
        this.focus = -1;
    }
    
    /**
     * Order matters: standalone mode is chosen first because initPath picks the storage root from
     * it, and the copy needs the path fields that initPath sets. Any exception is printed and
     * swallowed, and the finally block closes both streams while ignoring failures, including when
     * a stream was never opened.
     */
    public static void initOSLW(Context context){
        InputStream is = null;
        FileOutputStream fos = null;
        try{
            AssetManager am = context.getAssets();
            try{
                is = am.open(OSLW_STANDALONE_DATA);
                OSLW_STANDALONE = true;
            }
            catch(Exception e){
                OSLW_STANDALONE = false;
            }
            OSLWUtil.logd("(initOSLW) standalone="+OSLW_STANDALONE);

            initPath(context);
            
            if(OSLW_STANDALONE){
                // copy the bundled lwp package out of the assets on first run
                File f = new File(OSLW_PATH_LWP + "/" + OSLW_STANDALONE_DATA);
                // The copy and the default-package entry happen only when the target file is
                // absent, so a later start keeps the file already in place.
                if(!f.exists()){
                    byte[] b = new byte[2048];
                    int len = 0;
                    fos = new FileOutputStream(f);
                    // Copies in 2048-byte chunks until read returns 0 or -1; for example a
                    // 5000-byte asset takes reads of 2048, 2048 and 904 bytes.
                    while((len = is.read(b, 0, b.length)) > 0){
                        fos.write(b, 0, len);
                    }
                    // Makes the bundled package the default so that the no-argument open() finds
                    // it.
                    OSLWUtil.writeLineToFile(OSLW_FILE_DEFAULT_LWP, OSLW_STANDALONE_DATA);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try{
                fos.close();
            }
            catch(Exception e){
            }
            try{
                is.close();
            }
            catch(Exception e){
            }
        }
    }
    
    /**
     * Standalone mode uses the app-private directory from getDir, otherwise the same
     * external-storage root as the static initializers; every derived path is rebuilt from that
     * root.
     */
    private static void initPath(Context context){
    	OSLW_HOME = OSLW_STANDALONE ? 
    			context.getDir("ownskin", Context.MODE_PRIVATE).getAbsolutePath() : 
    			Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ownskin";
    	
    	
        OSLW_PATH_TMP = OSLW_HOME + "/tmp";
        OSLW_PATH_LWP = OSLW_HOME + "/lwp";
        OSLW_PATH_MOD = OSLW_HOME + "/mod";
        OSLW_PATH_CAC = OSLW_HOME + "/cac";
        OSLW_FILE_DEFAULT_LWP = OSLW_HOME + "/oslw.default";
        OSLW_FILE_LWP_LIST = OSLW_HOME + "/oslw.list";
        OSLW_FILE_BID = OSLW_HOME + "/oslw.bid";
        OSLW_FILE_USER = OSLW_HOME + "/oslw.user";
        OSLW_FILE_LWP_XML = OSLW_PATH_TMP + "/" + OSLW_XML;
        
        // Directories are created only in standalone mode; in the external-storage layout open()
        // checks them through OSLWUtil.checkExists.
        if(OSLW_STANDALONE){
            new File(OSLW_PATH_TMP).mkdirs();
            new File(OSLW_PATH_LWP).mkdirs();
            new File(OSLW_PATH_MOD).mkdirs();
            new File(OSLW_PATH_CAC).mkdirs();
        }
    }
    
    /**
     * The default-package file must exist even though the package name is passed in. Returns
     * OSLW_ERR_IO when a directory check fails, OSLW_ERR_NO_DEFAULT without a default, and
     * otherwise the result of loadLWP; opened is cleared first so it stays false on every early
     * return.
     */
    public int open(String lwpFile){
        this.opened = false;
        if(false == OSLWUtil.checkExists(OSLW_PATH_LWP, true)
                || false == OSLWUtil.checkExists(OSLW_PATH_TMP, true)
                || false == OSLWUtil.checkExists(OSLW_PATH_MOD, true)){
            return OSLW_ERR_IO;
        }
        if(false == OSLWUtil.checkExists(OSLW_FILE_DEFAULT_LWP, false)){
            return OSLW_ERR_NO_DEFAULT;
        }
        return loadLWP(lwpFile);
    }
    
    /**
     * Same checks as open(String), then loads the name read from the default-package file; a null
     * read returns OSLW_ERR_IO.
     */
    public int open(){
        this.opened = false;
        if(false == OSLWUtil.checkExists(OSLW_PATH_LWP, true)
                || false == OSLWUtil.checkExists(OSLW_PATH_TMP, true)
                || false == OSLWUtil.checkExists(OSLW_PATH_MOD, true)){
            return OSLW_ERR_IO;
        }
        if(false == OSLWUtil.checkExists(OSLW_FILE_DEFAULT_LWP, false)){
            return OSLW_ERR_NO_DEFAULT;
        }
        String lwpFile = getDefaultLWP();
        if(lwpFile == null){
            return OSLW_ERR_IO;
        }
        return loadLWP(lwpFile);
    }
    
    /**
     * Clearing opened first makes the animation loop stop after its current pass. The bitmap and
     * sound stores are closed and set to null, so getBmpCount and getSoundCount then report 0; the
     * font store and the screenlet list are kept as they are.
     */
    public void close(){
        this.opened = false;
        if(this.bmpstore != null){
            this.bmpstore.close();
            this.bmpstore = null;
        }
        if(this.soundstore != null){
            this.soundstore.close();
            this.soundstore = null;
        }
        if(this.screenlets != null){
            for(int i = 0; i < this.screenlets.size(); i ++){
                this.screenlets.get(i).close();
            }
        }
    }
    
    public boolean isOpen(){
        return this.opened;
    }
    
    /**
     * True until a default-package file exists, which initOSLW or setDefaultLWP writes.
     */
    public boolean isNew(){
        return !OSLWUtil.checkExists(OSLW_FILE_DEFAULT_LWP, false);
    }
    
    public ScreenletBitmapStore getBitmapStore(){
        return this.bmpstore;
    }
    
    public ScreenletFontStore getFontStore(){
        return this.fontstore;
    }

    public ScreenletSoundStore getSoundStore(){
        return this.soundstore;
    }
    
    public Context getContext(){
        return this.context;
    }
    
    /**
     * Returns the first line of the default-package file, which open() treats as a package file
     * name inside the lwp directory.
     */
    public String getDefaultLWP(){
        return OSLWUtil.readLineFromFile(OSLW_FILE_DEFAULT_LWP);
    }
    
    /**
     * Writes the name as the single line of the default-package file; a failed write gives
     * OSLW_ERR_IO.
     */
    public int setDefaultLWP(String lwp){
        boolean ret = OSLWUtil.writeLineToFile(OSLW_FILE_DEFAULT_LWP, lwp);
        if(!ret)return OSLW_ERR_IO;
        return OSLW_ERR_NONE;
    }
    
    /**
     * Paints every screenlet in list order. With staticOnly, only animator, wallpaper, background
     * and actor types are painted and none are skipped for lying off-screen; otherwise a screenlet
     * is painted only when its bounds overlap the device rectangle.
     */
    public void drawLWP(Canvas c, boolean staticOnly){
        if(this.screenlets != null){
            for(int i = 0; i < this.screenlets.size(); i ++){
                Screenlet sl = this.screenlets.get(i);
                String type = null;
                if(staticOnly){
                    type = sl.getType();
                    if(!(OSLW_XML_ANIMATOR.equalsIgnoreCase(type) 
                            || OSLW_XML_WALLPAPER.equalsIgnoreCase(type)
                            || OSLW_XML_BACKGROUND.equalsIgnoreCase(type)
                            || OSLW_XML_ACTOR.equalsIgnoreCase(type))){
                        continue;
                    }
                }
                
                boolean focused = this.focus == i;
                
                // Rect.intersect replaces r with the overlapping part when they overlap, so the
                // edit markers below are placed inside the visible area.
                Rect r = sl.getBounds();
                if(staticOnly || r.intersect(0, 0, OSLW_DEVICE_WIDTH, OSLW_DEVICE_HEIGHT)){
                    // Deleted screenlets are hidden in normal use but still painted in edit mode
                    // so they can be seen and restored.
                    if(!sl.isDeleted() || this.editmode){
                        sl.draw(c, staticOnly);
                    }
                    // Only one marker is drawn: pin comes before delete, and the plain marker is
                    // left off the first screenlet in the list.
                    if(this.editmode){
                        if(sl.isPined()){
                            OSLWUtil.drawSmallBmp(this.context, c, r, OSLWUtil.BMP_PIN, focused);
                        }
                        else if(sl.isDeleted()){
                            OSLWUtil.drawSmallBmp(this.context, c, r, OSLWUtil.BMP_DELETE, focused);
                        }
                        else{
                            if(i > 0){
                                OSLWUtil.drawSmallBmp(this.context, c, r, -1, focused);
                            }
                        }
                    }
                }
                
                // The animate marker is checked outside the overlap test, so a moving screenlet
                // gets it even when it lies off-screen.
                if(!this.flymode && this.editmode && !sl.isPined()){
                    Point speed = sl.getSpeed();
                    if(speed.x != 0 || speed.y != 0){
                        OSLWUtil.drawSmallBmp(this.context, c, r, OSLWUtil.BMP_ANIMATE, focused);
                    }
                }
            }
        }
    }
    
    public void setEditMode(boolean b){
        this.editmode = b;
    }
    
    public boolean getEditMode(){
        return this.editmode;
    }
    
    public void setFlyMode(boolean b){
        this.flymode = b;
    }
    
    public boolean getFlyMode(){
        return this.flymode;
    }
    
    /**
     * Outside edit mode this reports -1 even though the field keeps its last value, which returns
     * when edit mode is turned on again.
     */
    public int getFocus(){
        return this.editmode ? this.focus : -1;
    }

    /**
     * Ignored outside edit mode; the index is stored as given and later used with screenlets.get.
     */
    public void setFocus(int f){
        if(this.editmode) this.focus = f;
    }
    
    /**
     * Compares by identity with the focused list entry, so an equal but different screenlet does
     * not count.
     */
    public boolean isFocus(Screenlet s){
        return this.focus >= 0 && this.editmode && this.screenlets != null && this.screenlets.get(this.focus) == s;
    }
    
    /**
     * Like the other setters below, it acts only on the focused screenlet in edit mode and does
     * nothing otherwise.
     */
    public void alpha(int a){
        if(this.editmode && this.focus >= 0 && this.screenlets != null){
            this.screenlets.get(this.focus).setAlpha(a);
        }
    }
    
    public void resize(float scale){
        if(this.editmode && this.focus >= 0 && this.screenlets != null){
            this.screenlets.get(this.focus).resize(scale);
        }
    }
    
    public void move(int offsetx, int offsety){
        if(this.editmode && this.focus >= 0 && this.screenlets != null){
            this.screenlets.get(this.focus).setPositionOffset(offsetx, offsety);
        }
    }
    
    /**
     * Searches from the top of the list down and focuses the first screenlet under the point that
     * is narrower than twice the device width or shorter than the device height. Example: on a
     * 480x800 device a 960x800 background fails both tests and is passed over. If nothing matches,
     * the previous focus is kept and returned; outside edit mode the result is -1.
     */
    public int highlight(int x, int y){
        if(this.editmode && this.screenlets != null){
            for(int i = this.screenlets.size() - 1; i >= 0; i --){
                if(this.screenlets.get(i).getBounds().contains(x, y)){
                    if(this.screenlets.get(i).getWidth() < OSLW_DEVICE_WIDTH * 2 || 
                            this.screenlets.get(i).getHeight() < OSLW_DEVICE_HEIGHT){
                        this.focus = i;
                        break;
                    }
                }
            }
            return this.focus;
        }
        return -1;
    }

    public void onShake(){
        // Runs the shake handlers off the calling thread at minimum priority so the 5 ms pauses do
        // not block the caller.
        Thread tt = new Thread(this.runShake);
        tt.setPriority(Thread.MIN_PRIORITY);
        tt.start();
    }

    /**
     * Offers the tap to screenlets under the point from top to bottom; the first one that returns
     * true ends the search, and one that declines lets the screenlets beneath it try.
     */
    public boolean onSingleTapConfirmed(int x, int y){    
        if(this.screenlets == null)return false;
        
        for(int i = this.screenlets.size() - 1; i >= 0; i --){
            if(this.screenlets.get(i).getBounds().contains(x, y)){
                if(this.screenlets.get(i).onSingleTapConfirmed(x, y)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Same top-to-bottom search as onSingleTapConfirmed, for a dropped icon.
     */
    public boolean onIconDropped(int x, int y){
        if(this.screenlets == null)return false;
        
        for(int i = this.screenlets.size() - 1; i >= 0; i --){
            if(this.screenlets.get(i).getBounds().contains(x, y)){
                if(this.screenlets.get(i).onIconDropped(x, y)){
                    return true;
                }
            }
        }
        return false;
    }
    
    public void onVisibilityChange(boolean visible){
        for(int i = 0; this.screenlets != null && i < this.screenlets.size(); i ++){
            this.screenlets.get(i).onVisibilityChange(visible);
        }
    }
    
    /**
     * Returns -1 when more than half of the focused screenlet's width lies left of the device, 1
     * when more than half lies right of it, else 0. Example: width 100 gives halfWidth 50, so left
     * = -60 returns -1 and left = -40 returns 0.
     */
    public int focusedAtEdge(){
        if(this.editmode && this.focus >= 0 && this.screenlets != null){
            Rect r = this.screenlets.get(this.focus).getBounds();
            int halfWidth = r.width() / 2;
            if(r.left < -halfWidth){
                return -1;
            }
            else if(r.right > OSLW_DEVICE_WIDTH + halfWidth){
                return 1;
            }
        }
        return 0;
    }
    
    /**
     * Pinning also sets both speeds to zero, and setSpeedH/setSpeedV refuse pinned screenlets, so
     * a pinned screenlet stays still; unpinning leaves the speeds at zero.
     */
    public void pin(boolean b){
        if(this.editmode && this.focus >= 0 && this.screenlets != null){
            if(b){
                this.screenlets.get(this.focus).setPin();
                this.screenlets.get(this.focus).setSpeedH(0);
                this.screenlets.get(this.focus).setSpeedV(0);
            }
            else{
                this.screenlets.get(this.focus).unsetPin();
            }
        }
    }
    
    /**
     * Refused while the focused screenlet is pinned, as is setSpeedV.
     */
    public void setSpeedH(int x){
        if(this.editmode && this.focus >= 0 && !isPin() && this.screenlets != null){
            this.screenlets.get(this.focus).setSpeedH(x);
        }
    }

    public void setSpeedV(int y){
        if(this.editmode && this.focus >= 0 && !isPin() && this.screenlets != null){
            this.screenlets.get(this.focus).setSpeedV(y);
        }
    }

    /**
     * Without a focused screenlet in edit mode this and the getters below return neutral defaults:
     * scale 1.0, alpha 255, angle, rotation and speeds 0, and false for the flags.
     */
    public float getScale(){
        return this.editmode && this.focus >= 0 && this.screenlets != null ? this.screenlets.get(this.focus).getScale() : 1.0F;
    }

    public int getAlpha(){
        return this.editmode && this.focus >= 0 && this.screenlets != null ? this.screenlets.get(this.focus).getAlpha() : 255;
    }

    public int getAngle(){
        return this.editmode && this.focus >= 0 && this.screenlets != null ? this.screenlets.get(this.focus).getAngle() : 0;
    }

    public void setAngle(int a){
        if(this.editmode && this.focus >= 0 && this.screenlets != null){
            this.screenlets.get(this.focus).setAngle(a);
        }
    }

    /**
     * The no-focus default here is 255, not 0.
     */
    public int getAlphaChange(){
        return this.editmode && this.focus >= 0 && this.screenlets != null ? this.screenlets.get(this.focus).getAlphaChange() : 255;
    }
    
    public void setAlphaChange(int c){
        if(this.editmode && this.focus >= 0 && this.screenlets != null){
            this.screenlets.get(this.focus).setAlphaChange(c);
        }
    }
    
    public void setDelete(boolean b){
        if(this.editmode && this.focus >= 0 && this.screenlets != null){
            this.screenlets.get(this.focus).setDelete(b);
        }
    }
    
    public boolean isInteractive(){
        return this.interactive;
    }

    public boolean isDeleted(){
        return this.editmode && this.focus >= 0 && this.screenlets != null && 
                this.screenlets.get(this.focus).isDeleted();
    }
    
    public boolean isPin(){
        return this.editmode && this.focus >= 0 && this.screenlets != null && 
                this.screenlets.get(this.focus).isPined();
    }
    
    public int getSpeedH(){
        return this.editmode && this.focus >= 0 && this.screenlets != null ? 
                this.screenlets.get(this.focus).getSpeed().x : 0;
    }
    
    public int getSpeedV(){
        return this.editmode && this.focus >= 0 && this.screenlets != null ? 
                this.screenlets.get(this.focus).getSpeed().y : 0;
    }

    public boolean getSpeedWrap(){
        return this.editmode && this.focus >= 0 && this.screenlets != null && 
                this.screenlets.get(this.focus).getSpeedWrap();
    }

    public void setRotate(int r){
        if(this.editmode && this.focus >= 0 && this.screenlets != null){
            this.screenlets.get(this.focus).setRotate(r);
        }
    }
    
    public int getRotate(){
        return this.editmode && this.focus >= 0 && this.screenlets != null ? 
                this.screenlets.get(this.focus).getRotate() : 0;
    }
    
    /**
     * Renders the static layer set onto a new ARGB bitmap twice the display width and as tall as
     * the display; returns null until a package is open. Each call allocates a new bitmap.
     */
    public Bitmap getWallpaper(){
        if(false == isOpen()){
            return null;
        }
        
        Display d = ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Bitmap b = Bitmap.createBitmap(d.getWidth() * 2, d.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        drawLWP(c, true);
        return b;
    }
    
    /**
     * Only in edit mode. Writes one group of "sl.<index>.<field>" properties per screenlet to a
     * file in the mod directory named after the open package. Entries are matched by list index,
     * so they fit only a package whose XML yields screenlets in the same order.
     */
    public boolean saveMod(){
        if(!this.editmode)return false;
        
        String pfile = OSLW_PATH_MOD + "/" + this.openedLWP;
        Properties p = new Properties();
        
        for(int i = 0; this.screenlets != null && i < this.screenlets.size(); i ++){
            Screenlet s = this.screenlets.get(i);
            int alpha = s.getAlpha();
            int alphadvance = s.getAlphaChange();
            float scale = s.getScale();
            // The absolute bounds' left and top are stored; loadMod gives them back through
            // setPosition.
            Rect r = s.getAbsoluteBounds();
            Point speed = s.getSpeed();
            int angle = s.getAngle();
            int rotate = s.getRotate();
            String isdeleted = s.isDeleted() ? "1" : "0";
            Point pin = s.getPin();

            p.setProperty("sl."+i+".alpha", String.valueOf(alpha));
            p.setProperty("sl."+i+".scale", String.valueOf(scale));
            p.setProperty("sl."+i+".x", String.valueOf(r.left));
            p.setProperty("sl."+i+".y", String.valueOf(r.top));
            p.setProperty("sl."+i+".px", String.valueOf(pin.x));
            p.setProperty("sl."+i+".py", String.valueOf(pin.y));
            p.setProperty("sl."+i+".sx", String.valueOf(speed.x));
            p.setProperty("sl."+i+".sy", String.valueOf(speed.y));            
            p.setProperty("sl."+i+".a", String.valueOf(angle));
            p.setProperty("sl."+i+".r", String.valueOf(rotate));
            p.setProperty("sl."+i+".alphad", String.valueOf(alphadvance));
            p.setProperty("sl."+i+".d", isdeleted);
        }
        // try-with-resources closes the stream before the catch block runs, so the partial file
        // can be deleted there and no half-written edits remain.
        try(FileOutputStream fos = new FileOutputStream(pfile)){
            p.store(fos, "");
            return true;
        }
        catch(Exception e){
            new File(pfile).delete();
            return false;
        }
    }
    
    /**
     * Does nothing when no edit file exists or it cannot be read. Each field has its own try
     * block: a missing key makes the parse throw on null, so only that field is skipped and the
     * rest still apply.
     */
    public void loadMod(){
        String pfile = OSLW_PATH_MOD + "/" + this.openedLWP;
        if(!OSLWUtil.checkExists(pfile, false)){
            return;
        }
        Properties p = null;
        try{
            p = OSLWUtil.getProperty(pfile);
        }
        catch(Exception e){
            return;
        }
        
        for(int i = 0; this.screenlets != null && i < this.screenlets.size(); i ++){
            Screenlet s = this.screenlets.get(i);
            try{
                int alpha = Integer.parseInt(p.getProperty("sl."+i+".alpha"));
                s.setAlpha(alpha);
            }
            catch(Exception e){
            }
            try{
                int alphadvance = Integer.parseInt(p.getProperty("sl."+i+".alphad"));
                s.setAlphaChange(alphadvance);
            }
            catch(Exception e){
            }
            // Scale is applied before the position so that the stored left and top are set after
            // resize.
            try{
                float scale = Float.parseFloat(p.getProperty("sl."+i+".scale"));
                s.resize(scale);
            }
            catch(Exception e){
            }
            try{
                int x = Integer.parseInt(p.getProperty("sl."+i+".x"));
                int y = Integer.parseInt(p.getProperty("sl."+i+".y"));
                s.setPosition(x, y);
            }
            catch(Exception e){
            }
            // Pin coordinates are applied after the position; the screenlet's own setters are
            // called directly, so speeds are applied even for a pinned entry.
            try{
                int px = Integer.parseInt(p.getProperty("sl."+i+".px"));
                int py = Integer.parseInt(p.getProperty("sl."+i+".py"));
                s.setPin(px, py);
            }
            catch(Exception e){
            }
            try{
                int sx = Integer.parseInt(p.getProperty("sl."+i+".sx"));
                s.setSpeedH(sx);
            }
            catch(Exception e){
            }
            try{
                int sy = Integer.parseInt(p.getProperty("sl."+i+".sy"));
                s.setSpeedV(sy);
            }
            catch(Exception e){
            }
            try{
                int rotate = Integer.parseInt(p.getProperty("sl."+i+".r"));
                s.setRotate(rotate);
            }
            catch(Exception e){
            }
            try{
                int angle = Integer.parseInt(p.getProperty("sl."+i+".a"));
                s.setAngle(angle);
            }
            catch(Exception e){
            }
            // A missing key throws on null.equals here, so the deleted flag keeps its current
            // value.
            try{
                boolean isdeleted = p.getProperty("sl."+i+".d").equals("1");
                s.setDelete(isdeleted);
            }
            catch(Exception e){
            }
        }
    }

    /**
     * Maps a result code to a localized string; codes with no case, including OSLW_ERR_FONT and
     * OSLW_ERR_SOUND, get the generic message.
     */
    public String getErrorMessage(int oslwErr){
        switch(oslwErr){
        case OSLW_ERR_NONE:
            return this.context.getString(R.string.errnone);
        
        case OSLW_ERR_LWP_FILE:
            return this.context.getString(R.string.errlwpfile);
        
        case OSLW_ERR_LWP_XML:
            return this.context.getString(R.string.errlwpxml);
        
        case OSLW_ERR_BITMAP:
            return this.context.getString(R.string.errbmp);
        
        case OSLW_ERR_IO:
            return this.context.getString(R.string.errio);

        case OSLW_ERR_NO_DEFAULT:
            return this.context.getString(R.string.errnodefault);
            
        default:
            break;
        }
        return this.context.getString(R.string.errgeneric);
    }
    
    /**
     * Unpacks the package, preloads its resources, builds the screenlets from the XML, then sets
     * opened, starts the animation thread and reapplies saved edits. On a failed unpack or parse,
     * the tmp directory is wiped and the error code is returned with opened still false.
     */
    private int loadLWP(String lwpFile){
        int ret;
        String lwpPath;
        String tmpWorkPath;
        
        OSLW_LOAD_PERCENT = 0;
        OSLWUtil.logd("(loadLWP) freeing up bmp memory");
        if(!OSLW_STATIC_ONLY){
            OSLWPubStore ps = OSLWPubStore.getInstance();
            if(ps != null) ps.freeBmps();
        }
        
        OSLW_LOAD_PERCENT = 30;
        
        tmpWorkPath = OSLW_PATH_TMP;
        lwpPath = OSLW_PATH_LWP + "/" + lwpFile;
        
        // In standalone mode the version file in the tmp directory is compared with OSLW_VERSION;
        // if it matches, unpacking is skipped and the data already there is reused.
        if(OSLW_STANDALONE){
            // only unpack again when the unpacked data is from another version
            String versionFile = tmpWorkPath + "/version";
            
            boolean skip = false;
            String installedVersion = OSLWUtil.readLineFromFile(versionFile);
            OSLWUtil.logd("(loadLWP) installed ver: " + installedVersion +", apk ver: " + OSLW_VERSION);
            if(OSLW_VERSION.equals(installedVersion)){
                skip = true;
            }
            
            if(skip){
                ret = OSLW_ERR_NONE;
            }
            else{
                OSLWUtil.deleteDir(new File(tmpWorkPath), false);
                OSLWUtil.logd("(loadLWP) unpacking lwp");
                ret = this.unpackLWP(lwpPath, tmpWorkPath);
                if(ret == OSLW_ERR_NONE){
                    // The version is written only after a successful unpack, so a failed one is
                    // retried on the next load.
                    OSLWUtil.writeLineToFile(versionFile, OSLW_VERSION);
                }
            }
        }
        else{
            OSLWUtil.logd("(loadLWP) unpacking lwp");
            ret = this.unpackLWP(lwpPath, tmpWorkPath);
        }
        
        OSLW_LOAD_PERCENT = 50;
        if(ret == OSLW_ERR_NONE){
            // New stores are created over the work directory; they must exist before the XML pass
            // because each screenlet's init receives this engine, which exposes them.
            this.bmpstore = new ScreenletBitmapStore(this.context, tmpWorkPath);
            this.soundstore = new ScreenletSoundStore(this.context, tmpWorkPath);
            this.fontstore = new ScreenletFontStore(tmpWorkPath);
            
            OSLWUtil.logd("(loadLWP) loading resources");
            OSLW_LOAD_PERCENT = 60;
            File d = new File(tmpWorkPath);
            File[] resources = d.listFiles();
            for(int i = 0; i < resources.length; i ++){
                String s = resources[i].getAbsolutePath();
                // Lower-cased so that extensions such as .PNG or .Ogg also match.
                s = s.toLowerCase();
                if(s.endsWith(".gif") || s.endsWith(".png") || s.endsWith(".jpg")){
                    // Only the null check is used here; a resource that fails to load is logged
                    // and loading goes on.
                    BitmapDrawable b = this.bmpstore.getBitmap(resources[i].getName());
                    if(b == null){
                        Log.e(OSLW, "OSLWEngine.loadLWP() unable to load image:" + s);
                    }
                }
                else if(
                        s.endsWith(".mp3")
                        || s.endsWith(".wav")
                        || s.endsWith(".ogg")
                        || s.endsWith(".mid")
                ){
                    String sid = this.soundstore.getSoundId(resources[i].getName());
                    if(sid == null){
                        Log.e(OSLW, "OSLWEngine.loadLWP() unable to load sound: " + s);
                    }
                }
                else if(s.endsWith(".ttf")){
                    if(this.fontstore.getFont(resources[i].getName()) == null){
                        Log.e(OSLW, "OSLWEngine.loadLWP() unable to load font: " + s);
                    }
                }
            }
            
            OSLWUtil.logd("(loadLWP) loading meta data");
            
            OSLW_LOAD_PERCENT = 70;
            // Reset so that only actors from this package can set it.
            this.interactive = false;
            FileReader fr = null;
            try{
                XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
                xppf.setNamespaceAware(true);
                XmlPullParser xpp = xppf.newPullParser();
                fr = new FileReader(OSLW_FILE_LWP_XML);
                xpp.setInput(fr);
                
                // Pull loop: only start tags are handled, and next() advances past everything
                // else. The screen element must come before the screenlet elements, since it
                // creates the fresh list and resets the focus.
                while(xpp.getEventType() != XmlPullParser.END_DOCUMENT){
                    if(xpp.getEventType() == XmlPullParser.START_TAG){
                        String tag = xpp.getName();
                        if(OSLW_XML_SCREEN.equalsIgnoreCase(tag)){
                            this.screenlets = new Vector<Screenlet>();
                            this.focus = -1;
                            
                            // Both w and h are required; a missing attribute makes parseInt throw,
                            // which ends the load with OSLW_ERR_LWP_XML.
                            OSLW_WIDTH = Integer.parseInt(xpp.getAttributeValue(null, "w"));
                            OSLW_HEIGHT = Integer.parseInt(xpp.getAttributeValue(null, "h"));
                            
                            float scaleX;
                            float scaleY;
                            
                            // On a portrait device the design width is matched against twice the
                            // device width, the same double-width canvas that getWallpaper draws
                            // on; on a landscape device against the device width.
                            if(OSLW_DEVICE_WIDTH < OSLW_DEVICE_HEIGHT){
                                scaleX = (float)(OSLW_DEVICE_WIDTH * 2) / OSLW_WIDTH;
                                scaleY = (float)OSLW_DEVICE_HEIGHT / OSLW_HEIGHT;
                            }
                            else{
                                // Example, landscape device 854x480 with design 960x800: scaleX =
                                // 854/960 ≈ 0.8896 and scaleY = 480/800 = 0.6, so the scale is
                                // about 0.8896.
                                scaleX = (float)OSLW_DEVICE_WIDTH / OSLW_WIDTH;
                                scaleY = (float)OSLW_DEVICE_HEIGHT / OSLW_HEIGHT;
                            }
                            
                            // Example, portrait device 480x854 with design w=960 h=800: scaleX =
                            // 960/960 = 1.0 and scaleY = 854/800 = 1.0675, so the scale is 1.0675.
                            OSLW_SCALE = scaleX > scaleY ? scaleX : scaleY;
                            
                            // Compound assignment on an int drops the fraction: with scale 1.0675,
                            // a width of 960 becomes 1024 (from 1024.8) and a height of 800
                            // becomes 854.
                            OSLW_WIDTH *= OSLW_SCALE;
                            OSLW_HEIGHT *= OSLW_SCALE;
                        }
                        else if(OSLW_XML_BACKGROUND.equalsIgnoreCase(tag)){
                            // Each init reads its attributes from the parser; a screenlet is added
                            // only when init reports success, and a rejected element is left out
                            // without failing the load.
                            SLBackground b = new SLBackground(tag);
                            boolean ok = b.init(this, xpp);
                            if(ok)this.screenlets.add(b);
                        }
                        else if(OSLW_XML_WALLPAPER.equalsIgnoreCase(tag)){
                            SLWallpaper sl = new SLWallpaper(tag);
                            boolean ok = sl.init(this, xpp);
                            if(ok)this.screenlets.add(sl);
                        }
                        else if(OSLW_XML_ANIMATOR.equalsIgnoreCase(tag)){
                            // Animator elements are built with the same class as wallpaper
                            // elements and keep their own tag as the type.
                            SLWallpaper sl = new SLWallpaper(tag);
                            boolean ok = sl.init(this, xpp);
                            if(ok)this.screenlets.add(sl);
                        }
                        else if(OSLW_XML_ANALOGUE_CLOCK.equalsIgnoreCase(tag)){
                            SLAClock sl = new SLAClock(tag);
                            boolean ok = sl.init(this, xpp);
                            if(ok)this.screenlets.add(sl);
                        }
                        else if(OSLW_XML_DIGITAL_CLOCK.equalsIgnoreCase(tag)){
                            SLDClock sl = new SLDClock(tag);
                            boolean ok = sl.init(this, xpp);
                            if(ok)this.screenlets.add(sl);
                        }
                        else if(OSLW_XML_HOUR_CLOCK.equalsIgnoreCase(tag)){
                            SLHClock sl = new SLHClock(tag);
                            boolean ok = sl.init(this, xpp);
                            if(ok)this.screenlets.add(sl);
                        }
                        else if(OSLW_XML_CALENDAR.equalsIgnoreCase(tag)){
                            SLCalendar sl = new SLCalendar(tag);
                            boolean ok = sl.init(this, xpp);
                            if(ok)this.screenlets.add(sl);
                        }
                        else if(OSLW_XML_BATTERY_LEVEL.equalsIgnoreCase(tag)){
                            SLBatteryLevel sl = new SLBatteryLevel(tag);
                            boolean ok = sl.init(this, xpp);
                            if(ok)this.screenlets.add(sl);
                        }
                        else if(OSLW_XML_BATTERY.equalsIgnoreCase(tag)){
                            // Battery and batterylevel elements are both built as SLBatteryLevel.
                            SLBatteryLevel sl = new SLBatteryLevel(tag);
                            boolean ok = sl.init(this, xpp);
                            if(ok)this.screenlets.add(sl);
                        }
                        else if(OSLW_XML_COMPASS.equalsIgnoreCase(tag)){
                            SLCompass sl = new SLCompass(tag);
                            boolean ok = sl.init(this, xpp);
                            if(ok)this.screenlets.add(sl);
                        }
                        else if(OSLW_XML_SMSBOX.equalsIgnoreCase(tag)){
                            SLSMSBox sl = new SLSMSBox(tag);
                            boolean ok = sl.init(this, xpp);
                            if(ok)this.screenlets.add(sl);
                        }
                        else if(OSLW_XML_ACTOR.equalsIgnoreCase(tag)){
                            SLActor actor = new SLActor(tag);
                            boolean ok = actor.init(this, xpp);
                            if(ok){
                                this.screenlets.add(actor);
                                // Each loaded actor overwrites the flag, so the last actor decides
                                // whether the package is interactive.
                                this.interactive = actor.hasSingleTapEvent();
                            }
                        }
                    }
                    xpp.next();
                }
            }
            catch(Exception e){
                // Any exception while reading the XML or building screenlets wipes the work
                // directory and fails the load.
                Log.e(OSLW, "OSLWEngine.loadLWP() <" + lwpPath + "> exception: " + e.toString());
                OSLWUtil.deleteDir(new File(tmpWorkPath), false);
                return OSLW_ERR_LWP_XML;
            }
            finally{
                try{
                    // fr is null if the FileReader could not be created; the resulting exception
                    // is ignored here.
                    fr.close();
                }
                catch(Exception e){
                }
            }
            
            OSLW_LOAD_PERCENT = 80;
            // In the external-storage layout the unpacked files are removed once parsing is done;
            // standalone mode keeps them so later loads can skip unpacking.
            if(!OSLW_STANDALONE){
                OSLWUtil.logd("(loadLWP) cleaning up");
                OSLWUtil.deleteDir(new File(tmpWorkPath), false);
            }
            
            OSLW_LOAD_PERCENT = 90;
            // opened is set before the thread starts, since run() exits at once while it is false;
            // each successful load starts a new thread.
            this.opened = true;
            new Thread(this).start();
            
            String lwpName = new File(lwpPath).getName();
            // The uptime timer restarts only when the package name differs from the previous one,
            // so reloading the same package keeps its running time.
            if(!lwpName.equals(this.openedLWP)){
                this.openedTime = SystemClock.elapsedRealtime();
                OSLWUtil.logd("(loadLWP) update usage");
            }
            this.openedLWP = lwpName;
            
            OSLWUtil.logd("(loadLWP) load mod");
            
            OSLW_LOAD_PERCENT = 99;
            // Needs openedLWP, set just above, to find the edit file.
            loadMod();
            
            //OSLW_USER_XOFFSET goes through here
            if(OSLW_DEVICE_WIDTH >= OSLW_WIDTH){
                // Example: a scaled design width of 1024 on a 480-wide device with a user offset
                // of 0.5 gives (1024 - 480) * 0.5 * -1 = -272; a device at least as wide as the
                // design centres it instead.
                OSLW_XOFFSET = (OSLW_DEVICE_WIDTH - OSLW_WIDTH) / 2;
            }
            else{
                OSLW_XOFFSET = (int)((OSLW_WIDTH - OSLW_DEVICE_WIDTH) * OSLW_USER_XOFFSET * (-1.0));
            }
            if(OSLW_DEVICE_HEIGHT >= OSLW_HEIGHT){
                OSLW_YOFFSET = (OSLW_DEVICE_HEIGHT - OSLW_HEIGHT) / 2;
            }
            else{
                OSLW_YOFFSET = (int)((OSLW_HEIGHT - OSLW_DEVICE_HEIGHT) * OSLW_USER_YOFFSET * (-1.0));
            }
            OSLWUtil.logd("(loadLWP) load done");
            ret = OSLW_ERR_NONE;
        }
        else{
            // Reached only when unpacking failed; ret holds the unpack error code.
            OSLWUtil.deleteDir(new File(tmpWorkPath), false);
        }
        return ret;
    }
    
    /**
     * Decodes the lwp package and unzips it into the work directory.
     * @param lwpPath path of the lwp package
     * @param tmpWorkPath directory to unpack into
     * @return an OSLW_ERR_* code
     */
    private int unpackLWP(String lwpPath, String tmpWorkPath){
        int ret = OSLW_ERR_NONE;
        int[] key = new int[8];
        key[0] = 0;
        key[1] = 0;
        key[2] = 0;
        key[3] = 0;
        key[4] = 0;
        key[5] = 0;
        key[6] = 0;
        // The work directory is emptied first; if that fails the result is OSLW_ERR_IO and nothing
        // is decoded.
        if(false == OSLWUtil.deleteDir(new File(tmpWorkPath), false)){
            ret = OSLW_ERR_IO;
        }
        else{
            // The decoded copy is written inside the work directory under a millisecond-timestamp
            // name, next to the files it is unzipped into.
            String decodedFile = tmpWorkPath + "/" + System.currentTimeMillis();
            // The three steps run in order and each must succeed; the first failure stops the rest
            // and gives OSLW_ERR_LWP_FILE.
            if(false == OSLWUtil.decode(lwpPath, decodedFile, key, 512)){
                ret = OSLW_ERR_LWP_FILE;
            }
            else if(false == OSLWUtil.unmodHeader(decodedFile)){
                ret = OSLW_ERR_LWP_FILE;
            }
            else if(false == OSLWUtil.unzip(decodedFile, tmpWorkPath)){
                ret = OSLW_ERR_LWP_FILE;
            }
        }
        return ret;
    }
    
    public String getCurrentLWP(){
        return this.openedLWP;
    }
    
    public long getCurrentLWPUptime(){
        // Whole seconds since openedTime; integer division drops the remainder, so 59,999 ms
        // reports 59.
        return (SystemClock.elapsedRealtime() - this.openedTime) / 1000;
    }

    public void resetCurrentLWPUptime(){
        this.openedTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void run(){
        // About every 100 ms each screenlet steps its animation and, while fly mode is on, moves;
        // flymode is read on each pass, so a change takes effect on the next tick.
        while(this.opened){
            for(int i = 0; this.screenlets != null && i < this.screenlets.size(); i ++){
                Screenlet s = this.screenlets.get(i);
                s.stepAnimation();
                if(this.flymode){
                    s.fly();
                }
            }
            try{
                Thread.sleep(100);
            }
            catch(Exception e){
            }
        }
    }
    
    /**
     * These counts are 0 while the store is null: before the first successful load, and after
     * close() for the bitmap and sound stores.
     */
    public int getBmpCount(){
        return this.bmpstore == null ? 0 : this.bmpstore.size();
    }
    
    public int getSoundCount(){
        return this.soundstore == null ? 0 : this.soundstore.size();
    }

    public int getFontCount(){
        return this.fontstore == null ? 0 : this.fontstore.size();
    }
}
