package com.ixvirix.functor.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * A path of attribute names, such as {@code a/b} or {@code p:a/p:b}.
 */
public class PropertyName {

	private List<QName> parsedPath;

	public PropertyName(QName name) {
		parsedPath = Collections.singletonList(name);
	}

	/**
	 * @param path
	 *            steps separated by {@code /}: {@code prefix:local} resolved
	 *            with the namespaces, {@code {uri}local} or {@code local} (no
	 *            namespace)
	 */
	public PropertyName(String path, NamespaceContext namespaces) {
		List<QName> result = new ArrayList<QName>();
		// Splits only on slashes outside braces, so a {uri}local step whose uri holds slashes
		// stays one step.
		for (String step : path.split("/(?![^{]*})")) {
			// Drops a leading @ and a trailing [...] predicate, so @a[1] reads as a.
			step = step.replaceAll("^@|\\[.*\\]$", "").trim();
			// Empty and . steps are skipped, so /a//b gives a then b, and ./a gives a.
			if (step.isEmpty() || step.equals(".")) {
				continue;
			}
			int colon = step.indexOf(':');
			if (step.startsWith("{")) {
				result.add(QName.valueOf(step));
			} else if (colon > 0) {
				String prefix = step.substring(0, colon);
				// Without a NamespaceContext the prefix is kept but the namespace is empty.
				String uri = namespaces == null ? XMLConstants.NULL_NS_URI : namespaces.getNamespaceURI(prefix);
				result.add(new QName(uri, step.substring(colon + 1), prefix));
			} else {
				result.add(new QName(step));
			}
		}
		parsedPath = Collections.unmodifiableList(result);
	}

	public List<QName> getParsedPath() {
		return parsedPath;
	}

}
