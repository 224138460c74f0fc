/*
 * Checks the shared role-to-feature matrix. The limited patient role gets day limits per feature
 * and no Medicine or Insulin. Patient and EMRPatient are granted every feature without a limit,
 * and Unknown gets none.
 */
package com.elrora.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureRoleMatrixTest {

	private final FeatureRoleMatrix matrix = FeatureRoleMatrix.getInstance();

	@Test
	public void limitedPatientGetsTimeWindowsAndNoMedicine() {
		assertEquals(30, matrix.getFeatureInformation(SystemFeature.Food, SystemRoles.LimitedPatient).getDayLimitation());
		assertEquals(30, matrix.getFeatureInformation(SystemFeature.HomePage, SystemRoles.LimitedPatient).getDayLimitation());
		assertEquals(7, matrix.getFeatureInformation(SystemFeature.WeeklySummary, SystemRoles.LimitedPatient).getDayLimitation());
		assertEquals(RoleHolder.InfiniteDayLimitation,
				matrix.getFeatureInformation(SystemFeature.Pedometer, SystemRoles.LimitedPatient).getDayLimitation());
		assertFalse(matrix.isAuthorized(SystemFeature.Medicine, SystemRoles.LimitedPatient));
		assertFalse(matrix.isAuthorized(SystemFeature.Insulin, SystemRoles.LimitedPatient));
		// An unauthorised pair yields null information, so callers must check isAuthorized before
		// reading getDayLimitation.
		assertNull(matrix.getFeatureInformation(SystemFeature.Medicine, SystemRoles.LimitedPatient));
	}

	@Test
	public void paidRolesGetEveryFeatureWithoutLimitAndUnknownGetsNone() {
		for (SystemFeature feature : SystemFeature.values()) {
			// Runs over all SystemFeature values, so any new feature must be granted to both paid
			// roles with the infinite limit.
			for (SystemRoles paid : new SystemRoles[] { SystemRoles.Patient, SystemRoles.EMRPatient }) {
				assertTrue(matrix.isAuthorized(feature, paid));
				assertEquals(RoleHolder.InfiniteDayLimitation, matrix.getFeatureInformation(feature, paid).getDayLimitation());
			}
			assertFalse(matrix.isAuthorized(feature, SystemRoles.Unknown));
		}
	}
}
