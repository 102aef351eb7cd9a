/*
 * Wraps one Hibernate entity mapping, read from either ClassMetadata or a PersistentClass, as an
 * EntityType with an ordered list of HibernateAttributeType attributes, the identifier added
 * first. Each constructor copies the mapped class and entity name, lets processAnnotations
 * override the default name and set the workspace flag, and then fills the attribute list through
 * initializeTypes. addType keeps a name-to-index map in step with that list, and find and the name
 * lookups rely on it. createNewEntity wraps a supplied object, a new mapped-class instance or a
 * plain map in a HibernateEntity.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.AttributeType;
import com.ixvirix.cx.EntityType;
import com.ixvirix.cx.hbm.annoations.Workspace;
import com.ixvirix.xmf2.annotations.QualifiedName;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.hibernate.EntityMode;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;

public class HibernateEntityType implements EntityType  {
	private AttributeType idType;
	private Class<?> mappedClass;
	/**
	 * Set to the entity name by both constructors and not changed afterwards; getAbstract returns
	 * it.
	 */
	private String abstrct;
	private String entityName;
	private QName name;
	/**
	 * Maps each attribute QName to its index in types; if two attributes share a name, put
	 * overwrites, so the later index wins.
	 */
	private Map<QName,Integer> positions=new HashMap<QName, Integer>();
	private List<AttributeType> types=new ArrayList<AttributeType>();
	/**
	 * Becomes true only when the mapped class carries the Workspace annotation; HibernateWorkspace
	 * uses it to locate the collection behind virtual workspaces.
	 */
	private boolean workspace=false;
	
	public boolean isWorkspace() {
		return workspace;
	}

	public HibernateEntityType(ClassMetadata classMetadata) {
		mappedClass=classMetadata.getMappedClass(EntityMode.POJO);
		this.entityName=classMetadata.getEntityName();
		// The default name has no namespace; it is assigned before processAnnotations so that a
		// QualifiedName annotation can replace it.
		name=new QName(entityName);
		abstrct=entityName;
		processAnnotations();
		initializeTypes(classMetadata);
	}
	
	public HibernateEntityType(PersistentClass pClass) {
		mappedClass=pClass.getMappedClass();
		name=new QName(pClass.getEntityName());
		abstrct=pClass.getEntityName();
		entityName=pClass.getEntityName();
		processAnnotations();
		initializeTypes(pClass);
	}
	
	/**
	 * The recorded index is size-1, the slot just appended, so positions and types stay aligned as
	 * long as attributes are only added through here.
	 */
	protected void addType(AttributeType type) {
		types.add(type);
		positions.put(type.getName(), types.size()-1);
	}
	
	protected HibernateEntity createNewEntity(HibernateConnectorContext context) {
		return createNewEntity(context, null);
	}
	/**
	 * With no delegate, the mapped class is created through its no-argument constructor, and any
	 * failure is rethrown as RuntimeException; with no mapped class an empty HashMap stands in.
	 * The delegate is always set before the null check, so a HibernateEntity is always returned.
	 */
	protected HibernateEntity createNewEntity(HibernateConnectorContext context, Object delegate) {
		HibernateEntity result=null;
		
		if ( delegate==null) {
			if ( mappedClass!=null) {
				try {
					delegate = mappedClass.newInstance();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			else {
				delegate=new HashMap<Object, Object>();
			}
		}
		
		if ( delegate!=null ) {
			result=new HibernateEntity(this,delegate);
		}
		return result;
	}
	
	/**
	 * Tries an exact QName match first, then scans for a HibernateAttributeType whose Hibernate
	 * name equals the local part and ignores the namespace, so {ns}geom still finds property
	 * "geom". Returns -1 for a null name or when nothing matches.
	 */
	public int find(QName attributeName) {
		int result=-1;
		Integer position = positions.get(attributeName);
		
		if ( position==null && attributeName!=null ) {
			AttributeType type;
			for (Iterator iterator = types.iterator(); iterator.hasNext();) {
				type = (AttributeType) iterator.next();
				if ( type instanceof HibernateAttributeType ) {
					if ( ((HibernateAttributeType)type).getHibernateName().equals(attributeName.getLocalPart()) ) {
						position=types.indexOf(type);
						break;
					}
				}
			}
		}
		if ( position!=null) {
			result=position;
		}
		return result;
	}
	
	public String getAbstract() {
		return abstrct;
	}

	public int getAttributeCount() {
		return types.size();
	}

	/**
	 * The cast holds for attributes added by initializeTypes, which are all
	 * HibernateAttributeType.
	 */
	public HibernateAttributeType getAttributeType(int index) {
		return (HibernateAttributeType) types.get(index);
	}

	public HibernateAttributeType getAttributeType(QName name) {
		HibernateAttributeType result=null;
		int index=find(name);
		if (index>=0) {
			result=(HibernateAttributeType) types.get(index);
		}
		return result;
	}

	public HibernateAttributeType[] getAttributeTypes() {
		// Builds a new array on each call, so changing it leaves the attribute list untouched.
		return types.toArray( new HibernateAttributeType[types.size()] );
	}

	public String getEntityName() {
		return entityName;
	}

	/**
	 * Returns the first attribute in list order whose value class is a JTS Geometry or Envelope
	 * type, or null when there is none.
	 */
	public QName getGeometryAttribute() {
		QName result=null;
		HibernateAttributeType[] attributeTypes = getAttributeTypes();
		
		for (AttributeType type : attributeTypes) {
			Class<?> valueClass = type.getValueClass();
			
			if ( valueClass!=null  && ( Geometry.class.isAssignableFrom(valueClass) || Envelope.class.isAssignableFrom(valueClass) ) ) {
				result=type.getName();
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns the first attribute flagged as a workspace attribute, or null.
	 */
	public QName getWorkspaceAttribute() {
		QName result=null;
		
		for (HibernateAttributeType type : getAttributeTypes()) {
			if ( type.isWorkspaceAttribute() ) {
				result=type.getName();
				break;
			}
		}
		
		return result;
	}

	public AttributeType getIdentifierAttributeType() {
		return idType;
	}

	public Class<?> getMappedClass() {
		return mappedClass;
	}
	
	public QName getName() {
		return name;
	}

	public int getShapeType() {
		return 0;
	}

	/**
	 * Adds the identifier first, then every property in the class's property closure, which
	 * includes inherited properties.
	 */
	protected void initializeTypes(PersistentClass pClass) {
		Property idProperty=pClass.getIdentifierProperty();
		idType=new HibernateAttributeType(idProperty);
		addType(idType );
		
		Iterator<Property> i=pClass.getPropertyClosureIterator();
		while ( i.hasNext() ) {
			Property p=i.next();
			AttributeType t=new HibernateAttributeType(p);
			addType(t );
		}
	}
	
	/**
	 * getPropertyNames does not include the identifier, so the identifier is added separately and
	 * first, at index 0.
	 */
	protected void initializeTypes(ClassMetadata metadata) {
		Class<?> mappedClass=metadata.getMappedClass(EntityMode.POJO);
		String idProperty=metadata.getIdentifierPropertyName();
		Type type=metadata.getPropertyType(idProperty);
		idType=new HibernateAttributeType(mappedClass,idProperty,type);
		addType(idType);
		for (String propertyName :  metadata.getPropertyNames()) {
			Type propertyType=metadata.getPropertyType(propertyName);
			addType( new HibernateAttributeType(mappedClass,propertyName,propertyType) );
		}
	}
	
	/**
	 * Does nothing when there is no mapped class; a QualifiedName annotation supplies the
	 * namespace, local part and prefix of the new name.
	 */
	protected void processAnnotations() {
		if ( mappedClass!=null &&  mappedClass.isAnnotationPresent(QualifiedName.class) ) {
			QualifiedName qName = mappedClass.getAnnotation(QualifiedName.class);
			QName name=new QName(qName.namespaceURI(), qName.localPart(), qName.prefix());
			this.name=name;
		}
		if ( mappedClass!=null && mappedClass.isAnnotationPresent(Workspace.class)) {
			workspace=true;
		}
	}

	/**
	 * Needs idType, which both constructors set through initializeTypes.
	 */
	public QName getIdAttribute() {
		return idType.getName();
	}
}
