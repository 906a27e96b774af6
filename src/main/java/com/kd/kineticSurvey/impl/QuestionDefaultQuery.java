/*
 * Groups the field-to-question pairs that are filled from one form and qualification when question
 * defaults are populated for a new answer record. Pairs are added through addField, which returns
 * the new FieldQuestion so the caller can set its type, style, calendar and list settings.
 */
package com.kd.kineticSurvey.impl;

import java.util.Collection;
import java.util.Vector;

/**
 * <p>
 * 	This defines a Qualifier and related questions that should be set
 * in this population on a new answer record during question default
 * population
 * </p>
 * 
 */
public class QuestionDefaultQuery {
	private String formName;
	private String qualifier;
	/**
	 * Created on first access.
	 */
	private Vector fieldQuestions = null;
	
	/**
	 * An inner, non-static class, so each FieldQuestion keeps a reference to the query that
	 * created it.
	 */
	public class FieldQuestion {
		String fieldID;
		String questionID;
		String defaultValue;
		String answerType;
		String answerStyle;
		String useCalendar;
		String listType;
		void setQuestionID(String aValue) {questionID = aValue;}
		String getQuestionID() {return questionID;}
		void setAnswerStyle(String aValue) {answerStyle=aValue;}
		String getAnswerStyle() {return answerStyle;}
		void setAnswerType(String aValue) {answerType=aValue;}
		String getAnswerType() {return answerType;}
		void setUseCalendar(String aValue) {useCalendar=aValue;}
		public void setListType(String aValue) { listType = aValue; }
		String getUseCalendar() {return useCalendar;}
		public String getListType() {return listType;}
		public FieldQuestion(String aFieldID, String aQuestionID) {
			fieldID = aFieldID;
			questionID = aQuestionID;
		}
	}
	
	public String getFormName() {
		return formName;
	}
	public String getQualifier() {
		return qualifier;
	}
	/**
	 * The Vector is created on first call, so addField and callers always get a non-null
	 * collection.
	 */
	public Collection<FieldQuestion> getFieldQuestions() {
		if (fieldQuestions == null) {
			fieldQuestions = new Vector();
		}
		return fieldQuestions;
	}
	public QuestionDefaultQuery(String formName, String qual) {
		this.formName = formName;
		qualifier = qual;
	}
	public FieldQuestion addField(String fieldID, String questionID) {
		FieldQuestion fq = new FieldQuestion(fieldID, questionID);
		getFieldQuestions().add(fq);
		return fq;
	}
	public int hashCode() {
		return (formName + qualifier).hashCode();
	}
	/**
	 * Equality compares only the hash codes of the joined form name and qualifier, so this is not
	 * a field-by-field check; a null formName becomes "null" in that string.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof QuestionDefaultQuery) {
			return this.hashCode() == obj.hashCode();
		}
		return false;
	}

}
