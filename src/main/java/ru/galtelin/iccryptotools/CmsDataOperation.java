/*
 * Maps the choice of whether a signed message carries the source data to the integer codes 0 and
 * 1, and back through lookup, which reads a map filled once when the class loads.
 */
package ru.galtelin.iccryptotools;

import java.util.TreeMap;

/**
 * Задает, добавлять ли в подписанное сообщение исходные данные.
 *
 */
public enum CmsDataOperation {
    /** Не включать данные */
    NotIncludeDataInCms(0),

    /** включать данные */
    IncludeDataInCms(1);


    private static TreeMap<Integer, CmsDataOperation> _map = new TreeMap<Integer, CmsDataOperation>();

    static {
        for (CmsDataOperation num : values()) {
            _map.put(num.value(), num);
        }
    }

    private int _value;

    CmsDataOperation(int value) {
        _value = value;
    }

    public static CmsDataOperation lookup(int value) {
        // Any code other than 0 or 1 is absent from the map, so the result is null rather than an
        // exception.
        return _map.get(value);
    }

    public int value() {
        return _value;
    }
}
