/*
 * Runs searches and counts as Hibernate Criteria queries over the DAO's persistent class, and
 * creates, reads, updates and deletes single entities. For each query it builds a path mapper from
 * the session factory's mapping metadata for that class, and turns the query's filter into a
 * criterion plus collected aliases. It then asks getExtraRestriction for any further restriction
 * and hands all of these to the DAO. The entity manager is injected by the container and its
 * delegate must be a Hibernate Session, and setDAO must be called before use.
 */
package com.ixvirix.cx.hbm.service;

import com.ixvirix.cx.hbm.HibernateMetadataPathMapper;
import com.ixvirix.cx.hbm.HibernatePathMapper;
import com.ixvirix.cx.hbm.dao.GenericDao;
import com.ixvirix.cx.hbm.search.ExpressionToCriterionMarshaller;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.search.SimpleResults;
import com.ixvirix.cx.service.GenericService;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;

public abstract class GenericHibernateService<T, ID extends Serializable> implements GenericService<T> {

    private GenericDao<T, ID> dao;
    
    /**
     * Container-injected; count and search use it to reach the Hibernate Session and its
     * SessionFactory.
     */
    @PersistenceContext
    private EntityManager entityManager;
    
    @SuppressWarnings("unchecked")
    protected abstract T adapt(Object value);

    protected abstract void copyValues(Object value, T entity);

    
    /**
     * Builds the same criterion and extra restriction as search but runs only the DAO's count, so
     * no entities are loaded.
     */
    public int count(Query query) {
        
        String className = dao.getPersistentClass().getName();

        // Create hibernate PathMapper
        Session session = (Session) entityManager.getDelegate();
        SessionFactory sessionFactory = session.getSessionFactory();
        HibernatePathMapper mapper = new HibernateMetadataPathMapper(sessionFactory, className);
        ExpressionToCriterionMarshaller m = new ExpressionToCriterionMarshaller(mapper, query.getFilter());

        Criterion c = m.getCriterion();

        // Call the DAO to do the actual work
        Map<String, String> aliases = m.getAliases();
        // Receives the filter's aliases, so a subclass restriction can be built against the same
        // alias names.
        Criterion extraRestriction = getExtraRestriction(aliases);
        int count = dao.countByCriteria(aliases, c, extraRestriction);
        return count;
    }

    /**
     * Returns the removed entity, or returns null and deletes nothing when the parsed id matches
     * no entity.
     */
    public T deleteResource(String key) {
        ID id = parseId(key);
        T entity = getDAO().findById(id);
        if(entity != null) {
            getDAO().makeTransient(entity);
        }
        return entity;
    }

    public GenericDao<T, ID> getDAO() {
        return this.dao;
    }

    /**
     * Hook for subclasses to add a restriction to every query. None by default.
     */
    protected Criterion getExtraRestriction(Map<String, String> aliases) {
        return null;
    }
    
    public T getResource(String id) {
        T result = getDAO().findById(parseId(id));
        return result;
    }

    protected abstract ID parseId(String key);

    @SuppressWarnings("unchecked")
    public T postResource(Object value) {
        T t = adapt(value);
        getDAO().makePersistent(t);
        return t;
    }

    /**
     * Persists only an entity already found by id; an unknown id yields null rather than a new
     * entity.
     */
    public T putResource(String key, Object value) {
        ID id = parseId(key);
        T entity = getDAO().findById(id);
        if(entity != null) {
            copyValues(value, entity);
            getDAO().makePersistent(entity);
        }
        return entity;
    }

	public Results<T> search(Query query) {
		return search(query, getDAO(), entityManager);
	}

    /**
     * Takes its DAO and entity manager as arguments, so a subclass can search with ones other than
     * the injected pair.
     */
    protected Results<T> search(Query query, GenericDao<T, ID> dao, EntityManager entityManager) {
        
        String className = dao.getPersistentClass().getName();

        // Create hibernate PathMapper
        Session session = (Session) entityManager.getDelegate();
        SessionFactory sessionFactory = session.getSessionFactory();
        HibernatePathMapper mapper = new HibernateMetadataPathMapper(sessionFactory, className);
        ExpressionToCriterionMarshaller m = new ExpressionToCriterionMarshaller(mapper, query.getFilter());

        Criterion c = m.getCriterion();
        List<Order> sort = m.getSort(query.getSort());

        // Call the DAO to do the actual work
        Map<String, String> aliases = m.getAliases();
        Criterion extraRestriction = getExtraRestriction(aliases);
        // The count and the page are two separate DAO queries with the same aliases and
        // restrictions, so the reported total ignores first result and max results.
        int count = dao.countByCriteria(aliases, c, extraRestriction);
        List<T> hits = dao.findByCriteria(query.getFirstResult(), query.getMaxResults(), sort, 
        		aliases, c, extraRestriction);
        return (Results<T>) new SimpleResults(query, hits, count);
    }

    public void setDAO(GenericDao<T, ID> dao) {
        this.dao = dao;
    }

}
