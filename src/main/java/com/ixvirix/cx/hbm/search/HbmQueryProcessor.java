/*
 * Runs search queries against Hibernate-backed connectors by turning them into HQL. A search on
 * one collection goes through ExprToHbmQueryMarshaller to get the page of rows, an optional total
 * count and per-field facet counts, with a workspace filter added first for virtual workspaces. A
 * workspace search runs that collection search on each selected collection, concatenates the hits,
 * adds a per-type facet and pages the merged list itself.
 */
package com.ixvirix.cx.hbm.search;

import com.ixvirix.cx.Collection;
import com.ixvirix.cx.Connector;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.hbm.HibernateAttributeType;
import com.ixvirix.cx.hbm.HibernateCollection;
import com.ixvirix.cx.hbm.HibernateEntity;
import com.ixvirix.cx.hbm.HibernateEntityType;
import com.ixvirix.cx.hbm.HibernateMetadataPathMapper;
import com.ixvirix.cx.hbm.HibernatePathMapper;
import com.ixvirix.cx.hbm.HibernateWorkspace;
import com.ixvirix.cx.search.FacetCount;
import com.ixvirix.cx.search.FacetDataBuilder;
import com.ixvirix.cx.search.FacetField;
import com.ixvirix.cx.search.Facets;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.QueryProcessor;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.search.SimpleResults;
import com.ixvirix.functor.Expression;
import com.ixvirix.functor.filter.FilterConstants;
import com.ixvirix.functor.filter.FilterExpressionBuilder;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.MutableNamespaceContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.transform.DistinctRootEntityResultTransformer;
import org.hibernate.transform.ResultTransformer;
import org.springframework.dao.InvalidDataAccessApiUsageException;

/**
 * Query processor capable of processing 
 * {@link com.ixvirix.cx.search.Query queries} against Hibernate collections
 * and workspaces by translating them into HQL.
 *
 */
public class HbmQueryProcessor implements QueryProcessor {
	/**
	 * Collapses repeated root entities that joined rows can produce; Hibernate applies the page
	 * limit to the rows before this step runs.
	 */
	final ResultTransformer trans = new DistinctRootEntityResultTransformer();
	
	public HbmQueryProcessor() {}

	@Override
	public Results<Entity> search(Connector context, Query query, QName...names) {
		// Connectors that are neither a Hibernate collection nor a Hibernate workspace give null.
		Results<Entity> results = null;
		if (context instanceof HibernateCollection) {
			results = search((HibernateCollection)context, query);
		} else if (context instanceof HibernateWorkspace) {
			results = search((HibernateWorkspace)context, query, names);
		}
		return results;
	}

	public Results<Entity> search(HibernateWorkspace workspace, Query query, QName...names) {
		List<Collection> collections = new ArrayList<>();
		// Collections come from the names argument if it is given, else from the query's
		// collection list, else from the whole workspace.
		if (names == null || names.length == 0) {
			if (!query.getCollections().isEmpty()) {
				for (QName name: query.getCollections()) {
					collections.add(workspace.getCollection(name));
				}
			} else {
				collections.addAll(workspace.getCollections());
			}
		} else {
			for (QName name: names) {
				collections.add(workspace.getCollection(name));
			}
		}
		
		FacetField typeField = new FacetField("type", new QName("type"), FacetField.Sort.Lexical);
		typeField.setTitle("Types");
		
		FacetDataBuilder fdb = query.getFacetBuilder();
		
		int resultSize = 0;
		
		List<Results<Entity>> subResults = new ArrayList<Results<Entity>>();
		
		List<Entity> hits = new ArrayList<Entity>();
		for (Collection col: collections) {
			try {
				Query cq = query.clone();
				cq.setFirstResult(0);
				// Each collection is read from its first row up to firstResult + maxResults, so
				// the merged list can be paged afterwards. Example: firstResult 20 and maxResults
				// 10 ask each collection for 30 rows, and the slice below keeps merged hits 20 to
				// 29.
				cq.setMaxResults(query.getMaxResults() < 0 ? -1 : query.getFirstResult() + query.getMaxResults());
				Results<Entity> cr = col.search(cq);
				hits.addAll(cr.list());
				subResults.add(cr);
				// Each collection's total is recorded under its entity type name for the type
				// facet.
				fdb.addToCount(typeField, col.getEntityType().getName(), cr.getResultSize());
				resultSize += cr.getResultSize();
			} catch (InvalidDataAccessApiUsageException e) {
				// Collections that cannot be queried are skipped
			}
		}
		
		List<FacetCount> facetCounts = fdb.buildCounts();
		
		int firstRecord = Math.max(0, query.getFirstResult());
		// A negative maxResults means no limit, so the slice runs to the end of the hits.
		int maxRecords = query.getMaxResults() < 0 ? -1 : Math.min(hits.size(), firstRecord + query.getMaxResults());
		if (maxRecords < 0) {
			maxRecords = hits.size();
		}
		// Clamping the start keeps subList in range: with 25 hits, firstResult 30 and maxResults
		// 10, both bounds become 25 and the page is empty.
		firstRecord = Math.min(firstRecord, maxRecords);
		hits = hits.subList(firstRecord, maxRecords);
		Results<Entity> results = new SimpleResults<Entity>(query, hits, resultSize, facetCounts);
		
		return results;
	}
	
	@SuppressWarnings("unchecked")
	protected Results<Entity> search(HibernateCollection collection, 
			Query query) {
		HibernateWorkspace ws = collection.getWorkspace();
		Session session = (Session)ws.getEntityManager().getDelegate();
		SessionFactory sessionFactory = ws.getSessionFactory();
		String entityName = collection.getEntityName();
		HibernatePathMapper mapper = new HibernateMetadataPathMapper(
				sessionFactory, entityName);
		Query q = addWorkspaceConstraint(collection, query);
		ExprToHbmQueryMarshaller m = new ExprToHbmQueryMarshaller(sessionFactory, mapper, q);
		org.hibernate.Query c = m.getQuery(session);
		// Paging is taken from the incoming query, not from the workspace-constrained copy.
		c.setFirstResult(query.getFirstResult());
		if (query.getMaxResults() >= 0) {
			c.setMaxResults(query.getMaxResults());
		}
		
		List<Object> hbResults = (List<Object>)trans.transformList(c.list());
		
		int size = -1;
		// The count query runs only when countMax is set and more rows may exist, meaning a full
		// page or a nonzero offset. Example: maxResults 10 with 7 rows on the first page gives a
		// size of 7 and no count query; a negative maxResults always passes the size test.
		if ((hbResults.size() >= query.getMaxResults() || query.getFirstResult() > 0) && query.countMax()) {
			org.hibernate.Query countc = m.getCountQuery(session);
			Iterator<?> itr = countc.iterate();
			// The first row of the count query holds the total; the iterator is then closed
			// explicitly.
			size = Coerce.toInteger(itr.next());
			Hibernate.close(itr);
		}
		
		List<Entity> hits = new ArrayList<Entity>();
		for (Object delegate: hbResults) {
			HibernateEntity entity = collection.createEntityInstance(delegate);
			hits.add(entity);
		}
		
		if (size < 0) {
			size = hits.size();
		}
		
		List<FacetCount> facetCounts = computeFacets(collection, m, query);
		
		Results<Entity> results = new SimpleResults<Entity>(query, hits, size, facetCounts);
		
		return results;
	}
	
	private List<FacetCount> computeFacets(HibernateCollection collection, 
			ExprToHbmQueryMarshaller m, Query query) {
		HibernateWorkspace ws = collection.getWorkspace();
		Session session = (Session)ws.getEntityManager().getDelegate();
		
		Facets facets = query.getFacets();
		List<FacetField> facetFields = facets.getFields();
		FacetDataBuilder fdb = query.getFacetBuilder();
		for (FacetField facetField: facetFields) {
			// Facet fields with no matching attribute type on the entity are skipped.
			HibernateAttributeType att = collection.getEntityType().getAttributeType(facetField.getField());
			if (att != null) {
				String propertyName = att.getHibernateName();
				org.hibernate.Query fq = m.getFacetQuery(propertyName, session);
				List<?> results = fq.list();
				int count = 0;
				for (Object obj: results) {
					// Each row is read as a value followed by its count, and both are added to the
					// query's facet builder.
					Object[] row = (Object[])obj;
					Object value = row[0];
					int valueCount = Coerce.toInteger(row[1]);
					count += valueCount;
					fdb.addToCount(facetField, value, valueCount);
				}
			}
		}
		
		List<FacetCount> facetCounts = fdb.buildCounts();
		return facetCounts;
	}
	
	protected Query addWorkspaceConstraint(HibernateCollection collection, Query query) {
		Query result = null;
		// Only virtual workspaces whose entity type has a mapped workspace attribute get an extra
		// filter.
		if (collection.getWorkspace().isVirtual()) {
			HibernateEntityType entityType = collection.getEntityType();
			QName name = entityType.getWorkspaceAttribute();
			if (name != null) {
				HibernateAttributeType attType = entityType.getAttributeType(name);
				String hname = attType.getHibernateName();
				if (hname != null) {
					// Example: a Hibernate name "owner.workspace" becomes the filter path
					// "owner/workspace/id", compared with the workspace id converted to an
					// integer.
					hname = hname.replaceAll("\\.", "/");
					FilterExpressionBuilder builder = new FilterExpressionBuilder();
					builder.function(
							FilterConstants.PROPERTY_IS_EQUAL_TO,
							hname + "/id",
							new MutableNamespaceContext(),
							Coerce.toInteger(collection.getWorkspace().getId()));
					
					Expression filter = builder.getExpression();
					Expression newFilter = null;
					Expression existing = query.getFilter();
					if (existing != null) {
						// The workspace test is conjoined with any existing filter, so both must
						// hold.
						newFilter = existing.conjunction(filter);
					} else {
						newFilter = filter;
					}
					
					// The rebuilt query carries only the combined filter, the first sort field and
					// the paging values.
					result = new Query(newFilter,
							query.getSort().getFirstField(), 
							query.getFirstResult(), 
							query.getMaxResults());
				}
			}
		}

		// In every other case the original query is returned unchanged.
		if (result == null) {
			result = query;
		}
		return result;
	}
}
