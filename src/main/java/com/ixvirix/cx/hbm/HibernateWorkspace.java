/*
 * Exposes each entity type of an EntityTypeMapping as a Hibernate-backed collection, indexed by
 * QName in mapping order and by entity name. Setting the connector context before
 * registerCollections lets every collection copy it. Sessions and the session factory come from
 * the delegate of the context's EntityManager. A workspace is virtual when its id is non-empty and
 * the Workspace-annotated type's collection holds an entity with that id. virtualize builds such a
 * view, and searches go through a CriteriaQueryProcessor.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.Collection;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.Workspace;
import com.ixvirix.cx.hbm.search.CriteriaQueryProcessor;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.QueryProcessor;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.search.Searchable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class HibernateWorkspace extends HibernateConnector implements Workspace, Searchable<Entity> {
	/**
	 * Keeps mapping order, which fixes the order of getCollections and of the default search.
	 */
	private Map<QName, HibernateCollection> collections=new LinkedHashMap<QName,HibernateCollection>();
	/**
	 * A later type with the same entity name replaces the earlier entry.
	 */
	private Map<String, Collection> collectionsByEntityName=new HashMap<String, Collection>();
	private String id;
	private EntityTypeMapping mapping;

	
	public HibernateWorkspace(HibernateConnectorContext ctx, EntityTypeMapping mapping, String id) {
		super();
		// This has to come before registerCollections, which hands this context to each
		// collection.
		setConnectorContext(ctx);
		this.mapping=mapping;
		registerCollections(mapping);
		this.id=id;
	}

	public void close() {
	}

	public HibernateCollection getCollection(QName name) {
		return collections.get(name);
	}
	
	public HibernateCollection getCollectionByEntityName(String entityName) {
		return (HibernateCollection) collectionsByEntityName.get(entityName);
	}
	
	public HibernateCollection getCollectionByMappedClass(Class<?> mappedClass) {
		HibernateEntityType type=mapping.findType(mappedClass);
		HibernateCollection collection = null;
		if ( type!=null ){
			collection = getCollectionByEntityName(type.getEntityName());
		}
		return collection;
	}

	public List<Collection> getCollections() {
		List<Collection> results=new ArrayList<Collection>();
		results.addAll(collections.values());
		return results;
	}
	
	public EntityManager getEntityManager() {
		return getConnectorContext().getEntityManager();
	}
	
	public SessionFactory getSessionFactory() {
		// Relies on the EntityManager's delegate being a Hibernate Session, as the cast requires.
		return ((Session) getConnectorContext().getEntityManager().getDelegate()).getSessionFactory();
	}

	public String getId() {
		return id;
	}
	
	public Session getSession() {
		EntityManager mgr = getEntityManager();
		Session result=(Session) mgr.getDelegate();
		return result;
	}
	
	/**
	 * Scans every collection, so if several types are Workspace-annotated the last one in mapping
	 * order wins; returns null when none is.
	 */
	protected HibernateCollection getWorkspaceCollection() {
		HibernateCollection result=null;
		
		for (HibernateCollection c : collections.values()) {
			HibernateEntityType type=c.getEntityType();
			if ( type.isWorkspace()) {
				result=getCollection(type.getName());
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null unless the workspace is virtual; isVirtual has already confirmed that the
	 * workspace collection exists.
	 */
	public Entity getWorkspaceEntity() {
		Entity result=null;
		if ( isVirtual() ) {
			HibernateCollection c=getWorkspaceCollection();
			result=c.getById(id);
		}
		return result;
	}
	
	/**
	 * For example, id "42" with a Workspace type whose collection holds entity 42 gives true,
	 * while an empty id or a missing entity gives false. Each call looks the entity up again.
	 */
	public boolean isVirtual() {
		boolean result=false;
		if ( StringUtils.isNotEmpty(id) ) {
			HibernateCollection c = getWorkspaceCollection();
			if (c!=null ) {
				HibernateEntityType type = c.getEntityType();
				if ( type.isWorkspace()) {
					Collection wsCollection = getCollection(type.getName());
					Object wsObject = wsCollection.getById(id);
					result= wsObject!=null;
				}
			}
		}

		return result;
	}

	protected void registerCollections(EntityTypeMapping mapping) {
		for (HibernateEntityType entityType : mapping.getTypes()) {
			HibernateCollection collection=new HibernateCollection(this,entityType);
			collection.setConnectorContext(getConnectorContext());
			collections.put(collection.getName(), collection);
			collectionsByEntityName.put(collection.getEntityName(), collection);
		}
	}

	/**
	 * Searches every registered collection unless the query names particular collections.
	 */
	public Results<Entity> search(Query query) {
		int ncols=collections.size();
		QName[] collectionNames=collections.keySet().toArray(new QName[ncols]);
		
		if (!query.getCollections().isEmpty()) {
			collectionNames=query.getCollections().toArray(new QName[query.getCollections().size()]);
		}
		
		Results<Entity> results=search(query, collectionNames);
		return results;
	}	

	public Results<Entity> search(Query query, QName... names) {
		QueryProcessor processor=new CriteriaQueryProcessor();
		Results<Entity> results=processor.search(this,query,names);
		return results;		
	}
	
	/**
	 * The new workspace shares this context and mapping but registers its own collections.
	 */
	public HibernateWorkspace virtualize(String id) {
		HibernateWorkspace result=new HibernateWorkspace(getConnectorContext(), mapping, id);
		return result;
	}
}
