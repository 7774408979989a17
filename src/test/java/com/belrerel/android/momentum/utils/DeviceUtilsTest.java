/*
 * Under a landscape configuration, checks DeviceUtils' current orientation and that the portrait
 * display space is the landscape one with its sides swapped. It then switches the configuration to
 * portrait and checks that the orientation follows while the landscape space stays the same.
 */
package com.belrerel.android.momentum.utils;

import static org.junit.Assert.assertEquals;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.model.Orientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	public void theOrientationAndDisplaySpacesFollowTheDevice() {
		DeviceUtils deviceUtils = MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class);
		assertEquals(Orientation.LANDSCAPE, deviceUtils.getCurrentOrientation());
		Dimension landscape = deviceUtils.getLandscapeDisplaySpace();
		Dimension portrait = deviceUtils.getPortraitDisplaySpace();
		assertEquals(landscape.width, portrait.height);
		assertEquals(landscape.height, portrait.width);
		assertEquals(true, landscape.width > landscape.height);

		// Changes the configuration of the running environment; the same DeviceUtils instance is
		// queried again.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
		assertEquals(Orientation.PORTRAIT, deviceUtils.getCurrentOrientation());
		assertEquals(landscape, deviceUtils.getLandscapeDisplaySpace());
	}
}
