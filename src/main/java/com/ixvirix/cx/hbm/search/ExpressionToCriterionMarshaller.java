/*
 * Translates a functor Expression tree into a Hibernate Criterion, and turns a search Sort into a
 * list of Hibernate Order objects. The constructor marshals at once, and marshalExpression
 * dispatches each node by type to the junction, negation, function or constant handlers, which
 * recurse through the node's terms. Property paths are resolved through the HibernatePathMapper.
 * The same aliases map is handed to the mapper on every name lookup, during marshalling and in
 * getSort, so getSort is meant to run on an instance whose criterion is already built.
 */
package com.ixvirix.cx.hbm.search;

import com.ixvirix.cx.hbm.HibernatePathMapper;
import com.ixvirix.cx.search.Sort;
import com.ixvirix.cx.search.SortField;
import com.ixvirix.functor.Expression;
import com.ixvirix.functor.expr.ConstantExpr;
import com.ixvirix.functor.filter.FilterConstants;
import com.ixvirix.functor.filter.PropertyName;
import com.ixvirix.util.Coerce;
import com.ixvirix.xmf2.MarshalException;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernatespatial.criterion.SpatialRestrictions;
import org.springframework.dao.InvalidDataAccessApiUsageException;

public class ExpressionToCriterionMarshaller {
    
    private HibernatePathMapper pathMapper;
    
    /**
     * Passed to the path mapper on every name lookup, so criterion building and sorting share one
     * alias map that callers read through getAliases.
     */
    Map<String, String> aliases = new HashMap<String, String>();
    
    /**
     * Set once by the constructor; it stays null when the root expression is null or of a type
     * marshalExpression does not handle.
     */
    Criterion criterion;
    
    /**
     * Marshalling happens here, so pathMapper must be assigned first, and any exception from
     * marshalling escapes the constructor.
     */
    public ExpressionToCriterionMarshaller(HibernatePathMapper pathMapper, Expression expr) {
        this.pathMapper = pathMapper;
        criterion = marshal(expr);
    }
    
    public Criterion getCriterion() {
        return criterion;
    }
    
    public Map<String, String> getAliases() {
        return aliases;
    }
    
    protected Criterion marshal(Expression expr) throws MarshalException {
        Criterion result = (Criterion) marshalExpression(expr);
        return result;
    }
    
    /**
     * Returns null for a null node and for any type other than And, Or, Not, Function or Constant;
     * junction and negation handlers skip null results, so such terms drop out of the criterion.
     * Constant nodes yield a raw value, not a Criterion, and serve as function operands.
     */
    protected Object marshalExpression(Expression node) throws MarshalException {
        Object result = null;
        if (node != null) {
            Expression.Type type = node.getType();
            switch(type) {
            case And:
            case Or:
                result = marshalJunction(node);
                break;
            case Not:
                result = marshalNot(node);
                break;
            case Function:
                result = marshalFunction(node);
                break;
            case Constant:
                result = marshalConstant(node);
                break;
            default:
                break;
            }
        }
        return result;
    }
    
    protected Object marshalConstant(Expression node) {
        Object result = node.getProperty("constantValue");
        return result;
    }
    
    /**
     * A function node holds the property reference at term 0 and its operands at terms 1 and 2.
     * Name and type are resolved before the function name is checked, so an unresolvable property
     * throws even for an unsupported function, while an unrecognised function name returns null.
     */
    protected Criterion marshalFunction(Expression node) {
        Criterion result = null;
        QName functionName = (QName) node.getProperty("functionName");
        String name = getHibernateName(node);
        Class<?> type = getHibernateType(node);
        if (name == null) {
            throw new InvalidDataAccessApiUsageException("Unsupported property name");
        }
        if (FilterConstants.PROPERTY_IS_EQUAL_TO.equals(functionName)) {
            Object value = marshalExpression(node.getTerms().get(1));
            // A null operand becomes IS NULL, because an SQL equality against NULL never matches.
            if (value == null) {
                result = Restrictions.isNull(name);
            } else {
                result = Restrictions.eq(name, Coerce.toType(value, type));
            }
        } else if (FilterConstants.PROPERTY_IS_GREATER_THAN.equals(functionName)) {
            // Comparison operands are coerced to the property's mapped Java type before the
            // restriction is built.
            Object value = Coerce.toType(marshalExpression(node.getTerms().get(1)), type);
            result = Restrictions.gt(name, value);
        } else if (FilterConstants.PROPERTY_IS_GREATER_THAN_OR_EQUAL_TO.equals(functionName)) {
            Object value = Coerce.toType(marshalExpression(node.getTerms().get(1)), type);
            result = Restrictions.ge(name, value);
        } else if (FilterConstants.PROPERTY_IS_LESS_THAN.equals(functionName)){
            Object value = Coerce.toType(marshalExpression(node.getTerms().get(1)), type);
            result = Restrictions.lt(name, value);
        } else if (FilterConstants.PROPERTY_IS_LESS_THAN_OR_EQUAL_TO.equals(functionName)) {
            Object value = Coerce.toType(marshalExpression(node.getTerms().get(1)), type);
            result = Restrictions.le(name, value);
        } else if (FilterConstants.PROPERTY_IS_BETWEEN.equals(functionName)) {
            Object value1 = Coerce.toType(marshalExpression(node.getTerms().get(1)), type);
            Object value2 = Coerce.toType(marshalExpression(node.getTerms().get(2)), type);
            result = Restrictions.between(name, value1, value2);
        } else if (FilterConstants.PROPERTY_IS_NULL.equals(functionName)) {
            result = Restrictions.isNull(name);
        } else if (ExprConstants.HQL_IN.equals(functionName)) {
            // IN operands must already be a Collection or an array and are passed on without
            // coercion.
            Object value = marshalExpression(node.getTerms().get(1));
            if (value instanceof Collection) {
                result = Restrictions.in(name, (Collection) value);
            } else if (value instanceof Object[]) {
                result = Restrictions.in(name, (Object[]) value);
            } else {
                throw new IllegalArgumentException("Constant value must be an instanceof Collection or an Array");
            }
        } else if (FilterConstants.INTERSECT.equals(functionName) || FilterConstants.INTERSECTS.equals(functionName)) {
            // Spatial operands go through toGeometry, so an Envelope operand is turned into a
            // geometry and any other value becomes null.
            Geometry value = toGeometry(marshalExpression(node.getTerms().get(1)));
            result = SpatialRestrictions.intersects(name, value);
        } else if (FilterConstants.DISJOINT.equals(functionName)) {
            Geometry value = toGeometry(marshalExpression(node.getTerms().get(1)));
            result = SpatialRestrictions.disjoint(name, value);
        } else if (FilterConstants.OVERLAPS.equals(functionName)) {
            Geometry value = toGeometry(marshalExpression(node.getTerms().get(1)));
            result = SpatialRestrictions.overlaps(name, value);
        } else if (FilterConstants.CONTAINS.equals(functionName)) {
            Geometry value = toGeometry(marshalExpression(node.getTerms().get(1)));
            result = SpatialRestrictions.contains(name, value);
        } else if (FilterConstants.PROPERTY_IS_LIKE.equals(functionName)) {
            // The operand is read directly from the ConstantExpr rather than marshalled. Asterisk
            // wildcards become SQL percent signs, so "ab*" becomes "ab%", and ilike makes the
            // match case-insensitive.
            Object value = ((ConstantExpr) node.getTerms().get(1)).getValue();
            if (value instanceof String) {
                value = ((String) value).replaceAll("\\*", "%");
            }
            return Restrictions.ilike(name, value);
        } else if (FilterConstants.PROPERTY_IS_BETWEEN.equals(functionName)) {
            Object lower = ((ConstantExpr) node.getTerms().get(1)).getValue();
            Object upper = ((ConstantExpr) node.getTerms().get(2)).getValue();
            return Restrictions.between(name, lower, upper);
        } else if (FilterConstants.BOUNDING_BOX.equals(functionName)) {
            result = getBBoxCriterion(node);
        }
        return result;
    }
    
    protected Criterion getBBoxCriterion(Expression node) {
        Criterion result = null;
        String name = getHibernateName(node);
        Class<?> type = getHibernateType(node);
        Object value = ((ConstantExpr) node.getTerms().get(1)).getValue();
        // For an envelope-typed property the test runs on its minx, maxx, miny and maxy components
        // rather than as a spatial function.
        if (Envelope.class.isAssignableFrom(type) || com.ixvirix.jts.Envelope.class.isAssignableFrom(type)) {
            Envelope envelope = null;
            if (value instanceof Envelope) {
                envelope = (Envelope) value;
            } else if (value instanceof Geometry) {
                envelope = ((Geometry) value).getEnvelopeInternal();
            }
            // Two boxes overlap unless one lies wholly to one side of the other. For a query box
            // with x from 0 to 10, a row with minx 12 or maxx -1 is excluded, while a row with
            // minx exactly 10 still matches because the comparisons are strict.
            result = Restrictions.not(Restrictions.disjunction()
                    .add(Restrictions.gt(name + ".minx", envelope.getMaxX()))
                    .add(Restrictions.lt(name + ".maxx", envelope.getMinX()))
                    .add(Restrictions.gt(name + ".miny", envelope.getMaxY()))
                    .add(Restrictions.lt(name + ".maxy", envelope.getMinY())));
        } else if (Geometry.class.isAssignableFrom(type)) {
            // A geometry-typed property uses a plain spatial intersects test; properties of any
            // other type get no criterion.
            Geometry g = toGeometry(marshalExpression(node.getTerms().get(1)));
            result = SpatialRestrictions.intersects(name, g);
        }
        return result;
    }
    
    /**
     * Orders follow the sort's field order, ascending unless the field is reversed, and all ignore
     * case. A field the mapper cannot resolve is skipped rather than causing an error.
     */
    public List<Order> getSort(Sort sort) {
        List<Order> orders = new ArrayList<Order>();
        for (SortField sf : sort.getFields()) {
            boolean reverse = sf.isReverse();
            QName field = sf.getField();
            String hbmName = pathMapper.getHibernateName(aliases, Collections.singletonList(field));
            if (hbmName != null) {
                if (!reverse) {
                    orders.add(Order.asc(hbmName).ignoreCase());
                } else {
                    orders.add(Order.desc(hbmName).ignoreCase());
                }
            }
        }
        return orders;
    }
    
    protected Geometry toGeometry(Object value) {
        Geometry result = null;
        // A Geometry is returned as is, and an Envelope becomes a com.ixvirix.jts.Envelope built
        // from it.
        if (value instanceof Geometry) {
            result = (Geometry) value;
        } else if (value instanceof Envelope) {
            Envelope env = (Envelope) value;
            result = new com.ixvirix.jts.Envelope(env);
        }
        return result;
    }

    /**
     * Child results that are null are not added, so an And whose children are all unsupported
     * yields an empty conjunction.
     */
    protected Criterion marshalJunction(Expression node) {
        Junction result = null;
        switch (node.getType()) {
        case And:
            result = Restrictions.conjunction();
            break;
        case Or:
            result = Restrictions.disjunction();
            break;
        default:
            // Only reachable when called directly with a node that is neither And nor Or, since
            // marshalExpression routes only those two types here.
            throw new MarshalException("Invalid Junction expression");
        }
        for (Expression term : node.getTerms()) {
            Object obj = marshalExpression(term);
            if (obj != null) {
                result.add((Criterion) obj);
            }
        }
        return result;
    }

    protected Criterion marshalNot(Expression node) {
        Criterion crit = null;
        // Only the last term that marshals to a non-null criterion is kept and negated.
        for (Expression term : node.getTerms()) {
            Object obj = marshalExpression(term);
            if (obj != null) {
                crit = (Criterion) obj;
            }
        }
        Criterion result = null;
        // With no usable term the method returns null, so the parent junction drops the negation
        // instead of negating nothing.
        if (crit != null) {
            result = Restrictions.not(crit);
        }
        return result;
    }
    
    protected String getHibernateName(Expression expr) {
        PropertyName pName = getPropertyName(expr);
        String result = getHibernateName(pName);
        return result;
    }
    
    protected Class<?> getHibernateType(Expression expr) {
        Class<?> result = null;
        // Any failure in the lookup, including a node without the expected property term, yields a
        // null type instead of an exception.
        try {
            PropertyName pName = getPropertyName(expr);
            result = pathMapper.getHibernateType(pName.getParsedPath());
        } catch (Throwable e) {
        }
        return result;
    }
    
    protected String getHibernateName(PropertyName name) {
        // The mapper receives the shared aliases map together with the parsed path.
        List<QName> path = name.getParsedPath();
        String result = pathMapper.getHibernateName(aliases, path);
        return result;
    }
    
    protected PropertyName getPropertyName(Expression functionNode) {
        // Expects term 0 to be an expression whose first term is a ConstantExpr wrapping a
        // PropertyName; any other shape throws a cast or index exception.
        PropertyName result = (PropertyName) ((ConstantExpr) functionNode.getTerms().get(0).getTerms().get(0)).getValue();
        return result;
    }
    
    protected Class<?> getMappedClass(String name) {
        // Returns null for every name.
        Class<?> result = null;
        return result;
    }

}
