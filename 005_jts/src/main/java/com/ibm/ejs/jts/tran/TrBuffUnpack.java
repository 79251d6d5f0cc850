package com.ibm.ejs.jts.tran;

/**
 * Reads back what a TrBuff packed.
 */
class TrBuffUnpack
{
  private final byte[] data;
  private int position;
  private final Tran service;

  /**
   * source and isMessageData tell where the data came from; a log record
   * or a property value has neither.
   */
  TrBuffUnpack(byte[] data, Tran service, Object source, boolean isMessageData)
  {
    this.data = data;
    this.service = service;
  }

  final boolean isEmpty() { return position >= data.length; }

  private void need(int n) throws UnpackFailure
  {
    if (n < 0 || position + n > data.length)
      throw new UnpackFailure("buffer too short");
  }

  final int unpackItem() throws UnpackFailure
  {
    need(1);
    return data[position++] & 0xff;
  }

  final int unpackInt() throws UnpackFailure
  {
    need(4);
    int value = 0;
    for (int i = 0; i < 4; i++)
      value = (value << 8) | (data[position++] & 0xff);
    return value;
  }

  final byte[] unpackBytes() throws UnpackFailure
  {
    int n = unpackInt();
    need(n);
    byte[] b = new byte[n];
    System.arraycopy(data, position, b, 0, n);
    position += n;
    return b;
  }

  final Application unpackApplId() throws UnpackFailure
  {
    return service.createApplication(unpackBytes());
  }
}
