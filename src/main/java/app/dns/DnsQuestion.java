/*
 * Holds one DNS question and converts it between the dotted name and its wire form. parse reads
 * labels from a received packet, builds the dotted name and copies the raw question bytes into
 * buffer. It sets end so that record parsing can continue from there. write encodes the name, type
 * and class into an outgoing query array.
 */
package app.dns;

import app.buffer.ByteBuf;
import app.codec.RandomUtil;

/**
 * <pre>
 * Question section format
 *                                 1  1  1  1  1  1
 *   0  1  2  3  4  5  6  7  8  9  0  1  2  3  4  5
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                                               |
 *   /                     QNAME                     /
 *   /                                               /
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                     QTYPE                     |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                     QCLASS                    |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 * </pre>
 */
public class DnsQuestion {
    public int offset;
    public ByteBuf buffer;
    public String name;
    /**
     * Offset of the byte after the first label. It stays 0 for the root name because the loop
     * never runs.
     */
    public int nameEnd;
    public DnsConstants.DnsRecordType type;
    public DnsConstants.RecordClass recordClass;
    /**
     * Offset just past QCLASS; parseResponse reads records from here.
     */
    public int end;
    public DnsQuestion(){
        buffer = new ByteBuf(1024);
        nameEnd = 0;
    }
    /**
     * Reads length-prefixed labels and joins them with dots. The raw name, type and class bytes
     * are copied into buffer. Returns null when offset is out of range, a label runs past the
     * packet, the name exceeds 512 bytes, or fewer than 4 bytes remain for type and class. The
     * packet is the array's first length bytes.
     */
    public static DnsQuestion parse(byte[] packet, int offset, int length) {
        DnsQuestion dnsQuestion = new DnsQuestion();
        byte[] name = new byte[512];
        if (offset < 0 || offset >= length)
            return null;
        dnsQuestion.offset = offset;
        byte nameLength = packet[offset];
        int i = offset + 1;
        int index = 0;
        dnsQuestion.buffer.writeByte(packet[offset]);
        while (nameLength > 0) {
            int byteOffset = i;
            // Rejects a label whose following length byte would fall at or past length. For
            // example, with length 20, a 7-byte label starting at 13 reaches byte 20 and is
            // rejected. Also rejects a name that would overflow the 512-byte array, keeping room
            // for a dot.
            if (byteOffset + nameLength >= length || index + nameLength + 1 > name.length)
                return null;
            for (int x = 0; x < nameLength; x++) {
                name[index] = packet[byteOffset];
                dnsQuestion.buffer.writeByte(packet[byteOffset]);
                byteOffset++;
                index++;
            }
            // The next byte is the following label's length, or zero at the end of the name. It is
            // copied as well, so buffer holds the exact wire name.
            nameLength = packet[byteOffset];
            dnsQuestion.buffer.writeByte(packet[byteOffset]);
            if(dnsQuestion.nameEnd == 0)
                dnsQuestion.nameEnd = byteOffset;
            i = byteOffset + 1;
            if (nameLength > 0) {
                name[index] = '.';
                index++;
            }
        }
        dnsQuestion.name = new String(name, 0, index);
        if (i + 4 > length)
            return null;
        // Each code is copied to buffer big-endian before it is mapped to its enum value.
        int code = RandomUtil.readShort(packet, i);
        DnsMessage.writeShort(dnsQuestion.buffer, code);
        i += 2;
        dnsQuestion.type = DnsConstants.DnsRecordType.fromCode(code);
        code = RandomUtil.readShort(packet, i);
        DnsMessage.writeShort(dnsQuestion.buffer, code);
        dnsQuestion.recordClass = DnsConstants.RecordClass.fromCode(code);
        i += 2;
        dnsQuestion.end = i;
        return dnsQuestion;
    }

    /**
     * Writes the labels, a zero byte, then type and class, and returns the offset after them. For
     * example, "a.bc" at 12 writes 1 a 2 b c 0 plus four bytes, returning 22. The caller's array
     * must have room.
     */
    public int write(byte[] buf, int offset) {
        String[] components = name.split("\\.");
        for (String component : components) {
            // The length byte counts bytes in the platform default charset, not characters.
            byte[] data = component.getBytes();
            buf[offset] = (byte) (data.length);
            offset++;
            for (byte datum : data) {
                buf[offset] = datum;
                offset++;
            }
        }
        buf[offset] = 0x0;
        offset++;
        DnsMessage.writeUnsignedShort(buf, offset, type.code());
        offset += 2;
        DnsMessage.writeUnsignedShort(buf, offset, recordClass.code());
        offset += 2;
        return offset;
    }
}
