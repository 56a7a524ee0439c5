/*
 * An immutable participant entry; identity for matching is the key string, not the id or the name.
 */
package com.lantarex.android.core.model.chat;

import com.lantarex.android.util.ByteArray;

/**
 * A conference participant a line can be sent to.
 */
public class Recipient {
    private final ByteArray id;
    private final String name;
    private final String key;

    public Recipient(ByteArray id, String name, String key) {
        this.id = id;
        this.name = name;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public ByteArray getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Null never matches, and entries with equal keys match whatever their names are.
     */
    public boolean matches(Recipient other) {
        return other != null && key.equals(other.key);
    }

    @Override
    public String toString() {
        return name;
    }
}
