/*
 * Builds a Hibernate Criteria tree step by step, keeping a stack of open scopes that holds
 * Criteria objects and Junctions. The first createCriteria call sets the root and must come before
 * any other call. Each later criterion goes into whatever sits on top of the stack. A conjunction
 * or disjunction is first added to its parent scope and then pushed, so that following criteria
 * nest inside it until endJunction pops it. getCriteria returns the root, which holds the whole
 * tree.
 */
package com.ixvirix.cx.hbm.search;

import java.util.Stack;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Allows to build Criteria instances one by one.
 * 
 * 
 */
public class CriteriaBuilder {

	private final Session session;
	/**
	 * The first Criteria created, which getCriteria returns.
	 */
	private Criteria rootCriteria;
	/**
	 * The most recently created Criteria; new sub-criteria and aliases attach here.
	 */
	private Criteria currentCriteria = null;

	/**
	 * The top element receives every criterion that is added; it may be a Criteria or a Junction.
	 */
	private Stack<Object> scope = new Stack<>();

	public CriteriaBuilder(Session session) {
		this.session = session;
	}

	public CriteriaBuilder createCriteria(Class<?> clazz) {
		Criteria crit = session.createCriteria(clazz);
		this.rootCriteria = crit;
		currentCriteria = crit;
		scope.push(crit);
		return this;
	}

	/**
	 * Without a root, the path is used as an entity name on the session; otherwise it becomes a
	 * sub-criteria of the current Criteria along that association.
	 */
	public CriteriaBuilder createCriteria(String associationPath) {
		Criteria crit = null;
		if (rootCriteria == null) {
			crit = session.createCriteria(associationPath);
			rootCriteria = crit;
		} else {
			crit = currentCriteria.createCriteria(associationPath);
		}
		scope.push(crit);
		currentCriteria = crit;
		return this;
	}

	public CriteriaBuilder addCriterion(Criterion criterion) {
		if (scope.isEmpty()) {
			throw new RuntimeException("Must start Criteria first");
		}

		boolean added = false;

		// Example: createCriteria(A), startDisjunction, add x, add y, endJunction gives the stack
		// [A], then [A, or], then back to [A], leaving (x or y) on A.
		Object current = scope.peek();
		if (current instanceof Junction) {
			((Junction) current).add(criterion);
			added = true;
		} else if (current instanceof Criteria) {
			((Criteria) current).add(criterion);
			added = true;
		}

		// if the added criterion is a Junction?
		// make it the scope stack top
		if (added && criterion instanceof Junction) {
			// The junction is pushed only after it is attached to its parent, so it stays part of
			// the tree once it is popped.
			scope.push(criterion);
		}

		return this;
	}

	public CriteriaBuilder startConjunction() {
		if (scope == null) {
			throw new RuntimeException("Must start Criteria first");
		}
		Conjunction conjunction = Restrictions.conjunction();
		// addCriterion pushes the junction onto the scope stack
		addCriterion(conjunction);
		return this;
	}

	public CriteriaBuilder startDisjunction() {
		if (scope == null) {
			throw new RuntimeException("Must start Criteria first");
		}
		Disjunction disjunction = Restrictions.disjunction();
		// addCriterion pushes the junction onto the scope stack
		addCriterion(disjunction);
		return this;
	}

	public CriteriaBuilder endJunction() {
		if (scope == null) {
			throw new RuntimeException("Must start Criteria first");
		}
		// Pops whatever is on top, whether a junction or a Criteria.
		scope.pop();
		return this;
	}

	public CriteriaBuilder addAlias(String name, String alias) {
		if (scope == null) {
			throw new RuntimeException("Must start Criteria first");
		}
		currentCriteria.createAlias(alias, name);
		return this;
	}

	public Criteria getCriteria() {
		return rootCriteria;
	}

}
