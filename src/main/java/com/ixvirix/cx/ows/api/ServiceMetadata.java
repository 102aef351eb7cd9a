/*
 * Gathers a service's capabilities: version data, identification, provider, operations metadata
 * and filter capabilities. It also holds service-specific contents and extra sections keyed by
 * qualified name. Every field starts null except the section map, and all are plain get and set
 * properties.
 */
package com.ixvirix.cx.ows.api;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The capabilities of a service. {@code contents} is what the service offers
 * (layers, feature types, coverages); sections hold service-specific parts.
 */
public class ServiceMetadata {

	private String version;
	private String updateSequence;
	private String service;
	private ServiceIdentification serviceIdentification;
	private ServiceProvider serviceProvider;
	private OperationsMetadata operationsMetadata;
	private FilterCapabilities filterCapabilities;
	/**
	 * Typed as Object so each kind of service can keep its own content model here, and callers
	 * cast it back to what they stored.
	 */
	private Object contents;
	/**
	 * Keyed by the QName of the section, and a name that was never set reads back as null.
	 */
	private Map<QName, Object> sections = new HashMap<QName, Object>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUpdateSequence() {
		return updateSequence;
	}

	public void setUpdateSequence(String updateSequence) {
		this.updateSequence = updateSequence;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public ServiceIdentification getServiceIdentification() {
		return serviceIdentification;
	}

	public void setServiceIdentification(ServiceIdentification serviceIdentification) {
		this.serviceIdentification = serviceIdentification;
	}

	public ServiceProvider getServiceProvider() {
		return serviceProvider;
	}

	public void setServiceProvider(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public OperationsMetadata getOperationsMetadata() {
		return operationsMetadata;
	}

	public void setOperationsMetadata(OperationsMetadata operationsMetadata) {
		this.operationsMetadata = operationsMetadata;
	}

	public FilterCapabilities getFilterCapabilities() {
		return filterCapabilities;
	}

	public void setFilterCapabilities(FilterCapabilities filterCapabilities) {
		this.filterCapabilities = filterCapabilities;
	}

	public Object getContents() {
		return contents;
	}

	public void setContents(Object contents) {
		this.contents = contents;
	}

	public Object getSection(QName name) {
		return sections.get(name);
	}

	/**
	 * Setting the same name again replaces the earlier value, and a null value reads back like a
	 * missing section.
	 */
	public void setSection(QName name, Object value) {
		sections.put(name, value);
	}

}
