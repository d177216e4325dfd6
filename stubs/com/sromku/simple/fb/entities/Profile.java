/*
 * Stand-in for the Facebook library's profile (see SimpleFacebook): it carries no names.
 */
package com.sromku.simple.fb.entities;

/**
 * First and last names are always null here, unlike SimpleFacebook, which returns the profile's
 * names.
 */
public class Profile {

	public String getFirstName() {
		return null;
	}

	public String getLastName() {
		return null;
	}
}
