/*
 * Declares a final class that has no fields or methods.
 */
package com.lantarex.android.util2;

public final class Utils {
	
}
