/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.evromex.badlandbrawl;

abstract public class UnusedBase {}
