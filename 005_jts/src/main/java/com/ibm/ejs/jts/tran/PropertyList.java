package com.ibm.ejs.jts.tran;

import java.util.Vector;

/**
 * The properties of a transaction.  A key may hold several values.
 */
final class PropertyList
{
  private final Vector keys = new Vector();
  private final Vector values = new Vector();

  void add(PropertyKey key, PropertyValue value)
  {
    keys.addElement(key);
    values.addElement(value);
  }

  boolean isPresent(PropertyKey key)
  {
    return keys.contains(key);
  }

  /**
   * The values held under key, oldest first.
   */
  PropertyValue[] retrieve(PropertyKey key)
  {
    Vector found = new Vector();
    for (int i = 0; i < keys.size(); i++)
      if (key.equals(keys.elementAt(i)))
        found.addElement(values.elementAt(i));
    PropertyValue[] result = new PropertyValue[found.size()];
    found.copyInto(result);
    return result;
  }

  /**
   * Each key once, in the order first added.
   */
  PropertyKey[] list()
  {
    Vector distinct = new Vector();
    for (int i = 0; i < keys.size(); i++)
      if (!distinct.contains(keys.elementAt(i)))
        distinct.addElement(keys.elementAt(i));
    PropertyKey[] result = new PropertyKey[distinct.size()];
    distinct.copyInto(result);
    return result;
  }

  /**
   * Read back what pack wrote, after its item.
   */
  void unpack(TrBuffUnpack buff, Tran service) throws UnpackFailure
  {
    for (int n = buff.unpackInt(); n > 0; n--)
      add(service.createPropertyKey(buff.unpackBytes()), service.createPropertyValue(buff.unpackBytes()));
  }

  /**
   * Item 17, the count, then each key and value.
   */
  void pack(TrBuff buff)
  {
    buff.packItem(17);
    buff.packInt(keys.size());
    for (int i = 0; i < keys.size(); i++) {
      buff.packBytes(((PropertyKey) keys.elementAt(i)).getContents());
      buff.packBytes(((PropertyValue) values.elementAt(i)).getContents());
    }
  }
}
