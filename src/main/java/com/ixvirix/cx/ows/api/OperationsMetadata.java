package com.ixvirix.cx.ows.api;

import java.util.ArrayList;
import java.util.List;

public class OperationsMetadata {

	private List<Operation> operations = new ArrayList<Operation>();
	private List<Parameter> OWSParameters = new ArrayList<Parameter>();

	public List<Operation> getOperations() {
		return operations;
	}

	public List<Parameter> getOWSParameters() {
		return OWSParameters;
	}

	/**
	 * @return the parameter of that name, {@code null} if there is none
	 */
	public Parameter getOWSParameter(String name) {
		// The first match wins. A stored parameter with a null name makes this throw.
		for (Parameter parameter : OWSParameters) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

	/**
	 * @return the operation of that name, {@code null} if there is none
	 */
	public Operation getOperationByName(String name) {
		for (Operation operation : operations) {
			// Operations with a null name are skipped here, but a null argument throws.
			if (name.equals(operation.getName())) {
				return operation;
			}
		}
		return null;
	}

}
