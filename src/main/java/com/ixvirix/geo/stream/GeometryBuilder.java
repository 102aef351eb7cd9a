package com.ixvirix.geo.stream;

/**
 * Builds geometries from a stream of events: a geometry starts, receives its
 * coordinates or its member geometries, and ends.
 * 
 * @param <T>
 *            the geometry class built
 */
public interface GeometryBuilder<T> {

	public enum Kind {
		Point, LineString, LinearRing, Polygon, MultiPoint, MultiLineString, MultiPolygon
	}

	/**
	 * Each start must be matched by an end; geometries nest.
	 */
	public void start(Kind kind);

	/**
	 * @param z
	 *            NaN for two dimensions
	 */
	public void coordinate(double x, double y, double z);

	public void end();

	/**
	 * @return the last geometry completed at the top level, {@code null} if
	 *         none; it is cleared
	 */
	public T getGeometry();

}
