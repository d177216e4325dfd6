/*
 * Stand-in for the Facebook library's permissions (see SimpleFacebook).
 */
package com.sromku.simple.fb;

public enum Permissions {
	BASIC_INFO, PUBLISH_ACTION
}
