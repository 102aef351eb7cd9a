package com.ixvirix.cx.wps.api;

import com.vividsolutions.jts.geom.Envelope;

/**
 * The value of a bounding-box input.
 */
public class BoundingBoxData {

	/**
	 * Null when parsed from a process description, which only names the supported CRSs.
	 */
	private Envelope envelope;

	public Envelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

}
