package com.ixvirix.cx;

/**
 * A connector to a set of collections.
 */
public interface Workspace extends Connector {

}
