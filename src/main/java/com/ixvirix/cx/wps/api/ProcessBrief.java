/*
 * Carries the short listing of one process: identifier, title, abstract, process version and
 * profile, each set on its own with no validation, so any may stay null.
 */
package com.ixvirix.cx.wps.api;

/**
 * A process as the capabilities list it.
 */
public class ProcessBrief {

	private String identifier;
	private String title;
	private String abstrct;
	/**
	 * Held as an uninterpreted string; nothing here parses or compares versions.
	 */
	private String processVersion;
	private String profile;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAbstrct() {
		return abstrct;
	}

	public void setAbstrct(String abstrct) {
		this.abstrct = abstrct;
	}

	public String getProcessVersion() {
		return processVersion;
	}

	public void setProcessVersion(String processVersion) {
		this.processVersion = processVersion;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

}
