package com.lannoren.christmas_magic;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OSLWPromptTest {

	@Test
	public void staticChoiceOpensManagerInStaticMode() {
		OSLWEngine.OSLW_STATIC_ONLY = false;
		OSLWPrompt prompt = Robolectric.buildActivity(OSLWPrompt.class).setup().get();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dlg);
		assertTrue(dlg.isShowing());
		assertEquals(prompt.getString(R.string.modedesc), Shadows.shadowOf(dlg).getMessage().toString());
		assertTrue(OSLWEngine.OSLW_DEVICE_WIDTH > 0);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(OSLWEngine.OSLW_STATIC_ONLY);
		Intent next = Shadows.shadowOf(prompt).getNextStartedActivity();
		assertEquals(OSLWTabs.class.getName(), next.getComponent().getClassName());
		assertTrue(prompt.isFinishing());
	}
}
