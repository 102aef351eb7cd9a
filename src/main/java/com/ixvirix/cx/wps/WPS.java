/*
 * Declares, as shared constants, the qualified names of the elements in WPS 1.0.0 requests,
 * offerings and process descriptions: the wps names, the OWS 1.1 names these documents embed, and
 * the xlink href name taken from WMC.
 */
package com.ixvirix.cx.wps;

import com.ixvirix.cx.wms.WMC;

import javax.xml.namespace.QName;

/**
 * Names of the WPS 1.0.0 documents. The parts of a process description that
 * the schema leaves unqualified have no namespace.
 */
public interface WPS {

	/**
	 * QName.equals compares only the namespace URI and local part, so this URI decides matching
	 * and the prefix only affects how a name is written.
	 */
	public static final String NAMESPACE = "http://www.opengis.net/wps/1.0.0";

	public static final String PREFIX = "wps";

	public static final String OWS_NAMESPACE = "http://www.opengis.net/ows/1.1";

	public static final QName EXECUTE = new QName(NAMESPACE, "Execute", PREFIX);

	public static final QName DESCRIBE_PROCESS = new QName(NAMESPACE, "DescribeProcess", PREFIX);

	public static final QName PROCESS_DESCRIPTIONS = new QName(NAMESPACE, "ProcessDescriptions", PREFIX);

	/**
	 * Built with the one-argument constructor, so its namespace URI is empty and it never equals a
	 * wps-qualified ProcessDescription name.
	 */
	public static final QName PROCESS_DESCRIPTION = new QName("ProcessDescription");

	public static final QName PROCESS_OFFERINGS = new QName(NAMESPACE, "ProcessOfferings", PREFIX);

	public static final QName PROCESS = new QName(NAMESPACE, "Process", PREFIX);

	/** A process brief is written as a Process element */
	public static final QName PROCESS_BRIEF = PROCESS;

	public static final QName PROCESS_VERSION = new QName(NAMESPACE, "processVersion", PREFIX);

	public static final QName PROFILE = new QName(NAMESPACE, "Profile", PREFIX);

	public static final QName LANGUAGES = new QName(NAMESPACE, "Languages", PREFIX);

	public static final QName DEFAULT = new QName(NAMESPACE, "Default", PREFIX);

	public static final QName SUPPORTED = new QName(NAMESPACE, "Supported", PREFIX);

	public static final QName WSDL = new QName(NAMESPACE, "WSDL", PREFIX);

	/**
	 * The ows prefix is spelled out rather than taken from a constant; changing it alters only the
	 * written prefix.
	 */
	public static final QName OWS_LANGUAGE = new QName(OWS_NAMESPACE, "Language", "ows");

	public static final QName OWS_IDENTIFIER = new QName(OWS_NAMESPACE, "Identifier", "ows");

	public static final QName OWS_TITLE = new QName(OWS_NAMESPACE, "Title", "ows");

	public static final QName OWS_ABSTRACT = new QName(OWS_NAMESPACE, "Abstract", "ows");

	public static final QName OWS_BOUNDING_BOX = new QName(OWS_NAMESPACE, "BoundingBox", "ows");

	public static final QName OWS_DATA_TYPE = new QName(OWS_NAMESPACE, "DataType", "ows");

	public static final QName OWS_UOM = new QName(OWS_NAMESPACE, "UOM", "ows");

	/**
	 * The same instance as WMC.XLINK_HREF, so both services match one name.
	 */
	public static final QName XLINK_HREF = WMC.XLINK_HREF;

	public static final QName BODY = new QName(NAMESPACE, "Body", PREFIX);

	public static final QName REFERENCE = new QName(NAMESPACE, "Reference", PREFIX);

	public static final QName INPUT = new QName(NAMESPACE, "Input", PREFIX);

	/**
	 * No namespace, while INPUT and DATA_INPUTS are wps-qualified; moving a name to the wrong side
	 * makes it stop matching.
	 */
	public static final QName OUTPUT = new QName("Output");

	public static final QName DATA = new QName(NAMESPACE, "Data", PREFIX);

	public static final QName DATA_INPUTS = new QName(NAMESPACE, "DataInputs", PREFIX);

	public static final QName PROCESS_OUTPUTS = new QName("ProcessOutputs");

	public static final QName LITERAL_DATA = new QName(NAMESPACE, "LiteralData", PREFIX);

	public static final QName LITERAL_OUTPUT = new QName("LiteralOutput");

	public static final QName COMPLEX_DATA = new QName(NAMESPACE, "ComplexData", PREFIX);

	public static final QName COMPLEX_OUTPUT = new QName("ComplexOutput");

	public static final QName MIME_TYPE = new QName("MimeType");

	public static final QName ENCODING = new QName("Encoding");

	public static final QName SCHEMA = new QName("Schema");

	public static final QName FORMAT = new QName("Format");

	public static final QName CRS = new QName("CRS");

}
