/*
 * Gathers a WFS Transaction request: its insert, delete and update operations, an output schema
 * and a verbose-response flag. The operations are kept in three separate lists, filled through
 * their getters, so the order between inserts, deletes and updates is not recorded.
 */
package com.ixvirix.cx.wfs.api;

import java.util.ArrayList;
import java.util.List;

public class TransactionRequest extends WfsRequest {

	private String outputSchema;
	/**
	 * Boxed, so an unset null value stays distinct from false.
	 */
	private Boolean verboseResponse;
	private List<InsertTransaction> inserts = new ArrayList<InsertTransaction>();
	private List<DeleteTransaction> deletes = new ArrayList<DeleteTransaction>();
	private List<UpdateTransaction> updates = new ArrayList<UpdateTransaction>();

	public String getOutputSchema() {
		return outputSchema;
	}

	public void setOutputSchema(String outputSchema) {
		this.outputSchema = outputSchema;
	}

	public Boolean getVerboseResponse() {
		return verboseResponse;
	}

	public void setVerboseResponse(Boolean verboseResponse) {
		this.verboseResponse = verboseResponse;
	}

	public List<InsertTransaction> getInserts() {
		return inserts;
	}

	public List<DeleteTransaction> getDeletes() {
		return deletes;
	}

	public List<UpdateTransaction> getUpdates() {
		return updates;
	}

}
