/*
 * Writes a DescribeCoverageResponse as WCS XML, choosing the 1.1 or 1.0 layout from the response
 * version. It borrows the version test, namespace helpers, corner names and envelope writer from
 * GetCoverageRequestFormatter. Each coverage becomes one element, whose children follow that
 * version's layout. The list helper leaves out empty lists entirely, parent included.
 */
package com.ixvirix.cx.wcs.xml;

import static com.ixvirix.cx.wcs.xml.GetCoverageRequestFormatter.GML_POS;
import static com.ixvirix.cx.wcs.xml.GetCoverageRequestFormatter.LOWER_CORNER;
import static com.ixvirix.cx.wcs.xml.GetCoverageRequestFormatter.UPPER_CORNER;
import static com.ixvirix.cx.wcs.xml.GetCoverageRequestFormatter.envelope;
import static com.ixvirix.cx.wcs.xml.GetCoverageRequestFormatter.ows;
import static com.ixvirix.cx.wcs.xml.GetCoverageRequestFormatter.wcs;

import com.ixvirix.cx.wcs.api.CoverageSummary;
import com.ixvirix.cx.wcs.api.DescribeCoverageResponse;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxFormatter;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Writes the coverages of a DescribeCoverage response as a WCS 1.1
 * CoverageDescriptions document when its version starts with 1.1, else as a
 * WCS 1.0.0 CoverageDescription document.
 */
public class DescribeCoverageResponseFormatter extends StaxFormatter {

	@Override
	public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
			XMLStreamException {
		DescribeCoverageResponse response = (DescribeCoverageResponse) object;
		// Only versions starting with "1.1" take the 1.1 layout: "1.1.2" does, while "1.0.0" or
		// null gives 1.0.
		boolean v11 = GetCoverageRequestFormatter.isVersion11(response.getVersion());
		writer.element(wcs(v11 ? "CoverageDescriptions" : "CoverageDescription"));
		// The version attribute must come right after the root start tag, before any child
		// element.
		writer.attribute("version", response.getVersion());
		for (CoverageSummary coverage : response.getCoverages()) {
			if (v11) {
				writer.element(wcs("CoverageDescription"));
				// In 1.1, title and abstract come before keywords and identifier; element is
				// chained on the value it returns.
				writer.element(ows("Title"), coverage.getTitle()).element(ows("Abstract"), coverage.getAbstract());
				list(writer, ows("Keywords"), ows("Keyword"), coverage.getKeywords());
				writer.element(wcs("Identifier"), coverage.getIdentifier());
				// Without a bounding box, the whole Domain element is left out rather than written
				// empty.
				if (coverage.getWgs84BoundingBox() != null) {
					writer.element(wcs("Domain")).element(wcs("SpatialDomain"));
					envelope(writer, ows("WGS84BoundingBox"), LOWER_CORNER, UPPER_CORNER, coverage.getWgs84BoundingBox());
					// The two ends close SpatialDomain and then Domain; the envelope helper closes
					// its own element.
					writer.end().end();
				}
				// With a null parent, each CRS and format is written as a direct child of
				// CoverageDescription.
				list(writer, null, wcs("SupportedCRS"), coverage.getSupportedCRS());
				list(writer, null, wcs("SupportedFormat"), coverage.getSupportedFormats());
			} else {
				writer.element(wcs("CoverageOffering"));
				writer.element(wcs("description"), coverage.getAbstract());
				writer.element(wcs("name"), coverage.getIdentifier()).element(wcs("label"), coverage.getTitle());
				if (coverage.getWgs84BoundingBox() != null) {
					// In 1.0 the lonLatEnvelope holds two gml:pos children, the lower corner and
					// then the upper.
					envelope(writer, wcs("lonLatEnvelope"), GML_POS, GML_POS, coverage.getWgs84BoundingBox());
				}
				list(writer, wcs("keywords"), wcs("keyword"), coverage.getKeywords());
				// The CRS names are listed as requestResponseCRSs elements inside supportedCRSs.
				list(writer, wcs("supportedCRSs"), wcs("requestResponseCRSs"), coverage.getSupportedCRS());
				list(writer, wcs("supportedFormats"), wcs("formats"), coverage.getSupportedFormats());
			}
			// Closes the per-coverage element, so each branch must leave exactly one element open
			// at this level.
			writer.end();
		}
		// Closes the CoverageDescriptions or CoverageDescription root.
		writer.end();
		return writer;
	}

	/**
	 * Writes an element per value, inside a parent element when one is given;
	 * nothing for no values.
	 */
	private static void list(ExtendedXMLStreamWriter writer, QName parent, QName item, List<String> values)
			throws XMLStreamException {
		// An empty list writes nothing, not even the parent; values must not be null.
		if (values.isEmpty()) {
			return;
		}
		if (parent != null) {
			writer.element(parent);
		}
		for (String value : values) {
			writer.element(item, value);
		}
		// Closes only a parent opened above; each item element is written with its text in one
		// call.
		if (parent != null) {
			writer.end();
		}
	}

}
