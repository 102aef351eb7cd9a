/*
 * Describes one Hibernate-mapped property as a connector attribute. The attribute name comes from
 * a QualifiedName annotation on the Java field of the same name, searched up the class hierarchy;
 * without one it is the Hibernate property name with no namespace. A WorkspaceAttribute annotation
 * on that field flags the attribute as a workspace attribute. Values are read and written through
 * a Hibernate property accessor chosen on each call, and questions about the value's type go to
 * the Hibernate Type.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.AttributeType;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.hbm.annoations.WorkspaceAttribute;
import com.ixvirix.util.Pair;
import com.ixvirix.xmf2.annotations.QualifiedName;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.hibernate.mapping.Property;
import org.hibernate.property.BasicPropertyAccessor;
import org.hibernate.property.Getter;
import org.hibernate.property.MapAccessor;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;
import org.hibernate.type.Type;

public class HibernateAttributeType implements AttributeType
{
	private String hibernateName;
	private Class<?> mappedClass;
	private QName name;
	private Type type;
	private boolean workspaceAttribute;

	public HibernateAttributeType(Class<?> mappedClass,String hibernateName,Type type)
	{
		this.mappedClass = mappedClass;
		this.hibernateName = hibernateName;
		this.type = type;
		processAnnotations();
		// Annotation processing must come after mappedClass and hibernateName are set, because the
		// field lookup uses both; the plain name is used only if no annotation supplied one.
		if(name == null)
			name = new QName(hibernateName);
	}
	
	public HibernateAttributeType(Property property)
	{
		hibernateName = property.getName();
		type = property.getType();
		mappedClass = property.getPersistentClass().getMappedClass();
		processAnnotations();
		if(name == null)
			name = new QName(hibernateName);
	}
	
	public Object createDefaultValue() 
	{
		Object result = null;
		return result;
	}

	/**
	 * Walks from mappedClass up through its superclasses until a declared field named after the
	 * property is found, so a field inherited from a parent class is still seen; the result is
	 * null if no class declares it, and then no annotations apply.
	 */
	protected Field getField() 
	{
		Field result = null; 
		for(Class<?> type = mappedClass; result == null && type != null; type = type.getSuperclass())
		{
			try 
			{
				result = type.getDeclaredField(hibernateName);
			} 
			catch (NoSuchFieldException e) 
			{ /*ignore*/ }
		}
		return result;
	}

	public String getHibernateName() 
	{
		return hibernateName;
	}

	public List<Pair<String, String>> getImportedSchemas()
	{
		return null;
	}

	public int getMaxOccurs() 
	{
		// Cardinality is fixed at 0..1 whatever the Hibernate type is.
		return 1;
	}

	public int getMinOccurs() 
	{
		return 0;
	}

	public QName getName() 
	{
		return name;
	}

	public String getRelatedEntityName()
	{
		// The Hibernate type's own name is reported as the related entity name.
		String result = type.getName();
		return result;
	}

	public Object getValue(Entity entity) 
	{
		Object delegate = entity.getDelegate();
		// Map delegates are read by key through MapAccessor; any other delegate is read through
		// its getter method for the property.
		PropertyAccessor pa = (delegate instanceof Map) ? 
								new MapAccessor() : new BasicPropertyAccessor();
		Getter getter = pa.getGetter(entity.getDelegate().getClass(), hibernateName);
		Object result = getter.get(entity.getDelegate());
		return result;
	}

	public Class<?> getValueClass() 
	{
		Class<?> result = type.getReturnedClass();
		return result;
	}

	public boolean isEntityType()
	{
		return type.isEntityType();
	}

	public boolean isNillable() 
	{
		return true;
	}
	
	public boolean isReadOnly()
	{
		return false;
	}
	
	public boolean isWorkspaceAttribute() 
	{
		return workspaceAttribute;
	}

	public Object parse(Object value) throws IllegalArgumentException 
	{
		return null;
	}

	protected void processAnnotations() 
	{
		Field field = getField();
		if(field != null &&
				field.isAnnotationPresent(QualifiedName.class))
		{
			QualifiedName qName = field.getAnnotation(QualifiedName.class);
			// Namespace, local part and prefix are all taken from the annotation.
			name = new QName(qName.namespaceURI(),qName.localPart(),qName.prefix());
		}

		if(field != null &&
			field.isAnnotationPresent(WorkspaceAttribute.class))
		{
			WorkspaceAttribute wAtt = field.getAnnotation(WorkspaceAttribute.class);
			if(wAtt != null)
				workspaceAttribute = true;
		}
	}

	public void setValue(Entity entity, Object value) 
	{
		Object delegate = entity.getDelegate();
		PropertyAccessor pa = (delegate instanceof Map) ? 
				new MapAccessor() : new BasicPropertyAccessor();
		// The accessor is chosen from the delegate's runtime class, as in getValue.
		Setter setter = pa.getSetter(delegate.getClass(), hibernateName);
		setter.set(delegate, value, null);
	}

	public void validate(Object value) throws IllegalArgumentException 
	{
	}
	
	public boolean isAssociation()
	{
		return type.isAssociationType();
	}
}
