package com.ibm.websphere.csi;

import java.rmi.RemoteException;

// a collaborator refuses or fails a call
public class CSIException extends RemoteException
{
    public CSIException(String msg)
    {
        super(msg);
    }

    public CSIException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
