/*
 * Stand-in for the ad service's Ad: there is no ad network here.
 */
package com.google.ads;

public interface Ad {
}
