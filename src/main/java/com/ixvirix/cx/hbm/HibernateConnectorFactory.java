/*
 * Hands out HibernateWorkspace instances for specs whose provider is "hbm", caching
 * configurations, entity manager factories and type mappings across all sessions. getWorkspace
 * resolves the spec URL to a resource, loads or reuses its Ejb3Configuration, then asks the
 * SessionData attached to the ConnectorSession for the workspace keyed by configuration and
 * workspace id. Each workspace's ConnectorContext gets its entity manager from that SessionData,
 * created lazily per factory with a transaction begun; when the connector session closes,
 * SessionData commits active transactions and closes its managers. destroy closes the factories
 * and drops cached configurations.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.ConnectionSpec;
import com.ixvirix.cx.ConnectorSession;
import com.ixvirix.cx.event.EventListener;
import com.ixvirix.util.Coerce;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.Session;
import org.hibernate.ejb.Ejb3Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class HibernateConnectorFactory extends AbstractHibernateConnectorFactory {
	/**
	 * Key for caching a workspace per configuration and workspace id; equals and hashCode accept
	 * null in either field, so a null id is a key like any other.
	 */
	private static class WorkspaceKey {
		private final Ejb3Configuration ejb3Configuration;
		private final String workspaceId;

		public WorkspaceKey(Ejb3Configuration ejb3Configuration, String workspaceId) { 
			this.ejb3Configuration = ejb3Configuration;
			this.workspaceId = workspaceId;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			WorkspaceKey other = (WorkspaceKey) obj;
			if (ejb3Configuration == null) {
				if (other.ejb3Configuration != null)
					return false;
			} else if (!ejb3Configuration.equals(other.ejb3Configuration))
				return false;
			if (workspaceId == null) {
				if (other.workspaceId != null)
					return false;
			} else if (!workspaceId.equals(other.workspaceId))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((ejb3Configuration == null) ? 0 : ejb3Configuration
							.hashCode());
			result = prime * result
					+ ((workspaceId == null) ? 0 : workspaceId.hashCode());
			return result;
		}
	}

	/**
	 * Per-session state stored as user data under this factory: one entity manager per factory and
	 * the workspaces built in the session. It uses the factory's listener, factories and type
	 * mappings directly.
	 */
	private class SessionData implements ConnectorSession.CloseListener {
		private ConnectorSession connectorSession;
		private Map<EntityManagerFactory, EntityManager> managers = new HashMap<EntityManagerFactory, EntityManager>();
		private Map<WorkspaceKey, HibernateWorkspace> workspaces = new HashMap<WorkspaceKey, HibernateWorkspace>();
		
		public SessionData(ConnectorSession connectorSession) {
			this.connectorSession = connectorSession;
		}
		
		/**
		 * Every manager is handled even if a commit fails: the failure is remembered, the manager
		 * still closed, and after the map is cleared the last failure is rethrown.
		 */
		public void closeManagers(){
			RuntimeException failure = null;
			for(EntityManager manager: managers.values()){
				if (manager != null && manager.isOpen()){
					try {
						if (manager.getTransaction().isActive()){
							manager.getTransaction().commit();
						}
					} catch (RuntimeException e) {
						failure = e;
					}
					if (manager.isOpen()){
						manager.close();
					}
				}
			}
			managers.clear();
			if (failure != null){
				throw failure;
			}
		}
		
		/**
		 * Matches by reference, giving the workspace holding this exact session, or null.
		 */
		public HibernateWorkspace findWorkspace(Session session){
			HibernateWorkspace result = null;
			for(HibernateWorkspace workspace: workspaces.values()){
				Session wsSession = workspace.getSession();
				if (session == wsSession){
					result = workspace;
					break;
				}
			}
			return result;
		}
		
		/**
		 * A new manager may be replaced by the listener before it is cached and its transaction
		 * begun; a cached one whose transaction ended gets a new one, so a non-null result always
		 * has an active transaction. A null configuration gives null.
		 */
		public EntityManager getEntityManager(Ejb3Configuration cfg){
			EntityManager result = null;
			EntityManagerFactory factory = getEntityManagerFactory(cfg);
			if (factory != null){
				result = managers.get(factory);
				if (result == null){
					result = factory.createEntityManager();
					if (listener != null){
						result = listener.onCreateEntityManager(result);
					}
					managers.put(factory, result);
					result.getTransaction().begin();
				}
			}
			if (result != null && !result.getTransaction().isActive()){
				result.getTransaction().begin();
			}
			return result;
		}
		
		/**
		 * The type mapping is shared per configuration across sessions, while the workspace and
		 * its context belong to this session.
		 */
		protected HibernateWorkspace getWorkspace(Ejb3Configuration cfg, String id){
			WorkspaceKey key = new WorkspaceKey(cfg, id);
			HibernateWorkspace result = workspaces.get(key);
			if (result == null){
				HibernateConnectorContext ctx = new ConnectorContext(connectorSession, cfg);
				result = new HibernateWorkspace(ctx, getTypeMapping(cfg), id);
				workspaces.put(key, result);
			}
			return result;
		}

		@Override
		public void onClose(ConnectorSession session) {
			closeManagers();
		}
	}
	
	private Map<Resource, Ejb3Configuration> configurations = new HashMap<Resource, Ejb3Configuration>();
	private List<EventListenerAdapter> eventListeners = new ArrayList<EventListenerAdapter>();
	private Map<Ejb3Configuration, EntityManagerFactory> factories = new HashMap<Ejb3Configuration, EntityManagerFactory>();
	private HibernateUtilListener listener;
	private Map<Ejb3Configuration, EntityTypeMapping> typeMappings = new HashMap<Ejb3Configuration, EntityTypeMapping>();

	@Override
	public boolean accepts(ConnectionSpec spec) {
		boolean result = spec.getProvider().equals("hbm");
		return result;
	}
	
	public void addEventListener(EventListener listener){
		eventListeners.add(new EventListenerAdapter(listener));
	}
	
	public void closeFactories() {
		for(EntityManagerFactory emf: factories.values()){
			if (emf.isOpen()){
				emf.close();
			}
		}
		factories.clear();
	}
	
	public HibernateWorkspace findWorkspace(Session session){
		// The current connector session must already have SessionData attached, as getSessionData
		// does on first use.
		return ((SessionData)ConnectorSession.getCurrentSession().getUserData(this)).findWorkspace(session);
	}
	
	/**
	 * Cached by resource; the listener may replace a new configuration before its mappings are
	 * built. An IOException gives null and caches nothing, so the next call retries.
	 */
	public Ejb3Configuration getConfiguration(Resource resource){
		Ejb3Configuration result = configurations.get(resource);
		if (result == null){
			try {
				result = new Ejb3Configuration();
				result
					.getHibernateConfiguration()
					.configure(resource.getURL());
				if (listener != null){
					result = listener.onCreateConfiguration(result);
				}
				result.buildMappings();
				configurations.put(resource, result);
			} catch (IOException e) {
				result = null;
			}
		}
		return result;
	}
	
	public EntityManager getEntityManager(ConnectorSession session, Ejb3Configuration cfg){
		EntityManager result = getSessionData(session).getEntityManager(cfg);
		return result;
	}

	/**
	 * registerEventListeners runs only when a factory is first built for a configuration, so
	 * listeners added afterwards are not registered here for it.
	 */
	public EntityManagerFactory getEntityManagerFactory(Ejb3Configuration cfg) {
		EntityManagerFactory result = factories.get(cfg);
		if (result == null && cfg != null) {
			// Event listeners are registered before the factory is built.
			registerEventListeners(cfg);
			result = cfg.buildEntityManagerFactory();
			if (listener != null) {
				result = listener.onCreateEntityManagerFactory(result);
			}
			factories.put(cfg, result);
		}
		return result;
	}
	
	public List<EventListenerAdapter> getEventListeners() {
		return eventListeners;
	}

	private SessionData getSessionData(ConnectorSession session) {
		SessionData result = (SessionData) session.getUserData(this);
		if (result == null){
			result = new SessionData(session);
			session.setUserData(this, result);
			session.addCloseListener(result); // Register for manager cleanup.
		}
		return result;
	}

	protected EntityTypeMapping getTypeMapping(Ejb3Configuration cfg) {
		EntityTypeMapping result = typeMappings.get(cfg);
		if (result == null) {
			result = new EntityTypeMapping(cfg);
			typeMappings.put(cfg, result);
		}
		return result;
	}
	
	@Override
	protected HibernateWorkspace getWorkspace(ConnectorSession session, ConnectionSpec spec) {
			HibernateWorkspace result = null;
			SessionData sessionData = getSessionData(session);
			Resource resource = null;
			try {
				// A "classpath:" prefix is cut by its ten characters, e.g.
				// "classpath:hibernate.cfg.xml" loads "hibernate.cfg.xml" from the class path;
				// other URLs that are malformed become an IllegalArgumentException.
				String url = spec.getUrl(); 
				if (url.startsWith("classpath:")){
					resource = new ClassPathResource(url.substring(10));
				} else {
					resource = new UrlResource(spec.getUrl());
				}
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(e);
			}

			Ejb3Configuration cfg = getConfiguration(resource);
			String wsId = Coerce.toString(spec.getParameters().get("workspaceId"));
			result = sessionData.getWorkspace(cfg, wsId);
			return result;
	}
	
	/**
	 * One snapshot array of the current adapters serves post-insert, post-update and post-delete
	 * events.
	 */
	protected void registerEventListeners(Ejb3Configuration cfg){
		EventListenerAdapter[] adapters = eventListeners.toArray(new EventListenerAdapter[eventListeners.size()]);
        cfg.getEventListeners().setPostInsertEventListeners(adapters);
        cfg.getEventListeners().setPostUpdateEventListeners(adapters);
        cfg.getEventListeners().setPostDeleteEventListeners(adapters);
	}

	public void setEventListeners(List<EventListenerAdapter> eventListeners) {
		this.eventListeners = eventListeners;
	}

	public void setListener(HibernateUtilListener listener) {
		this.listener = listener;
	}
	
	@PreDestroy
	public void destroy() {
		closeFactories();
		configurations.clear();
	}
	
	/**
	 * Bound to one connector session and configuration; each getEntityManager call goes back
	 * through that session's data, getting the cached manager with an active transaction.
	 */
	class ConnectorContext implements HibernateConnectorContext{
		private ConnectorSession session;
		private Ejb3Configuration cfg;
		public ConnectorContext(ConnectorSession session, Ejb3Configuration cfg){
			this.session = session;
			this.cfg = cfg;
		}

		@Override
		public ConnectorSession getConnectorSession() {
			return this.session;
		}

		@Override
		public EntityManager getEntityManager() {
			return HibernateConnectorFactory.this.getEntityManager(session, cfg);
		}
		
	}
}
