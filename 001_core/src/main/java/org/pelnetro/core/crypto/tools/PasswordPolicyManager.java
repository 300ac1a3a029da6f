package org.pelnetro.core.crypto.tools;

import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.interfaces.PelneTroSettings;

/**
 * Checks passphrases and PINs against the password policy of the settings
 */
public class PasswordPolicyManager {

	private static PasswordPolicyManager instance = null;

	public static PasswordPolicyManager getIstance() {
		if (instance == null) {
			instance = new PasswordPolicyManager();
		}
		return instance;
	}

	/**
	 * Read on every call, so changed settings apply to the next check.
	 */
	private static PelneTroSettings settings() {
		return PelneTroManager.getInstance().getSettings();
	}

	/**
	 * kind 0 counts upper case, 1 lower case and 2 digits. Any other value counts characters that
	 * are neither letters nor digits, such as spaces and punctuation. A letter with no case counts
	 * in no kind.
	 */
	private static int count(String pwd, int kind) {
		int n = 0;
		for (char c : pwd.toCharArray()) {
			boolean match;
			switch (kind) {
			case 0:
				match = Character.isUpperCase(c);
				break;
			case 1:
				match = Character.isLowerCase(c);
				break;
			case 2:
				match = Character.isDigit(c);
				break;
			default:
				match = !Character.isLetterOrDigit(c);
			}
			if (match) {
				n++;
			}
		}
		return n;
	}

	public boolean isMinCharsCheck(String pwd) {
		return pwd.length() >= settings().getSecPolMinCharLength();
	}

	public boolean isMinUpperCheck(String pwd) {
		return count(pwd, 0) >= settings().getSecPolMinUpperChar();
	}

	public boolean isMinLowerCheck(String pwd) {
		return count(pwd, 1) >= settings().getSecPolMinLowerChar();
	}

	public boolean isMinNumberCheck(String pwd) {
		return count(pwd, 2) >= settings().getSecPolMinNumberChar();
	}

	public boolean isMinSpecialCheck(String pwd) {
		return count(pwd, 3) >= settings().getSecPolMinSpecialChar();
	}

	/**
	 * @return true when the password passes every rule enabled in the settings
	 */
	public boolean isSecPolicyValidated(String pwd) {
		PelneTroSettings s = settings();
		// A rule only applies when its flag is set. With every flag off, any password passes, even
		// an empty one. isSecPolCheck is not read here.
		return (!s.isSecPolCheckCharLength() || isMinCharsCheck(pwd))
				&& (!s.isSecPolCheckUpperChar() || isMinUpperCheck(pwd))
				&& (!s.isSecPolCheckLowerChar() || isMinLowerCheck(pwd))
				&& (!s.isSecPolCheckNumberChar() || isMinNumberCheck(pwd))
				&& (!s.isSecPolCheckSpecialChar() || isMinSpecialCheck(pwd));
	}

	/**
	 * One point for each kind of character used (upper, lower, number, special) and one for a
	 * length of 8 or more, whatever the settings
	 * 
	 * @return the strength, 0 (empty) to 5
	 */
	public int getPasswordStrength(String pwd) {
		// For example, "abc12345" gives 1 for length, 1 for lower and 1 for digits, so 3.
		int strength = pwd.length() >= 8 ? 1 : 0;
		for (int kind = 0; kind < 4; kind++) {
			if (count(pwd, kind) > 0) {
				strength++;
			}
		}
		return strength;
	}
}
