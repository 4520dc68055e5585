/*
 * Checks Strings lookups by index, with variables filled from an array, null for a negative index,
 * rejection of a locale that has no resource, and a switch to French and back.
 */
package com.ixrilia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringsTest {
	@Test
	public void linesByIndexWithVariablesAndOnlyExistingLocales() {
		Strings strings = Strings.getStrings();
		assertEquals("Ixrilia Controller", strings.get(0));
		assertEquals("Connecting to Pad...", strings.get(10, new String[] {"Pad"}));
		assertNull(strings.get(-1));
		try {
			strings.setLocale("xx");
			fail();
		} catch (IllegalArgumentException e) {
		}
		// A rejected locale leaves the current one unchanged.
		assertEquals("en-US", strings.getLocale());
		// zc-fr.txt is a test resource
		strings.setLocale("fr");
		try {
			assertEquals("fr", strings.getLocale());
			assertEquals("Manette Ixrilia", strings.get(0));
		} finally {
			// Restoring the locale in finally keeps a failed assertion from leaving French set.
			strings.setLocale("en-US");
		}
		assertEquals("Ixrilia Controller", strings.get(0));
	}
}
