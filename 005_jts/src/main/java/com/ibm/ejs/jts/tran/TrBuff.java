package com.ibm.ejs.jts.tran;

/**
 * A growing buffer of packed data.  An item tag is one byte, an int four
 * bytes high byte first, and a byte array its length followed by its bytes.
 */
class TrBuff
{
  /**
   * Set for a message, cleared for a log record or a property value.
   */
  boolean isMessageData = true;
  Application sourceApplication, destinationApplication;
  int acknowledgementStamp;

  private byte[] data = new byte[64];
  private int size;

  private void room(int n)
  {
    if (size + n > data.length) {
      byte[] bigger = new byte[Math.max(data.length * 2, size + n)];
      System.arraycopy(data, 0, bigger, 0, size);
      data = bigger;
    }
  }

  final void packItem(int item)
  {
    room(1);
    data[size++] = (byte) item;
  }

  final void packInt(int value)
  {
    room(4);
    for (int shift = 24; shift >= 0; shift -= 8)
      data[size++] = (byte) (value >> shift);
  }

  final void packBytes(byte[] bytes)
  {
    packInt(bytes.length);
    room(bytes.length);
    System.arraycopy(bytes, 0, data, size, bytes.length);
    size += bytes.length;
  }

  final void packApplId(Application applId)
  {
    packBytes(applId.getContents());
  }

  final int validSize() { return size; }

  /**
   * A copy of the packed data.
   */
  final byte[] contents()
  {
    byte[] c = new byte[size];
    System.arraycopy(data, 0, c, 0, size);
    return c;
  }
}
