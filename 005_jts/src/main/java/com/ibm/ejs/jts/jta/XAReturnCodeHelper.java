/*
 * Turns the numeric errorCode of an XAException into the name of its XAException constant for
 * trace messages, as WSResourceImplBase does when xa_end fails.
 */
package com.ibm.ejs.jts.jta;

import javax.transaction.xa.XAException;

/**
 * Names of the XA return codes.
 */
public class XAReturnCodeHelper
{
    public static String convertXACode(int code)
    {
        // Each case is one XAException constant: the rollback codes, the heuristic and warning
        // codes, and the negative XAER errors. A code none of them matches, such as 0, comes back
        // as its number, giving "UNKNOWN XA CODE 0", so the method never throws.
        switch (code) {
        case XAException.XA_RBROLLBACK: return "XA_RBROLLBACK";
        case XAException.XA_RBCOMMFAIL: return "XA_RBCOMMFAIL";
        case XAException.XA_RBDEADLOCK: return "XA_RBDEADLOCK";
        case XAException.XA_RBINTEGRITY: return "XA_RBINTEGRITY";
        case XAException.XA_RBOTHER: return "XA_RBOTHER";
        case XAException.XA_RBPROTO: return "XA_RBPROTO";
        case XAException.XA_RBTIMEOUT: return "XA_RBTIMEOUT";
        case XAException.XA_RBTRANSIENT: return "XA_RBTRANSIENT";
        case XAException.XA_NOMIGRATE: return "XA_NOMIGRATE";
        case XAException.XA_HEURHAZ: return "XA_HEURHAZ";
        case XAException.XA_HEURCOM: return "XA_HEURCOM";
        case XAException.XA_HEURRB: return "XA_HEURRB";
        case XAException.XA_HEURMIX: return "XA_HEURMIX";
        case XAException.XA_RETRY: return "XA_RETRY";
        case XAException.XA_RDONLY: return "XA_RDONLY";
        case XAException.XAER_ASYNC: return "XAER_ASYNC";
        case XAException.XAER_RMERR: return "XAER_RMERR";
        case XAException.XAER_NOTA: return "XAER_NOTA";
        case XAException.XAER_INVAL: return "XAER_INVAL";
        case XAException.XAER_PROTO: return "XAER_PROTO";
        case XAException.XAER_RMFAIL: return "XAER_RMFAIL";
        case XAException.XAER_DUPID: return "XAER_DUPID";
        case XAException.XAER_OUTSIDE: return "XAER_OUTSIDE";
        default: return "UNKNOWN XA CODE " + code;
        }
    }
}
