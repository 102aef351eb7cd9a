/*
 * Groups how to reach a contact: service hours, instructions, an online resource URL, and an
 * optional Address and Phone.
 */
package com.ixvirix.cx.ows.api;

import java.net.URL;

public class Contact {

	private String hoursOfService;
	private String contactInstructions;
	private URL onlineResource;
	/**
	 * Address and phone start null, and ResponsibleParty substitutes empty ones when it reads
	 * through them.
	 */
	private Address address;
	private Phone phone;

	public String getHoursOfService() {
		return hoursOfService;
	}

	public void setHoursOfService(String hoursOfService) {
		this.hoursOfService = hoursOfService;
	}

	public String getContactInstructions() {
		return contactInstructions;
	}

	public void setContactInstructions(String contactInstructions) {
		this.contactInstructions = contactInstructions;
	}

	public URL getOnlineResource() {
		return onlineResource;
	}

	public void setOnlineResource(URL onlineResource) {
		this.onlineResource = onlineResource;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Phone getPhone() {
		return phone;
	}

	public void setPhone(Phone phone) {
		this.phone = phone;
	}

}
