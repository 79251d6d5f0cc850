/*
 * Holds the three parts of an XA branch identifier with value equality, so it can key hash tables
 * such as XAServantManager's servant table.
 */
package com.ibm.ejs.jts.jta;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * A transaction branch identifier.  Two XIDs are equal when their format
 * id, global transaction id and branch qualifier are.
 */
public class XID implements Xid, java.io.Serializable
{
    private final int formatId;
    private final byte[] gtid;
    private final byte[] bqual;

    public XID(int formatId, byte[] gtid, byte[] bqual)
    {
        this.formatId = formatId;
        // The arrays are kept as given, and the getters hand back these same arrays.
        this.gtid = gtid;
        this.bqual = bqual;
    }

    public int getFormatId()
    {
        return formatId;
    }

    public byte[] getGlobalTransactionId()
    {
        return gtid;
    }

    public byte[] getBranchQualifier()
    {
        return bqual;
    }

    /**
     * The four bytes of i, high byte first.
     */
    public static byte[] intToBytes(int i)
    {
        // Big-endian: 258 gives {0, 0, 1, 2} and -1 gives four bytes of -1; Util.getXID builds
        // branch qualifiers with it.
        return new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i };
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof XID))
            return false;
        XID x = (XID) o;
        return formatId == x.formatId && Arrays.equals(gtid, x.gtid) && Arrays.equals(bqual, x.bqual);
    }

    public int hashCode()
    {
        // Built from the same three parts that equals compares, so equal XIDs hash alike.
        return formatId ^ Arrays.hashCode(gtid) ^ Arrays.hashCode(bqual);
    }

    public String toString()
    {
        return "XID " + formatId + ":" + com.ibm.ejs.util.Util.toHexString(gtid) + ":"
            + com.ibm.ejs.util.Util.toHexString(bqual);
    }
}
