/*
 * Holds the result of a WFS Transaction: the output format and schema, the counts of inserted,
 * updated and deleted features, and one entry per insert result. The three totals are nullable
 * Integers and stay null until they are set. The insert list starts empty and has no setter, so
 * callers add entries to the list that getInsertResults returns.
 */
package com.ixvirix.cx.wfs.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A Transaction response: the totals and the ids of the inserted features
 * (the content of each insert result).
 */
public class TransactionResponse {

	private String outputFormat;
	private String outputSchema;
	private Integer totalInserted;
	private Integer totalUpdated;
	private Integer totalDeleted;
	/**
	 * Created here so that getInsertResults never returns null for a new response.
	 */
	private List<InsertTransaction> insertResults = new ArrayList<InsertTransaction>();

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public String getOutputSchema() {
		return outputSchema;
	}

	public void setOutputSchema(String outputSchema) {
		this.outputSchema = outputSchema;
	}

	public Integer getTotalInserted() {
		return totalInserted;
	}

	public void setTotalInserted(Integer totalInserted) {
		this.totalInserted = totalInserted;
	}

	public Integer getTotalUpdated() {
		return totalUpdated;
	}

	public void setTotalUpdated(Integer totalUpdated) {
		this.totalUpdated = totalUpdated;
	}

	public Integer getTotalDeleted() {
		return totalDeleted;
	}

	public void setTotalDeleted(Integer totalDeleted) {
		this.totalDeleted = totalDeleted;
	}

	public List<InsertTransaction> getInsertResults() {
		return insertResults;
	}

}
