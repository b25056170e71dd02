/*
 * Lists the payload formats with a one-byte id for each. It converts ids back to constants and
 * maps constants onto the servicexml FormatType enumeration.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.servicexml.FormatType;

public enum PublisherFormatEnum {
    INLINE((byte)0),
    ETFBAS((byte)1),
    SERIALIZED((byte)2)
    ;

    private final byte formatId;

    private PublisherFormatEnum(byte formatId) {
        this.formatId = formatId;
    }

    public byte getFormatId() {
        return formatId;
    }

    /**
     * INLINE has no FormatType counterpart, so calling this method on INLINE throws a
     * RuntimeException.
     */
    public FormatType.Enum getXMLFormatEnum() {
        if (this == ETFBAS) {
            return FormatType.ETFBAS;
        }
        else if (this == SERIALIZED) {
            return FormatType.SERIALIZED;
        }
        throw new RuntimeException("Unknown format type");
    }

    /**
     * Inverse of getFormatId: byte 2 returns SERIALIZED. Any byte other than 0, 1 or 2 throws a
     * RuntimeException that names the value.
     */
    public static PublisherFormatEnum fromByte(byte b) {
        if (b == ETFBAS.getFormatId()) {
            return ETFBAS;
        }
        else if (b == SERIALIZED.getFormatId()) {
            return SERIALIZED;
        }
        else if (b == INLINE.getFormatId()){
            return INLINE;
        }
        throw new RuntimeException("Unknown format type '" + b + "'");
    }
}
