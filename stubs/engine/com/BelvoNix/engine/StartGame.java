package com.BelvoNix.engine;

import android.app.AlertDialog;
import android.opengl.GLSurfaceView;

import com.BelvoNix.BeyondYnth.BeyondYnth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game: BeyondYnth launched in Robolectric with the stand-ins, the way the README's
 * start command runs it. No display gives the GL view a surface, so the renderer's callbacks are
 * queued on the GL thread as that thread would call them on a 1280x720 surface. Prints what the
 * native engine stand-in received and which dialog the player sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void start() throws Exception
	{
		BeyondYnth game = Robolectric.buildActivity(BeyondYnth.class).setup().get();
		final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(game.mGLView, "mRenderer");
		final CountDownLatch frame = new CountDownLatch(1);
		game.mGLView.queueEvent(new Runnable()
		{
			public void run()
			{
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, 1280, 720);
				renderer.onDrawFrame(null);
				frame.countDown();
			}
		});
		frame.await(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();

		System.out.println("Engine received:");
		for (String call : NativeEngine.calls())
			System.out.println("  " + call);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog shown: " + (dialog == null || !dialog.isShowing() ? "none"
				: shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage()));
	}
}
