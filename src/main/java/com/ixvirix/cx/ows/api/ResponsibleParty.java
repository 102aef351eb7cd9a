/*
 * Describes a responsible person, with name, position and role, together with a Contact. The
 * address and phone parts of that contact are exposed through flat getters. These getters return
 * null when the address or phone is missing instead of failing.
 */
package com.ixvirix.cx.ows.api;

/**
 * A contact person, with flat getters for the parts of the contact
 * information.
 */
public class ResponsibleParty {

	private String individualName;
	private String positionName;
	private String role;
	/**
	 * Starts as an empty Contact so the flat getters work without a set call, and it must stay
	 * non-null because they dereference it.
	 */
	private Contact contactInfo = new Contact();

	public String getIndividualName() {
		return individualName;
	}

	public void setIndividualName(String individualName) {
		this.individualName = individualName;
	}

	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public Contact getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(Contact contactInfo) {
		this.contactInfo = contactInfo;
	}

	/**
	 * A missing address yields a fresh empty Address, so each address getter returns null. The
	 * fresh Address is not stored back.
	 */
	private Address getAddress() {
		return contactInfo.getAddress() == null ? new Address() : contactInfo.getAddress();
	}

	private Phone getPhone() {
		return contactInfo.getPhone() == null ? new Phone() : contactInfo.getPhone();
	}

	/**
	 * Only the first delivery point line is exposed, e.g. lines ["1 Main St", "Suite 2"] give "1
	 * Main St", and an empty list gives null.
	 */
	public String getDeliveryPoint1() {
		return getAddress().getDeliveryPoint().isEmpty() ? null : getAddress().getDeliveryPoint().get(0);
	}

	public String getCity() {
		return getAddress().getCity();
	}

	public String getAdministrativeArea() {
		return getAddress().getAdministrativeArea();
	}

	public String getPostalCode() {
		return getAddress().getPostalCode();
	}

	public String getCountry() {
		return getAddress().getCountry();
	}

	public String getElectronicMailAddress() {
		return getAddress().getElectronicMailAddress();
	}

	public String getVoice() {
		return getPhone().getVoice();
	}

	public String getFacsimile() {
		return getPhone().getFacsimile();
	}

}
