/*
 * Builds in its constructor a tree of dynamic formatters that writes a responsible-party object as
 * an ows:ServiceContact element. Each text property formatter maps a named property of its input
 * to a child element holding that text. Each property formatter hands a nested object to its own
 * nested formatter. Every element is named in the namespace from OWS.NAMESPACE with the ows
 * prefix.
 */
package com.ixvirix.cx.ows.xml;

import com.ixvirix.cx.ows.OWS;
import com.ixvirix.xmf2.stax.AttributeFormatter;
import com.ixvirix.xmf2.stax.DynamicFormatter;
import com.ixvirix.xmf2.text.TextFormatter;

import javax.xml.namespace.QName;

/**
 * Formats a {@code ResponsibleParty} as an OWS service contact.
 */
public class ResponsiblePartyFormatter extends DynamicFormatter {

	public ResponsiblePartyFormatter() {
		super(ows("ServiceContact"));
		addTextPropertyFormatter(ows("IndividualName"), "individualName");
		addTextPropertyFormatter(ows("PositionName"), "positionName");

		// ContactInfo is filled from the party's contactInfo property, and phone, address and
		// online resource are read from properties of that object.
		DynamicFormatter contact = new DynamicFormatter(ows("ContactInfo"));
		DynamicFormatter phone = new DynamicFormatter(ows("Phone"));
		phone.addTextPropertyFormatter(ows("Voice"), "voice");
		phone.addTextPropertyFormatter(ows("Facsimile"), "facsimile");
		contact.addPropertyFormatter(phone, "phone");

		DynamicFormatter address = new DynamicFormatter(ows("Address"));
		address.addTextPropertyFormatter(ows("DeliveryPoint"), "deliveryPoint");
		address.addTextPropertyFormatter(ows("City"), "city");
		address.addTextPropertyFormatter(ows("AdministrativeArea"), "administrativeArea");
		address.addTextPropertyFormatter(ows("PostalCode"), "postalCode");
		address.addTextPropertyFormatter(ows("Country"), "country");
		address.addTextPropertyFormatter(ows("ElectronicMailAddress"), "electronicMailAddress");
		contact.addPropertyFormatter(address, "address");

		DynamicFormatter onlineResource = new DynamicFormatter(ows("OnlineResource"));
		// The online resource is written as an xlink:href attribute in the XLink namespace through
		// a plain text formatter, with null passed as the property name.
		onlineResource.addAttributeFormatter(new AttributeFormatter(new TextFormatter(), new QName(
				"http://www.w3.org/1999/xlink", "href", "xlink")), null);
		contact.addPropertyFormatter(onlineResource, "onlineResource");
		contact.addTextPropertyFormatter(ows("HoursOfService"), "hoursOfService");
		contact.addTextPropertyFormatter(ows("ContactInstructions"), "contactInstructions");
		addPropertyFormatter(contact, "contactInfo");

		// Role is added after contactInfo, at the top level of ServiceContact and not inside
		// ContactInfo.
		addTextPropertyFormatter(ows("Role"), "role");
	}

	/**
	 * Gives every element built here the same namespace and the ows prefix.
	 */
	private static QName ows(String localPart) {
		return new QName(OWS.NAMESPACE, localPart, "ows");
	}

}
