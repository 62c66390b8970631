/*
 * Tests DNS query building and reply parsing on raw packets. The reply helper copies a built query
 * and appends one answer to make a response. Parsing is checked against that packet and then
 * against copies with one byte changed.
 */
package app.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.logging.RecordingLog;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class DnsMessageTest {

    @BeforeClass
    public static void log() {
        RecordingLog.install();
    }

    private static byte[] bytes(DnsMessage query) {
        // Only the first size() bytes of the backing array are copied, so the result is exactly
        // the packet.
        return Arrays.copyOf(query.packet.data, query.packet.size());
    }

    /** The query turned into a reply with one A record 127.0.0.1, TTL 3600, its name a pointer to offset 12. */
    private static byte[] reply(DnsMessage query) {
        byte[] q = bytes(query);
        // 0xC0 12 is a compression pointer to offset 12, the question's name just after the
        // 12-byte header. Then come type 1 (A), class 1 (IN), TTL 0x00000E10 = 3600, data length
        // 4, and the address.
        byte[] answer = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0x0E, 0x10, 0, 4, 127, 0, 0, 1};
        byte[] r = Arrays.copyOf(q, q.length + answer.length);
        System.arraycopy(answer, 0, r, q.length, answer.length);
        // 0x81 sets QR and keeps RD, 0x80 sets RA with rcode 0, and byte 7, the low byte of the
        // answer count, becomes 1.
        r[2] = (byte) 0x81;
        r[3] = (byte) 0x80;
        r[7] = 1;
        return r;
    }

    @Test
    public void buildsAQueryAndParsesItsReply() {
        DnsMessage query = DnsMessage.createQuery("abc.de", DnsConstants.DnsRecordType.A, DnsConstants.RecordClass.IN, false);
        byte[] q = bytes(query);
        // Compared from offset 2, past the random ID. The bytes are: flags with RD, question count
        // 1, three zero counts, the name as length-prefixed labels ending in 0, then type A and
        // class IN.
        assertArrayEquals(new byte[]{1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 3, 'a', 'b', 'c', 2, 'd', 'e', 0, 0, 1, 0, 1},
                Arrays.copyOfRange(q, 2, q.length));

        byte[] r = reply(query);
        List<DnsRecord> records = query.parseResponse(r, 0, r.length);
        assertEquals(1, records.size());
        DnsRecord record = records.get(0);
        assertEquals(DnsConstants.DnsRecordType.A, record.type);
        assertEquals(DnsConstants.RecordClass.IN, record.recordClass);
        assertEquals(3600, record.ttl);
        assertEquals("abc.de", record.question.name);
        // byteAt reads each byte unsigned, so the four values print as plain digits and join into
        // the dotted address.
        assertEquals("127.0.0.1", record.data.byteAt(0) + "." + record.data.byteAt(1) + "." + record.data.byteAt(2) + "." + record.data.byteAt(3));
        assertEquals(1, query.getAnswerCount());
        assertEquals(DnsConstants.ResponseCode.NO_ERROR, query.getResponseCode());
    }

    @Test
    public void queryWithAdditionalSectionCarriesAnOptRecord() {
        DnsMessage query = DnsMessage.createQuery("a.b", DnsConstants.DnsRecordType.TXT, DnsConstants.RecordClass.IN, true);
        byte[] q = bytes(query);
        // q[11] is the low byte of the additional count. The last 11 bytes are the OPT record:
        // root name 0, type 41, class 0x1000 = 4096 as UDP payload size, a zero TTL and a zero
        // data length.
        assertEquals(1, q[11]);
        assertArrayEquals(new byte[]{0, 0, 41, 0x10, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(q, q.length - 11, q.length));
    }

    @Test
    public void refusesShortRepliesOtherIdsAndBadRecords() {
        DnsMessage query = DnsMessage.createQuery("abc.de", DnsConstants.DnsRecordType.A, DnsConstants.RecordClass.IN, false);
        byte[] r = reply(query);
        // A length of 11 is shorter than the 12-byte header and is refused, and a null array is
        // refused the same way.
        assertNull(query.parseResponse(r, 0, 11));
        assertNull(query.parseResponse(null, 0, 12));

        byte[] otherId = r.clone();
        // Flipping one bit of the ID stops the reply matching the query, so it is refused.
        otherId[1] ^= 1;
        assertNull(query.parseResponse(otherId, 0, otherId.length));

        byte[] rcode = r.clone();
        // 0x83 keeps RA and sets rcode 3, which reads back as NAME_ERROR; the list returned is not
        // checked here.
        rcode[3] = (byte) 0x83;
        query.parseResponse(rcode, 0, rcode.length);
        assertEquals(DnsConstants.ResponseCode.NAME_ERROR, query.getResponseCode());

        byte[] longData = r.clone();
        // length - 5 is the low byte of the answer's data length. Setting it to 5 claims one more
        // byte than the packet holds, so the record is dropped and the list is empty, not null.
        longData[longData.length - 5] = 5;
        assertEquals(0, query.parseResponse(longData, 0, longData.length).size());
        assertNull(DnsConstants.DnsRecordType.fromCode(999));
    }

    @Test
    public void questionParseRefusesOutOfRangeAndTruncatedNames() {
        byte[] name = {3, 'a', 'b', 'c', 0, 0, 1, 0, 1};
        DnsQuestion question = DnsQuestion.parse(name, 0, name.length);
        assertEquals("abc", question.name);
        // end is the offset just past the question: 5 name bytes plus 2 type bytes and 2 class
        // bytes give 9.
        assertEquals(9, question.end);
        // Starting at offset 9 leaves nothing to read, and a label of 5 with only 2 bytes left is
        // truncated. The copy cut to 7 bytes keeps the name and type but loses the class.
        assertNull(DnsQuestion.parse(name, 9, name.length));
        assertNull(DnsQuestion.parse(new byte[]{5, 'a', 'b'}, 0, 3));
        assertNull(DnsQuestion.parse(Arrays.copyOf(name, 7), 0, 7));
    }
}
