/*
 * Wraps the ServiceMetadata returned for a capabilities request, which stays null until set.
 */
package com.ixvirix.cx.ows.api;

public class GetCapabilitiesResponse {

	private ServiceMetadata capabilities;

	public ServiceMetadata getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(ServiceMetadata capabilities) {
		this.capabilities = capabilities;
	}

}
