/*
 * Reads and writes bit fields over a byte array, most significant bit first, with a cursor made of
 * a byte index plus a bit offset from 0 to 7. Most cursor moves end in validate. It allows any
 * position before limit, or exactly at limit on a byte boundary. Byte-level calls need an aligned
 * cursor, so call skipToByteBoundary after bit reads. setBuffer, reset and resetFrom swap the
 * array and rewind the cursor.
 */
package app.bitstream;

import java.nio.charset.Charset;

public final class BitBuffer {

  public byte[] data;

  private int bitPos;
  private int bytePos;
  private int limit;

  public BitBuffer() {
    data = ByteUtils.EMPTY_BYTES;
  }

  public BitBuffer(byte[] data) {
    this(data, data.length);
  }
  
  public BitBuffer(byte[] data, int limit) {
    this.data = data;
    this.limit = limit;
  }
  
  private void validate() {
    boolean valid = bytePos >= 0 && (bytePos < limit || (bytePos == limit && bitPos == 0));
    Assertions.check(valid);
  }
  
  public int bitsLeft() {
    // Example: limit 4, bytePos 1 and bitPos 3 give 3 * 8 - 3 = 21 bits.
    return (limit - bytePos) * 8 - bitPos;
  }

  public void skipToByteBoundary() {
    if (bitPos == 0) {
      return;
    }
    bitPos = 0;
    bytePos++;
    validate();
  }

  public int bytePosition() {
    Assertions.check(bitPos == 0);
    return bytePos;
  }

  public int bitPosition() {
    return bytePos * 8 + bitPos;
  }

  public void writeBits(int value, int numBits) {
    // At 32 bits, Java would wrap the shift 1 << 32 to 1 << 0, so the mask is skipped.
    if (numBits < 32) {
      value &= (1 << numBits) - 1; // Mask off any high order bits
    }
    int totalBits = numBits;
    
    int firstBlockBits = Math.min(8 - bitPos, numBits);
    // The low part keeps the bits after the written run, and 0xFF00 >> bitPos keeps the bits
    // before it. Example: bitPos 3 and numBits 4 give 1 | 0x1FE0, whose low byte 11100001 clears
    // positions 3 to 6.
    int firstByteClearMask = (1 << 8 - bitPos - firstBlockBits) - 1;
    firstByteClearMask |= 0xFF00 >> bitPos;
    data[bytePos] &= firstByteClearMask;
    data[bytePos] |= value >>> numBits - firstBlockBits << 8 - bitPos - firstBlockBits;
    
    int lastByte = bytePos + 1;
    numBits -= firstBlockBits;
    // The loop stops at 8 rather than 0, so the final 0 to 8 bits go through the masked last-byte
    // step below, which keeps the rest of that byte.
    while (numBits > 8) {
      data[lastByte++] = (byte) (value >>> numBits - 8);
      numBits -= 8;
    }

    int lastByteClearMask = (1 << (8 - numBits)) - 1;
    data[lastByte] &= lastByteClearMask;
    data[lastByte] |= (value & (1 << numBits) - 1) << 8 - numBits;

    skipBits(totalBits);
    validate();
  }

  /**
   * Reads a single bit from the {@code BitBuffer}.
   */
  public boolean readBit() {
    boolean b = (data[bytePos] & (128 >> bitPos)) != 0;
    advanceBit();
    return b;
  }

  /**
   * Reads up to 32 bits from the {@code BitBuffer}.
   *
   * @return The bits read, as an unsigned integer.
   */
  public int readBits(int numBits) {
    // This return is needed because with 0 the mask below would shift by 32, which Java treats as
    // 0, keeping all bits.
    if (numBits == 0) {
      return 0;
    }

    int returnValue = 0;

    // The cursor advances first, then whole bytes are pulled while the end lies past the current
    // byte, each shifted left by the bits still owed. Example: bitPos 5 and numBits 7 give 12;
    // byte0 << 4 and byte1 >> 4 follow, and the mask keeps byte0's low 3 bits and byte1's top 4.
    bitPos += numBits;
    while (bitPos > 8) {
      returnValue |= (data[bytePos++] & 0xFF) << (bitPos -= 8);
    }
    returnValue |= (data[bytePos] & 0xFF) >> 8 - bitPos;

    returnValue &= 0xFFFFFFFF >>> (32 - numBits);
    if (bitPos == 8) {
      bitPos = 0;
      bytePos++;
    }
    validate();

    return returnValue;
  }

  /**
   * length counts bits, not bytes. length >> 3 whole bytes are written from bufferOffset, then
   * length & 7 bits go into the top of the next output byte.
   */
  public void readBytes(byte[] buffer, int bufferOffset, int length) {
    int out = bufferOffset;
    // Whole bytes first
    int alignedEnd = out + (length >> 3);
    while (out < alignedEnd) {
      int inContrib = (data[bytePos++] & 0xFF) << bitPos;
      int outContrib = (data[bytePos] & 0xFF) >> 8 - bitPos;
      buffer[out++] = (byte) (inContrib | outContrib);
    }
    boolean overReadBit = (bitPos + (length & 7)) > 8;
    length &= 7;
    if (length == 0) {
      return;
    }
    // Then the remaining bits, which may span two input bytes.
    buffer[alignedEnd] &= 0xFF >> length;
    // This branch runs when the leftover bits cross into the next input byte, e.g. bitPos 6 with 4
    // bits. The current byte's low 2 bits fill the top, bitPos drops to -2, and the add below
    // brings it to 2, so the last step takes the new byte's top 2 bits.
    if (overReadBit) {
      buffer[alignedEnd] |= (data[bytePos++] & 0xFF) << bitPos;
      bitPos -= 8;
    }

    bitPos += length;
    buffer[alignedEnd] |= (byte) ((data[bytePos] & 0xFF) >> 8 - bitPos << 8 - length);
    if (bitPos == 8) {
      bitPos = 0;
      bytePos++;
    }
    validate();
  }

  /**
   * Reads up to 64 bits from the {@code BitBuffer}. The value is returned as a
   * {@code long}, but is treated as unsigned for the purpose of this method.
   */
  public long readLongBits(int numBits) {
    if (numBits <= 32) {
      return ByteUtils.intToLong(readBits(numBits));
    }
    int most = readBits(numBits - 32);
    int least = readBits(32);
    return ByteUtils.joinIntsToLong(most, least);
  }

  public void copyAlignedBytes(byte[] buffer, int bufferOffset, int length) {
    Assertions.check(bitPos == 0);
    System.arraycopy(data, bytePos, buffer, bufferOffset, length);
    bytePos += length;
    validate();
  }

  public String readString(int length, Charset charset) {
    byte[] buffer = new byte[length];
    copyAlignedBytes(buffer, 0, length);
    return new String(buffer, charset);
  }

  /**
   * Resets the {@code BitBuffer} with the specified {@code ByteSlice}.
   *
   * @param slice The {@code ByteSlice} with which to reset the {@code BitBuffer}.
   */
  public void resetFrom(ByteSlice slice) {
    setBuffer(slice.getArray(), slice.getLength());
    seekBits(slice.getOffset() * 8);
  }

  public void reset(byte[] buffer) {
    setBuffer(buffer, buffer.length);
  }

  public void setBuffer(byte[] buffer, int bufferLength) {
    data = buffer;
    bytePos = 0;
    bitPos = 0;
    limit = bufferLength;
  }

  public void seekBits(int index) {
    bytePos = index / 8;
    bitPos = index - (bytePos * 8);
    validate();
  }

  public void advanceBit() {
    bitPos++;
    if (bitPos == 8) {
      bitPos = 0;
      bytePos++;
    }
    validate();
  }

  public void skipBits(int n) {
    bytePos += n / 8;
    // Example: bitPos 6 and n 11 add 1 byte and 3 bits. bitPos 9 then wraps to bit 1 of the
    // following byte, matching 6 + 11 = 17 = 2 * 8 + 1.
    bitPos += n - (n / 8) * 8;
    if (bitPos > 7) {
      bytePos++;
      bitPos -= 8;
    }
    validate();
  }

  public void skipBytes(int n) {
    Assertions.check(bitPos == 0);
    bytePos += n;
    validate();
  }

}
