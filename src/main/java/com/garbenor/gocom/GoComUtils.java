/*
 * Declares an empty utility class with no fields or methods.
 */
package com.garbenor.gocom;

public class GoComUtils {
}
