package com.lantarex.android.util2;

/**
 * Holds the value a codec or a listener hands back; get() returns null until a value is set, and
 * the last value set wins.
 */
public class Callback<T> {
    private T value;

    public void accept(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
