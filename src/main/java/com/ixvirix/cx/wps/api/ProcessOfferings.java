/*
 * Wraps the live, initially empty list of process briefs a service offers, filled through
 * getProcesses.
 */
package com.ixvirix.cx.wps.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The processes a WPS offers.
 */
public class ProcessOfferings {

	private List<ProcessBrief> processes = new ArrayList<ProcessBrief>();

	public List<ProcessBrief> getProcesses() {
		return processes;
	}

}
