package com.ibm.ejs.jts.tran;

/**
 * Names one transaction across applications: the application that created
 * it and that application's local identifier for it.
 */
final class GlobalIdentifier
{
  final Application creator;
  final int ticker;

  GlobalIdentifier(Application creator, int ticker)
  {
    this.creator = creator;
    this.ticker = ticker;
  }

  void pack(TrBuff buff)
  {
    buff.packApplId(creator);
    buff.packInt(ticker);
  }

  static GlobalIdentifier unpack(TrBuffUnpack buff) throws UnpackFailure
  {
    return new GlobalIdentifier(buff.unpackApplId(), buff.unpackInt());
  }

  public boolean equals(Object o)
  {
    return o instanceof GlobalIdentifier &&
      ((GlobalIdentifier) o).creator == creator && ((GlobalIdentifier) o).ticker == ticker;
  }

  public int hashCode()
  {
    return creator.hashCode() ^ ticker;
  }
}
