package com.ixvirix.cx.hbm.web;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * A {@link HandlerInterceptor} that implements the
 * Open JPA Session in View pattern with two transactions
 * @see OpenEntityManagerInViewInterceptor
 */
public class JpaDualTransactionInterceptor implements HandlerInterceptor, ApplicationContextAware {

	private static Logger logger = LoggerFactory.getLogger(JpaDualTransactionInterceptor.class);

	/**
	 * The default name of the
	 * {@link javax.persistence.EntityManagerFactory}
	 * bean in the container.
	 */
	public static final String DEFAULT_PERSISTENCE_MANAGER_FACTORY_BEAN_NAME = "entityManagerFactory";

	/**
	 * When set, this factory is used and the application context lookup is skipped.
	 */
	private EntityManagerFactory entityManagerFactory;

	private String entityManagerFactoryBeanName = DEFAULT_PERSISTENCE_MANAGER_FACTORY_BEAN_NAME;

	private ApplicationContext applicationContext;

	/**
	 * Roll back the JPA Transaction if the request failed, otherwise commit it
	 * and begin a new one.
	 * @throws Exception
	 * @see org.springframework.web.servlet.HandlerInterceptor#afterCompletion(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.Exception)
	 */
	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		// Retrieve EntityManager
		EntityManager em = findEntityManager(request);

		// Catch exceptions and possibly rollback tx.
		if (ex != null) {
			try {
				logger.error("Error processing request", ex);
				// em is null when no EntityManager is bound to the thread. Rollback failures are
				// only logged, so the request's own error stays the one reported.
				if (em != null && em.getTransaction().isActive()) {
					logger.debug("Trying to rollback database transaction after exception");
					em.getTransaction().rollback();
				}
			} catch (Throwable rbEx) {
				logger.error("Could not rollback transaction after exception!", rbEx);
			}
		} else {
			// Commits the transaction that spanned view rendering and begins a fresh one, leaving
			// the EntityManager with an active transaction as postHandle does.
			if (em.getTransaction().isActive()) {
				logger.debug("Committing Transaction");
				em.getTransaction().commit();
				em.getTransaction().begin();
			}
		}
	}

	/**
	 * Returns the EntityManager bound to the current thread under the factory key, or null when
	 * none is bound. It never creates one, so something else must bind it before the handler runs.
	 */
	private EntityManager findEntityManager(ServletRequest request) {
		EntityManager result = null;

		// For this interceptor to function, we need a JPA EntityManagerFactory, so
		// no point looking up an EntityManager if none is available
		EntityManagerFactory entityManagerFactory = lookupEntityManagerFactory(request);

		// If one has been found ...
		if (entityManagerFactory != null) {
			// Retrieve the thread-bound entity manager.
			EntityManagerHolder holder = (EntityManagerHolder) TransactionSynchronizationManager
					.getResource(entityManagerFactory);
			if (holder != null) {
				result = holder.getEntityManager();
			}
		}
		return result;
	}

	public EntityManagerFactory getEntityManagerFactory() {
		return entityManagerFactory;
	}

	/**
	 * Look up the JPA EntityManagerFactory that this interceptor is to use.
	 * The default implementation looks for an EntityManagerFactory with the
	 * configured bean name ({@link #DEFAULT_PERSISTENCE_MANAGER_FACTORY_BEAN_NAME default name})
	 * in the application context.
	 */
	private EntityManagerFactory lookupEntityManagerFactory() {

		// getBean throws when no bean has the configured name, so a missing bean fails here rather
		// than yielding null.
		EntityManagerFactory result = (EntityManagerFactory) this.applicationContext
				.getBean(this.entityManagerFactoryBeanName);
		return result;
	}

	private EntityManagerFactory lookupEntityManagerFactory(ServletRequest request) {
		EntityManagerFactory result = entityManagerFactory;
		if (result == null) {
			result = lookupEntityManagerFactory();
		}
		return result;
	}

	/**
	 * Commit the JPA Transaction
	 * 
	 * @see org.springframework.web.servlet.HandlerInterceptor#postHandle(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      org.springframework.web.servlet.ModelAndView)
	 */
	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
		// Retrieve EntityManager
		EntityManager em = findEntityManager(request);

		if (em.getTransaction().isActive()) {
			logger.debug("Committing Transaction");
			// Commits the handler's work before the view renders. It then begins the second
			// transaction, so rendering also runs inside one.
			em.getTransaction().commit();
			em.getTransaction().begin();
		}

	}

	/**
	 * Begin a JPA Transaction at the beginning of the request.
	 * 
	 * @see org.springframework.web.servlet.HandlerInterceptor#preHandle(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object)
	 */
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		EntityManager em = null;

		logger.debug("Entering Transaction Filter");

		// Retrieve EntityManager
		em = findEntityManager(request);

		// Begins only when none is active, so a transaction still open on the bound EntityManager
		// is reused rather than begun twice.
		if (!em.getTransaction().isActive()) {
			logger.debug("Beginning Transaction");
			em.getTransaction().begin();
		}

		return true;

	}

	public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	/**
	 * Set the bean name of the JPA EntityManagerFactory to fetch from the
	 * application context.
	 * <p>
	 * Default is {@code entityManagerFactory}.
	 * 
	 */
	public void setEntityManagerFactoryBeanName(String entityManagerFactoryBeanName) {
		this.entityManagerFactoryBeanName = entityManagerFactoryBeanName;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

}
