/*
 * Tests PushPlatformModel.addPushLocation under a parsed configuration. The first location is
 * always kept. A later one must be far enough and, for the speed it implies, late enough, unless
 * the maximum interval has passed, and when location is off nothing is kept. configuredModel
 * builds the JSON, parses it into the model's application configuration and then notifies the
 * model, which is the step that makes the values apply. The coordinates are offsets in latitude
 * from one base point, with times in seconds.
 */
package com.lorlerex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.lorlerex.push.model.PushLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PushPlatformModel.addPushLocation under a configuration applied as the configuration reply
 * applies it: 500 m minimum distance, 3600 s maximum interval, 20 s initial time, factor 2.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPlatformModelTest {

	// about 0.009 degrees of latitude per kilometre
	private static final float LAT = 37.98f;
	private static final float LNG = 23.72f;

	private PushPlatformModel configuredModel(boolean useLocation) {
		PushPlatformModel model = new PushPlatformModel();
		// The configuration JSON is built as a string, with useLocation written in as the literal
		// true or false.
		model.getApplicationConfiguration().parseConfiguration(new JsonParser().parse("{\"use_location\":" + useLocation
				+ ",\"location_distance\":500,\"location_maximum_interval\":3600,\"minimum_initial_time\":20,"
				+ "\"minimum_time_factor\":2,\"location_accuracy\":3}").getAsJsonObject());
		// Parsing alone only fills the configuration object; this call makes the model use the new
		// values.
		model.notifyApplicationConfigurationChanged();
		return model;
	}

	@Test
	public void locationsAreRejectedWhileLocationIsOff() {
		PushPlatformModel model = configuredModel(false);
		// The third argument is the time in seconds; the later tests use 1000 as the starting
		// time.
		assertFalse(model.addPushLocation(new PushLocation(LAT, LNG, 1000)));
		assertEquals(0, model.getPushLocations().size());
	}

	@Test
	public void firstLocationIsAlwaysAccepted() {
		PushPlatformModel model = configuredModel(true);
		assertTrue(model.addPushLocation(new PushLocation(LAT, LNG, 1000)));
		assertEquals(1, model.getPushLocations().size());
	}

	@Test
	public void laterLocationsNeedDistanceAndTimeForTheirSpeed() {
		PushPlatformModel model = configuredModel(true);
		assertTrue(model.addPushLocation(new PushLocation(LAT, LNG, 1000)));
		// about 100 m within the interval: too close
		assertFalse(model.addPushLocation(new PushLocation(LAT + 0.0009f, LNG, 1060)));
		// about 600 m in 30 s: speed 20, so 2*2*20+20 = 100 s are needed
		assertFalse(model.addPushLocation(new PushLocation(LAT + 0.0054f, LNG, 1030)));
		// about 1 km in 600 s: speed under 2 needs under 28 s
		PushLocation far = new PushLocation(LAT + 0.009f, LNG, 1600);
		assertTrue(model.addPushLocation(far));
		// past the maximum interval a location is taken however close
		assertTrue(model.addPushLocation(new PushLocation(LAT + 0.009f, LNG, 1600 + 3601)));
		// Three are kept: the first, the one about 1 km away and the one past the maximum
		// interval; the two rejected locations are not stored.
		assertEquals(3, model.getPushLocations().size());
	}
}
