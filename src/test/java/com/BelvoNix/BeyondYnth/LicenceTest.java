/*
 * Checks the licence flow of a BeyondYnth activity under Robolectric, where the first check is
 * refused. The retry dialog is expected to show, and Retry checks again and shows the dialog
 * again. An allow grants LVL_ACCESS. A NOT_LICENSED refusal withdraws it and opens the app's
 * market details page, and Exit finishes the activity.
 */
package com.BelvoNix.BeyondYnth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence check at start: refused (no server), retry dialog, Retry and Exit, allow and a non-retry refusal. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
	@Test
	public void refusedCheckShowsTheRetryDialogUntilAllowed()
	{
		BeyondYnth game = Robolectric.buildActivity(BeyondYnth.class).setup().get();
		// Pending main-looper work runs before the latest dialog is read.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Application not licensed", shadowOf(dialog).getTitle());
		assertFalse(game.LVL_ACCESS);

		// Retry checks again: the refusal shows the dialog again after the click dismissed it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dialog.isShowing());

		// The callback is taken from the private field and called directly with chosen results.
		LicenseCheckerCallback callback = ReflectionHelpers.getField(game, "mLicenseCheckerCallback");
		callback.allow(0);
		assertTrue(game.LVL_ACCESS);
		callback.dontAllow(Policy.NOT_LICENSED);
		ShadowLooper.idleMainLooper();
		assertFalse(game.LVL_ACCESS);
		// After the refusal the next started activity is expected to view the market page for this
		// package.
		assertEquals(Uri.parse("market://details?id=com.BelvoNix.BeyondYnth"), shadowOf(game).getNextStartedActivity().getData());

		// The same dialog object is still used, and its negative button is expected to finish the
		// activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(game.isFinishing());
	}
}
