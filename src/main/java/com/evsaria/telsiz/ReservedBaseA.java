/*
 * Declares an empty public abstract class with no fields or methods.
 */
package com.evsaria.telsiz;

public abstract class ReservedBaseA {
}
