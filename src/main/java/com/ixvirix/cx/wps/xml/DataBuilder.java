package com.ixvirix.cx.wps.xml;

import com.ixvirix.cx.wps.api.BoundingBoxData;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Builds the data of an Execute input: the literal or complex data parsed, or
 * a {@link BoundingBoxData} holding the bounding box parsed.
 */
public class DataBuilder implements DynamicParser.Builder {

	private Object data;
	private Envelope boundingBox;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Envelope getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(Envelope boundingBox) {
		this.boundingBox = boundingBox;
	}

	@Override
	public Object build() {
		// A bounding box takes precedence over literal or complex data. Without one, the data is
		// returned as parsed, and it is null if the Data element held neither.
		if (boundingBox == null) {
			return data;
		}
		BoundingBoxData result = new BoundingBoxData();
		result.setEnvelope(boundingBox);
		return result;
	}

}
