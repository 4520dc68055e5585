/*
 * Ends the whole process with status zero when run.
 */
package com.zenbevio.ie;

final class ExitRunnable implements Runnable
{
	@Override
	public void run()
	{
		System.exit(0);
	}
}
