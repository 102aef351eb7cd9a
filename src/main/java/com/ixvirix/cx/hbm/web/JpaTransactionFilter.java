package com.ixvirix.cx.hbm.web;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.StaleObjectStateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A {@link Filter} that wraps each request in a JPA transaction. It begins a
 * transaction on the thread-bound JPA EntityManager at the beginning of the
 * request, and commits it when processing of the request is complete.
 * <p>
 * The default name of the EntityManagerFactory bean in the container is
 * {@value #DEFAULT_PERSISTENCE_MANAGER_FACTORY_BEAN_NAME} and may be changed by
 * setting {@code entityManagerFactoryBeanName}.
 * </p>
 * <p>
 * This filter will not redirect users to a new view if a StaleObjectState
 * Exception is thrown. It is for this very reason that you should not use
 * versioning with the method of optimistic locking build into Hibernate. If you
 * do not adhere to this rule, the Filter will rethrow the exception.
 * </p>
 */
public class JpaTransactionFilter implements Filter {

	private static Logger logger = LoggerFactory.getLogger(JpaTransactionFilter.class);

	/**
	 * The default name of the
	 * {@link javax.persistence.EntityManagerFactory}
	 * bean in the container.
	 */
	public static final String DEFAULT_PERSISTENCE_MANAGER_FACTORY_BEAN_NAME = "entityManagerFactory";

	private String entityManagerFactoryBeanName = DEFAULT_PERSISTENCE_MANAGER_FACTORY_BEAN_NAME;

	private FilterConfig cfg;

	private String persistenceUnit;

	/*
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
	}

	/*
	 * On every request we start a transaction before processing the request, and
	 * commit it when returning a response.
	 * 
	 * If a StaleObjectStateException occurs (caused by an optimistic concurrency
	 * violation caused by a versioned object), it is rethrown. Any other failure
	 * rolls back the transaction and is wrapped in a ServletException.
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		EntityManager em = null;

		try {

			// Retrieve EntityManager
			em = findEntityManager((HttpServletRequest) request);

			// A transaction already active on the thread-bound EntityManager is joined rather than
			// restarted, and is still committed below.
			if (!em.getTransaction().isActive()) {
				em.getTransaction().begin();
			}

			chain.doFilter(request, response);

			// The chain may already have committed or rolled back; JPA commit throws
			// IllegalStateException on an inactive transaction, hence the check.
			if (em.getTransaction().isActive()) {
				em.getTransaction().commit();
			}

		} catch (StaleObjectStateException staleEx) {
			// Only a StaleObjectStateException reaches this branch; it is rethrown unwrapped, and
			// the rollback in the general handler below does not run for it.
			logger.error("This interceptor does not implement optimistic concurrency control!");
			logger.error("Your application will not work until you add compensation actions!");
			// Rethrow, let application framework handle
			throw staleEx;

		} catch (Throwable ex) {
			// Do not make a difference between app and system exceptions
			logger.error("", ex);
			// A failed rollback is only logged, so the original exception, not the rollback error,
			// is what reaches the container.
			try {
				// The EntityManager is still null here when the lookup itself failed, so there is
				// no transaction to roll back.
				if (em != null && em.getTransaction().isActive()) {
					logger.debug("Trying to rollback database transaction after exception");
					em.getTransaction().rollback();
				}
			} catch (Throwable rbEx) {
				logger.error("Could not rollback transaction after exception!", rbEx);
			}

			// Propagate to container wrapped in a ServletException
			throw new ServletException(ex);

		}
	}

	/**
	 * Get the Spring container managed JPA EntityManager
	 * 
	 * @param request
	 *            Used to lookup the JPA EntityManagerFactory
	 * @return The JPA EntityManager bound to the current thread, or null.
	 */
	protected EntityManager findEntityManager(ServletRequest request) {

		EntityManager result = null;

		// For this filter to function, we need a JPA EntityManagerFactory, so
		// no point looking up an EntityManager if none is available
		EntityManagerFactory emf = lookupEntityManagerFactory(request);

		// If one has been found ...
		if (emf != null) {
			// Retrieve the thread-bound entity manager.
			EntityManagerHolder holder = (EntityManagerHolder) TransactionSynchronizationManager.getResource(emf);
			// The holder is null when nothing has bound an EntityManager for this factory to the
			// current thread; the result then stays null.
			if (holder != null) {
				result = holder.getEntityManager();
			}
		}

		return result;
	}

	/**
	 * Return the JPA EntityManagerFactory to use.
	 * <p>
	 * Default implementation delegates to {@link #lookupEntityManagerFactory()}.
	 * </P>
	 * 
	 * @param request
	 *            the JavaEE ServletRequest that this filter is wrapping; allows the
	 *            lookup mechanism to use information from the request to determine
	 *            what entity manager factory to use.
	 * @return the EntityManagerFactory to use
	 * @see #lookupEntityManagerFactory()
	 */
	protected EntityManagerFactory lookupEntityManagerFactory(ServletRequest request) {
		// Subclasses may override this to choose a factory from the request.
		return lookupEntityManagerFactory();
	}

	/**
	 * Look up the JPA EntityManagerFactory that this servlet filter is to use. The
	 * default implementation looks for an EntityManagerFactory with the
	 * {@link #DEFAULT_PERSISTENCE_MANAGER_FACTORY_BEAN_NAME default name} in the
	 * web application context.
	 * 
	 * @see #getEntityManagerFactoryBeanName()
	 */
	protected EntityManagerFactory lookupEntityManagerFactory() {
		// Needs the config stored by init, and is done on every request; it throws when there is
		// no root web application context, or when no bean of this name and type exists.
		WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(cfg.getServletContext());
		return wac.getBean(getEntityManagerFactoryBeanName(), EntityManagerFactory.class);
	}

	/**
	 * Return the bean name to use for the EntityManagerFactory. Default is the
	 * {@link #DEFAULT_PERSISTENCE_MANAGER_FACTORY_BEAN_NAME default name}.
	 * 
	 * @see #DEFAULT_PERSISTENCE_MANAGER_FACTORY_BEAN_NAME
	 */
	protected String getEntityManagerFactoryBeanName() {
		return this.entityManagerFactoryBeanName;
	}

	/*
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig cfg) throws ServletException {
		this.cfg = cfg;
	}

	/**
	 * Set the bean name of the JPA EntityManagerFactory to fetch from Spring's root
	 * web application context.
	 * <p>
	 * Default is {@code entityManagerFactory}.
	 * 
	 */
	public void setEntityManagerFactoryBeanName(String entityManagerFactoryBeanName) {
		// The name is read on every lookup, so a change applies from the next request on.
		this.entityManagerFactoryBeanName = entityManagerFactoryBeanName;
	}
}
