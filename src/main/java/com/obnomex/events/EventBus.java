/*
 * Delivers named events to listeners held by weak references, posting every callback to the
 * Android main thread. Listeners are kept in one lazily created list per name; register adds to
 * it, and dispatch walks it and drops entries whose listener was collected.
 */
package com.obnomex.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.obnomex.p4pnext.P4PNextApp;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EventBus {

	/**
	 * Per-name listener lists; the map lock covers only lookup and insertion, and each list is
	 * guarded by its own lock.
	 */
	private HashMap<String, LinkedList<WeakReference<EventListener>>> listeners;
	public static boolean debugEnabled = false;

	// singleton
	private static EventBus instance = null;
	private static EventBusFactory factory = new EventBusFactory();

	public EventBus() {
		listeners = new HashMap<String, LinkedList<WeakReference<EventListener>>>();
	}

	protected static synchronized EventBus getInstance() {
		if (instance == null)
			instance = factory.create();

		return instance;
	}

	private Context getContext() {
		return P4PNextApp.getInstance();
	}

	/**
	 * Ignores null input and adds a listener once per name, compared by identity; the weak entry
	 * does not keep it alive, so the caller must hold it.
	 */
	protected void register(String name, EventListener ls) {
		if (ls == null || name == null)
			return;

		LinkedList<WeakReference<EventListener>> s = null;
		synchronized (listeners) {
			s = listeners.get(name);
			if (s == null) {
				s = new LinkedList<WeakReference<EventListener>>();
				listeners.put(name, s);
			}

		}

		synchronized (s) {
			for (WeakReference<EventListener> sRef : s) {
				EventListener t = sRef.get();
				if (t == ls)
					return;
			}
			s.add(new WeakReference<EventListener>(ls));
		}
	}

	protected void dispatch(final String name, final Object data) {
		// Events are dropped until the application instance is set.
		if (getContext() == null)
			return;

		LinkedList<WeakReference<EventListener>> s = null;
		synchronized (listeners) {
			s = listeners.get(name);
		}

		if (s == null)
			return;

		synchronized (s) {
			if (s.isEmpty())
				return;

			// Callbacks are posted, so they run after dispatch returns.
			final Handler handler = new Handler(Looper.getMainLooper());

			if (debugEnabled) {
				handler.post(new Runnable() {
					public void run() {
						Log.d("EvQueue",
								"EvQueue event: " + name
										+ " data: "
										+ (data == null ? "null" : data.toString()));
						Toast.makeText(P4PNextApp.getInstance(), name,
								Toast.LENGTH_SHORT).show();
					}
				});

			}

			Iterator<WeakReference<EventListener>> it = s.iterator();
			while (it.hasNext()) {
				final WeakReference<EventListener> sRef = it.next();
				final EventListener ls = sRef.get();
				if (ls == null) {
					it.remove();
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Returning false clears the reference, so the entry is removed at
							// this name's next dispatch.
							if (!ls.onEvent(name, data))
								sRef.clear();
						}
					});

				}
			}
		}
	}
}
