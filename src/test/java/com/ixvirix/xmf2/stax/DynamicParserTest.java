/*
 * Checks three things: the depth counting of the StAX reader wrapper, how DynamicParser maps
 * attributes and child elements onto a bean's properties, and how SwitchFormatter picks a case.
 */
package com.ixvirix.xmf2.stax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixvirix.cx.ows.api.Parameter;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.text.TextParser;
import com.ixvirix.xmf2.util.SwitchFormatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

public class DynamicParserTest {

	private static ExtendedXMLStreamReader reader(String xml) throws Exception {
		XMLStreamReader in = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		// Moves to the root start tag so the wrapper begins there, at depth 1.
		in.nextTag();
		return new ExtendedXMLStreamReader(in);
	}

	private static Parameter parse(DynamicParser parser, String xml) throws Exception {
		ExtendedXMLStreamReader in = reader(xml);
		Parameter result = (Parameter) parser.marshal(null, in, null);
		// After marshal the reader must sit on the end tag of p at depth 0, which shows the parser
		// consumed exactly its own element.
		assertEquals("p", in.getLocalName());
		assertEquals(0, in.getDepth());
		return result;
	}

	@Test
	public void readerCountsDepth() throws Exception {
		ExtendedXMLStreamReader in = reader("<a><b/>t<c><d/></c></a>");
		List<Integer> depths = new ArrayList<Integer>();
		depths.add(in.getDepth());
		while (in.hasNext() && in.next() != ExtendedXMLStreamReader.END_DOCUMENT) {
			depths.add(in.getDepth());
		}
		// On a start tag, depth counts the newly opened element; on an end tag, it counts what
		// remains open. Traced: a 1, b 2, end b 1, text t 1, c 2, d 3, end d 2, end c 1, end a 0.
		assertEquals("[1, 2, 1, 1, 2, 3, 2, 1, 0]", depths.toString());
		in = reader("<a> <b> <!-- c --> <c/> </b> </a>");
		// nextTag skips whitespace and the comment, landing on b and then on c at depth 3.
		in.nextTag();
		in.nextTag();
		assertEquals(3, in.getDepth());
	}

	@Test
	public void namedChildrenComeBeforeWildcards() throws Exception {
		DynamicParser parser = new DynamicParser(Parameter.class);
		parser.addAttributeParser("id", "name", true);
		parser.addPropertyParser(new TextElementParser(), "values");
		parser.addPropertyParser(new TextElementParser(new TextParser() {
			@Override
			protected Object parse(String text) {
				return text.toUpperCase();
			}
		}), "values").localPart("v");
		// Gives x [b, A, c]. Only the direct v child goes to the named parser, which upper-cases
		// it. Both w children, including the one wrapping a v, go to the parser with no local part
		// and yield their text.
		Parameter result = parse(parser, "<p id='x'><w>b</w><v>a</v><w><v>c</v></w></p>");
		assertEquals("x [b, A, c]", result.getName() + " " + result.getValues());
	}

	@Test
	public void skipsUnclaimedAndUnreadElements() throws Exception {
		DynamicParser parser = new DynamicParser(Parameter.class);
		parser.addTextParser("values").localPart("v");
		parser.addPropertyParser(new StaxParser() {
			@Override
			public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) {
				return "k";
			}
		}, "values").localPart("k");
		// Gives [k, y]. The unclaimed u is skipped along with the v nested in it. The parser for k
		// returns without reading, yet the k inside it is not read. The stray text x is ignored.
		Parameter result = parse(parser, "<p><u><v>z</v></u><k><v>i</v></k>x<v>y</v></p>");
		assertEquals("[k, y]", result.getValues().toString());
	}

	@Test
	public void switchFormatterTakesFirstPassingCase() {
		SwitchFormatter formatter = new SwitchFormatter();
		// Cases are tried in order. 1.0.0 passes the first test, while 1.1 passes only the second.
		// 2.0 passes neither, so marshal throws MarshalException.
		formatter.addCase((ctx, input, output) -> input.toString().startsWith("1.0"), (ctx, input, output) -> "old");
		formatter.addCase((ctx, input, output) -> input.toString().startsWith("1."), (ctx, input, output) -> "new");
		assertEquals("old new", formatter.marshal(null, "1.0.0", null) + " " + formatter.marshal(null, "1.1", null));
		try {
			formatter.marshal(null, "2.0", null);
			fail();
		} catch (MarshalException expected) {
		}
	}

}
