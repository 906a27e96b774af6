/*
 * Holds one user message and the page styling that goes with it. The style, background, stylesheet
 * and header fields have setters only in this class. clone gives a field-by-field copy, so a copy
 * can get its own text or page name without changing the message it came from.
 */
package com.kd.kineticSurvey.beans;

import java.io.Serializable;

/**
 * A user message as MessageHandler reads it: the text, its locale and identifier, and the page
 * it is shown on.
 */
public class Message implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private String locale;
	private String messageIdentifier;
	private String messageText;
	private String messageTextStyle;
	private String pageBackgroundColor;
	private String pageBackgroundImage;
	private String pageName;
	private String pageStylesheet;
	private String headerFile;

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getMessageIdentifier() {
		return messageIdentifier;
	}

	public void setMessageIdentifier(String messageIdentifier) {
		this.messageIdentifier = messageIdentifier;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setMessageTextStyle(String messageTextStyle) {
		this.messageTextStyle = messageTextStyle;
	}

	public void setPageBackgroundColor(String pageBackgroundColor) {
		this.pageBackgroundColor = pageBackgroundColor;
	}

	public void setPageBackgroundImage(String pageBackgroundImage) {
		this.pageBackgroundImage = pageBackgroundImage;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public void setPageStylesheet(String pageStylesheet) {
		this.pageStylesheet = pageStylesheet;
	}

	public void setHeaderFile(String headerFile) {
		this.headerFile = headerFile;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen: this class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
