/*
 * Collects search criteria and sort orders for one Hibernate entity class and renders them as HQL
 * strings with named parameters. addCriterion picks an Operation subclass by operator and hands it
 * to addCriterionInternal, which attaches it either to the open junction on the scope stack or to
 * the root held in currentOp. startConjunction/startDisjunction and endJunction must be called in
 * matched pairs. Dotted paths through collections register left-join aliases in joins, and every
 * query form emits those joins ahead of the where clause. getQuery, getCountQuery and
 * getFacetQuery each render the same operation tree into a fresh parameter map and then bind every
 * entry on the resulting Hibernate query.
 */
package com.ixvirix.cx.hbm.search;

import com.ixvirix.cx.h2s.WKTGeometryFunctions;
import com.ixvirix.cx.hbm.HibernateMetadataPathMapper;
import com.ixvirix.cx.hbm.HibernatePathMapper;
import com.ixvirix.jts.Envelope;
import com.ixvirix.util.StringUtils;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernatespatial.GeometryUserType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use to construct HQL queries. Criteria are added with the
 * {@link HQLBuilder#addCriterion(String, String, Object...) addCriterion()} and 
 * {@link HQLBuilder#addSort(String, boolean) addSort()} methods, optionally grouped
 * into conjunctions and disjunctions.
 *
 */
public class HQLBuilder {
    static Logger log = LoggerFactory.getLogger(HQLBuilder.class);

    private Class<?> clazz;
    private Operation currentOp = null;
    /**
     * Open junctions, innermost on top; only LogicalOperation instances are ever pushed, which is
     * why addCriterionInternal can add to the top of the stack.
     */
    private Stack<Operation> scope = new Stack<>();
    /**
     * Maps a property to its ascending flag; insertion order decides the order-by order, and
     * adding a property again changes its direction but not its position.
     */
    private Map<String, Boolean> sorts = new LinkedHashMap<String, Boolean>();
    /**
     * Maps a join path to its generated alias, in the order added, so a later path that starts
     * with an earlier alias is emitted after the join that defines it.
     */
    private Map<String, String> joins = new LinkedHashMap<>();
    private HibernatePathMapper pathMapper = null;
    private SessionFactory sessionFactory;

	public HQLBuilder(SessionFactory sessionFactory, HibernatePathMapper pathMapper) {
    	this.sessionFactory = sessionFactory;
    	this.clazz = pathMapper.getHibernateType();
		this.pathMapper = pathMapper;
	}

    public HQLBuilder addCriterion(String property, String operator, Object... value) {
        Operation op = null;
        // With fewer than two values, a BETWEEN criterion does not match here and ends up as a
        // plain Operation in the last branch.
        if (Operators.BETWEEN.equals(operator) && value != null && value.length > 1) {
            op = new BetweenOperation(property, operator, value[0], value[1]);
        } else if (Operators.EQUALS.equals(operator) && value != null) {
            // For a path such as "tags.name" where tags maps to a Collection, the first segment
            // becomes a join on "tags" with a random alias, and the property becomes that alias
            // plus ".name".
            String[] path = property.split("\\.");
            if (path.length > 1) {
                String newProperty = "";
                HibernatePathMapper mapper = pathMapper;
                for (int i = 0; i < path.length; i++) {
                    Class<?> type = mapper.getHibernateType(path[i]);
                    if (Collection.class.isAssignableFrom(type)) {
                        newProperty += (newProperty.length() > 0 ? "." : "") + path[i];
                        // Aliases are "a" plus the UUID without hyphens, so each one is unique and
                        // starts with a letter.
                        String alias = "a" + UUID.randomUUID().toString().replaceAll("-", "").replaceAll(":", "");
                        joins.put(newProperty, alias);
                        newProperty = alias;
                    } else {
                        newProperty += (newProperty.length() > 0 ? "." : "") + path[i];
                    }

                    // The mapper moves on to the segment's own type unless that type is a String,
                    // Number or Date value.
                    if (String.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type)
                            || Date.class.isAssignableFrom(type)) {
                        // Base case of simple attribute
                    } else {
                        mapper = new HibernateMetadataPathMapper(sessionFactory, type.getCanonicalName());
                    }

                }
                property = newProperty;

                // joins is tested as a whole, so a join left by any earlier criterion also routes
                // this criterion to CollectionEqualsOperation, which writes the property without
                // the root alias.
                if (!joins.isEmpty()) {
                    op = new CollectionEqualsOperation(property, value[0]);
                    addCriterionInternal(op);
                    return this;
                }
            }
            // Reached for single-segment properties and for dotted paths that produced no join:
            // plain equality on the first value.
            op = new Operation(property, Operators.EQUALS, value[0]);
        } else if (Operators.EQUALS_COLLECTION.equals(operator) && value != null) {
            String[] path = property.split("\\.");
            if (path.length > 1) {
                String newProperty = "";
                HibernatePathMapper mapper = pathMapper;
                for (int i = 0; i < path.length; i++) {
                    Class<?> type = mapper.getHibernateType(path[i]);
                    if (Collection.class.isAssignableFrom(type)) {
                        newProperty += (newProperty.length() > 0 ? "." : "") + path[i];
                        String alias = "a" + UUID.randomUUID().toString().replaceAll("-", "").replaceAll(":", "");
                        joins.put(newProperty, alias);
                        newProperty = alias;
                    } else {
                        newProperty += (newProperty.length() > 0 ? "." : "") + path[i];
                    }
                    // Unlike the EQUALS branch, the mapper is advanced on every segment except the
                    // last, whatever that segment's type.
                    if (i + 1 < path.length) {
                        mapper = new HibernateMetadataPathMapper(sessionFactory, type.getCanonicalName());
                    }
                }
                property = newProperty;
            }
            // Single-segment properties also become a CollectionEqualsOperation, with the property
            // left as given.
            op = new CollectionEqualsOperation(property, value[0]);
        } else if (Operators.IN.equals(operator) && value != null) {
            // A single argument is taken as is, so it may itself be a collection; several
            // arguments are wrapped into a list. An empty collection, including the case of zero
            // arguments, adds no criterion at all.
            Object val = value.length == 1 ? value[0] : Arrays.asList(value);
            if (val instanceof Collection<?>) {
                if (((Collection<?>) val).isEmpty()) {
                    return this;
                }
            }
            op = new InOperation(property, val);
        } else if (Operators.INTERSECTS.equals(operator) || Operators.DISJOINT.equals(operator) || Operators.CONTAINS.equals(operator)
                || Operators.OVERLAPS.equals(operator) || Operators.BOUNDING_BOX.equals(operator)) {

            // Only the first value is used; a null varargs array gives a null value.
            Object val = value != null ? value[0] : null;
            op = new SpatialOperation(property, operator, val);
        } else {
            Object val = value != null && value.length > 0 ? value[0] : null;
            op = new Operation(property, operator, val);
        }

        addCriterionInternal(op);
        return this;
    }

    public HQLBuilder startConjunction() {
        LogicalOperation op = new LogicalOperation(Operators.AND);
        scope.push(op);
        return this;
    }

    public HQLBuilder startDisjunction() {
        LogicalOperation op = new LogicalOperation(Operators.OR);
        scope.push(op);
        return this;
    }

    public HQLBuilder endJunction() {
        // Stack.pop throws EmptyStackException when no junction is open. When the popped junction
        // was the outermost one, it replaces currentOp outright; otherwise it is nested into its
        // parent junction.
        Operation node = scope.pop();
        if (scope.empty()) {
            currentOp = node;
        } else {
            addCriterionInternal(node);
        }
        return this;
    }

    protected HQLBuilder addCriterionInternal(Operation op) {
        // While a junction is open, the new operation goes into the innermost junction and the
        // root is left untouched.
        if (!scope.isEmpty()) {
            Operation parent = scope.peek();
            if (parent instanceof LogicalOperation) {
                ((LogicalOperation) parent).getSubOperations().add(op);
            }
        } else {
            if (currentOp == null) {
                // No current operation exists, the new one becomes the root
                currentOp = op;
            } else if (currentOp instanceof LogicalOperation) {
                // The operation is wrapped by a logical operation, simply add to the list
                ((LogicalOperation) currentOp).getSubOperations().add(op);
            } else {
                // The current operation isn't wrapped by a logical operation, create
                // a logical one wrapping the current and the new one.
                LogicalOperation lop = new LogicalOperation(Operators.AND);
                // Example: criteria A and then B added at top level give AND(A, B); a third
                // criterion C is then appended to that same AND by the branch above.
                lop.getSubOperations().add(currentOp);
                lop.getSubOperations().add(op);
                currentOp = lop;
            }
        }
        return this;
    }

    public void addSort(String property, boolean ascending) {
        getSorts().put(property, ascending);
    }

    private Map<String, Boolean> getSorts() {
        return sorts;
    }

    public Query getQuery(Session session) {
        Map<Object, Object> parameters = new HashMap<>();
        // No alias is passed, so the from clause names only the class and properties are rendered
        // unprefixed, matching the unprefixed sort expressions appended next.
        String queryStr = buildQueryString(parameters, null);
        queryStr = addSortingParameters(queryStr);

        log.debug("Results Query: " + queryStr);
        Query query = session.createQuery(queryStr);
        Iterator<?> iter = parameters.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            Object value = parameters.get(name);
            // Geometry values are bound with the Hibernate Spatial geometry user type; every other
            // value uses Hibernate's default binding.
            if (value instanceof Geometry) {
                query.setParameter(name, value, Hibernate.custom(GeometryUserType.class));
            } else {
                query.setParameter(name, value);
            }
        }

        return query;
    }

    public Query getCountQuery(Session session) {
        String alias = getAlias();
        Map<Object, Object> parameters = new HashMap<>();
        // Example: for a class Person this yields "select count(distinct person) from ...Person
        // person ..." with each property qualified by the alias; no sorting is appended.
        String queryStr = "select count(distinct " + alias + ") " + buildQueryString(parameters, alias);

        log.debug("Count Query: " + queryStr);
        Query query = session.createQuery(queryStr);
        Iterator<?> iter = parameters.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            Object value = parameters.get(name);
            query.setParameter(name, value);
        }

        return query;
    }

    public Query getFacetQuery(String property, Session session) {
        String alias = getAlias();
        Map<Object, Object> parameters = new HashMap<>();
        // Example: property "status" on Person yields "select person.status,count(person.status)
        // from ...Person person ... group by person.status", so each row holds a value and its
        // count.
        String result = "select " + alias + "." + property + ",count(" + alias + "." + property + ") ";
        result += "from " + clazz.getName() + " " + alias;
        for (String join : joins.keySet()) {
            result += " left join " + join + " as " + joins.get(join);
        }

        Operation op = currentOp;
        if (op != null) {
            String opStr = op.toSQL(parameters, alias);
            if (StringUtils.isNotEmpty(opStr)) {
                result += " where " + opStr;
            }
        }
        result += " group by " + alias + "." + property;
        log.debug("Facet Query (" + property + "): " + result);
        Query query = session.createQuery(result);
        Iterator<?> iter = parameters.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            Object value = parameters.get(name);
            query.setParameter(name, value);
        }

        return query;
    }

    private boolean isAssociation(String property) {
        // A property counts as an association unless its mapped type is String, Number or Date.
        boolean result = true;
        Class<?> propertyType = pathMapper.getHibernateType(property);
        if (String.class.isAssignableFrom(propertyType) 
        		|| Number.class.isAssignableFrom(propertyType)
        		|| Date.class.isAssignableFrom(propertyType)) {
            result = false;
        }
        return result;
    }

    protected String buildQueryString(Map<Object, Object> parameters, String alias) {
        // The alias is appended only when it is non-empty, and every Operation uses the same test
        // to decide on its prefix.
        String result = "from " + clazz.getName() + (StringUtils.isNotEmpty(alias) ? " " + alias : "");
        for (String join : joins.keySet()) {
            result += " left join " + join + " as " + joins.get(join);
        }

        Operation op = currentOp;
        if (op != null) {
            // Rendering the tree fills parameters as a side effect; a tree that renders to an
            // empty string adds no where clause.
            String opStr = op.toSQL(parameters, alias);
            if (StringUtils.isNotEmpty(opStr)) {
                result += " where " + opStr;
            }
        }
        return result;
    }

    protected String addSortingParameters(String queryStr) {
        Map<String, Boolean> sorts = getSorts();
        if (!sorts.isEmpty()) {
            // Example: sorts {name: true, created: false} give " order by upper(name)
            // ASC,upper(created) DESC".
            String orderBy = " order by ";
            int i = 0;
            for (String sort : sorts.keySet()) {
                if (i > 0) {
                    orderBy += ",";
                }

                boolean asc = sorts.get(sort);
                orderBy += "upper(" + sort + ") " + (asc ? "ASC" : "DESC");
                i++;
            }

            queryStr += orderBy;
        }
        return queryStr;
    }

    protected String getAlias() {
        // "group" and "order" are HQL keywords, so classes with those simple names get other
        // aliases.
        String alias = clazz.getSimpleName().toLowerCase();
        if ("group".equals(alias)) {
            alias = "gr";
        } else if ("order".equals(alias)) {
            alias = "ord";
        }
        return alias;
    }

    static class Operation {
        private final String property;
        private final String operator;
        private final Object value;
        private final String parameterName;

        public Operation(String property, String operator, Object value) {
            this.property = property;
            this.operator = operator;
            this.value = value;
            // Each operation draws its own parameter name, so one tree can hold many operations
            // without name clashes in the shared parameters map.
            this.parameterName = "a" + UUID.randomUUID().toString().replaceAll("-", "").replaceAll(":", "");
        }

        public String getProperty() {
            return property;
        }
        public String getOperator() {
            return operator;
        }
        public Object getValue() {
            return value;
        }
        public String getParameterName() {
            return parameterName;
        }

        public String toSQL(Map<Object, Object> parameters, String alias) {
            String prefix = StringUtils.isNotEmpty(alias) ? alias + "." : "";
            Object value = getValue();
            String paramName = getParameterName();
            String operator = getOperator();

            String result = prefix + getProperty();
            // A null value is rendered with the NULL operator constant and adds no parameter.
            if (value == null) {
                result += Operators.NULL;
            } else {
                // LIKE is case-insensitive: a String value renders as "lower(p) like
                // lower(:name)".
                if (Operators.LIKE.equals(operator)) {
                    result = "lower(" + result + ") like ";
                } else {
                    result += operator;
                }

                if (value instanceof String) {
                    if (Operators.LIKE.equals(operator)) {
                        result += "lower(:" + paramName + ")";
                    } else {
                        result += ":" + paramName;
                    }
                    parameters.put(paramName, value);
                } else if (value instanceof Number) {
                    result += value;
                } else {
                    result += ":" + paramName;
                    parameters.put(paramName, value);
                }
            }
            return result;
        }
    }

    static class BetweenOperation extends Operation {
        private final Object value2;
        private final String parameterName2;

        public BetweenOperation(String property, String operator, Object value1, Object value2) {
            super(property, operator, value1);
            this.value2 = value2;
            this.parameterName2 = "a" + UUID.randomUUID().toString().replaceAll("-", "").replaceAll(":", "");
        }

        public Object getLower() {
            return getValue();
        }

        public Object getUpper() {
            return this.value2;
        }

        public String getLowerParameterName() {
            return getParameterName();
        }

        public String getUpperParameterName() {
            return parameterName2;
        }

        @Override
        public String toSQL(Map<Object, Object> parameters, String alias) {
            String prefix = StringUtils.isNotEmpty(alias) ? alias + "." : "";
            String operator = getOperator();
            String result = prefix + getProperty();
            String lowerParamName = getLowerParameterName();
            String upperParamName = getUpperParameterName();
            // Example: "price" with bounds 1 and 5 renders price, the operator constant, and then
            // ":lower and :upper ", binding both bounds as parameters.
            result += operator + ":" + lowerParamName + " and :" + upperParamName + " ";
            parameters.put(lowerParamName, getLower());
            parameters.put(upperParamName, getUpper());
            return result;
        }
    }

    static class LogicalOperation extends Operation {
        private List<Operation> subOperations = new ArrayList<Operation>();

        public LogicalOperation(String operator) {
            // Has no property or value of its own; the operator is the AND/OR constant, which
            // toSQL uses as the separator between sub-operations.
            super(null, operator, null);
        }

        public List<Operation> getSubOperations() {
            return subOperations;
        }

        @Override
        public String toSQL(Map<Object, Object> parameters, String alias) {
            String result = "";
            List<Operation> subOps = getSubOperations();
            if (!subOps.isEmpty()) {
                String innerResult = "";
                for (int i = 0; i < subOps.size(); i++) {
                    Operation subOp = subOps.get(i);
                    String opStr = subOp.toSQL(parameters, alias);
                    // A separator is inserted only when both the text so far and the new part are
                    // longer than one character, so sub-operations that render empty do not leave
                    // dangling separators.
                    if (i > 0 && i < subOps.size() && innerResult.length() > 1 && opStr.length() > 1) {
                        innerResult += getOperator();
                    }
                    innerResult += opStr;
                }

                // A junction whose parts all render empty becomes an empty string, which the query
                // builders treat as having no where clause.
                if (innerResult.length() > 1) {
                    result = " (" + innerResult + ") ";
                }
            }
            return result;
        }
    }

    static class SpatialOperation extends Operation {
        public SpatialOperation(String property, String operator, Object value) {
            super(property, operator, value);
        }

        @Override
        public String toSQL(Map<Object, Object> parameters, String alias) {
            String prefix = StringUtils.isNotEmpty(alias) ? alias + "." : "";
            String result = "";
            String operator = getOperator();
            String property = prefix + getProperty();
            String paramName = getParameterName();
            Object value = getValue();
            if (Operators.BOUNDING_BOX.equals(operator)) {
                // A Geometry bounding box becomes an intersects test against the geometry's WKT
                // text.
                if (Geometry.class.isAssignableFrom(value.getClass())) {
                    result += " intersects(" + property + ", :" + paramName + ") = true";
                    String val = WKTGeometryFunctions.toText((Geometry) value);
                    parameters.put(paramName, val);
                } else {
                    if (Envelope.class.isAssignableFrom(value.getClass())) {
                        value = ((Geometry) value).getEnvelopeInternal();
                    }

                    // A JTS Envelope is inlined as numbers: stored bounds match unless they lie
                    // wholly to the right, left, above or below it. Example: x 0..10 and y 0..5
                    // give not (p.minx > 10.0 or p.maxx < 0.0 or p.miny > 5.0 or p.maxy < 0.0).
                    if (com.vividsolutions.jts.geom.Envelope.class.isAssignableFrom(value.getClass())) {
                        com.vividsolutions.jts.geom.Envelope env = (com.vividsolutions.jts.geom.Envelope) value;
                        // Match stored bounds that are not entirely outside the envelope
                    	result += " not (";
                        result += property + ".minx" + " > " + env.getMaxX();
                        result += " or ";
                        result += property + ".maxx" + " < " + env.getMinX();
                    	result += " or ";
                        result += property + ".miny" + " > " + env.getMaxY();
                        result += " or ";
                        result += property + ".maxy" + " < " + env.getMinY();
                        result += ") ";
                    }
                }
            } else {
                // Other spatial operators use the operator constant as a function name, applied to
                // the property and to the WKT text of the value.
                result += operator + "(" + property + ", :" + paramName + ") = true";
                String val = WKTGeometryFunctions.toText((Geometry) value);
                parameters.put(paramName, val);
            }
            return result;
        }
    }

    static class InOperation extends Operation {
        public InOperation(String property, Object value) {
            super(property, Operators.IN, value);
        }

        @Override
        public String toSQL(Map<Object, Object> parameters, String alias) {
            String prefix = StringUtils.isNotEmpty(alias) ? alias + "." : "";
            String paramName = getParameterName();
            String result = prefix + getProperty();
            Object value = getValue();
            int i = 0;
            // Example: values [x, y] with parameter name p give "prop in (:p0, :p1) " and bind p0
            // and p1; a value that is not a collection is treated as a one-element collection.
            for (Object v : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
                result += (i > 0 ? ", :" : " in (:") + paramName + i;
                parameters.put(paramName + i++, v);
            }
            result += ") ";
            return result;
        }
    }

    static class CollectionEqualsOperation extends Operation {
        public CollectionEqualsOperation(String property, Object value) {
            super(property, null, value);
        }

        @Override
        public String toSQL(Map<Object, Object> parameters, String alias) {
            // The property is written as addCriterion built it, without the alias prefix that the
            // other operations add.
            String result = getProperty();
            Object value = getValue();
            result += Operators.EQUALS;

            // Numbers are inlined; any other value, including null, is bound as a named parameter.
            if (value instanceof Number) {
                result += value;
            } else {
                String paramName = this.getParameterName();
                result += ":" + paramName;
                parameters.put(paramName, value);
            }
            return result;
        }
    }
}
