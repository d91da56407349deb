/*
 * Creates the EventBus that getInstance keeps as its single instance.
 */
package com.obnomex.events;

public class EventBusFactory {

	public EventBus create() {
		return new EventBus();
	}

}
