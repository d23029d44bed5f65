package com.talvetix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each constant's {@link EnumConverter#convert()} value back to the constant.
 */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter<E, V>, V> {
    private final Map<V, E> _map = new HashMap<>();

    public ReverseEnumMap(Class<E> enumClass) {
        for (E e : enumClass.getEnumConstants()) {
            _map.put(e.convert(), e);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public E get(V value) {
        return _map.get(value);
    }
}
