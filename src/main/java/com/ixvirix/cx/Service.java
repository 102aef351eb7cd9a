package com.ixvirix.cx;

/**
 * A connector to a set of workspaces.
 */
public interface Service extends Connector {

}
