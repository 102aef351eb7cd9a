/*
 * Holds a KML view point as a serializable bean whose setters store values without any range
 * check.
 */
package com.ixvirix.pub.kml;

import java.io.Serializable;

/**
 * A KML view point: where the viewer looks at, from which distance and
 * angles.
 */
public class LookAt implements Serializable {

	/**
	 * The constants are spelt as the KML altitudeMode values.
	 */
	public enum AltitudeMode {
		clampToGround, relativeToGround, absolute
	}

	/**
	 * A fixed serial version keeps serialized forms readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private double longitude;
	private double latitude;
	/**
	 * Altitude is a plain number, and how it is taken depends on altitudeMode.
	 */
	private double altitude;
	private double range;
	private double heading;
	private double tilt;
	/**
	 * A new instance uses clampToGround until it is set, while every number starts at zero.
	 */
	private AltitudeMode altitudeMode = AltitudeMode.clampToGround;

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getRange() {
		return range;
	}

	public void setRange(double range) {
		this.range = range;
	}

	public double getHeading() {
		return heading;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	public double getTilt() {
		return tilt;
	}

	public void setTilt(double tilt) {
		this.tilt = tilt;
	}

	public AltitudeMode getAltitudeMode() {
		return altitudeMode;
	}

	public void setAltitudeMode(AltitudeMode altitudeMode) {
		this.altitudeMode = altitudeMode;
	}

}
