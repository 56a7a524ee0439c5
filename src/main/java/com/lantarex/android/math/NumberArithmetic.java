/*
 * Marks arithmetic implementations whose operations return untyped Number results.
 */
package com.lantarex.android.math;

public interface NumberArithmetic extends ArithmeticOps<Number> { }
