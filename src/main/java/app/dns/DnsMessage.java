/*
 * Builds DNS query packets and parses the replies that match them. createQuery fills the 12-byte
 * header with a random 16-bit id, the recursion-desired flag and the section counts. It then
 * appends the question written by DnsQuestion.write and, if asked, an OPT pseudo-record, and wraps
 * the bytes in packet. parseResponse later runs on the same object. It rejects a reply whose id
 * differs from the stored one, decodes the flags and counts into the fields, parses the question,
 * and then collects records until one fails to parse or the data ends.
 */
package app.dns;

import app.buffer.ByteBuf;
import app.codec.RandomUtil;
import app.logging.LogDispatcher;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 *       0  1  2  3  4  5  6  7  8  9  0  1  2  3  4  5
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                      ID                       |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |QR|   Opcode  |AA|TC|RD|RA|   Z    |   RCODE   |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                    QDCOUNT                    |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                    ANCOUNT                    |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                    NSCOUNT                    |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 *   |                    ARCOUNT                    |
 *   +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 * </pre>
 */
public class DnsMessage {
    /**
     * Covers only the encoded query bytes; set by createQuery.
     */
    public ByteBuf packet;
    public List<DnsRecord> records;
    /**
     * Set by createQuery; parseResponse parses into a local question and leaves this field
     * unchanged.
     */
    public DnsQuestion question;
    /**
     * Kept from createQuery so parseResponse can match the reply id.
     */
    int id;
    boolean isResponse;
    boolean authoritative;
    boolean truncated;
    boolean recursionDesired;
    boolean recursionAvailable;
    /**
     * Header counts, first set for the query and then overwritten from the reply header.
     */
    int questionCount;
    int answerCount;
    int authorityCount;
    int additionalCount;
    private Map<String, String> attributes = null;
    private String label = null;
    DnsConstants.Opcode opcode = DnsConstants.Opcode.QUERY;
    DnsConstants.ResponseCode responseCode = DnsConstants.ResponseCode.NO_ERROR;

    public static DnsMessage createQuery(String questionName, DnsConstants.DnsRecordType recordType, DnsConstants.RecordClass recordClass, boolean additionalSection) {
        DnsMessage message = new DnsMessage();
        // Masking keeps the low 16 bits to fit the ID field; for example, 0x12345 becomes 0x2345.
        message.id = RandomUtil.nextPositiveInt() & ((1 << 16) - 1);
        message.recursionDesired = true;
        // Flags are encoded after recursionDesired is set, so the header carries RD=1 with the
        // default opcode and response code.
        byte[] flags = message.encodeFlags();
        message.questionCount = 1;
        message.answerCount = 0;
        message.authorityCount = 0;
        // A count of 1 announces the OPT record appended below.
        if (additionalSection)
            message.additionalCount = 1;
        else
            message.additionalCount = 0;
        byte[] buf = new byte[1024];
        writeUnsignedShort(buf, 0, message.id);
        buf[2] = flags[0];
        buf[3] = flags[1];
        writeUnsignedShort(buf, 4, message.questionCount);
        writeUnsignedShort(buf, 6, message.answerCount);
        writeUnsignedShort(buf, 8, message.authorityCount);
        writeUnsignedShort(buf, 10, message.additionalCount);
        final DnsQuestion question = new DnsQuestion();
        message.question = question;
        question.name = questionName;
        question.type = recordType;
        question.recordClass = recordClass;
        // write returns the offset just past QCLASS. For example.com it writes 1+7+1+3+1 = 13 name
        // bytes plus 4, so it returns 12+17 = 29.
        int offset = question.write(buf, 12);
        if (offset <= 0)
            return null;
        /*
        An OPT record in the additional section enables the extension mechanisms for DNS.
         */

        if (additionalSection) {
            // A zero root-name byte comes first, then type 41 (OPT), the 4096-byte payload size in
            // the class field, two zero TTL halves and a zero RDATA length: 11 bytes in all.
            buf[offset++] = 0;
            writeUnsignedShort(buf, offset, 41);
            offset += 2;
            writeUnsignedShort(buf, offset, 0x1000); //Advertised UDP Payload
            offset += 2;
            writeUnsignedShort(buf, offset, 0); //Extended RCODE and version
            offset += 2;
            writeUnsignedShort(buf, offset, 0); //DO bit and Z
            offset += 2;
            writeUnsignedShort(buf, offset, 0); //Rdata Length
            offset += 2;
        }

        // The buffer spans bytes 0 to offset, not the whole 1024-byte array.
        message.packet = new ByteBuf(buf, 0, offset);
        return message;
    }

    /**
     * Appends big-endian; 0x0102 writes 0x01 then 0x02.
     */
    static void writeShort(ByteBuf buf, int value) {
        buf.writeByte((byte) ((value >> 8) & 0xff));
        buf.writeByte((byte) (value & 0xff));
    }

    /**
     * Byte one gives QR 0x80, opcode in bits 3..6, AA 0x4, TC 0x2 and RD 0x1. Byte two gives RA
     * 0x80 and RCODE in its low four bits. For example, 0x81 0x80 means a response with RD and RA
     * set.
     */
    private void parseFlags(byte[] data, int offset) {
        this.isResponse = (data[offset] & 0x80) > 0;
        opcode = DnsConstants.Opcode.fromCode((data[offset] >> 3) & 0xf);
        authoritative = (data[offset] & 0x4) > 0;
        truncated = (data[offset] & 0x2) > 0;
        recursionDesired = (data[offset] & 0x1) > 0;
        recursionAvailable = (data[offset + 1] & 0x80) > 0;
        responseCode = DnsConstants.ResponseCode.fromCode(data[offset + 1] & ((1 << 4) - 1));
        LogDispatcher.instance.info("[", isResponse, "] [", opcode, "] [", authoritative, "] [", truncated, "] [", recursionDesired, "] [", recursionAvailable, "] [", responseCode, "]");
    }

    static void writeUnsignedShort(byte[] buf, int offset, int value) {
        buf[offset] = (byte) ((value >> 8) & 0xff);
        buf[offset + 1] = (byte) (value & 0xff);
    }

    /**
     * Inverse of parseFlags. With only recursionDesired set and both codes 0, it returns 0x01
     * 0x00.
     */
    private byte[] encodeFlags() {
        byte[] flags = new byte[2];
        if (isResponse)
            flags[0] |= 0x80;
        flags[0] = (byte) (opcode.code() << 3 | flags[0]);
        if (authoritative)
            flags[0] |= 4;
        if (truncated)
            flags[0] = (byte) (2 | flags[0]);
        if (recursionDesired)
            flags[0] |= 1;
        if (recursionAvailable)
            flags[1] |= 0x80;
        flags[1] = (byte) (responseCode.code() | flags[1]);
        return flags;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    /**
     * Returns null when the header is too short, the id differs or the question fails to parse.
     * Otherwise it returns the records, possibly an empty list. The header counts are stored but
     * do not bound the loop.
     */
    public List<DnsRecord> parseResponse(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 12 || offset + 12 > data.length) {
            LogDispatcher.instance.warn("Response too short [", length, "]");
            return null;
        }
        // Masking gives 0..65535, the same range as id.
        int msId = RandomUtil.readShort(data, offset) & 0xffff;
        int currentOffset = offset + 2;
        if (id != msId) {
            LogDispatcher.instance.warn("Id Not matching [", msId, "] expected [", id, "]");
            return null;
        }
        // Overwrites the flag fields that were set for the query with the reply's values.
        parseFlags(data, currentOffset);
        currentOffset += 2;
        questionCount = RandomUtil.readShort(data, currentOffset) & 0xffff;
        currentOffset += 2;
        answerCount = RandomUtil.readShort(data, currentOffset) & 0xffff;
        currentOffset += 2;
        authorityCount = RandomUtil.readShort(data, currentOffset) & 0xffff;
        currentOffset += 2;
        additionalCount = RandomUtil.readShort(data, currentOffset) & 0xffff;
        currentOffset += 2;
        DnsQuestion question = DnsQuestion.parse(data, currentOffset, offset + length);
        if (question == null) {
            LogDispatcher.instance.warn("Malformed question section");
            return null;
        }
        int next = question.end;
        records = new LinkedList<>();
        // Answer, authority and additional records all go into one list, told apart only by order.
        while (next < offset + length) {
            DnsRecord record = DnsRecord.parse(data, next, offset + length);
            // A record that fails to parse ends the loop and keeps the records already read.
            if (record == null)
                break;
            record.question = question;
            records.add(record);
            next = record.nextOffset;
        }
        return records;
    }

    public DnsConstants.ResponseCode getResponseCode() {
        return responseCode;
    }
}
