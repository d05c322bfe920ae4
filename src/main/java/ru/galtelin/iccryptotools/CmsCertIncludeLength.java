package ru.galtelin.iccryptotools;

import java.util.TreeMap;

/**
 * Определяет, сколько сертификатов включать в подписываемое сообщение.
 *
 */
public enum CmsCertIncludeLength {
    /**
     * Включать все сертификаты
     */
    All(-1),

    /**
     * Включать все сертификаты из списка, кроме корневого
     */
    AllExceptRoot(0),

    /**
     * Включать в CMS только сертификат подписанта
     */
    OnlySigner(1);

    /**
     * Maps each constant's numeric value to the constant. It is filled in the static block below,
     * after all constants exist.
     */
    private static TreeMap<Integer, CmsCertIncludeLength> _map = new TreeMap<Integer, CmsCertIncludeLength>();

    static {
        for (CmsCertIncludeLength num : values()) {
            _map.put(num.value(), num);
        }
    }

    private int _value;

    CmsCertIncludeLength(int value) {
        _value = value;
    }

    /**
     * Returns null for any value other than -1, 0 or 1.
     */
    public static CmsCertIncludeLength lookup(int value) {
        return _map.get(value);
    }

    public int value() {
        return _value;
    }
}
