/*
 * Declares an empty utility class with no fields or methods.
 */
package com.rt.utils;

public class RecycleUtils {}
