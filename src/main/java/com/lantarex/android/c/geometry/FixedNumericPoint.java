/*
 * Inherits NumericPointBase unchanged, so its default constructor stores null for both
 * coordinates.
 */
package com.lantarex.android.c.geometry;

import com.lantarex.android.c.geometry.base.NumericPointBase;

public class FixedNumericPoint<T extends Number> extends NumericPointBase<T> {
}
