/*
 * Runs full-text searches over the DAO's persistent class using Hibernate Search, and creates,
 * reads, updates and deletes single entities through that DAO. A query's filter expression is
 * marshalled into a Lucene query through a marshal context that holds the type system. The query's
 * first sort field is mapped to a Lucene sort using the same type system. Paging is applied before
 * the unpaged total and the page of entities are fetched. Subclasses supply key parsing and the
 * conversion of incoming values to entities, and setDAO must be called before any method that uses
 * the DAO.
 */
package com.ixvirix.cx.hbm.service;

import com.ixvirix.cx.hbm.dao.GenericDao;
import com.ixvirix.cx.hbm.dao.impl.GenericHibernateDao;
import com.ixvirix.cx.hbm.search.lucene.QueryFilterModule;
import com.ixvirix.cx.hbm.search.lucene.TypeSystem;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.search.SimpleResults;
import com.ixvirix.cx.search.Sort;
import com.ixvirix.cx.search.SortField;
import com.ixvirix.cx.service.GenericService;
import com.ixvirix.functor.Expression;
import com.ixvirix.functor.filter.PropertyName;
import com.ixvirix.xmf2.MarshalContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.xml.namespace.QName;

import org.apache.lucene.search.MatchAllDocsQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.hibernate.search.jpa.FullTextQuery;
import org.hibernate.search.jpa.Search;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericHibernateSearchService<T, ID extends Serializable> implements GenericService<T> {

    /**
     * Created from getClass(), so log entries carry the concrete subclass name.
     */
    Logger log = LoggerFactory.getLogger(getClass());
    
    private MarshalContext xformContext;
    private TypeSystem typeSystem;
    
    private GenericDao<T, ID> dao;

    /**
     * Builds the marshal context that translateQuery uses, with the QueryFilterModule and the type
     * system stored as a property keyed by TypeSystem's fully qualified class name.
     */
    public GenericHibernateSearchService(TypeSystem typeSystem) {
        super();
        this.typeSystem = typeSystem;
        xformContext = new MarshalContext(QueryFilterModule.class);
        xformContext.setProperty(TypeSystem.class.getName(), typeSystem);
    }
    
    /**
     * Casts the DAO, so it must be a GenericHibernateDao: any other GenericDao fails here with a
     * ClassCastException, and a DAO that was never set gives a NullPointerException.
     */
    public EntityManager getEntityManager() {
        return ((GenericHibernateDao)getDAO()).getEntityManager();
    }
    
    public TypeSystem getTypeSystem() {
        return typeSystem;
    }
    
    @SuppressWarnings("unchecked")
    protected abstract T adapt(Object value);

    protected abstract void copyValues(Object value, T entity);
    
    /**
     * Reuses search, so it also loads a page of entities (up to 10000 when the query sets no
     * limit) only to read the unpaged total.
     */
    public int count(Query query) {
        int count = this.search(query).getResultSize();
        return count;
    }

    /**
     * Returns the entity that was removed, or null without touching the store when no entity has
     * the parsed id.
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

    /**
     * Converts the input through the subclass's adapt method, then persists and returns that same
     * instance.
     */
    @SuppressWarnings("unchecked")
    public T postResource(Object value) {
    	T t = adapt(value);
        getDAO().makePersistent(t);
        return t;
    }

    /**
     * Updates only an existing entity: values are copied onto the loaded instance and it is
     * persisted again, while an unknown id returns null and creates nothing.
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
		return search(query, getDAO());
	}

    /**
     * Searches the given DAO's class rather than the field's, but the entity manager always comes
     * from the field DAO via getEntityManager.
     */
    protected Results<T> search(Query query, GenericDao<T, ID> dao) {

		EntityManager em = getEntityManager();
		Class<?> clazz = dao.getPersistentClass();
		
		org.apache.lucene.search.Query q = translateQuery(query);
		
		FullTextEntityManager ftem = Search.getFullTextEntityManager(em);
		FullTextQuery ftQuery = ftem.createFullTextQuery(q, clazz);
		
		setSortingParameters(query, ftQuery);
		
        // A first result of zero or less leaves the start at the first hit.
        if(query.getFirstResult() > 0) {
        	ftQuery.setFirstResult(query.getFirstResult());
        }
        // A negative max results means no limit was given, and the page is then capped at 10000;
        // for example, maxResults -1 with 25000 matches returns 10000 hits while the size still
        // reports 25000.
        if (query.getMaxResults() > -1) {
        	ftQuery.setMaxResults(query.getMaxResults());
        } else {
        	ftQuery.setMaxResults(10000);
        }
        
        // need size without paging
        int size = ftQuery.getResultSize();
        List<T> hits = ftQuery.getResultList();
        // Unchecked cast of the raw SimpleResults, which is built from the query, the page and the
        // unpaged total.
        return (Results<T>) new SimpleResults(query, hits, size);
    }
    
    /**
     * Only the sort's first field is used; with no sort or no first field, the query keeps
     * Hibernate Search's default relevance order.
     */
    private void setSortingParameters(Query query, FullTextQuery ftQuery) {
		Sort cxSort = query.getSort();
		if(null != cxSort) {
			SortField cxField = cxSort.getFirstField();
			if(null != cxField) {
				boolean reverse = cxField.isReverse();
				QName sortQName = cxField.getField();
				PropertyName pname = new PropertyName(sortQName);
				// The property's QName is resolved through the type system to the indexed field
				// name and to its declared type.
				String fieldName = typeSystem.getField(pname);
				TypeSystem.Type type = getTypeSystem().getType(pname);
				// Every recognised type (Date, Int, Float, Double, Bool and String) maps to a
				// string sort, so numbers are ordered by their indexed text; any other type keeps
				// AUTO, which lets Lucene pick the sort type.
				int sortType = org.apache.lucene.search.SortField.AUTO;
				if(TypeSystem.Type.Date.equals(type)) {
					sortType = org.apache.lucene.search.SortField.STRING;
				} else if (TypeSystem.Type.Int.equals(type)) {
					sortType = org.apache.lucene.search.SortField.STRING;
				} else if (TypeSystem.Type.Float.equals(type) || TypeSystem.Type.Double.equals(type)) {
					sortType = org.apache.lucene.search.SortField.STRING;
				} else if (TypeSystem.Type.Bool.equals(type)) {
					sortType = org.apache.lucene.search.SortField.STRING;
				} else if (TypeSystem.Type.String.equals(type)) {
					sortType = org.apache.lucene.search.SortField.STRING;
				}
				org.apache.lucene.search.SortField sf = new org.apache.lucene.search.SortField(fieldName, sortType, reverse);
				org.apache.lucene.search.Sort hsSort = new org.apache.lucene.search.Sort(sf);
				ftQuery.setSort(hsSort);
			}
		}
	}

	/**
	 * A null filter matches every document of the class; otherwise the expression tree is
	 * marshalled and the result is cast to a Lucene query, so the marshal context must yield one
	 * for every filter it accepts.
	 */
	org.apache.lucene.search.Query translateQuery(Query query) {
		org.apache.lucene.search.Query result = null;
		Expression filter = query.getFilter();
		if(filter == null) {
			result = new MatchAllDocsQuery();
		} else {
			result = (org.apache.lucene.search.Query) xformContext.marshal(filter);
		}
		return result;
	}

    public void setDAO(GenericDao<T, ID> dao) {
        this.dao = dao;
    }

}
