package com.ixvirix.cx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Names a connector to open: the provider, the kind of component
 * ({@code workspace}, {@code collection} or {@code entity}), a url and
 * parameters. Equal specs name the same connector.
 */
public class ConnectionSpec {

	private String provider;
	private String componentType;
	private String url;
	private Map<String, Object> parameters = new HashMap<String, Object>();

	public ConnectionSpec(String provider, String componentType, String url) {
		this.provider = provider;
		this.componentType = componentType;
		this.url = url;
	}

	public String getProvider() {
		return provider;
	}

	public String getComponentType() {
		return componentType;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The map is returned live and counts in equals and hashCode, so fill it before the spec is
	 * stored in a hash-based collection.
	 */
	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConnectionSpec && fields().equals(((ConnectionSpec) obj).fields());
	}

	@Override
	public int hashCode() {
		return fields().hashCode();
	}

	/**
	 * Equality and hash code come from this list, so specs with equal provider, component type,
	 * url and parameters match, and null fields match null.
	 */
	private Object fields() {
		return Arrays.asList(provider, componentType, url, parameters);
	}

}
