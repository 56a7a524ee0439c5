/*
 * Wraps a NumberArithmetic implementation in a typed facade and keeps one shared facade per boxed
 * number class in a static registry. The static initializer registers the six built-in
 * implementations, and getType looks a facade up by class. Callers then get T-typed results from
 * operations that the implementations return as plain Number.
 */
package com.lantarex.android.math;

import com.lantarex.android.math.impl.ByteArithmetic;
import com.lantarex.android.math.impl.DoubleArithmetic;
import com.lantarex.android.math.impl.FloatArithmetic;
import com.lantarex.android.math.impl.IntArithmetic;
import com.lantarex.android.math.impl.LongArithmetic;
import com.lantarex.android.math.impl.ShortArithmetic;

import java.util.HashMap;

// Arithmetic implementation -- 
// reminder: NEVER embed logic in this class.

public class Arithmetic<T extends Number> implements ArithmeticOps<T>, OperationProvider<T> {

	private NumberArithmetic handler;
	
	/**
	 * Maps each class to its facade and is filled only through register; the key class fixes the
	 * result type that its facade casts to.
	 */
	private static final HashMap<Class<?>, Arithmetic<?>> REGISTRY;
	
	private static final Arithmetic<Byte>  BYTE;
	private static final Arithmetic<Short> SHORT;
	private static final Arithmetic<Integer> INT;
	private static final Arithmetic<Long>  LONG;
	private static final Arithmetic<Float> FLOAT;
	private static final Arithmetic<Double> DOUBLE;

	static {
		REGISTRY = new HashMap<Class<?>, Arithmetic<?>>();
		BYTE  = register(Byte.class,  new ByteArithmetic());
		SHORT = register(Short.class, new ShortArithmetic());
		INT   = register(Integer.class, new IntArithmetic());
		LONG  = register(Long.class,  new LongArithmetic());
		FLOAT = register(Float.class, new FloatArithmetic());
		DOUBLE = register(Double.class, new DoubleArithmetic());
	}
	
	public static Arithmetic<Float> getFloat( ){ return FLOAT; }
	
	@SuppressWarnings("unchecked")
	public static <T extends Number> Arithmetic<T> getType(Class<T> type){
		// Returns null for a class that was never registered, for example BigInteger.class.
		return (Arithmetic<T>) REGISTRY.get(type);
	}
	
	public static <T extends Number> Arithmetic<T> register(Class<T> type, NumberArithmetic impl) {
		Arithmetic<T> a = new Arithmetic<T>(impl);
		// Registering a class twice throws, including any of the six built-in classes, so the
		// static entries cannot be replaced.
		if(REGISTRY.containsKey(type))
			throw new RuntimeException("You shouldn't overwrite existing operations handlers!");
		REGISTRY.put(type, a);
		
		return a;
	}

	public Arithmetic<T> getArithmetic() { return this; }
	
	private Arithmetic(NumberArithmetic a) {
		this.handler = a;
	}
	
	public T add(Number a, Number b) {
		// The cast is unchecked and erased at runtime, so the result's real class is whatever the
		// handler returns.
		return (T) handler.add(a, b);
	}

	public T subtract(Number a, Number b) {
		
		return (T) handler.subtract(a, b);
	}

	public T multiply(Number a, Number b) {
		return (T) handler.multiply(a, b);
	}


	public T divide(Number a, Number b) {
		return (T) handler.divide(a, b );
	}
	

}
