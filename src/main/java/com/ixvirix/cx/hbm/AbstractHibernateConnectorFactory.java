/*
 * Routes connection requests whose provider is "hbm" to a workspace, collection or entity
 * connector, with the workspace supplied by the subclass. A collection is looked up in that
 * workspace by the qualified "typeName" parameter, and an entity is then fetched from that
 * collection by the "id" parameter, so each deeper level resolves the levels above it first. An
 * unknown component type, a missing workspace or a missing collection yields null.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.ConnectionSpec;
import com.ixvirix.cx.Connector;
import com.ixvirix.cx.ConnectorFactory;
import com.ixvirix.cx.ConnectorSession;
import com.ixvirix.util.Coerce;

import javax.xml.namespace.QName;

public abstract class AbstractHibernateConnectorFactory implements ConnectorFactory
{
	public boolean accepts(ConnectionSpec spec) 
	{
		// The match is case-sensitive, so "HBM" is rejected, and a null provider throws
		// NullPointerException.
		boolean result = spec.getProvider().equals("hbm");
		return result;
	}

	protected HibernateCollection getCollection(ConnectorSession session, ConnectionSpec spec) 
	{
		HibernateCollection result = null;
		HibernateWorkspace ws = getWorkspace(session,spec);
		if(ws != null)
			result = ws.getCollection(getQualifiedTypeName(spec));
		return result;
	}

	public Connector getConnector(
		ConnectorSession session,
		ConnectionSpec spec) 
	{
		Connector result = null;
		if(accepts(spec))
		{
			String type = spec.getComponentType();
			if("workspace".equals(type))
				result = getWorkspace(session,spec);
			else if("collection".equals(type))
				result = getCollection(session,spec);
			else if("entity".equals(type))
				result = getEntity(session,spec);
		}
		return result;
	}

	protected HibernateEntity getEntity(ConnectorSession session, ConnectionSpec spec) 
	{
		HibernateEntity result = null;
		HibernateWorkspace ws = getWorkspace(session,spec);
		if(ws != null)
		{
			HibernateCollection col = getCollection(session, spec);
			if(col != null)
			{
				// The id is passed on as a string, whatever type the parameter held.
				String id = Coerce.toString(spec.getParameters().get("id"));
				result = col.getById(id);
			}
		}
		return result;
	}

	protected QName getQualifiedTypeName(ConnectionSpec spec) 
	{
		String typeName = Coerce.toString(spec.getParameters().get("typeName"));
		// A name starting with "{" is parsed in {namespace}local form, so "{urn:x}Road" has
		// namespace "urn:x" and local part "Road"; any other string becomes a local part with no
		// namespace.
		QName name = typeName.startsWith("{") ? 
					QName.valueOf(typeName) : 
					new QName(typeName);
		return name;
	}

	protected abstract HibernateWorkspace getWorkspace(ConnectorSession session,ConnectionSpec spec);
}
