/*
 * Holds the three record lists that a form comparison produces: records to create, records to
 * update and records to delete. Each list starts empty rather than null. The setters replace the
 * list reference outright.
 */
package com.kd.kineticSurvey.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold the results of migrating records.
 */
public class UpdatedRecords {
	private List updatedRecords = new ArrayList();
	private List recordsToDelete = new ArrayList();
	private List recordsToCreate = new ArrayList();
	public void setUpdatedRecords(List updatedRecords) {
		this.updatedRecords = updatedRecords;
	}
	public void setRecordsToDelete(List recordsToDelete) {
		this.recordsToDelete = recordsToDelete;
	}
	public void setRecordsToCreate(List recordsToCreate) {
		this.recordsToCreate = recordsToCreate;
	}
	public List getUpdatedRecords() {
		return updatedRecords;
	}
	public List getRecordsToDelete() {
		return recordsToDelete;
	}
	public List getRecordsToCreate() {
		return recordsToCreate;
	}
	
	
}
