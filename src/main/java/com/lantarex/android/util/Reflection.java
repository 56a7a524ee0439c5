/*
 * Reads fields and calls methods by name, including private ones, by looking up declared members
 * and making them accessible. Every checked reflection failure is rethrown wrapped in the
 * unchecked ReflectionException.
 */
package com.lantarex.android.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection
{
	public static Object getField(Class<?> cls, Object inst, String fieldName)
	{
		try
		{
			// getDeclaredField finds only fields declared on cls itself, not inherited ones; inst
			// is null for static fields.
			Field field = cls.getDeclaredField(fieldName);
			field.setAccessible(true);
			
			return field.get(inst);
		}
		catch (IllegalArgumentException | IllegalAccessException | 
				SecurityException | NoSuchFieldException ex)
		{
			throw new ReflectionException(ex);
		}
	}
	
	public static Object getField(Class<?> cls, String fieldName)
	{
		return getField(cls, null, fieldName);
	}
	
	public static Object callMethod(Class<?> cls, Object inst, String methodName)
	{
		return invokeMethod(cls, inst, methodName, new Class[]{}, new Object[]{});
	}
	
	public static Object invokeMethod(Class<?> cls, Object inst, String methodName,
		Class<?>[] argTypes, Object[] args)
	{
		try
		{
			Method method = cls.getDeclaredMethod(methodName, argTypes);
			method.setAccessible(true);
			
			// An exception thrown by the called method arrives wrapped in
			// InvocationTargetException, so it becomes the cause of that cause.
			return method.invoke(inst, args);
		}
		catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | 
				IllegalArgumentException | SecurityException ex)
		{
			throw new ReflectionException(ex);
		}
	}

	public static class ReflectionException extends RuntimeException
	{
		public ReflectionException(Throwable inner)
		{
			super(inner);
		}
	}
}
