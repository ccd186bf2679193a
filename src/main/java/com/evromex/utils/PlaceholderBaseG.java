/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.evromex.utils;

public abstract class PlaceholderBaseG {
}
