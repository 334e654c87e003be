/*
 * Holds an artist's realName and name; both are fixed at construction, since there are no setters.
 */
package com.teldevex.models;

public class Artist {
	private String realName;
	private String name;

	public Artist(String realName, String name) {
		this.realName = realName;
		this.name = name;
	}

	public String getRealName() {
		return realName;
	}

	public String getName() {
		return name;
	}
}
