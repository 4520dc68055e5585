/*
 * Offers an exit entry point whose body ignores the context.
 */
package com.zenbevio.ie;

import android.content.Context;

public class ExitHelper
{
	public static void exit(Context ctx)
	{
	}
}
