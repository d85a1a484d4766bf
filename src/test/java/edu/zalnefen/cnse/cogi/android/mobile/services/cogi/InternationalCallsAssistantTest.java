/*
 * Checks InternationalCallsAssistant's two static helpers. isNumberUsaFormat judges whether a
 * dialed string is a US number, and formatPhoneNumber reduces one to its ten US digits.
 * deviceNumber grants the phone-number permissions and sets the shadow TelephonyManager's line
 * number. formatPhoneNumber uses that number to supply an area code for seven-digit input. Non-US
 * numbers format to null.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import static edu.zalnefen.cnse.cogi.android.mobile.services.cogi.InternationalCallsAssistant.formatPhoneNumber;
import static edu.zalnefen.cnse.cogi.android.mobile.services.cogi.InternationalCallsAssistant.isNumberUsaFormat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The US-number rules the dialer, keypad and call-from picker rest on. */
@RunWith(RobolectricTestRunner.class)
public class InternationalCallsAssistantTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void deviceNumber(String number) {
		// Grants both permissions before setting the line number, so this phone's number can be
		// read.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
	}

	@Test
	public void usFormatIsTenDigitsOrWithOneOrZeroOnePrefix() {
		assertTrue(isNumberUsaFormat("(202) 555-0199"));
		assertTrue(isNumberUsaFormat("+1 202 555 0199"));
		assertTrue(isNumberUsaFormat("01 202 555 0199"));
		assertFalse(isNumberUsaFormat("+44 20 7946 0958"));
		// Eleven digits after a leading 1 is one too many, so the check counts digits, not only
		// the prefix.
		assertFalse(isNumberUsaFormat("1 202 555 01990"));
		assertFalse(isNumberUsaFormat(null));
	}

	@Test
	public void formattingDropsPrefixesAndTakesTheAreaCodeFromThisPhone() {
		deviceNumber("7015550100");
		// +1, brackets, spaces, dashes and a 01 prefix are all stripped down to 2025550199.
		assertEquals("2025550199", formatPhoneNumber("+1 (202) 555-0199", app));
		assertEquals("2025550199", formatPhoneNumber("01 202 555 0199", app));
		// 555-1234 has seven digits, so the area code 701 is taken from the device number
		// 7015550100.
		assertEquals("7015551234", formatPhoneNumber("555-1234", app));
		assertNull(formatPhoneNumber("+44 20 7946 0958", app));
	}

	@Test
	public void sevenDigitsNeedThisPhonesTenDigitNumber() {
		// With no line number set, seven digits have no area code to borrow and give null.
		assertNull(formatPhoneNumber("555-1234", app));
		deviceNumber("+17015550100");
		// The +1 on the device number is dropped before its area code 701 is taken.
		assertEquals("7015551234", formatPhoneNumber("555-1234", app));
	}
}
