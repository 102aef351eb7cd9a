package com.ixvirix.cx.wfs.api;

import java.util.ArrayList;
import java.util.List;

/**
 * An Insert: its feature elements as DOM elements.
 */
public class InsertTransaction {

	/**
	 * Read from handle in requests and from handleRef in insert results.
	 */
	private String handle;
	private List<Object> content = new ArrayList<Object>();

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public List<Object> getContent() {
		return content;
	}

}
