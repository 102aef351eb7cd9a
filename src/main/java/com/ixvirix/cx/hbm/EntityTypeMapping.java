/*
 * Builds a HibernateEntityType for each mapped entity and indexes them by mapped Java class. The
 * types come either from an Ejb3Configuration's class mappings or from a SessionFactory's class
 * metadata. Registration fills the list first and buildLookupMap then reads it, so both
 * constructors must call them in that order. findType tries the exact class and then only its
 * direct superclass.
 */
package com.ixvirix.cx.hbm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.metadata.ClassMetadata;

public class EntityTypeMapping 
{
	private Map<Class<?>,HibernateEntityType> lookupMap = new HashMap<Class<?>,HibernateEntityType>();
	private List<HibernateEntityType> types = new ArrayList<HibernateEntityType>();
	
	public EntityTypeMapping(Ejb3Configuration cfg)
	{
		registerTypes(cfg);
		buildLookupMap();
	}
	
	public EntityTypeMapping(SessionFactory sessionFactory)
	{
		registerTypes(sessionFactory);
		buildLookupMap();
	}
	
	/**
	 * A runtime subclass one level below a mapped class, such as a proxy of Road, resolves to
	 * Road's type; a class two levels below gets null.
	 */
	public HibernateEntityType findType(Class<?> mappedClass)
	{
		HibernateEntityType result = lookupMap.get(mappedClass);
		if(result == null)
		{
			Class<?> c = mappedClass.getSuperclass();
			if(c != null)
				result = lookupMap.get(c);
		}
		return result;
	}
	
	public Collection<HibernateEntityType> getTypes() 
	{
		// The internal list itself is returned, so a caller's changes alter this mapping, though
		// not the lookup map.
		return types;
	}
	
	protected void registerTypes(Ejb3Configuration cfg)
	{
		Iterator i = cfg.getClassMappings();
		while(i.hasNext())
		{
			PersistentClass pClass = (PersistentClass)i.next();
			HibernateEntityType entityType = new HibernateEntityType(pClass);
			types.add(entityType);
		}
	}
	
	protected void registerTypes(SessionFactory sessionFactory)
	{
		Map<String,ClassMetadata> metadata = sessionFactory.getAllClassMetadata();
		for(ClassMetadata cm : metadata.values())
		{
			HibernateEntityType entityType = new HibernateEntityType(cm);
			types.add(entityType);
		}
	}
	
	protected void buildLookupMap()
	{
		for(HibernateEntityType type : types)
		{
			Class<?> mappedClass = type.getMappedClass();
			// If two types share a mapped class, the later one in the list wins.
			lookupMap.put(mappedClass,type);
		}
	}
}
