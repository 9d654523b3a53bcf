/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.evsaria.telsiz;

public abstract class MarkerTwelve {}
