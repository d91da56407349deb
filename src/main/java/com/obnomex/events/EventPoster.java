/*
 * Static entry point to the shared EventBus for posting and subscribing; any Throwable is logged
 * under tag EV instead of reaching the caller.
 */
package com.obnomex.events;

import android.util.Log;

public class EventPoster {
	public static void post(String name, Object data) {
		try {
			EventBus.getInstance().dispatch(name, data);
		} catch (Throwable t) {
			Log.e("EV", "EV.post(..) error!", t);
		}
	}

	public static void register(String name, EventListener ls) {
		try {
			EventBus.getInstance().register(name, ls);
		} catch (Throwable t) {
			Log.e("EV", "EV.register(..) error!", t);
		}
	}

}
