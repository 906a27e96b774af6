package com.kd.kineticSurvey.migration;

import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helper class for migrating Remedy Kinetic Survey Templates
 */
public class TemplateMigration {
	private String sourceServer;
	private String sourcePort;
	private String sourceUser;
	private String sourcePwd;
	
	private String destServer;
	private String destPort;
	private String destUser;
	private String destPwd;
	
	/**
	 * Null until main or test reads it. A null here makes substitution fail for any qualification
	 * that contains the template placeholder.
	 */
	private String templateInstanceId;
	/**
	 * These three start empty, so their placeholders are replaced with nothing.
	 */
	private String category = "";
	private String dataSet = "";
	private String categoryId = "";
	
	/*
	 * Main method when running from the command line
	 */
	public static void main(String[] args) {
		try{
			TemplateMigration migration = new TemplateMigration();
			BufferedReader stdin =
			    new BufferedReader(new InputStreamReader(System.in));
			System.out.println("VERSION 1");
			
			System.out.println("SYSTEM:"+System.getProperty("java.library.path"));
			//Make sure we can load the needed libraries.
			try {
				// Throws UnsatisfiedLinkError when the native AR API library is not on
				// java.library.path. The error is caught here so the user can enter a directory
				// instead of the program ending.
				System.loadLibrary("arjni63");
			} catch (UnsatisfiedLinkError ale) {
				System.out.println("Can't find the needed libraries.  Please enter the path to your ARAdmin tool, or another directory with AR API files:");
				// readLine returns null at end of input, and System.setProperty rejects a null
				// value with a NullPointerException, which the outer catch prints.
				String path = stdin.readLine();
				System.setProperty("java.library.path",path);
			}

			System.out.println("Template Instance ID to migrate:");
			// Must be set before run, because handleSubstitutions inserts it into every
			// qualification.
			migration.templateInstanceId = stdin.readLine();
			
			System.out.print("SOURCE ARS Server(append :Port, if needed):");
			String sourceServer = stdin.readLine();
			HelperContext sourceContext = new HelperContext("sourceuser", "", sourceServer, 0, 0);
			sourceContext.setClientType(34);
			
			HelperContext destContext = new HelperContext("Demo", "", "ars-dest.example", 0, 0);
			destContext.setClientType(34);
			
			migration.run(sourceContext, destContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Test method
	 */
	public void test() {
		try{
			System.out.println(System.getProperty("java.library.path"));
			BufferedReader stdin =
			    new BufferedReader(new InputStreamReader(System.in));
			
			System.out.println("Template Instance ID to migrate:");
			templateInstanceId = stdin.readLine();
			
			System.out.print("SOURCE ARS Server(append :Port, if needed):");
			String sourceServer = stdin.readLine();
			HelperContext sourceContext = new HelperContext("sourceuser", "", sourceServer, 0, 0);
			sourceContext.setClientType(34);

			
			HelperContext destContext = new HelperContext("Demo", "", "ars-dest.example", 0, 0);
			destContext.setClientType(34);
			
			
			run(sourceContext, destContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/*
	 * Primary run method for the migration process
	 */
	public void run(HelperContext sourceContext, HelperContext destContext) throws Exception {
		//Iterate through the formsAndQuals from MigrationConstants
		LinkedList formsAndQuals = MigrationConstants.getFormsAndQuals();
		Iterator iterator = formsAndQuals.iterator(); 
		while(iterator.hasNext()) {
			// Each element is a two-item String array, with the form name first and the
			// qualification second.
			String[] formAndQual = (String[]) iterator.next();
			String form = formAndQual[0];
			String qual = formAndQual[1];
			
			//Handle any needed substitutions in the qualification
			qual = handleSubstitutions(qual);
			
			//Get the list of records for the form:qual from the source server
			ArsHelper sourceHelper = new ArsHelper(sourceContext, form);
			// A form with no source records is skipped entirely, so its destination records are
			// never compared or deleted.
			List sourceRecords = sourceHelper.doGetSimpleEntryList(qual);
			
			//If we got something from the source server, prepare to update the destination server
			if (sourceRecords != null && sourceRecords.size() > 0) {
			
				//Get the list of records for the form:qual from the destination server
				ArsHelper destHelper = new ArsHelper(destContext, form);
				// Uses the same substituted qualification as the source query, so both lists cover
				// the same record set.
				List destRecords = destHelper.doGetSimpleEntryList(qual);
				
				//Figure out which records need to be created, deleted, or updated
				FormComparison fc = new FormComparison(sourceRecords, destRecords, MigrationConstants.KS_KEY_FIELD_ID);
				// KS_KEY_FIELD_ID is passed as the key field for the comparison.
				UpdatedRecords records = fc.buildUpdatedRecords();
				
				//Process the updates, then the deletes
				String message = this.processUpdate(destHelper, records);
				System.out.println("COMPLETED FORM: "+form+", QUAL: "+qual+" RECORDS FROM SOURCE: "+sourceRecords.size()+"::"+message);
			}
		}
	}
	
	/*
	 * Merge the updated records into the destination server, delete the
	 * records marked for removal and return a status message
	 */
	private String processUpdate(ArsHelper destHelper, UpdatedRecords records) throws Exception  {
		
		//Perform creates and updates first
		List toMerge = new ArrayList(records.getRecordsToCreate());
		toMerge.addAll(records.getUpdatedRecords());
		Entry []arsUpdates = 
				destHelper.transformToArsEntryArray(toMerge, destHelper.getContext());
		
		//Loop through top level sets and process entries
		for (Entry entry : arsUpdates) {
			// Removal goes through the iterator, because removing from the entry map directly
			// while looping throws ConcurrentModificationException.
			Iterator<Map.Entry<Integer, Value>> entryItems = entry.entrySet().iterator();
			while (entryItems.hasNext()) {
				Map.Entry<Integer, Value> entryItem = entryItems.next();
				Integer fieldId = entryItem.getKey();
				Value fieldValue = entryItem.getValue();

				//EXCEPTION 1: Remove any attempts to set Request_Id
				if ((fieldId == 1) && (fieldValue == null || fieldValue.getValue().toString().trim().length() == 0)) {
					// Only a null or blank field 1 is dropped. A non-blank value is still sent to
					// the merge.
					entryItems.remove();
				}
			}
			
			//Do the actual update (2 for entries without an id, 3 for existing ones, plus the 3072 merge option flags)
			int mergeType = entry.getEntryId()==null ? 2 :
				3;
			// For example, a new entry gets 2 + 3072 = 3074 and an existing one gets 3 + 3072 =
			// 3075.
			mergeType += 3072;
			
			// Entries are merged one at a time. An exception here leaves the earlier merges
			// applied and skips every delete below.
			destHelper.getContext().mergeEntry(destHelper.getFormName(), entry, mergeType);
			
			
		}
		
		
		//Perform deletes next
		Entry []arsDeletes = 
			destHelper.transformToArsEntryArray(records.getRecordsToDelete(), destHelper.getContext());

		for (Entry entry : arsDeletes) {
			// Each record to delete must carry its destination entry id.
			destHelper.getContext().deleteEntry(destHelper.getFormName(), entry.getEntryId(), 0);
		}
		
		String message = destHelper.getFormName() + " records successfully migrated to "+destHelper.getContext().getServer();
		return message;
	}
	
	/**
	 * Fills the placeholders from MigrationConstants with the current field values.
	 */
	private String handleSubstitutions(String qualification) {
		// replaceAll treats each placeholder as a regular expression and each value as a
		// replacement string, so '$' and '\' in a value are special. Text inserted by an earlier
		// step can match a later placeholder.
		qualification = qualification.replaceAll(MigrationConstants.CATEGORY_NAME, category);
		qualification = qualification.replaceAll(MigrationConstants.TEMPLATE_ID, templateInstanceId);
		qualification = qualification.replaceAll(MigrationConstants.DATA_SET_NAME, dataSet);
		qualification = qualification.replaceAll(MigrationConstants.CATEGORY_ID, categoryId);
		return qualification;
	}
	
}
