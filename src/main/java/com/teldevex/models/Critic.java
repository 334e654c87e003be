/*
 * Plain model of one critique: publication id, critique text, artist name, date and a publication
 * type id. Its toString renders it as a quoted text block for display.
 */
package com.teldevex.models;

public class Critic {
	private String publicationTypeId;
	private String publicationId;
	private String criticText;
	private String artistName;
	private String date;
	
	/**
	 * Only the id is set; every other field stays null until its setter is called.
	 */
	public Critic(String publicationId){
		this.publicationId=publicationId;
	}
	
	/**
	 * This constructor leaves publicationTypeId null.
	 */
	public Critic(String publicationId, String criticText,		String artistName, String date) {
		super();
		this.publicationId = publicationId;
		this.criticText = criticText;
		this.artistName = artistName;
		this.date = date;
	}



	public String getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(String publicationId) {
		this.publicationId = publicationId;
	}

	public String getCriticText() {
		return criticText;
	}

	public void setCriticText(String criticText) {
		this.criticText = criticText;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	/**
	 * The artist prefix is dropped when the name is "0", and the date line when the date is "";
	 * name "X", text "ok", date "d" gives X:"ok", then a newline, " (d)" and two more newlines.
	 */
	public String toString() {
		StringBuffer text = new StringBuffer();
		if(!"0".equals(getArtistName())) text.append(getArtistName() + ":");
		text.append("\"" + getCriticText() + "\"");
		if(!"".equals(getDate())) text.append("\n (" + getDate() + ")");
		text.append("\n\n");
		return text.toString();
	}

	public String getPublicationTypeId() {
		return publicationTypeId;
	}

	public void setPublicationTypeId(String publicationTypeId) {
		this.publicationTypeId = publicationTypeId;
	}


}
