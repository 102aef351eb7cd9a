/*
 * Resolves qualified names, or paths of them, for one mapped class into Hibernate property names,
 * which fill a caller's alias map, and into Java types.
 */
package com.ixvirix.cx.hbm;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public interface HibernatePathMapper {
	Class<?> getHibernateType(List<QName> path);
	Class<?> getHibernateType(QName name);
	Class<?> getHibernateType(String fieldName);
	Class<?> getHibernateType();
	String getHibernateName(Map<String, String> aliases, List<QName> path);
	String getHibernateName(Map<String, String> aliases, QName name);
}
