/*
 * Identifies a service in its capabilities through mutable fields: title, abstract, keywords,
 * service type and type version, fees, access constraints and online resource.
 */
package com.ixvirix.cx.ows.api;

import java.util.ArrayList;
import java.util.List;

public class ServiceIdentification {

	private String title;
	/**
	 * Backs the Abstract property, which is read and written through getAbstract and setAbstract.
	 */
	private String abstrct;
	/**
	 * The keywords list is returned live and has no setter, so keywords are added through
	 * getKeywords.
	 */
	private List<String> keywords = new ArrayList<String>();
	private String serviceType;
	private String serviceTypeVersion;
	private String fees;
	private String accessConstraints;
	private String onlineResource;

	public ServiceIdentification() {
	}

	/**
	 * Sets only the service type and its version, so every other field starts null and the
	 * keywords start empty.
	 */
	public ServiceIdentification(String serviceType, String serviceTypeVersion) {
		this.serviceType = serviceType;
		this.serviceTypeVersion = serviceTypeVersion;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAbstract() {
		return abstrct;
	}

	public void setAbstract(String abstrct) {
		this.abstrct = abstrct;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getServiceTypeVersion() {
		return serviceTypeVersion;
	}

	public void setServiceTypeVersion(String serviceTypeVersion) {
		this.serviceTypeVersion = serviceTypeVersion;
	}

	public String getFees() {
		return fees;
	}

	public void setFees(String fees) {
		this.fees = fees;
	}

	public String getAccessConstraints() {
		return accessConstraints;
	}

	public void setAccessConstraints(String accessConstraints) {
		this.accessConstraints = accessConstraints;
	}

	public String getOnlineResource() {
		return onlineResource;
	}

	public void setOnlineResource(String onlineResource) {
		this.onlineResource = onlineResource;
	}

}
