/*
 * Names the elements of a WMS 1.1.1 capabilities document. Every name here is an unqualified
 * QName. WmsModule and RequestOperationParser use them to match the root, Service, Capability,
 * DCPType and OnlineResource elements while parsing.
 */
package com.ixvirix.cx.wms;

import javax.xml.namespace.QName;

/**
 * Names of the WMS 1.1.1 capabilities document, which has no namespace.
 */
public interface WMS {

	/**
	 * This is the root element. WmsModule registers the capabilities parser under this name.
	 */
	public static final QName WMT_MS_CAPABILITIES = new QName("WMT_MS_Capabilities");

	public static final QName SERVICE = new QName("Service");

	/**
	 * In the Service section, WmsModule reads this element's text into the serviceType property.
	 */
	public static final QName NAME = new QName("Name");

	public static final QName TITLE = new QName("Title");

	public static final QName ABSTRACT = new QName("Abstract");

	/**
	 * The constant is named KEYWORDS, but its local name is KeywordList. It is the wrapper element
	 * whose Keyword children WmsModule collects into the keywords property.
	 */
	public static final QName KEYWORDS = new QName("KeywordList");

	public static final QName KEYWORD = new QName("Keyword");

	/**
	 * RequestOperationParser reads the xlink href of this element as an operation's Get or Post
	 * URL.
	 */
	public static final QName ONLINE_RESOURCE = new QName("OnlineResource");

	public static final QName FEES = new QName("Fees");

	public static final QName ACCESS_CONSTRAINTS = new QName("AccessConstraints");

	public static final QName CAPABILITY = new QName("Capability");

	public static final QName REQUEST = new QName("Request");

	/**
	 * RequestOperationParser expects this element to hold an HTTP element, which in turn holds Get
	 * and Post children.
	 */
	public static final QName DCP_TYPE = new QName("DCPType");

	public static final QName LAYER = new QName("Layer");

	public static final QName SRS = new QName("SRS");

	public static final QName CONTACT_INFORMATION = new QName("ContactInformation");

	public static final QName CONTACT_PERSON_PRIMARY = new QName("ContactPersonPrimary");

	public static final QName CONTACT_PERSON = new QName("ContactPerson");

	public static final QName CONTACT_POSITION = new QName("ContactPosition");

	public static final QName CONTACT_ADDRESS = new QName("ContactAddress");

	public static final QName ADDRESS = new QName("Address");

	public static final QName CITY = new QName("City");

	public static final QName STATE_OR_PROVINCE = new QName("StateOrProvince");

	public static final QName POST_CODE = new QName("PostCode");

	public static final QName COUNTRY = new QName("Country");

	public static final QName CONTACT_VOICE_TELEPHONE = new QName("ContactVoiceTelephone");

	public static final QName CONTACT_FACSIMILE_TELEPHONE = new QName("ContactFacsimileTelephone");

	public static final QName CONTACT_ELECTRONIC_MAIL_ADDRESS = new QName("ContactElectronicMailAddress");

}
