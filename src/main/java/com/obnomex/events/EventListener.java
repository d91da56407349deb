/*
 * Callback for named bus events; returning false unsubscribes the listener.
 */
package com.obnomex.events;

public interface EventListener {

	public boolean onEvent(String event, Object data);

}
