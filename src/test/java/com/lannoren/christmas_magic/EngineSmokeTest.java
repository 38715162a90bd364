package com.lannoren.christmas_magic;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineSmokeTest {
	@Test
	public void opensSample() throws Exception {
		SamplePackages.mountStorage(RuntimeEnvironment.getApplication());
		SamplePackages.installDefault("snowfall", "k1");
		OSLWEngine.OSLW_DEVICE_WIDTH = 480;
		OSLWEngine.OSLW_DEVICE_HEIGHT = 800;
		OSLWEngine e = new OSLWEngine(RuntimeEnvironment.getApplication());
		assertEquals(0, e.open());
		assertTrue(e.getBmpCount() > 10);
		e.close();
	}
}
