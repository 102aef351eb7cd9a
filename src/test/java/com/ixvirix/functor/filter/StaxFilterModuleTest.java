/*
 * Checks the OGC filter module, which parses Filter documents into Expression trees. Tests compare
 * the canonical tree for each supported operator, require that a formatted tree parses back to the
 * same tree, and run parsed filters as queries over a shapefile fixture. describe flattens an
 * expression into text such as Name[term, term], which is what the assertions compare. Unsupported
 * elements must raise a MarshalException with a fixed message.
 */
package com.ixvirix.functor.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixvirix.cx.Entity;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.shp.SHPCollection;
import com.ixvirix.functor.Expression;
import com.ixvirix.functor.expr.ConstantExpr;
import com.ixvirix.functor.expr.FunctionExpr;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

public class StaxFilterModuleTest {

	/**
	 * Opening Filter tag with OGC as the default namespace plus the gml and app prefixes. Tests
	 * append content and the closing tag.
	 */
	private static final String FILTER = "<Filter xmlns='http://www.opengis.net/ogc' xmlns:gml='http://www.opengis.net/gml'"
			+ " xmlns:app='urn:app'>";

	private static Expression parse(String xml) throws Exception {
		return (Expression) new MarshalContext(StaxFilterModule.class).marshal(new ByteArrayInputStream(xml
				.getBytes("UTF-8")));
	}

	/**
	 * @return the tree of the filter, checked to parse back equal once
	 *         formatted
	 */
	private static String parseTree(String content) throws Exception {
		String tree = describe(parse(FILTER + content + "</Filter>"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The document is parsed a second time to get the object that is formatted. The formatted
		// output must then parse back to identical tree text.
		new MarshalContext(StaxFilterModule.class).marshal(parse(FILTER + content + "</Filter>"), out);
		assertEquals("formatted back", tree, describe(parse(out.toString("UTF-8"))));
		return tree;
	}

	private static String describe(Expression expression) {
		if (expression instanceof ConstantExpr) {
			Object value = ((ConstantExpr) expression).getValue();
			// A constant holding a PropertyName shows its parsed path, for example
			// [{urn:app}owner, {urn:app}name]. Any other constant is shown quoted, for example
			// 'Smith'.
			return value instanceof PropertyName ? ((PropertyName) value).getParsedPath().toString() : "'" + value + "'";
		}
		List<String> terms = new ArrayList<String>();
		for (Expression term : expression.getTerms()) {
			terms.add(describe(term));
		}
		// Function expressions are named by the local part of their function name, and all others
		// by the name of their type enum. The described terms follow as a list, for example
		// PropertyIsNull[PropertyName[[c]]].
		return (expression instanceof FunctionExpr ? ((FunctionExpr) expression).getFunctionName().getLocalPart()
				: expression.getType().name()) + terms;
	}

	private List<Object> searchRoads(String filter) throws Exception {
		Query query = new Query();
		query.setFilter(parse(filter));
		// Loads the roads shapefile from the test classpath. The returned list holds the name
		// attribute of each matching entity, in the order search yields them.
		SHPCollection roads = new SHPCollection(new File(getClass().getResource("/shp/roads.shp").toURI()));
		List<Object> names = new ArrayList<Object>();
		for (Entity entity : roads.search(query)) {
			names.add(entity.getValue(new QName("name")));
		}
		roads.close();
		return names;
	}

	@Test
	public void filterDocumentSelectsShapefileEntities() throws Exception {
		// The Or of two branches selects two roads. One branch requires a point inside the box
		// from -1,-1 to 7,6 and a name other than Main; the other requires intersecting the line
		// from 20 30 to 30 20.
		assertEquals("[High Street, Mill Lane]", searchRoads("<ogc:Filter xmlns:ogc='http://www.opengis.net/ogc' "
				+ "xmlns:gml='http://www.opengis.net/gml'><ogc:Or><ogc:And><ogc:BBOX><ogc:PropertyName>where"
				+ "</ogc:PropertyName><gml:Box><gml:coordinates>-1,-1 7,6</gml:coordinates></gml:Box></ogc:BBOX>"
				+ "<ogc:PropertyIsNotEqualTo><ogc:PropertyName>name</ogc:PropertyName><ogc:Literal>Main</ogc:Literal>"
				+ "</ogc:PropertyIsNotEqualTo></ogc:And><ogc:Intersects><ogc:PropertyName>where</ogc:PropertyName>"
				+ "<gml:LineString><gml:posList>20 30 30 20</gml:posList></gml:LineString></ogc:Intersects></ogc:Or>"
				+ "</ogc:Filter>").toString());
		// an escaped wild card and a plain underscore match only themselves
		String like = "<PropertyIsLike wildCard='*' singleChar='?' escapeChar='!'><PropertyName>name</PropertyName>";
		// Only the third pattern selects a road, with the single-character ? standing for the
		// space in Mill Lane.
		assertEquals("[Mill Lane]", searchRoads(FILTER + "<Or>" + like + "<Literal>M!*</Literal></PropertyIsLike>" + like
				+ "<Literal>High_Street</Literal></PropertyIsLike>" + like + "<Literal>Mill?Lane</Literal></PropertyIsLike>"
				+ "</Or></Filter>").toString());
	}

	@Test
	public void parsesEachOperatorToTheCanonicalTree() throws Exception {
		// Parsing normalizes several forms. PropertyIsNotEqualTo becomes Not over
		// PropertyIsEqualTo, and the literal " Smith " is trimmed. The like pattern %a?!% is
		// rewritten with * for the wild card, _ for the single character and \% for the escaped %.
		// The envelope corners 0 1 and 2 3 become Env[0.0 : 2.0, 1.0 : 3.0].
		assertEquals("And[PropertyIsEqualTo[PropertyName[[{urn:app}owner, {urn:app}name]], 'Smith'], "
				+ "Not[PropertyIsEqualTo[PropertyName[[e]], 'x']], PropertyIsLessThan[PropertyName[[a]], '1'], "
				+ "PropertyIsLessThanOrEqualTo[PropertyName[[a]], '2'], PropertyIsGreaterThan[PropertyName[[a]], '3'], "
				+ "PropertyIsGreaterThanOrEqualTo[PropertyName[[a]], '4'], PropertyIsLike[PropertyName[[b]], '*a_\\%'], "
				+ "PropertyIsNull[PropertyName[[c]]], PropertyIsBetween[PropertyName[[d]], '1', '9'], "
				+ "Or[Not[BBOX[PropertyName[[g]], 'Env[0.0 : 2.0, 1.0 : 3.0]']], Disjoint[PropertyName[[g]], 'POINT (1 2)']]]",
				parseTree("<And><PropertyIsEqualTo><PropertyName>app:owner/app:name</PropertyName><Literal> Smith "
						+ "</Literal></PropertyIsEqualTo><PropertyIsNotEqualTo><PropertyName>e</PropertyName><Literal>x"
						+ "</Literal></PropertyIsNotEqualTo><PropertyIsLessThan><PropertyName>a</PropertyName><Literal>1"
						+ "</Literal></PropertyIsLessThan><PropertyIsLessThanOrEqualTo><PropertyName>a</PropertyName>"
						+ "<Literal>2</Literal></PropertyIsLessThanOrEqualTo><PropertyIsGreaterThan><PropertyName>a"
						+ "</PropertyName><Literal>3</Literal></PropertyIsGreaterThan><PropertyIsGreaterThanOrEqualTo>"
						+ "<PropertyName>a</PropertyName><Literal>4</Literal></PropertyIsGreaterThanOrEqualTo>"
						+ "<PropertyIsLike wildCard='%' singleChar='?' escapeChar='!'><PropertyName>b</PropertyName>"
						+ "<Literal>%a?!%</Literal></PropertyIsLike><PropertyIsNull><PropertyName>c</PropertyName>"
						+ "</PropertyIsNull><PropertyIsBetween><PropertyName>d</PropertyName><LowerBoundary><Literal>1"
						+ "</Literal></LowerBoundary><UpperBoundary><Literal>9</Literal></UpperBoundary>"
						+ "</PropertyIsBetween><Or><Not><BBOX><PropertyName>g</PropertyName><gml:Envelope>"
						+ "<gml:lowerCorner>0 1</gml:lowerCorner><gml:upperCorner>2 3</gml:upperCorner></gml:Envelope>"
						+ "</BBOX></Not><Disjoint><PropertyName>g</PropertyName><gml:Point><gml:pos>1 2</gml:pos>"
						+ "</gml:Point></Disjoint></Or></And>"));
	}

	@Test
	public void parsesIdsAsEqualityAndRefusesOtherElements() throws Exception {
		// Each id element becomes an equality on a property named by that element's OGC-qualified
		// name, compared with its id attribute value. Two ids at the top level are joined with Or.
		assertEquals("Or[PropertyIsEqualTo[PropertyName[[{http://www.opengis.net/ogc}GmlObjectId]], 'r1'], "
				+ "PropertyIsEqualTo[PropertyName[[{http://www.opengis.net/ogc}FeatureId]], 'r2']]",
				parseTree("<GmlObjectId gml:id='r1'/><FeatureId fid='r2'/>"));
		// A Filter with no content parses to null.
		assertNull(parse(FILTER + "</Filter>"));
		// A Function at the top level and an Add inside a comparison are both refused. The message
		// names each element's qualified name.
		String[][] unsupported = { { "Function", "<Function name='f'/>" },
				{ "Add", "<PropertyIsEqualTo><Add/></PropertyIsEqualTo>" } };
		for (String[] element : unsupported) {
			try {
				parse(FILTER + element[1] + "</Filter>");
				fail(element[0]);
			} catch (MarshalException e) {
				assertEquals("Unsupported filter element {http://www.opengis.net/ogc}" + element[0], e.getMessage());
			}
		}
	}

}
