/*
 * Plain mutable holder filled only through setters, with nothing parsed or checked. Every field
 * stays null until it is set.
 */
package com.teldevex.models;

import android.graphics.Bitmap;

/**
 * A publication as the server gives it: its texts as Strings, and its image once loaded.
 */
public class Publication {
	private String id;
	private String name;
	private String description;
	/**
	 * Kept as the raw text it was given; nothing here turns it into a flag or a number.
	 */
	private String voted;
	/**
	 * Both percentage fields are text. Callers must parse them if they need numbers.
	 */
	private String pcentArtist;
	private String pcentPret;
	/**
	 * Null until setImage is called, so readers must cope with a publication that has no picture
	 * yet.
	 */
	private Bitmap image;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVoted() {
		return voted;
	}

	public void setVoted(String voted) {
		this.voted = voted;
	}

	public String getPcentArtist() {
		return pcentArtist;
	}

	public void setPcentArtist(String pcentArtist) {
		this.pcentArtist = pcentArtist;
	}

	public String getPcentPret() {
		return pcentPret;
	}

	public void setPcentPret(String pcentPret) {
		this.pcentPret = pcentPret;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
