/*
 * Receives entity change events, one Event for each call to onEvent.
 */
package com.ixvirix.cx.event;

public interface EventListener {

	public void onEvent(Event event);

}
