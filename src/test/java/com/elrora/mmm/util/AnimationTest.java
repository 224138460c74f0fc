package com.elrora.mmm.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

	@Test
	public void framesComeFromTheDurationByWholeFrameDurations() {
		Animation animation = Animation.animation();
		assertEquals(12, animation.frames);
		assertEquals(Math.PI / 2 / 12, animation.step, 1e-12);

		Animation longer = Animation.animation(1000, Math.PI);
		assertEquals(24, longer.frames);
		assertEquals(Math.PI / 24, longer.step, 1e-12);
	}
}
