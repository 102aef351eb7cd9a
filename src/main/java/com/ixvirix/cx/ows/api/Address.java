/*
 * Holds the postal and e-mail parts of a contact address as plain mutable fields.
 */
package com.ixvirix.cx.ows.api;

import java.util.ArrayList;
import java.util.List;

public class Address {

	/**
	 * Delivery point lines in order. The list starts empty, is returned live and has no setter, so
	 * lines are added through the getter. ResponsibleParty reads only its first line.
	 */
	private List<String> deliveryPoint = new ArrayList<String>();
	private String city;
	private String administrativeArea;
	private String postalCode;
	private String country;
	private String electronicMailAddress;

	public List<String> getDeliveryPoint() {
		return deliveryPoint;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAdministrativeArea() {
		return administrativeArea;
	}

	public void setAdministrativeArea(String administrativeArea) {
		this.administrativeArea = administrativeArea;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getElectronicMailAddress() {
		return electronicMailAddress;
	}

	public void setElectronicMailAddress(String electronicMailAddress) {
		this.electronicMailAddress = electronicMailAddress;
	}

}
