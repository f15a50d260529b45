package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchesMainActivity() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(a, Globals.activity);
		assertEquals("January", Globals.GetMonthByNumber(1));
	}
}
