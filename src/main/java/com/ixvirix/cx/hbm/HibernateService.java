/*
 * A Service whose workspace list starts empty and is returned directly, so callers fill it; close
 * does nothing.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.Service;
import com.ixvirix.cx.Workspace;

import java.util.ArrayList;
import java.util.List;

public class HibernateService implements Service {
	private List<Workspace> workspaces = new ArrayList<Workspace>();

	public List<Workspace> getWorkspaces() {
		return workspaces;
	}

	public void close() {	
	}

}
