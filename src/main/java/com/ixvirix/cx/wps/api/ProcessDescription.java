/*
 * Holds the full description of one process: identifying text, two capability flags, and the input
 * and output descriptions in order. Fields are plain and mutable; the two lists are created empty
 * with the object and are filled through their getters.
 */
package com.ixvirix.cx.wps.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A process with the inputs it takes and the outputs it gives.
 */
public class ProcessDescription {

	private String processVersion;
	/**
	 * Both flags default to false until set, so a description built without them reports neither
	 * store nor status support.
	 */
	private boolean storeSupported;
	private boolean statusSupported;
	private String identifier;
	private String title;
	private String abstrct;
	private String profile;
	/**
	 * Kept in insertion order; neither list has a setter, so the same list instances last as long
	 * as the object.
	 */
	private List<InputDescription> dataInputs = new ArrayList<InputDescription>();
	private List<OutputDescription> processOutputs = new ArrayList<OutputDescription>();

	public String getProcessVersion() {
		return processVersion;
	}

	public void setProcessVersion(String processVersion) {
		this.processVersion = processVersion;
	}

	public boolean isStoreSupported() {
		return storeSupported;
	}

	public void setStoreSupported(boolean storeSupported) {
		this.storeSupported = storeSupported;
	}

	public boolean isStatusSupported() {
		return statusSupported;
	}

	public void setStatusSupported(boolean statusSupported) {
		this.statusSupported = statusSupported;
	}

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

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public List<InputDescription> getDataInputs() {
		return dataInputs;
	}

	public List<OutputDescription> getProcessOutputs() {
		return processOutputs;
	}

}
