/*
 * Holds two values of any types, fixed at construction and read through getters.
 */
package com.ixvirix.util;

public class Pair<A, B> {

	private A first;
	private B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

}
