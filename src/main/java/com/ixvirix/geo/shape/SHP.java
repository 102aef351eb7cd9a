/*
 * Reads shapefile records by index. The constructor opens the .shp, .shx and .dbf files beside the
 * given file, reads the shape type and record count, and loads the optional properties. getRow
 * joins a DBF attribute row with the geometry read from .shp at the offset its .shx entry gives.
 * readShape decodes point, multipoint, polyline and polygon records by driving the shared
 * GeometryBuilder, and emitPolygons groups rings into shells and holes. getRow is synchronized
 * because the file positions and builder are shared.
 */
package com.ixvirix.geo.shape;

import com.ixvirix.geo.stream.GeometryBuilder;
import com.ixvirix.geo.stream.GeometryBuilder.Kind;
import com.ixvirix.geo.stream.JTSGeometryBuilder;
import com.ixvirix.util.FileUtils;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads an ESRI shapefile: the shapes of {@code root.shp} at the offsets of
 * {@code root.shx}, their attributes from {@code root.dbf}, and the optional
 * settings of {@code root.properties}.
 */
public class SHP {

	private String name;
	private RandomAccessFile shp;
	private RandomAccessFile shx;
	private DBF dbf;
	private Header header = new Header();
	private Properties properties = new Properties();
	private GeometryBuilder<Geometry> builder;
	/**
	 * The smaller of the .shx entry count and the DBF record count, so every index below it has
	 * both an attribute row and a shape.
	 */
	private int recordCount;

	public static class Header {

		private int shapeType;

		/**
		 * @return the ESRI shape type of the file
		 */
		public int getShapeType() {
			return shapeType;
		}

	}

	public SHP(File file) throws IOException {
		name = FileUtils.getRootName(file);
		// The path of the given file without its extension, used for every file of the set.
		String root = new File(file.getParentFile(), name).getPath();
		shp = new RandomAccessFile(root + ".shp", "r");
		shx = new RandomAccessFile(root + ".shx", "r");
		dbf = new DBF(new File(root + ".dbf"));
		// The shape type is at byte 32 of the main file header, little-endian.
		header.shapeType = DBF.read(shp, 32, 4).getInt();
		// .shx has a 100-byte header followed by 8 bytes per record, so a length of 180 gives 10
		// entries.
		recordCount = (int) Math.min((shx.length() - 100) / 8, dbf.getHeader().getRecordCount());
		File propertiesFile = new File(root + ".properties");
		if (propertiesFile.exists()) {
			InputStream in = new FileInputStream(propertiesFile);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
		setBuilder(null);
	}

	public String getName() {
		return name;
	}

	public Properties getProperties() {
		return properties;
	}

	public DBF getDBF() {
		return dbf;
	}

	public Header getHeader() {
		return header;
	}

	/**
	 * @param builder
	 *            builds the geometries of the rows read next; {@code null} for
	 *            JTS geometries
	 */
	public void setBuilder(GeometryBuilder<Geometry> builder) {
		// The builder is shared by all later reads; swapping it affects the next getRow.
		this.builder = builder == null ? new JTSGeometryBuilder() : builder;
	}

	/**
	 * @return the attribute values of record {@code index} (0-based) followed
	 *         by its geometry, {@code null} past the last record
	 */
	public synchronized Object[] getRow(int index) throws IOException {
		if (index < 0 || index >= recordCount) {
			return null;
		}
		Object[] attributes = dbf.getRow(index);
		Object[] values = new Object[attributes.length + 1];
		System.arraycopy(attributes, 0, values, 0, attributes.length);
		// An index entry holds the offset and content length in 16-bit words, big-endian; offset
		// 50 and length 10 mean reading 20 bytes from byte 108, past the 8-byte record header.
		ByteBuffer entry = DBF.read(shx, 100 + 8L * index, 8).order(ByteOrder.BIG_ENDIAN);
		long offset = 2L * entry.getInt(0);
		values[attributes.length] = readShape(DBF.read(shp, offset + 8, 2 * entry.getInt(4)));
		return values;
	}

	private Geometry readShape(ByteBuffer in) {
		int type = in.getInt();
		// Z types are 11, 13, 15 and 18, and M types 21 to 28; type % 10 gives the base kind (1
		// point, 3 polyline, 5 polygon, 8 multipoint), while 31 is forced to 0 and, like a null
		// shape, yields null.
		boolean hasZ = type == 11 || type == 13 || type == 15 || type == 18;
		switch (type == 31 ? 0 : type % 10) {
		case 1:
			builder.start(Kind.Point);
			builder.coordinate(in.getDouble(), in.getDouble(), hasZ ? in.getDouble() : Double.NaN);
			builder.end();
			break;
		case 8:
			// Skips the 32-byte bounding box.
			in.position(in.position() + 32);
			// A single part starting at 0; the point count follows the box.
			List<Coordinate[]> points = readParts(in, new int[] { 0 }, in.getInt(), hasZ);
			builder.start(Kind.MultiPoint);
			for (Coordinate c : points.get(0)) {
				builder.start(Kind.Point);
				builder.coordinate(c.x, c.y, c.z);
				builder.end();
			}
			builder.end();
			break;
		case 3:
		case 5:
			in.position(in.position() + 32);
			// The part count, then the point count, then one start index per part.
			int[] starts = new int[in.getInt()];
			int pointCount = in.getInt();
			for (int i = 0; i < starts.length; i++) {
				starts[i] = in.getInt();
			}
			List<Coordinate[]> parts = readParts(in, starts, pointCount, hasZ);
			if (type % 10 == 3) {
				emitLines(parts);
			} else {
				emitPolygons(parts);
			}
			break;
		default:
			return null;
		}
		// The builder returns the geometry it just built.
		return builder.getGeometry();
	}

	/**
	 * Reads the points, then their z values, and splits them at the starts of
	 * the parts.
	 */
	private List<Coordinate[]> readParts(ByteBuffer in, int[] starts, int pointCount, boolean hasZ) {
		Coordinate[] points = new Coordinate[pointCount];
		for (int i = 0; i < pointCount; i++) {
			points[i] = new Coordinate(in.getDouble(), in.getDouble());
		}
		if (hasZ) {
			// Skips the 16-byte z range before the z values; any M values after them are not read.
			in.position(in.position() + 16);
			for (Coordinate c : points) {
				c.z = in.getDouble();
			}
		}
		List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
		for (int i = 0; i < starts.length; i++) {
			// Part i runs from its start to the next part's start, or to pointCount for the last;
			// starts {0,5} with 9 points give parts of 5 and 4.
			int end = i + 1 < starts.length ? starts[i + 1] : pointCount;
			Coordinate[] part = new Coordinate[end - starts[i]];
			System.arraycopy(points, starts[i], part, 0, part.length);
			parts.add(part);
		}
		return parts;
	}

	private void emitLines(List<Coordinate[]> parts) {
		// A single part stays a plain LineString; several are wrapped in a MultiLineString.
		if (parts.size() > 1) {
			builder.start(Kind.MultiLineString);
		}
		for (Coordinate[] part : parts) {
			emit(Kind.LineString, part);
		}
		if (parts.size() > 1) {
			builder.end();
		}
	}

	/**
	 * Clockwise rings are shells; a counter-clockwise ring is a hole of the
	 * smallest shell that contains it, or a shell when none does.
	 */
	private void emitPolygons(List<Coordinate[]> rings) {
		List<Coordinate[]> shells = new ArrayList<Coordinate[]>();
		List<Coordinate[]> holes = new ArrayList<Coordinate[]>();
		// Rings are sorted by winding, counter-clockwise into holes and clockwise into shells.
		for (Coordinate[] ring : rings) {
			(CGAlgorithms.isCCW(ring) ? holes : shells).add(ring);
		}
		List<List<Coordinate[]>> polygons = new ArrayList<List<Coordinate[]>>();
		for (Coordinate[] shell : shells) {
			List<Coordinate[]> polygon = new ArrayList<Coordinate[]>();
			polygon.add(shell);
			polygons.add(polygon);
		}
		for (Coordinate[] hole : holes) {
			List<Coordinate[]> owner = null;
			// The owner is the shell with the smallest envelope area whose envelope contains the
			// hole's envelope and whose ring contains the hole's first point.
			double ownerArea = Double.MAX_VALUE;
			for (List<Coordinate[]> polygon : polygons) {
				Coordinate[] shell = polygon.get(0);
				double area = envelope(shell).getArea();
				if (area < ownerArea && envelope(shell).contains(envelope(hole))
						&& CGAlgorithms.isPointInRing(hole[0], shell)) {
					owner = polygon;
					ownerArea = area;
				}
			}
			// A hole that no shell contains becomes its own polygon, with that ring as its shell.
			if (owner == null) {
				owner = new ArrayList<Coordinate[]>();
				polygons.add(owner);
			}
			owner.add(hole);
		}
		// A single polygon is not wrapped in a MultiPolygon.
		if (polygons.size() > 1) {
			builder.start(Kind.MultiPolygon);
		}
		for (List<Coordinate[]> polygon : polygons) {
			builder.start(Kind.Polygon);
			for (Coordinate[] ring : polygon) {
				emit(Kind.LinearRing, ring);
			}
			builder.end();
		}
		if (polygons.size() > 1) {
			builder.end();
		}
	}

	private static Envelope envelope(Coordinate[] ring) {
		Envelope result = new Envelope();
		for (Coordinate c : ring) {
			result.expandToInclude(c);
		}
		return result;
	}

	private void emit(Kind kind, Coordinate[] coordinates) {
		builder.start(kind);
		for (Coordinate c : coordinates) {
			builder.coordinate(c.x, c.y, c.z);
		}
		builder.end();
	}

	/**
	 * Closes all three files; the properties stream was already closed in the constructor.
	 */
	public void close() throws IOException {
		shp.close();
		shx.close();
		dbf.close();
	}

}
