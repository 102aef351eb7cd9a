/*
 * Runs full-text searches through Hibernate Search and returns the hits as Entity results. The
 * public search method resolves the connector to a workspace and collection names, gathers the
 * mapped entity classes, turns the filter Expression into a Lucene query through a marshal
 * context, and then applies sort, facets and paging. Facet counting opens an index reader over the
 * classes' directories and walks each facet field's terms. For each term it reruns the translated
 * query under a "stringEquals" full-text filter and records the count in the query's facet
 * builder, which the results read afterwards. The TypeSystem given to the constructor is used both
 * for sort-field mapping and by the marshallers.
 */
package com.ixvirix.cx.hbm.search;

import com.ixvirix.cx.Collection;
import com.ixvirix.cx.Connector;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.hbm.HibernateCollection;
import com.ixvirix.cx.hbm.HibernateWorkspace;
import com.ixvirix.cx.hbm.search.lucene.QueryFilterModule;
import com.ixvirix.cx.hbm.search.lucene.TypeSystem;
import com.ixvirix.cx.hbm.search.lucene.TypeUtils;
import com.ixvirix.cx.search.FacetCount;
import com.ixvirix.cx.search.FacetDataBuilder;
import com.ixvirix.cx.search.FacetField;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.QueryProcessor;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.search.SimpleResults;
import com.ixvirix.cx.search.Sort;
import com.ixvirix.cx.search.SortField;
import com.ixvirix.functor.Expression;
import com.ixvirix.functor.filter.PropertyName;
import com.ixvirix.xmf2.MarshalContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.xml.namespace.QName;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.hibernate.search.SearchFactory;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.hibernate.search.jpa.FullTextQuery;
import org.hibernate.search.jpa.Search;
import org.hibernate.search.reader.ReaderProvider;
import org.hibernate.search.store.DirectoryProvider;

/**
 * Performs Full Text search using the Hibernate Search engine which is backed
 * by the Apache Lucene full text search solution.
 * 
 */
public class HibernateSearchQueryProcessor implements QueryProcessor
{
	/**
	 * Marshal context built over QueryFilterModule; translateQuery relies on it to turn filter
	 * Expressions into Lucene queries.
	 */
	private MarshalContext xformContext;
	private TypeSystem typeSystem;
	
	
	public HibernateSearchQueryProcessor(TypeSystem typeSystem) 
	{
		this.typeSystem = typeSystem;
		xformContext = new MarshalContext(QueryFilterModule.class);
		// The TypeSystem is stored under its class name because ExpressionMarshaller.getTypeSystem
		// looks it up by that key and throws MarshalException when it is missing.
		xformContext.setProperty(TypeSystem.class.getName(), typeSystem);
	}

	
	/**
	 * A HibernateCollection limits the search to its own name and ignores any names passed in. A
	 * HibernateWorkspace uses the given names, and any other connector yields null.
	 */
	@Override
	public Results<Entity> search(Connector context, Query query, QName... names)
	{
		Results<Entity> results = null;
		
		if (context instanceof HibernateCollection) {
			HibernateCollection col = (HibernateCollection) context;
			HibernateWorkspace ws = col.getWorkspace();
			QName name = col.getName(); 
			results = search(ws, query, new QName[] { name });
		}
		else if (context instanceof HibernateWorkspace) {
			results = search((HibernateWorkspace) context, query, names);
		}
		
		return results;
	}
	
	
	protected Results<Entity> search(HibernateCollection collection, Query query)
	{
		Results<Entity> results = null;
		
		return results;
	}
	
	
	/**
	 * Entity classes come first from the names and then from the query's own collections, so the
	 * same class can appear twice. The Lucene query is built, sorted and optionally faceted before
	 * paging is set on it.
	 */
	protected Results<Entity> search(HibernateWorkspace workspace, Query query, QName... names)
	{
		Results<Entity> results = null;
		
		EntityManager em = workspace.getEntityManager();
		
		FullTextEntityManager fullTextEntityManager = Search.getFullTextEntityManager(em);

		List<Class<?>> entityTypes = new ArrayList<Class<?>>();
		for (QName name : names) {
			HibernateCollection collection = workspace.getCollection(name);
			entityTypes.add(collection.getEntityType().getMappedClass());
		}
		for (QName name : query.getCollections()) {
			HibernateCollection collection = workspace.getCollection(name);
			entityTypes.add(collection.getEntityType().getMappedClass());
		}
		
		// With no names and no query collections, the search spans every collection in the
		// workspace.
		if (entityTypes.size() == 0) {
			List<Collection> cols = workspace.getCollections();
			for (Collection c : cols) {
				entityTypes.add(((HibernateCollection)c).getEntityType().getMappedClass());
			}
		}
		
		Class<?>[] entityClasses = entityTypes.toArray(new Class[entityTypes.size()]);
				
		FullTextQuery ftQuery = fullTextEntityManager.createFullTextQuery(
				translateQuery(workspace, query), entityClasses
			);
		
		setSortingParameters(query, ftQuery);
		
		// Facet counting builds its own per-term queries, so running it before paging does not
		// affect ftQuery. Its counts are collected in the query's facet builder and read again
		// below.
		if (query.getFacets().getFields().size() > 0) {
			processFacets(query, fullTextEntityManager, ftQuery, workspace, entityClasses);
		}
		
		if (query.getFirstResult() > 0) {
			ftQuery.setFirstResult(query.getFirstResult());
		}
		// Any negative limit is replaced by a cap. For example, getMaxResults() of -1 fetches at
		// most 10000 hits.
		if (query.getMaxResults() > -1) {
			ftQuery.setMaxResults(query.getMaxResults());
		}
		else {
			ftQuery.setMaxResults(10000);
		}
		
		// getResultSize reports the total number of matches, ignoring first/max results. So size
		// can exceed the number of entities in the returned page.
		int size = ftQuery.getResultSize();
		List<?> hits = ftQuery.getResultList();
		List<Entity> entities = new ArrayList<Entity>();
		for (Object obj : hits) {
			// toEntity yields null for a hit whose class, and that class's direct superclass, map
			// to no collection; such nulls are added as they are.
			entities.add(toEntity(workspace, obj));
		}
		
		
		if (query.getFacets().getFields().size() > 0) {
			List<FacetCount> facetCounts = query.getFacetBuilder().buildCounts();
			results = new SimpleResults<Entity>(query, entities, size, facetCounts);
		}
		else {
		    results = new SimpleResults<Entity>(query, entities, size);
		}
		
		return results;
	}
	
	
	/**
	 * Only the first sort field is used. Every known TypeSystem type maps to STRING, so those
	 * fields are ordered by their indexed term text. Only a field of unrecognised type falls back
	 * to AUTO.
	 */
	private void setSortingParameters(Query query, FullTextQuery ftQuery) 
	{
		Sort cxSort = query.getSort();
		if (cxSort != null) {
			SortField cxField = cxSort.getFirstField();
			if (cxField != null) {
				boolean reverse = cxField.isReverse();
				QName sortQName = cxField.getField();
				PropertyName pname = new PropertyName(sortQName);
				String fieldName = typeSystem.getField(pname);
				TypeSystem.Type type = typeSystem.getType(pname);
				// AUTO lets Lucene pick the sort type for unknown field types
				int sortType = org.apache.lucene.search.SortField.AUTO;
				if (TypeSystem.Type.Date.equals(type)) {
					sortType = org.apache.lucene.search.SortField.STRING;
				}
				else if (TypeSystem.Type.Int.equals(type)) {
					sortType = org.apache.lucene.search.SortField.STRING;
				}
				else if (TypeSystem.Type.Float.equals(type) || TypeSystem.Type.Double.equals(type)) {
					sortType = org.apache.lucene.search.SortField.STRING;
				}
				else if (TypeSystem.Type.Bool.equals(type)) {
					sortType = org.apache.lucene.search.SortField.STRING;
				}
				else if (TypeSystem.Type.String.equals(type)) {
					sortType = org.apache.lucene.search.SortField.STRING;
				}
				
				org.apache.lucene.search.SortField sf = new org.apache.lucene.search.SortField(fieldName, sortType, reverse);
				org.apache.lucene.search.Sort hsSort = new org.apache.lucene.search.Sort(sf);
				ftQuery.setSort(hsSort);
			}
		}
	}
	
	
	/**
	 * Tries the hit's runtime class first and then its direct superclass only. Returns null when
	 * neither is the mapped class of a workspace collection.
	 */
	protected Entity toEntity(HibernateWorkspace workspace, Object object)
	{		
		Class<?> mappedClass = object.getClass();
		HibernateCollection collection = workspace.getCollectionByMappedClass(mappedClass);
		
		if (collection == null) {
			mappedClass = object.getClass().getSuperclass();
			collection = workspace.getCollectionByMappedClass(mappedClass);
		}
		
		Entity result = null;
		if (collection != null) {
			result = collection.createEntityInstance(object);
		}
		
		return result;
	}


	/**
	 * A missing filter matches every document. Otherwise the marshalled output is cast to a Lucene
	 * Query, which assumes the module's marshallers produce one.
	 */
	org.apache.lucene.search.Query translateQuery(HibernateWorkspace workspace, com.ixvirix.cx.search.Query query)
	{
		org.apache.lucene.search.Query result = null;
		Expression filter = query.getFilter();
		if (filter == null) {
			result = new MatchAllDocsQuery();
		}
		else {
			result = (org.apache.lucene.search.Query) xformContext.marshal(filter);
		}
		return result;
	}
	
	
	/**
	 * Only the first directory provider of each entity class is read, and classes with no
	 * providers are skipped. The reader is released in the finally block even on failure. An
	 * IOException is printed, and counts added before it stay in the builder.
	 */
	protected void processFacets(Query query, FullTextEntityManager ftem, FullTextQuery ftQuery, HibernateWorkspace workspace, Class<?>[] entityClasses)
	{
		FacetDataBuilder fdb = query.getFacetBuilder();
		
        SearchFactory searchFactory = ftem.getSearchFactory();
        
        int nclasses = entityClasses.length;
        List<DirectoryProvider<?>> directoryProviders = new ArrayList<DirectoryProvider<?>>();
        for (int i=0; i<nclasses; i++) {
        	DirectoryProvider<?>[] dp = searchFactory.getDirectoryProviders(entityClasses[i]);
        	if (dp != null) {
        		directoryProviders.add(dp[0]);
        	}
        }
        ReaderProvider readerProvider = searchFactory.getReaderProvider();
        IndexReader reader = readerProvider.openReader(directoryProviders.toArray(new DirectoryProvider<?>[directoryProviders.size()]));

        try {
        	// First lets count all the facet terms
        	for (FacetField facetField : query.getFacets().getFields()) {
        		QName name = facetField.getField();
        		PropertyName propertyName = new PropertyName(name);
        		TypeSystem.Type type = typeSystem.getType(propertyName);
        		String field = typeSystem.getField(propertyName);
        		// The start term carries only the field name. Terms are ordered by field and then
        		// text, so skipTo lands on that field's first term, or on a later field if it has
        		// none.
        		Term start = new Term(field);
        		TermEnum terms = reader.terms();
        		// A fresh enumeration sits before the first term; next() moves onto it. The skip
        		// is needed only when that first term belongs to another field.
        		terms.next();
        		
        		Term current = terms.term();       		
        		if (current != null && !current.field().equals(start.field())) {
        			terms.skipTo(start);
        		}
        		
        		current = terms.term();
        		// A field's terms are contiguous, so the loop stops at the first term of a
        		// different field or at the end of the index.
        		while (current != null && current.field().equals(start.field())) {      
        			current = terms.term();
        			Term term = terms.term();
        			String text = term.text();
        			// The raw term text is converted to the facet's declared type before it is
        			// used as the facet value.
        			Object value = TypeUtils.parse(type, text);
        			// One extra full-text query runs for each distinct term. Terms with zero
        			// matches under the current filter are left out of the facet counts.
        			int count = countTerm(query, ftem, term, workspace, entityClasses);
        			if (count > 0) {
        				fdb.addToCount(facetField, value, count);
        			}
        			terms.next();
        			current = terms.term();
        		}
        		terms.close();
        	}
        }
        catch (IOException ioe) {
        	ioe.printStackTrace();
        }
        finally {
            readerProvider.closeReader(reader);
        }
	}
	
	
	/**
	 * Reruns the translated query restricted by the "stringEquals" filter to the term's field and
	 * text. Only one hit is fetched because getResultSize already gives the full match count.
	 */
	private int countTerm(Query query, FullTextEntityManager ftem, Term term, HibernateWorkspace workspace, Class<?>[] entityClasses)
	{
		FullTextQuery ftQuery = ftem.createFullTextQuery(translateQuery(workspace, query), entityClasses);
		int result = 0;
		ftQuery.enableFullTextFilter("stringEquals")
           .setParameter("field", term.field())
		   .setParameter("text", term.text());

		ftQuery.setMaxResults(1);
		ftQuery.getResultList();
		result = ftQuery.getResultSize();
		
		ftQuery.disableFullTextFilter("stringEquals");
		
		return result;
	}
}
