/*
 * Exposes one Hibernate-mapped entity type of a workspace as a collection, wrapping each
 * persistent object in a HibernateEntity built by the entity type with this connector's context.
 * Inserts and deletes go straight to the workspace's Session under the entity name, and lookups
 * build Criteria on that same session. findByProperty and iterator both build a Query and go
 * through search, which hands this collection to a CriteriaQueryProcessor. getHibernateName and
 * getWorkspaceConstraint turn attribute paths and the virtual workspace into Hibernate property
 * names plus the alias map that findByCriteria turns into joins.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.AttributeType;
import com.ixvirix.cx.Collection;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.hbm.dao.GenericDao;
import com.ixvirix.cx.hbm.dao.impl.GenericHibernateDao;
import com.ixvirix.cx.hbm.search.CriteriaQueryProcessor;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.QueryProcessor;
import com.ixvirix.cx.search.Results;
import com.ixvirix.functor.Expression;
import com.ixvirix.functor.filter.FilterExpressionBuilder;
import com.ixvirix.util.Coerce;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityNotFoundException;
import javax.xml.namespace.QName;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HibernateCollection extends HibernateConnector implements Collection {
	private QName name;
	private String entityName;
	private HibernateEntityType entityType;
	private HibernateWorkspace workspace;
	
	public HibernateCollection(HibernateWorkspace workspace, HibernateEntityType entityType){
		this.workspace = workspace;
		this.entityType = entityType;
		this.entityName = entityType.getEntityName(); 
		this.name = entityType.getName();
	}

	@Override
	public void close() {
	}

	@SuppressWarnings("unchecked")
	protected HibernateEntity convertToHibernateEntity(Entity entity){
		HibernateEntity result = null;
		if(entity instanceof HibernateEntity){
			result = (HibernateEntity)entity;
		} else {
			result = createEntityInstance();
			HibernateAttributeType[] attributeTypes = entityType.getAttributeTypes();
			int count = attributeTypes.length;
			for(int i = 0; i < count; i++){
				AttributeType att = attributeTypes[i];
				Object value = entity.getValue(att.getName());
				result.setValue(att.getName(), value);
			}
		}
		return result;
	}
	
	@Override
	public HibernateEntity createEntityInstance() {
		HibernateEntity result = createEntityInstance(null);
		return result;
	}

	@Override
	public HibernateEntity createEntityInstance(Object delegate) {
		HibernateEntity result = entityType.createNewEntity(getConnectorContext(), delegate);
		result.setConnectorContext(getConnectorContext());
		return result;
	}

	/**
	 * The count returned is 1 on every call, whatever the session did.
	 */
	public int delete(Entity entry) {
		Session session = workspace.getSession();
		session.delete(entityName, entry.getDelegate());
		return 1;
	}

	@SuppressWarnings("unchecked")
	protected List<Object> findByCriteria(Criterion... criterion) {
		Criteria crit = workspace.getSession().createCriteria(entityName);
		for (Criterion c : criterion) {
			if (c != null) {
				crit.add(c);
			}
		}
		return crit.list();
	}

	/**
	 * Aliases map alias to association path, each becoming createAlias(path, alias) before
	 * criteria and orders are added, so those can use the alias names. A negative maxResults
	 * leaves the list unbounded; firstResult is always applied, so 0 starts at the first row.
	 */
	public List<Object> findByCriteria(int firstResult, int maxResults,
			Map<String, String> aliases, List<Order> sort, Criterion... criterion) {
		Criteria crit = workspace.getSession().createCriteria(entityName);
			crit.setFirstResult(firstResult);
			if (maxResults >=0) {
				crit.setMaxResults(maxResults);
			}
			for(String alias: aliases.keySet()){
				crit.createAlias(aliases.get(alias), alias);
			}
			for (Criterion c : criterion) {
				if (c != null) {
						crit.add(c);
				}
			}
			for (Order order: sort) {
				crit.addOrder(order);
			}
			return crit.list();
	}
	
	public Results<Entity> findByProperty(QName property, Object value) {
		Query query = new Query();
		FilterExpressionBuilder builder = new FilterExpressionBuilder();
		builder.addPropertyEqualsNode(property, value);
		Expression filter = builder.getExpression();
		query.setFilter(filter);
		return search(query);
	}

	@SuppressWarnings("unchecked")
	@Override
	public HibernateEntity getById(String id) {
		HibernateEntity result = null;
		try {
			HibernateAttributeType type = (HibernateAttributeType) getEntityType()
					.getIdentifierAttributeType();
			String idName = type.getHibernateName();
			Criterion crit = Restrictions.eq(idName, Coerce.toInteger(id));
			List<Object> matches = findByCriteria(crit);
			if (matches.size() == 1) {
				result = createEntityInstance(matches.get(0));
			}
			// Reading the id stays inside the try, so an EntityNotFoundException raised there also
			// ends in null.
			if (result != null) {
				result.getId(); // Make sure the entity has been pulled into
								// memory.
			}
		} catch (javax.persistence.EntityNotFoundException e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * An id without a single match adds null, so the list keeps one entry per id in the given
	 * order.
	 */
	public List<Entity> getById(String... ids){
		List<Entity> results = new ArrayList<Entity>(); 
		for(String id: ids){
			Entity e = this.getById(id); 
			results.add(e);
		}
		return results;
	}

	public <T, ID extends Serializable> GenericDao<T, ID> getDao(Class<T> tclass, Class<ID> idClass) {
		@SuppressWarnings("unchecked")
		GenericDao<T, ID> result = new GenericHibernateDao(tclass, getWorkspace().getEntityManager());
		return result;
	}

	public String getEntityName() {
		return entityName;
	}

	@Override
	public HibernateEntityType getEntityType() {
		return entityType;
	}
	
	/**
	 * Turns an attribute path into a Criteria property name, adding each association crossed to
	 * aliases as alias -> path. One step gives the mapped name; two steps such as [owner, name]
	 * register owner -> owner and give "owner.name", using the mapped Hibernate names. An empty
	 * path gives null.
	 */
	public String getHibernateName(Map<String, String> aliases, List<QName> path){
		String result = null;
		if (path.size() == 1){
			HibernateAttributeType type = entityType.getAttributeType(path.get(0)); 
			result = type.getHibernateName();
		} else if (path.size() == 2){
			HibernateAttributeType type = entityType.getAttributeType(path.get(0)); 
			QName typeName = type.getName();
			String alias = type.getHibernateName();
			aliases.put(alias, alias);
			HibernateCollection relatedCollection = this.getRelatedCollection(typeName);
			HibernateAttributeType relatedType = relatedCollection.getEntityType().getAttributeType(path.get(1));
			String relatedName = relatedType.getHibernateName();
			result = alias + "." + relatedName;
		} else if (!path.isEmpty()){
			HibernateAttributeType type = entityType.getAttributeType(path.get(0)); 
			QName typeName = type.getName();
			String alias = type.getHibernateName();
			aliases.put(alias, alias);
			HibernateCollection relatedCollection = this.getRelatedCollection(typeName);
			HibernateAttributeType relatedType = relatedCollection.getEntityType().getAttributeType(path.get(1));
			String relatedName = relatedType.getHibernateName();
			result = alias + "." + relatedName;
			List<QName> subPath = new ArrayList<QName>(path.size() - 1); 
			for(int i = 1; i < path.size(); i++){
				subPath.add(path.get(i));
			}
			String propertyName = relatedCollection.getHibernateName(aliases, subPath);
			result = alias + "." + propertyName;
			// Every alias other than this level's own, compared ignoring case, gets its path
			// prefixed with this alias, so b -> b becomes b -> a.b and the join starts from a.
			for(String al: aliases.keySet()){
				if (!al.equalsIgnoreCase(alias)){
					aliases.put(al, alias + "." + aliases.get(al));
				}
			}
		}
		return result;
	}

	public QName getName(){
		return name;
	}
	
	/**
	 * Null when the attribute is not an association; otherwise the workspace finds the collection
	 * for the related entity name.
	 */
	public HibernateCollection getRelatedCollection(QName attribute){
		HibernateCollection result = null;
		HibernateAttributeType type = entityType.getAttributeType(attribute);
		if (type.isEntityType()){
			result = workspace.getCollectionByEntityName(type.getRelatedEntityName());
		} 
		return result;
	}

	public HibernateWorkspace getWorkspace() {
		return workspace;
	}

	/**
	 * Null unless the type has a workspace attribute and the workspace is virtual. The join reuses
	 * an alias already mapped to that attribute's Hibernate name, else "workspace", and is put in
	 * aliases so the caller creates it; e.g. workspace id "7" gives workspace.id = 7.
	 */
	public Criterion getWorkspaceConstraint(Map<String, String> aliases) {
		Criterion result = null; 
		QName name = entityType.getWorkspaceAttribute();
		if (name != null){
			HibernateAttributeType attType = entityType.getAttributeType(name);
			String hname = attType.getHibernateName();
			String alias = "workspace";
			// Reuse an existing alias for the workspace property if one is registered.
			for(Map.Entry<String, String> entry: aliases.entrySet()){
				if (entry.getValue().equals(hname)){
					alias = entry.getKey();
					break;
				}
			}
			if (workspace.isVirtual() && name != null) {
				aliases.put(alias, hname);
				result = Restrictions.eq(alias + ".id", Coerce.toInteger(workspace.getId()));
			}
			return result;
		} else {
			return result;
		}
	}

	public Object insert(Entity entity) {
		HibernateEntity newEntity = convertToHibernateEntity(entity);
		Session session = workspace.getSession();
		// In a virtual workspace new rows get the workspace entity's delegate in the workspace
		// attribute; without a workspace entity the row is saved unstamped.
		if (workspace.isVirtual()){
			Entity workspaceEntity = workspace.getWorkspaceEntity();
			if (workspaceEntity != null){
				newEntity.setValue(entityType.getWorkspaceAttribute(), workspaceEntity.getDelegate());
			}
		}
		Object id = session.save(entityName, newEntity.getDelegate());
		return Coerce.toString(id);
	}

	public Iterator<Entity> iterator() {
		Results<Entity> results = search(new Query());
		return results.iterator();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Results<Entity> search(Query query) {
		QueryProcessor processor = new CriteriaQueryProcessor();
		Results<Entity> results = processor.search(this, query, new QName[0]);
		return results;
	}

	/**
	 * Copies every attribute but the identifier from newValues, found by reference comparison, so
	 * attributes newValues lacks get whatever its getValue returns; the changed HibernateEntity is
	 * returned without a session call here.
	 */
	public Object update(String id, Entity newValues) {
		HibernateEntity entity = getById(id);
		AttributeType idAtt = entityType.getIdentifierAttributeType();
		HibernateAttributeType[] attributeTypes = entityType.getAttributeTypes();
		int count = attributeTypes.length;
		for(int i = 0; i < count; i++){
			AttributeType att = attributeTypes[i];
			if (att != idAtt){
				Object value = newValues.getValue(att.getName());
				entity.setValue(att.getName(), value);
			}
		}
		return entity;
	}

}
