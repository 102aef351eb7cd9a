/*
 * Translates XML qualified names, and paths made of them, into Hibernate property names and Java
 * types for one mapped class, using ClassMetadata from a SessionFactory. Both constructors read
 * the metadata and then build qnameMapping through processProperties. A persistent property or the
 * identifier is mapped only when a matching Java field exists, under its plain name and, if
 * annotated, its QualifiedName. Multi-step paths follow the association or collection element type
 * into a new mapper for the target entity. The step names are joined with dots, and each traversed
 * property is recorded in the caller's alias map.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.functor.filter.FilterConstants;
import com.ixvirix.xmf2.annotations.QualifiedName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.hibernate.EntityMode;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metadata.CollectionMetadata;
import org.hibernate.type.CollectionType;
import org.hibernate.type.Type;

public class HibernateMetadataPathMapper implements HibernatePathMapper {
	private ClassMetadata metadata;
	private Class<?> mappedClass;
	private Map<QName,String> qnameMapping=new HashMap<QName,String>();
	private String identifierName;
	private SessionFactory sessionFactory;

	public HibernateMetadataPathMapper(SessionFactory sessionFactory, String className) {
		this.sessionFactory=sessionFactory;
		// className must name a mapped entity, because the metadata is used straight away.
		this.metadata=sessionFactory.getClassMetadata(className);
		mappedClass=metadata.getMappedClass(EntityMode.POJO);
		identifierName=metadata.getIdentifierPropertyName();
		processProperties();
	}
	
	public HibernateMetadataPathMapper(SessionFactory sessionFactory, ClassMetadata metadata) {
		super();
		this.sessionFactory=sessionFactory;
		this.metadata = metadata;
		mappedClass=metadata.getMappedClass(EntityMode.POJO);
		identifierName=metadata.getIdentifierPropertyName();
		processProperties();
	}
	
	/**
	 * A one-step path resolves directly. A two-step path maps the first step to a property and
	 * unwraps a collection to its element type. If that type is an entity, it records the alias
	 * and resolves the second step with that entity's mapper, for example [parcel, area] giving
	 * "parcel.area" and aliases {parcel: parcel}. The result is null when the first step is
	 * unmapped or the target is not an entity.
	 */
	public String getHibernateName(Map<String,String> aliases, List<QName> path) {
		String result = null;
		if ( path.size()==1 ) {
			result=getHibernateName(aliases,path.get(0));
		}
		else if (path.size()==2) {
			String name=qnameMapping.get(path.get(0));
			if ( name!=null) {
				
				Type type=this.metadata.getPropertyType(name);
				if ( type instanceof CollectionType ) {
					CollectionType ct=(CollectionType) type;
					CollectionMetadata cmd=sessionFactory.getCollectionMetadata(ct.getRole());
					type=cmd.getElementType();
				}
				ClassMetadata metadata=sessionFactory.getClassMetadata(type.getName());
				
				if ( metadata != null) {
					aliases.put(name, name);
					HibernatePathMapper otherMapper=new HibernateMetadataPathMapper(sessionFactory,metadata);
					String propertyName = otherMapper.getHibernateName(aliases,path.get(1));
					result=name+"."+propertyName;
				}
			}
		}
		else if (!path.isEmpty() && qnameMapping.get(path.get(0))!=null) {
			String name=qnameMapping.get(path.get(0));
			Type type=this.metadata.getPropertyType(name);
			if ( type instanceof CollectionType ) {
				CollectionType ct=(CollectionType) type;
				CollectionMetadata cmd=sessionFactory.getCollectionMetadata(ct.getRole());
				type=cmd.getElementType();
			}
			ClassMetadata metadata=sessionFactory.getClassMetadata(type.getName());
			
			if ( metadata != null) {
				aliases.put(name, name);
				HibernatePathMapper otherMapper=new HibernateMetadataPathMapper(sessionFactory,metadata);
				// Drops the first step, which this mapper has already resolved.
				List<QName> subPath=new ArrayList<QName>(path.size() - 1);
				for( int i=1; i<path.size(); i++) {
					subPath.add(path.get(i));
				}
				String propertyName = otherMapper.getHibernateName(aliases,subPath);
				result=name+"."+propertyName;
				
				/* update aliases */
				for (String alias : aliases.keySet()) {
					if (alias.equalsIgnoreCase(name)) { continue; }
					aliases.put(alias, name+"."+aliases.get(alias));
				}
			}
		}
	
		return result;
	}

	public String getHibernateName(Map<String,String> aliases, QName name) {
		String result=null;
		
		// The two filter constants for object and feature ids always resolve to the identifier
		// property; other names resolve to null when unmapped.
		if ( FilterConstants.GML_OBJECT_ID.equals(name) || FilterConstants.FEATURE_ID.equals(name) ) {
			result=identifierName;
		}
		else {
			result=qnameMapping.get(name);
		}
		return result;
	}

	protected void processProperties() {
		String[] names = metadata.getPropertyNames();
		for (String name : names) {
			processProperty(name);
		}
		
		// The identifier is not among getPropertyNames, so it is mapped separately.
		processProperty(identifierName);
	}
	/**
	 * A property without a Java field on the class or its superclasses gets no mapping, so lookups
	 * for it return null. An annotated field is reachable both by its qualified name and by its
	 * plain name.
	 */
	protected void processProperty(String name) {
		Field field=getField(name);
		
		if ( field!=null && field.isAnnotationPresent(QualifiedName.class)) {
			QualifiedName qualifiedName=field.getAnnotation(QualifiedName.class);
			QName qname=new QName(qualifiedName.namespaceURI(), qualifiedName.localPart(), qualifiedName.prefix());
			qnameMapping.put(qname, name);
			qnameMapping.put(new QName(name), name);
		}
		else if ( field!=null ) {
			qnameMapping.put(new QName(name), name);
		}
	}
	protected Field getField(String fieldName) {
		Field result=null;
		
		// Walks up the superclass chain until the field is found, so a subclass field hides a
		// superclass field with the same name.
		for (Class<?> type=mappedClass; result==null && type!=null; type=type.getSuperclass()) {
			try {
				result=type.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {}
		}
		
		return result;
	}
	/**
	 * Resolves only one-step paths; any other length returns null.
	 */
	public Class<?> getHibernateType(List<QName> path) {
		Class<?> result=null;
		if ( path.size()==1 ) {
			result=getHibernateType(path.get(0));
		}
		return result;
	}
	
	public Class<?> getHibernateType() {
		return mappedClass;
	}
	public Class<?> getHibernateType(QName name) {
		Class<?> result=null;

		// Id names yield the mapped class itself, not the identifier's type.
		if ( FilterConstants.GML_OBJECT_ID.equals(name) || FilterConstants.FEATURE_ID.equals(name) ) {
			result=mappedClass;
		}
		else {
			String fieldName=qnameMapping.get(name);
			Type type=fieldName==null ? null : metadata.getPropertyType(fieldName);
			// A collection property reports its element class rather than the collection class.
			if ( type instanceof CollectionType ) {
				CollectionType ct=(CollectionType) type;
				CollectionMetadata cmd=sessionFactory.getCollectionMetadata(ct.getRole());
				type=cmd.getElementType();
			}
			
			if ( type!=null) {
				result=type.getReturnedClass();
			}
		}
		
		return result;
	}

	
	/**
	 * Takes a raw Hibernate property name and bypasses qnameMapping.
	 */
	public Class<?> getHibernateType(String fieldName) {
		Class<?> result=null;
		Type type=metadata.getPropertyType(fieldName);
		if ( type instanceof CollectionType ) {
			CollectionType ct=(CollectionType) type;
			CollectionMetadata cmd=sessionFactory.getCollectionMetadata(ct.getRole());
			type=cmd.getElementType();
		}
		
		if ( type!=null) {
			result=type.getReturnedClass();
		}
		
		return result;
	}


	
}
