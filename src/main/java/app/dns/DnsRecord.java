package app.dns;

import app.buffer.ByteBuf;
import app.codec.RandomUtil;
import app.logging.LogDispatcher;

/**
 * <pre>
 * Resource record format
 *   The answer, authority, and additional sections all share the same
 *   format: a variable number of resource records, where the number of
 *   records is specified in the corresponding count field in the header.
 *   Each resource record has the following format:
 *                                   1  1  1  1  1  1
 *     0  1  2  3  4  5  6  7  8  9  0  1  2  3  4  5
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                                               |
 *   /                                               /
 *   /                      NAME                     /
 *   |                                               |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                      TYPE                     |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                     CLASS                     |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                      TTL                      |
 *   |                                               |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                   RDLENGTH                    |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   /                     RDATA                     /
 *   /                                               /
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 * </pre>
 */
public class DnsRecord {
    public DnsQuestion question;
    public DnsConstants.DnsRecordType type;
    public DnsConstants.RecordClass recordClass;
    public long ttl;
    public int dataLength;
    public ByteBuf data;
    public int nextOffset;
    /**
     * Treats the record name as a two-byte pointer and skips it. It then reads type, class, TTL
     * and RDLENGTH, and copies RDATA. Returns null at a zero byte, when fewer than 12 bytes
     * remain, or when RDATA would run past the packet, the array's first length bytes.
     */
    public static DnsRecord parse( byte[] packet, int offset, int length) {
        LogDispatcher.instance.debug("Parsing Dns Response");
        final DnsRecord dnsRecord = new DnsRecord();
        // 12 bytes cover the 2-byte name pointer, type 2, class 2, TTL 4 and RDLENGTH 2.
        if (offset < 0 || offset + 12 > length) {
            return null;
        }
        if (packet[offset] == 0b0) { //a zero byte ends the records
            return null;
        }
        int dataOffset = offset + 2; //the name is taken as a two-byte pointer and skipped
        int code = RandomUtil.readShort(packet, dataOffset);
        dataOffset += 2;
        dnsRecord.type = DnsConstants.DnsRecordType.fromCode(code);
        code = RandomUtil.readShort(packet, dataOffset);
        dataOffset += 2;
        dnsRecord.recordClass = DnsConstants.RecordClass.fromCode(code);
        dnsRecord.ttl = RandomUtil.readInt(packet, dataOffset);
        dataOffset += 4;
        dnsRecord.dataLength = RandomUtil.readShort(packet, dataOffset);
        dataOffset += 2;
        if (dataOffset + dnsRecord.dataLength > length) {
            LogDispatcher.instance.warn("DnsResponse Length exceeds packet [", dnsRecord.dataLength, "]");
            return null;
        }
        // The capacity is at least 2048 bytes even for short RDATA.
        dnsRecord.data = new ByteBuf(Math.max(2048, dnsRecord.dataLength));
        LogDispatcher.instance.debug("DnsResponse Length [", dnsRecord.dataLength, "]");
        for (int i = 0; i < dnsRecord.dataLength; i++) {
            dnsRecord.data.writeByte(packet[dataOffset]);
            dataOffset++;
        }
        LogDispatcher.instance.info("Response [", dnsRecord.type, "] [", dnsRecord.recordClass, "] [", dnsRecord.dataLength, "] [", dnsRecord.data.toString(), "]");
        // Start of the following record. For example, a record at offset 40 with RDLENGTH 4 ends
        // at 40 + 12 + 4 = 56.
        dnsRecord.nextOffset = dataOffset;
        return dnsRecord;
    }
}
