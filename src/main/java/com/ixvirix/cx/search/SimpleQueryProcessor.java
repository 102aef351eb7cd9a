/*
 * Runs a query in memory on a context that is both a Collection and Iterable. It walks every
 * entity, keeps those the filter accepts, then cuts the requested page out of the matches. Any
 * other context yields null, as QueryProcessor allows for contexts it does not handle.
 */
package com.ixvirix.cx.search;

import com.ixvirix.cx.Collection;
import com.ixvirix.cx.Connector;
import com.ixvirix.cx.Entity;
import com.ixvirix.functor.Expression;
import com.ixvirix.functor.FunctorContext;
import com.ixvirix.util.Coerce;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Searches a collection that iterates its entities, evaluating the filter on
 * each entity in memory through the functions the collection registers.
 */
public class SimpleQueryProcessor implements QueryProcessor {

	@SuppressWarnings("unchecked")
	@Override
	public Results<Entity> search(Connector context, Query query, QName... names) {
		if (!(context instanceof Collection && context instanceof Iterable)) {
			return null;
		}
		Collection collection = (Collection) context;
		FunctorContext functorContext = new FunctorContext();
		// The functions are registered once, before the loop, so the filter can call them each
		// time it is evaluated.
		collection.registerFunctions(functorContext);
		Expression filter = query.getFilter();

		List<Entity> matches = new ArrayList<>();
		for (Entity entity : (Iterable<Entity>) collection) {
			// One functor context is reused, so the entity must be set before each evaluation for
			// the filter to see it.
			functorContext.setContextObject(entity);
			// A null filter matches every entity; otherwise the filter's result goes through
			// Coerce with false as the fallback passed in.
			if (filter == null || Coerce.toBoolean(filter.evaluate(functorContext), false)) {
				matches.add(entity);
			}
		}

		int from = Math.max(0, query.getFirstResult());
		// A negative max means no limit. The sum is taken as a long so a large max cannot
		// overflow: first 8 and max 5 over 10 matches give 8 to 10.
		int to = query.getMaxResults() < 0 ? matches.size() : (int) Math.min(matches.size(), (long) from + query.getMaxResults());
		// A start past the end is pulled back to the end, giving an empty page: first 20 over 10
		// matches gives 10 to 10.
		from = Math.min(from, to);
		// The page is copied out of the sublist, and the size is the count of all matches. Facet
		// counts stay empty.
		return new SimpleResults<Entity>(query, new ArrayList<>(matches.subList(from, to)), matches.size());
	}

}
