package com.ixvirix.cx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A unit of work on the connectors of a service, bound to the thread that
 * created it until it is closed.
 */
public class ConnectorSession {

	public interface CloseListener {
		public void onClose(ConnectorSession session);
	}

	private static final ThreadLocal<ConnectorSession> current = new ThreadLocal<ConnectorSession>();

	private ConnectorService service;
	private Map<Object, Object> userData = new HashMap<Object, Object>();
	private List<CloseListener> closeListeners = new ArrayList<CloseListener>();

	public ConnectorSession(ConnectorService service) {
		this.service = service;
		// Creating a session binds it to this thread and replaces any session bound there before.
		current.set(this);
	}

	/**
	 * @return the session of the calling thread, {@code null} when none
	 */
	public static ConnectorSession getCurrentSession() {
		return current.get();
	}

	public ConnectorService getService() {
		return service;
	}

	public Object getUserData(Object key) {
		return userData.get(key);
	}

	public void setUserData(Object key, Object value) {
		userData.put(key, value);
	}

	public void addCloseListener(CloseListener listener) {
		closeListeners.add(listener);
	}

	/**
	 * Runs the close listeners while the session is still current, then
	 * unbinds it from its thread.
	 */
	public void close() {
		try {
			for (CloseListener listener : closeListeners) {
				listener.onClose(this);
			}
		} finally {
			// Unbind only if this session is still current, so a newer session on the thread keeps
			// its binding. A listener that throws skips the rest, but the unbinding still happens.
			if (current.get() == this) {
				current.remove();
			}
		}
	}

}
