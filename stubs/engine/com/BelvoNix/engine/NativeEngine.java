package com.BelvoNix.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native game engine (libbeyondynth), a renderer and game that is not part of
 * this project. The Robolectric shadows beside this class replace every native method of the game's
 * Java classes: each call is recorded here, with its arguments and in order, and returns the
 * default value. The start run and the tests read this log to see what the engine received.
 */
public final class NativeEngine
{
	private static final List<String> calls = new ArrayList<String>();

	private NativeEngine()
	{
	}

	/** Records one call as "name(arg1, arg2)", the arguments written with String.valueOf. */
	static synchronized void record(String name, Object... args)
	{
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++)
			sb.append(i == 0 ? "" : ", ").append(String.valueOf(args[i]));
		calls.add(sb.append(')').toString());
	}

	/** A copy of the calls the engine received so far, oldest first. */
	public static synchronized List<String> calls()
	{
		return new ArrayList<String>(calls);
	}

	public static synchronized void clear()
	{
		calls.clear();
	}
}
