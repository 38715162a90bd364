/*
 * Preference screen, stored in the "OSLW" preferences file, that copies frame rate, landscape mode
 * and sound bits into OSLWEngine's static settings as they change. onCreate reads the running
 * engine's sound count and then force-closes the service. It then inflates the preference XML,
 * registers itself as change listener, and wires click handlers that open the editor preview, the
 * manager or a web page, or compose a support email. onDestroy unregisters the listener, and
 * onPostResume closes the screen once OSLWTabs has quit.
 */
package com.lannoren.christmas_magic;

import static com.lannoren.christmas_magic.OSLWEngine.OSLW_FILE_DEFAULT_LWP;
import static com.lannoren.christmas_magic.OSLWEngine.OSLW_FPS;
import static com.lannoren.christmas_magic.OSLWEngine.OSLW_LANDSCAPE_MODE;
import static com.lannoren.christmas_magic.OSLWEngine.OSLW_SOUND;
import static com.lannoren.christmas_magic.OSLWEngine.OSLW_STANDALONE;
import static com.lannoren.christmas_magic.OSLWUtil.hasStorage;
import static com.lannoren.christmas_magic.OSLWUtil.warnNoSD;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class OSLWSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays false when no service or engine is running, which removes the sound category
		// below.
		boolean hassound=false;
		OSLWService svc = OSLWService.getInstance();
        if( svc != null ) {
        	OSLWEngine eng = svc.getEngine();
        	if( eng != null ) {
        	   hassound = eng.getSoundCount() > 0;
        	}
        	// The service is force-closed whether or not an engine was found, after its sound
        	// count has been read.
        	svc.forceClose();
        }
        // Must run before addPreferencesFromResource so the inflated preferences read and write
        // the "OSLW" file, the same store the listener below watches.
        getPreferenceManager().setSharedPreferencesName("OSLW");
        
        addPreferencesFromResource(R.xml.settings);

        // Registered for this activity's lifetime and removed in onDestroy, so changes made on
        // this screen reach OSLWEngine's statics at once.
        getPreferenceManager().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);

        PreferenceCategory prefcat = (PreferenceCategory)findPreference("sound_main");
        if( hassound ) {
        	// mask 1: touch sound, mask 4: shake sound
        	CheckBoxPreference ckb = (CheckBoxPreference)findPreference("sound_touch");
        	// Checkboxes start from the engine's current bits rather than stored values; for
        	// example OSLW_SOUND 5 checks both, and 1 checks only touch.
        	ckb.setChecked((OSLW_SOUND&1) != 0);
        	ckb = (CheckBoxPreference)findPreference("sound_shake");
        	ckb.setChecked((OSLW_SOUND&4) != 0);        	
        }
        else
        {       
         //Remove sound preference
         PreferenceScreen prefscr = (PreferenceScreen)findPreference("ownskin_settings");
         // With no sounds loaded, the whole sound category is dropped from the root screen, so
         // neither checkbox is shown.
         prefscr.removePreference(prefcat);
        }
        
        Preference pref = findPreference("oslwedit");
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference preference) {
				// Outside standalone mode external storage is required; after the warning,
				// returning false reports the click as unhandled.
				if( !OSLW_STANDALONE && !hasStorage(true) ) {
					warnNoSD(OSLWSettings.this);
					return false;
				}
				// The default wallpaper key is read from a file; if that gives null nothing opens,
				// yet the click still counts as handled.
				String lwp = OSLWUtil.readLineFromFile(OSLW_FILE_DEFAULT_LWP);
				if( lwp != null ) {
					OSLWTracker.trackEvent("LWP_USAGE", "EDIT", lwp, 0);
					Intent i = new Intent(OSLWSettings.this, OSLWPreview.class);
				    i.putExtra("lwp", lwp);
				    startActivity(i);
				}
				return true;
			 }        	
        });
        
        //OSLW manager

        pref = findPreference("oslwmgr");
        // Standalone builds retitle the manager entry and send it to a download page in the
        // browser; other builds open the OSLWTabs manager.
        if( OSLW_STANDALONE ) {
         pref.setTitle(R.string.getoslwtitle);
         pref.setSummary(R.string.getoslwdesc);
         pref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.skinstore.example/lwp_phone_moredownload.jsp"));
				startActivity(i);  
                return true;
			}        	
         });
        }
        else
		{
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(OSLWSettings.this, OSLWTabs.class);
					startActivity(i);            
					return true;
				}	        	
	        });
		}      
        
        //Help
        pref = findPreference("oslwhelp");
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference preference) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@skinstore.example" });
            // The subject is the email subject string followed by the app name in parentheses.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailsubj) + "(" + getString(R.string.app_name) + ")");
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.emailtext));
            // A chooser lets the user pick the mail app; whether anything is sent is not tracked
            // here.
            OSLWSettings.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.selectemail)));            
            return true;
			}        	
        });

        //OSLW tool
        pref = findPreference("oslwtool");
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.skinstore.example/livewallpaper"));
				startActivity(i);              
                return true;
			}        	
        });
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// OSLWTabs sets quit when it exits; coming back to this screen afterwards finishes it as
		// well.
		if( OSLWTabs.getInstance() != null && OSLWTabs.getInstance().quit ) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so no change event reaches a destroyed activity.
		getPreferenceManager().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys match case-insensitively; each branch updates one static in OSLWEngine and swallows
		// any parse or type error, leaving the previous value in place.
		if( key.equalsIgnoreCase("fps") ) {
			try {
			  // fps is stored as a string; the current OSLW_FPS is the fallback when the key has
			  // no value, and non-numeric text throws and is ignored.
			  OSLW_FPS = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(OSLW_FPS)));
			}
			catch( Exception e ) {};			
		}
		else
		if( key.equalsIgnoreCase("sound_touch") ) {
			try {
			  boolean checked = sharedPreferences.getBoolean(key, true);
			  // Clearing with 0xfe drops mask 1 but keeps mask 4, e.g. OSLW_SOUND 5 becomes 4 when
			  // touch is unchecked.
			  if( checked )
				  OSLW_SOUND |= 1;
			  else
				  OSLW_SOUND &= 0xfe;
			}
			catch( Exception e ) {};			
		}
		else
		if( key.equalsIgnoreCase("sound_shake") ) {
			try {
			  // Shake defaults to off when the key has no value; clearing with 0xfb keeps mask 1,
			  // e.g. 5 becomes 1.
			  boolean checked = sharedPreferences.getBoolean(key, false);
			  if( checked )
				  OSLW_SOUND |= 4;
			  else
				  OSLW_SOUND &= 0xfb;
			}
			catch( Exception e ) {};			
		}
		else
		if( key.equalsIgnoreCase("landscape_mode") ) {
			try {
			  // Parsed like fps, with the current OSLW_LANDSCAPE_MODE as fallback.
			  OSLW_LANDSCAPE_MODE = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(OSLW_LANDSCAPE_MODE)));
			}
			catch( Exception e ) {};			
		}
	}	
	
}
