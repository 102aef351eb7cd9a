/*
 * Stand-in for Hibernate Spatial's SpatialRestrictions (no registry serves
 * it): renders "fn(column, ?) = true" with the geometry bound as WKT text, for
 * the functions that com.ixvirix.cx.h2s.WKTGeometryFunctions registers in H2.
 */
package org.hibernatespatial.criterion;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTWriter;

import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Hibernate;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.TypedValue;

public class SpatialRestrictions {

	static class SpatialCriterion implements Criterion {

		private static final long serialVersionUID = 1L;

		private String function;
		private String property;
		private Geometry value;

		SpatialCriterion(String function, String property, Geometry value) {
			this.function = function;
			this.property = property;
			this.value = value;
		}

		/**
		 * This stub emits the function name as written, followed by "= true", and uses only the
		 * property's first column; Hibernate Spatial instead asks the spatial dialect for this
		 * SQL.
		 */
		public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) {
			String column = criteriaQuery.getColumnsUsingProjection(criteria, property)[0];
			return function + "(" + column + ", ?) = true";
		}

		public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) {
			return new TypedValue[] { new TypedValue(Hibernate.STRING, new WKTWriter().write(value), EntityMode.POJO) };
		}

	}

	public static Criterion intersects(String property, Geometry value) {
		return new SpatialCriterion("intersects", property, value);
	}

	public static Criterion disjoint(String property, Geometry value) {
		return new SpatialCriterion("disjoint", property, value);
	}

	public static Criterion overlaps(String property, Geometry value) {
		return new SpatialCriterion("overlaps", property, value);
	}

	public static Criterion contains(String property, Geometry value) {
		return new SpatialCriterion("contains", property, value);
	}

}
