/*
 * Runs searches against Hibernate-backed connectors, choosing the path by connector type. A
 * collection search turns the query filter and sort into Criterion objects and then adds the
 * workspace constraint. It fetches one page, counts the total only when needed, and builds facet
 * counts with grouped projections. A workspace search runs each chosen collection with a widened
 * result window. It merges their hits in collection order, counts hits per entity type as a facet,
 * and then slices the merged list to the requested page.
 */
package com.ixvirix.cx.hbm.search;

import com.ixvirix.cx.Collection;
import com.ixvirix.cx.Connector;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.hbm.HibernateAttributeType;
import com.ixvirix.cx.hbm.HibernateCollection;
import com.ixvirix.cx.hbm.HibernateEntity;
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
import com.ixvirix.util.Coerce;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.springframework.dao.InvalidDataAccessApiUsageException;

/**
 * 
 * @descritpion CriteriaQueryProcessor
 */
public class CriteriaQueryProcessor implements QueryProcessor {

	/**
	 * @see com.ixvirix.cx.search.QueryProcessor#search(com.ixvirix.cx.Connector,
	 *      com.ixvirix.cx.search.Query, javax.xml.namespace.QName[])
	 */
	@Override
	public Results<Entity> search(Connector context, Query query, QName... names) {

		// Stays null for any connector that is neither a HibernateCollection nor a
		// HibernateWorkspace.
		Results<Entity> results = null;
		if (context instanceof HibernateCollection) {
			results = search((HibernateCollection) context, query);
		} else if (context instanceof HibernateWorkspace) {
			results = search((HibernateWorkspace) context, query, names);
		}
		return results;
	}

	public Results<Entity> search(HibernateWorkspace workspace, Query query, QName... names) {

		List<Collection> collections = new ArrayList<>();
		// Collections are chosen in this order of precedence: explicit names, then the query's own
		// collection list, then every collection in the workspace.
		if (names == null || names.length == 0) {
			if (!query.getCollections().isEmpty()) {
				for (QName name : query.getCollections()) {
					collections.add(workspace.getCollection(name));
				}
			} else {
				collections.addAll(workspace.getCollections());
			}
		} else {
			for (QName name : names) {
				collections.add(workspace.getCollection(name));
			}
		}

		// A facet that counts hits for each collection's entity type, with its values sorted
		// lexically.
		FacetField typeField = new FacetField("type", new QName("type"), FacetField.Sort.Lexical);
		typeField.setTitle("Types");

		FacetDataBuilder fdb = query.getFacetBuilder();
		int resultSize = 0;
		List<Results<Entity>> subResults = new ArrayList<>();
		List<Entity> hits = new ArrayList<>();
		for (Collection col : collections) {
			// A collection whose search throws InvalidDataAccessApiUsageException is dropped, so
			// it adds no hits, no total and no type count.
			try {
				Query cq = query.clone();
				cq.setFirstResult(0);
				// Each collection returns rows from 0 up to first plus max, so the merged list can
				// be sliced later; for example, first 20 and max 10 ask each collection for up to
				// 30 rows. A negative max stays -1, which means no limit.
				cq.setMaxResults(query.getMaxResults() < 0 ? -1 : query.getFirstResult() + query.getMaxResults());
				Results<Entity> cr = col.search(cq);
				hits.addAll(cr.list());
				subResults.add(cr);

				// The sub-result size is that collection's total rather than its page length, and
				// it feeds both the type facet and the overall total.
				fdb.addToCount(typeField, col.getEntityType().getName(), cr.getResultSize());
				resultSize += cr.getResultSize();
			} catch (InvalidDataAccessApiUsageException e) {
				// ignore when a field does not exist for a entity
			}
		}

		List<FacetCount> facetCounts = fdb.buildCounts();

		// Example: 45 merged hits with first 20 and max 10 give maxRecords min(45, 30) = 30 and
		// the slice 20..30. With only 15 hits, both bounds become 15 and the slice is empty. A
		// negative max keeps every hit from firstRecord onward.
		int firstRecord = Math.max(0, query.getFirstResult());
		int maxRecords = query.getMaxResults() < 0 ? -1 : Math.min(hits.size(), firstRecord + query.getMaxResults());
		if (maxRecords < 0) {
			maxRecords = hits.size();
		}
		firstRecord = Math.min(firstRecord, maxRecords);

		hits = hits.subList(firstRecord, maxRecords);

		// The reported size is the sum of the per-collection totals, not the length of the sliced
		// list.
		Results<Entity> results = new SimpleResults(query, hits, resultSize, facetCounts);

		return results;
	}

	/**
	 * @param collection
	 * @param query
	 * @return
	 */
	protected Results<Entity> search(HibernateCollection collection, Query query) {

		// Resolves query property paths against the entity's Hibernate metadata.
		HibernatePathMapper mapper = new HibernateMetadataPathMapper(collection.getWorkspace().getSessionFactory(),
				collection.getEntityName());

		ExpressionToCriterionMarshaller m = new ExpressionToCriterionMarshaller(mapper, query.getFilter());
		Criterion c = m.getCriterion();

		List<Order> sort = m.getSort(query.getSort());
		// The aliases recorded during marshalling are reused for the workspace constraint, the
		// page query, the count and the facets, so all of them use the same joins.
		Map<String, String> aliases = m.getAliases();

		Criterion wsConstraint = collection.getWorkspaceConstraint(aliases);

		List hbResults = collection.findByCriteria(query.getFirstResult(), query.getMaxResults(), aliases, sort, c,
				wsConstraint);

		int size = -1;
		// Counts all rows only when the page looks full or is offset, and only if countMax allows
		// it. For example, max 10 with 10 rows returned triggers a count, while 7 rows at offset 0
		// gives size 7.
		if ((hbResults.size() >= query.getMaxResults() || query.getFirstResult() > 0) && query.countMax()) {
			size = countRows(collection, aliases, c, wsConstraint);
		}

		List<Entity> hits = new ArrayList<>();
		// Each raw Hibernate row is wrapped as an entity of this collection.
		for (Object delegate : hbResults) {
			HibernateEntity entity = collection.createEntityInstance(delegate);
			hits.add(entity);
		}

		// If the counting of all results did not occur (because not needed)
		// then make the results list size the count size
		if (size < 0) {
			size = hits.size();
		}

		Facets facets = query.getFacets();
		List<FacetField> facetFields = facets.getFields();

		// Facet counts cover the whole filtered set, because findFacetCount reruns the criteria
		// without paging.
		FacetDataBuilder fdb = query.getFacetBuilder();
		for (FacetField facetField : facetFields) {
			findFacetCount(collection, fdb, facetField, aliases, c, wsConstraint);
		}

		List<FacetCount> facetCounts = fdb.buildCounts();

		Results<Entity> results = new SimpleResults(query, hits, size, facetCounts);

		return results;
	}

	/**
	 * Counts the number of hits for a criterium collection.
	 * 
	 * @param criterion
	 *            Criterion[]
	 * @return int
	 */
	protected Integer countRows(HibernateCollection collection, Map<String, String> aliases,
			Criterion... criterion) {

		String entityName = collection.getEntityType().getEntityName();

		// Builds a fresh Criteria on the workspace session that has the same aliases and non-null
		// criteria as the page query, so a null filter or constraint adds nothing.
		Criteria crit = collection.getWorkspace().getSession().createCriteria(entityName);

		for (String alias : aliases.keySet()) {
			// Map keys are alias names and values are association paths.
			crit.createAlias(aliases.get(alias), alias);
		}

		for (Criterion c : criterion) {
			if (c != null) {
				crit.add(c);
			}
		}

		crit.setProjection(Projections.rowCount());
		// The row-count projection returns a single row holding the total.
		return ((Integer) crit.list().get(0)).intValue();

	}

	/**
	 * @param facetField
	 */
	protected Integer findFacetCount(HibernateCollection collection, FacetDataBuilder fdb, FacetField facetField,
			Map<String, String> aliases, Criterion... criterion) {

		HibernateAttributeType att = collection.getEntityType().getAttributeType(facetField.getField());

		// A facet field that is unknown or has no Hibernate property name contributes nothing and
		// returns 0.
		if (att == null) {
			return 0;
		}

		String propertyName = att.getHibernateName();
		if (propertyName == null) {
			return 0;
		}

		Criteria crit = collection.getWorkspace().getSession().createCriteria(collection.getEntityType().getEntityName());

		for (String alias : aliases.keySet()) {
			crit.createAlias(aliases.get(alias), alias);
		}

		for (Criterion c : criterion) {
			if (c != null) {
				crit.add(c);
			}
		}

		// Each result row is [value, count, group value]. For example, status rows open/3 and
		// closed/5 add both counts to the builder and return 8.
		ProjectionList projList = Projections.projectionList();
		projList.add(Projections.property(propertyName));
		projList.add(Projections.count(propertyName));
		projList.add(Projections.groupProperty(propertyName));
		crit.setProjection(projList);

		List<?> results = crit.list();

		int count = 0;
		for (Object obj : results) {
			Object[] row = (Object[]) obj;
			Object value = row[0];
			int valueCount = Coerce.toInteger(row[1]);
			count += valueCount;
			fdb.addToCount(facetField, value, valueCount);
		}

		return count;
	}

}
