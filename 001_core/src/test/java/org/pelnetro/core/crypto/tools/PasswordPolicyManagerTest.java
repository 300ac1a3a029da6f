/*
 * Checks that PasswordPolicyManager's rules follow the minimums in the settings registered with
 * PelneTroManager, and checks its strength score. setUp installs this test's own TestSettings
 * before each test, because rulesFollowSettingsMinimums changes minNumber and secPolCheck.
 */
package org.pelnetro.core.crypto.tools;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.TestSettings;

public class PasswordPolicyManagerTest {

	TestSettings s = new TestSettings();
	PasswordPolicyManager pp = PasswordPolicyManager.getIstance();

	@Before
	public void setUp() {
		PelneTroManager.getInstance().setSettings(s);
	}

	@Test
	public void rulesFollowSettingsMinimums() {
		assertTrue(pp.isSecPolicyValidated("Secret#123"));
		assertFalse(pp.isMinCharsCheck("Se#1"));
		assertFalse(pp.isMinUpperCheck("secret#123"));
		assertFalse(pp.isMinLowerCheck("SECRET#123"));
		assertFalse(pp.isMinNumberCheck("Secret#abc"));
		assertFalse(pp.isMinSpecialCheck("Secret1234"));
		assertFalse(pp.isSecPolicyValidated("Secret1234"));
		// "Secret#123" has three digits. It passes with minNumber 3, and with minNumber 4 it fails
		// the full policy check.
		s.minNumber = 3;
		assertTrue(pp.isMinNumberCheck("Secret#123"));
		s.minNumber = 4;
		assertFalse(pp.isSecPolicyValidated("Secret#123"));
		// disabled rules are not checked
		s.secPolCheck = false;
		assertTrue(pp.isSecPolicyValidated("a"));
	}

	@Test
	public void strength() {
		assertEquals(0, pp.getPasswordStrength(""));
		assertEquals(1, pp.getPasswordStrength("secret"));
		assertEquals(2, pp.getPasswordStrength("secretsecret"));
		assertEquals(4, pp.getPasswordStrength("Sec#1"));
		assertEquals(5, pp.getPasswordStrength("Secret#123"));
	}
}
