package com.talvetix.util;

/**
 * An enum whose constants each carry a value, for the reverse lookup in {@link ReverseEnumMap}.
 */
public interface EnumConverter<E extends Enum<E> & EnumConverter<E, V>, V> {
    V convert();
}
