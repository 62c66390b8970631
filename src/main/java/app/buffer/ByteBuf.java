package app.buffer;

/**
 * Class for Byte Stream wrappers <br/>
 * This class provide some shorthand and custom but important functions <br/>
 * like **insertGap, writeBuffer, size (unprocessed size)** <br/>
 * This class will help in proper implementation of ByteStream
 */
public class ByteBuf {
    /**
     * data buffer
     */
    public byte[] data;
    /**
     * Index of streamReader for next read
     */
    public int start;
    /**
     * Index of streamWriter for next write
     */
    private int end;
    /**
     * 100 byte reserved for header
     */
    private final int headerSize = 100;

    /**
     * Allocate capacity bytes, at most 160 KiB
     *
     * @param capacity maximum size requested
     */
    public ByteBuf(int capacity) {
        // Requests above 160 KiB (163840 bytes) get the capped size instead, so callers must check
        // remaining() rather than rely on the capacity they asked for.
        if (capacity <= 160 * 1024) {
            data = new byte[capacity];
        } else {
            data = new byte[160 * 1024];
        }
        // Reading and writing both begin after the first 100 bytes, leaving that area free for a
        // header filled in later through the absolute-index setters.
        start = headerSize;
        end = headerSize;
    }

    /**
     * Create a pointer for reading buffer
     *
     * @param buffer already populated buffer for read pointing
     * @param offset at which (zero indexed) position of buffer valid data is present
     * @param len how much data is present from offset on wards
     */
    public ByteBuf(byte[] buffer, int offset, int len) {
        // The caller's array is wrapped as is, and start and end index straight into it. The
        // 100-byte header offset does not apply to this constructor.
        this.data = buffer;
        this.start = offset;
        end = offset + len;
    }

    /**
     * Reset internal pointer
     */
    public void reset() {
        start = headerSize;
        end = headerSize;
    }

    /**
     * Set byte, without incrementing the internal pointer
     *
     * @param index index at which you want to set byte
     * @param octet data byte
     */
    public void setByte(int index, int octet) {
        data[index] = (byte) octet;
    }

    /**
     * Write single byte to buffer
     *
     * @param b single byte
     * @return success flag
     */
    public boolean writeByte(byte b) {
        if (isFull()) {
            return false;
        } else {
            data[end] = b;
            end++;
            return true;
        }
    }

    /**
     * Adds new empty space in buffer at current read pointer. Only if space available <br/>
     * It'll insert hollow space, so that you can write data at that place at a later time
     *
     * @param space requested space
     * @return true of false
     */
    public boolean insertGap(int space) {
        // Fails unless strictly more than space bytes remain, so a request for exactly the
        // remaining room is refused.
        if (remaining() <= space) {
            return false;
        } else {
            int dataLen = this.size();
            // Copies from the tail backwards, so the overlapping move never overwrites bytes not
            // yet copied. With start 100, end 110 and space 5, the data moves to 105..114 and
            // start becomes 105.
            for (int i = 1; i <= dataLen; i++) {
                data[end + space - i] = data[end - i];
            }
            end += space;
            start += space;
            return true;
        }
    }

    /**
     * Write entire or unprocessed contents of buf, to current buffer
     *
     * @param buf source buffer
     * @return success/failure
     */
    public boolean writeBuffer(ByteBuf buf) {
        return writeRange(buf.data, buf.start, buf.size());
    }

    /**
     * Write byte array, to current buffer
     *
     * @param bytearr source array
     * @return success/failure
     */
    public boolean writeBytes(byte[] bytearr) {
        return writeRange(bytearr, 0, bytearr.length);
    }

    /**
     * Write range of bytes, from array to current buffer
     *
     * @param b source byte array
     * @param offset Starting point
     * @param len length
     * @return true or false
     */
    public boolean writeRange(byte[] b, int offset, int len) {
        // All or nothing: if len exceeds remaining(), no bytes are copied.
        if (remaining() < len) {
            return false;
        } else {
            for (int i = 0; i < len; i++) {
                data[end++] = b[offset + i];
            }
            return true;
        }
    }

    /**
     * Get byte at {index} without incrementing internal pointer
     *
     * @param index index at which byte you want to get
     * @return valid byte or -1
     */
    public int byteAt(int index) {
        // The index is relative to start, unlike setByte and setShort, which take absolute array
        // indexes.
        if (index < 0 || index >= size()) {
            return -1;
        } else {
            // The & 0xFF mask gives 0..255, so -1 cannot be mistaken for a data byte.
            return data[start + index] & 0xFF;
        }

    }

    /**
     * Set short at {index} without incrementing internal index
     *
     * @param index index at which you want to set data
     * @param value unsigned, 0-65535
     */
    public void setShort(int index, int value) {
        // Big-endian, high byte first: 0x1234 is stored as 0x12, 0x34. Bits above 16 are dropped.
        data[index] = (byte) ((value >> 8) & 0xFF);
        data[index + 1] = (byte) (value & 0xFF);
    }

    /**
     * @return true or false
     */
    public boolean isFull() {
        return end >= data.length;
    }

    /**
     * @return bytes remaining till end of buffer
     */
    public int remaining() {
        return data.length - end;
    }

    /**
     * Set Medium as {index} without incrementing internal pointer
     *
     * @param index At what index you want to set data
     * @param value unsigned, 0-16,777,215
     */
    public void setMedium(int index, int value) {
        // Three bytes, big-endian. Bits above 24 are dropped.
        data[index++] = (byte) ((value >> 16) & 0xFF);
        data[index++] = (byte) ((value >> 8) & 0xFF);
        data[index++] = (byte) (value & 0xFF);
    }

    /**
     * Skip, unprocessed space
     *
     * @param space max size
     */
    public boolean skip(int space) {
        // Only the write pointer advances, and the skipped bytes keep whatever they held. A skip
        // that would land exactly on capacity is refused.
        if (end + space >= data.length) {
            return false;
        } else {
            end += space;
            return true;
        }
    }

    /**
     * @return unread bytes of ByteBuffer
     */
    public int size() {
        return end - start;
    }

    /**
     * Stores network short as byte stream at *current write pointer
     *
     * @param value original value
     */
    public void writeShort(int value) {

        // The writeByte results are not checked, so the caller must make sure two bytes of room
        // remain.
        this.writeByte((byte) ((value >> 8) & 0xFF));
        this.writeByte((byte) (value & 0xFF));
    }

    /**
     * Moves unread data back to the end of the header area
     */
    public void compact() {
        // A forward copy is fine here because the destination always lies below the source. With
        // start 130 and end 150, the 20 bytes move to 100..119 and end becomes 120.
        if (start > headerSize) {
            int diff = start - headerSize;
            for (int i = 0; i < this.size(); i++) {
                data[i + headerSize] = data[start + i];
            }
            start = headerSize;
            end -= diff;
        }
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        // Decodes with the platform default charset.
        return new String(data, start, this.size());
    }

}
