/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.rsaattributes;

import java.util.ArrayList;

/** A CMS attribute: its type and its values (RsaAttributeValue items). */
public class RsaAttribute {
    private final RsaAttributeType type;
    private final ArrayList<Object> values = new ArrayList<Object>();

    /**
     * An attribute with one value (see RsaAttributeValue.getValue for the value's class); a value
     * that already is an RsaAttributeValue is taken as it is.
     */
    public RsaAttribute(RsaAttributeType type, Object value) {
        this.type = type;
        if (value != null) {
            values.add(value instanceof RsaAttributeValue ? value : new RsaAttributeValue(value));
        }
    }

    public RsaAttributeType getAttributeType() {
        return type;
    }

    /** The values, each an RsaAttributeValue. */
    public ArrayList<Object> getValues() {
        return values;
    }
}
