/*
 * Supplies Hibernate workspaces backed by a JPA entity manager, matched to specs by URL.
 * getWorkspace first returns a workspace already cached in the connector session under the spec.
 * Otherwise, if the spec's URL equals this factory's url, it builds one and caches it. The new
 * workspace gets the current entity manager, a shared EntityTypeMapping built lazily and the
 * "workspaceId" parameter. After construction the url defaults to the Spring bean name, so the
 * bean wiring decides which specs this factory serves.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.ConnectionSpec;
import com.ixvirix.cx.ConnectorSession;
import com.ixvirix.util.Coerce;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;

import org.hibernate.SessionFactory;
import org.hibernate.ejb.HibernateEntityManager;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class EmfHibernateConnectorFactory extends AbstractHibernateConnectorFactory implements BeanNameAware
{
	/**
	 * Holds the connector session and the entity manager in effect when a workspace was created;
	 * both stay fixed for that workspace's lifetime.
	 */
	static class ConnectorContext implements HibernateConnectorContext
	{
		private EntityManager entityManager;
		private ConnectorSession session;
		
		public ConnectorContext(ConnectorSession session, EntityManager entityManager)
		{
			this.session = session;
			this.entityManager = entityManager;
		}
		
		public ConnectorSession getConnectorSession() 
		{
			return session;
		}

		public EntityManager getEntityManager() 
		{
			return entityManager;
		}
		
	}
	
	private String beanName;
    
	/**
	 * Container-injected manager, used only when no manager is bound to the current transaction.
	 */
	@PersistenceContext
    EntityManager entityManager;
	
	EntityManagerFactory entityManagerFactory;
	
	/**
	 * Built once, from the session factory of the first workspace's entity manager, and shared by
	 * every later workspace.
	 */
	private EntityTypeMapping entityTypeMapping;
	private String url;
	
	public EmfHibernateConnectorFactory()
	{}
	
	public EmfHibernateConnectorFactory(String url)
	{
		setUrl(url);
	}
	
	public void destroy() 
	{
	}
	
	/**
	 * Prefers the manager that Spring's transaction synchronization has bound to
	 * entityManagerFactory on this thread, so work joins the running transaction; without a
	 * factory or a binding it falls back to the injected manager, which may be null.
	 */
	protected EntityManager findEntityManager()
	{
		EntityManager result = null;
		if(entityManagerFactory != null)
		{
			EntityManagerHolder holder = (EntityManagerHolder)
			TransactionSynchronizationManager.getResource(entityManagerFactory);
			if(holder != null)
				result = holder.getEntityManager();
		}
		if(result == null)
			result = entityManager;
		return result;
	}

	public EntityManagerFactory getEntityManagerFactory() 
	{
        return entityManagerFactory;
	}

	public SessionFactory getSessionFactory()
	{
		EntityManager em = findEntityManager();
		// The cast requires a Hibernate entity manager; any other JPA provider fails here with
		// ClassCastException.
		return ((HibernateEntityManager)em).getSession().getSessionFactory();
	}

	public String getUrl() 
	{
		return url;
	}

	@Transactional
	protected HibernateWorkspace getWorkspace(ConnectorSession session,ConnectionSpec spec) 
	{
		HibernateWorkspace result = null;
		Object obj = session.getUserData(spec);
		// A cached value of another type is not used, and is replaced below when the URL matches.
		if(obj != null && obj instanceof HibernateWorkspace)
			result = (HibernateWorkspace)obj;
		else if(spec.getUrl() != null &&
				spec.getUrl().equals(url))
		{
			// Reached only when the spec's URL is non-null and equals this factory's url;
			// otherwise null is returned so other factories can serve the spec.
			EntityManager em = findEntityManager();
			HibernateConnectorContext ctx = new ConnectorContext(session,em);
			if(entityTypeMapping == null)
				entityTypeMapping = new EntityTypeMapping(getSessionFactory());
			String workspaceId = Coerce.toString(spec.getParameters().get("workspaceId"));
			result = new HibernateWorkspace(ctx,entityTypeMapping,workspaceId);
			// Caching under the spec makes later calls with the same spec in this session reuse
			// this workspace and its entity manager.
			session.setUserData(spec,result);
		}
		return result;
	}

	@PostConstruct
	public void postConstruct()
	{
		// An explicitly set url is kept; otherwise a bean named "geoDb" serves specs whose URL is
		// "geoDb".
		if(url == null)
			url = beanName;
	}
	
	public void setBeanName(String beanName) 
	{
		this.beanName = beanName;
	}

	public void setEntityManager(EntityManager entityManager) 
	{
		this.entityManager = entityManager;
	}

	public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory)
	{
		this.entityManagerFactory = entityManagerFactory;
	}
	
	public void setUrl(String url) 
	{
		this.url = url;
	}
}
