package com.ixvirix.cx.hbm.search.lucene;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.hibernate.search.annotations.Factory;
import org.hibernate.search.annotations.Key;
import org.hibernate.search.filter.FilterKey;
import org.hibernate.search.filter.StandardFilterKey;

/**
 * Factory of the full text filter "stringEquals": the documents holding the
 * term {@code text} in the field {@code field}. Indexed entities declare it
 * with {@code @FullTextFilterDef(name = "stringEquals", impl =
 * StringEqualsFilterFactory.class)}.
 */
public class StringEqualsFilterFactory {

	private String field;
	private String text;

	public void setField(String field) {
		this.field = field;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Cached filters are told apart by their parameters
	 */
	@Key
	public FilterKey getKey() {
		StandardFilterKey key = new StandardFilterKey();
		key.addParameter(field);
		key.addParameter(text);
		return key;
	}

	@Factory
	public Filter getFilter() {
		// TermQuery matches text as one exact, unanalyzed term, so it must equal the token stored
		// in the index. Both setters must run before getKey and getFilter.
		return new QueryWrapperFilter(new TermQuery(new Term(field, text)));
	}
}
