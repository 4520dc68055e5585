/*
 * Offers each Android key or motion event to the registered adapters in the order they were added,
 * and stops at the first adapter that takes it. Adapters join and leave the list through the
 * package-private add and remove methods.
 */
package com.ixrilia.zc;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.IHidEventAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HidEventAdapterManager of the connected AndroidHidEventAdapters. The list is copy-on-write,
 * so an adapter can remove itself (disconnect) while the list is being walked.
 */
public class AndroidHidEventAdapterManagerImpl extends HidEventAdapterManager {
	private final List<IHidEventAdapter> adapters_ = new CopyOnWriteArrayList<IHidEventAdapter>();

	List<IHidEventAdapter> getAdapters() {
		return adapters_;
	}
	void addHidEventAdapter(IHidEventAdapter adapter) {
		adapters_.add(adapter);
	}
	void removeHidEventAdapter(IHidEventAdapter adapter) {
		adapters_.remove(adapter);
	}
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		for (IHidEventAdapter adapter : adapters_) {
			// Only down and up actions are offered; any other key action reaches no adapter, and
			// the method returns false.
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				if (adapter.onKeyDown(event.getKeyCode(), event))
					return true;
				break;
			case KeyEvent.ACTION_UP:
				if (adapter.onKeyUp(event.getKeyCode(), event))
					return true;
				break;
			}
		}
		return false;
	}
	@Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
		for (IHidEventAdapter adapter : adapters_) {
			if (adapter.onGenericMotionEvent(event))
				return true;
		}
		return false;
	}
}
