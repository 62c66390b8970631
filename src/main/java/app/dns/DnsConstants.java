/*
 * Maps the numeric codes of DNS header fields and records to enums. Each enum carries its wire
 * code, and each fromCode looks a code up through the shared find, which scans that enum's
 * constants one by one.
 */
package app.dns;

/**
 * Header and record codes of RFC 1035 (plus OPT, RFC 6891). fromCode returns null for a code it
 * does not know, since replies are parsed whatever they hold.
 */
public final class DnsConstants {

    private DnsConstants() {
    }

    /**
     * Lets find read the wire code of any of the four enums without knowing which enum it is.
     */
    interface Coded {
        int code();
    }

    /**
     * Checks the constants in declaration order and returns the first whose code matches, so
     * DnsRecordType.fromCode(15) gives MX; a code with no constant gives null.
     */
    static <E extends Enum<E> & Coded> E find(Class<E> type, int code) {
        for (E value : type.getEnumConstants()) {
            if (value.code() == code)
                return value;
        }
        return null;
    }

    public enum Opcode implements Coded {
        QUERY(0), IQUERY(1), STATUS(2);

        private final int code;

        Opcode(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static Opcode fromCode(int code) {
            return find(Opcode.class, code);
        }
    }

    public enum ResponseCode implements Coded {
        NO_ERROR(0), FORMAT_ERROR(1), SERVER_FAILURE(2), NAME_ERROR(3), NOT_IMPLEMENTED(4), REFUSED(5);

        private final int code;

        ResponseCode(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static ResponseCode fromCode(int code) {
            return find(ResponseCode.class, code);
        }
    }

    public enum DnsRecordType implements Coded {
        A(1), NS(2), MD(3), MF(4), CNAME(5), SOA(6), MB(7), MG(8), MR(9), NULL(10), WKS(11), PTR(12),
        /**
         * Codes between TXT (16) and OPT (41), such as 28, have no constant here, so fromCode
         * returns null for them.
         */
        HINFO(13), MINFO(14), MX(15), TXT(16), OPT(41), AXFR(252), MAILB(253), MAILA(254), ANY(255);

        private final int code;

        DnsRecordType(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static DnsRecordType fromCode(int code) {
            return find(DnsRecordType.class, code);
        }
    }

    public enum RecordClass implements Coded {
        /**
         * ANY has the value 255 here and also in DnsRecordType; they are separate enums, so each
         * fromCode looks only among its own constants.
         */
        IN(1), CS(2), CH(3), HS(4), ANY(255);

        private final int code;

        RecordClass(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static RecordClass fromCode(int code) {
            return find(RecordClass.class, code);
        }
    }
}
