/*
 * Names the organization behind a service, its web site URL, and a ResponsibleParty as its service
 * contact, which starts null.
 */
package com.ixvirix.cx.ows.api;

import java.net.URL;

public class ServiceProvider {

	private String providerName;
	private URL providerSite;
	private ResponsibleParty serviceContact;

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public URL getProviderSite() {
		return providerSite;
	}

	public void setProviderSite(URL providerSite) {
		this.providerSite = providerSite;
	}

	public ResponsibleParty getServiceContact() {
		return serviceContact;
	}

	public void setServiceContact(ResponsibleParty serviceContact) {
		this.serviceContact = serviceContact;
	}

}
