/*
 * Something that runs a Query and returns its paged Results.
 */
package com.ixvirix.cx.search;

public interface Searchable<T> {

	public Results<T> search(Query query);

}
