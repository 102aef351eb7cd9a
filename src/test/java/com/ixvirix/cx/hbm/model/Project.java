/*
 * Persistent project marked with @Workspace; it gets a generated id and keeps the name column
 * inherited from Named, so its table holds both.
 */
package com.ixvirix.cx.hbm.model;

import com.ixvirix.cx.hbm.annoations.Workspace;
import com.ixvirix.xmf2.annotations.QualifiedName;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
@Workspace
@QualifiedName(namespaceURI = "urn:test", localPart = "Project")
public class Project extends Named {
	@Id
	@GeneratedValue
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
