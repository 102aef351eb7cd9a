/*
 * Bridges Hibernate post-insert, post-update and post-delete events to a connector EventListener.
 * For each event, the Hibernate entity object is wrapped as a HibernateEntity. The first
 * HibernateConnectorFactory among the current connector session's service factories supplies the
 * workspace tied to the Hibernate session. That workspace's collection for the entity name then
 * wraps the object, and the result goes to the listener as an Event of the matching type. A
 * current ConnectorSession must be available on the thread where Hibernate fires the event.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.ConnectorFactory;
import com.ixvirix.cx.ConnectorSession;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.event.Event;
import com.ixvirix.cx.event.EventListener;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;

public class EventListenerAdapter implements PostUpdateEventListener, PostDeleteEventListener, PostInsertEventListener 
{
	private static final long serialVersionUID = 1L;
	
	EventListener listener;
	
	public EventListenerAdapter(EventListener listener)
	{
		this.listener = listener;
	}

	public EventListener getListener()
	{
		return listener;
	}
	
	public void setListener(EventListener listener)
	{
		this.listener = listener;
	}
	
	public void onPostDelete(PostDeleteEvent hbEvent) 
	{
		String entityName = hbEvent.getPersister().getEntityName();
		Entity entity = getEntity(hbEvent.getSession(),entityName,hbEvent.getEntity());
		Event event = new Event(entity,Event.Type.Delete);
		listener.onEvent(event);
	}

	public void onPostInsert(PostInsertEvent hbEvent) 
	{
		String entityName = hbEvent.getPersister().getEntityName();
		Entity entity = getEntity(hbEvent.getSession(),entityName,hbEvent.getEntity());
		Event event = new Event(entity,Event.Type.Insert);
		listener.onEvent(event);
	}

	public void onPostUpdate(PostUpdateEvent hbEvent) 
	{
		String entityName = hbEvent.getPersister().getEntityName();
		Entity entity = getEntity(hbEvent.getSession(),entityName,hbEvent.getEntity());
		Event event = new Event(entity,Event.Type.Update);
		listener.onEvent(event);
	}
	
	/**
	 * Nothing here checks for null: with no Hibernate factory, workspace or collection found, a
	 * NullPointerException is thrown out of the Hibernate event callback.
	 */
	HibernateEntity getEntity(Session session,String entityName,Object delegate)
	{
		HibernateEntity result = null;
		HibernateWorkspace ws = getWorkspace(session);
		HibernateCollection col = ws.getCollectionByEntityName(entityName);
		// The raw object Hibernate reports is wrapped as it is, and is not fetched again by id.
		result = col.createEntityInstance(delegate);
		return result;
	}
	
	HibernateWorkspace getWorkspace(Session session)
	{
		HibernateWorkspace result = null;
		HibernateConnectorFactory factory = getConnectorFactory();
		if(factory != null)
			result = factory.findWorkspace(session);
		return result;
	}
	
	/**
	 * The first match in the service's factory list wins, so when several Hibernate factories are
	 * registered their order decides which one resolves the workspace.
	 */
	HibernateConnectorFactory getConnectorFactory()
	{
		HibernateConnectorFactory result = null;
		ConnectorSession cxSession = ConnectorSession.getCurrentSession();
		List<ConnectorFactory> factories =
			cxSession.getService().getFactories();
		for(ConnectorFactory factory : factories)
		{
			if(factory instanceof HibernateConnectorFactory)
			{
				result = (HibernateConnectorFactory)factory;
				break;
			}
		}
		return result;
	}
}
