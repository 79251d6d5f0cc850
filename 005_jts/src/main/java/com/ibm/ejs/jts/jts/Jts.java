package com.ibm.ejs.jts.jts;

import com.ibm.ejs.jts.jta.XAServantManager;
import com.ibm.ejs.jts.tran.RecoveryInterface;
import com.ibm.ejs.jts.tran.TrComm;
import com.ibm.ejs.jts.tran.Transaction;
import com.ibm.ejs.jts.tran.TransactionService;
import com.ibm.ejs.jts.tran.Util;
import com.ibm.ejs.jts.tranLog.logFile;
import com.ibm.ejs.jts.tranLog.tranLogMirrored;
import com.ibm.ejs.jts.tranLog.tranLogTran;
import com.ibm.ejs.jts.tranLog.tranLogWire;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.File;
import java.nio.ByteBuffer;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.SubtransactionsUnavailable;

/**
 * Starts the transaction service and hands out its transactions.
 */
public class Jts
{
    private static final TraceComponent tc = Tr.register(Jts.class);

    static TransactionService service;
    static ORB orb;
    static org.omg.CosTransactions.Current current;
    static JtsPerformanceMetrics perf;
    static TrComm comm;

    /**
     * A coordinator from which a registered resource can be taken again.
     */
    public interface UnregisterResource
    {
        void unregister_resource(Resource r) throws Inactive;
    }

    /**
     * Start the service on orb, once; returns its CosTransactions Current.
     */
    public static synchronized org.omg.CosTransactions.Current init(ORB orb)
    {
        if (service == null) {
            // The service's identity: the start time and a random number, so
            // transaction ids differ between runs.
            start(orb, ByteBuffer.allocate(12).putLong(System.currentTimeMillis())
                              .putInt(new Random().nextInt()).array(), null);
        }
        return current;
    }

    /**
     * Start the service of server serverName on orb, once, logging to the
     * files under logDirectory and finishing the transactions they hold; the
     * service keeps its identity, the server's name, across restarts.  With
     * no logDirectory, as init(orb).
     */
    public static synchronized org.omg.CosTransactions.Current init(ORB orb, String serverName,
                                                                    String logDirectory)
    {
        if (logDirectory == null)
            return init(orb);
        if (service == null) {
            new File(logDirectory).mkdirs();
            final tranLogMirrored files;
            try {
                files = new tranLogMirrored(new String[] {
                    new File(logDirectory, "tranlog1").getPath(),
                    new File(logDirectory, "tranlog2").getPath() }, logFile.minimumSize);
            } catch (RemoteException e) {
                throw new INITIALIZE("Cannot open the transaction log: " + e);
            }
            tranLogTran log = new tranLogTran(new tranLogTran.Generator() {
                public tranLogWire generate() { return files; }
                public void setStale() { }
            }).setOwner(serverName);
            start(orb, Util.byteArray(serverName), log);
        }
        return current;
    }

    private static void start(ORB orb, byte[] applId, tranLogTran log)
    {
        Tr.entry(tc, "init", orb);
        Jts.orb = orb;
        service = TransactionService.create(applId);
        new ResourceVector.restart(service, orb);
        current = new Current.Local();
        comm = new TrComm(service, orb);
        XAServantManager.getInstance().init(orb);
        if (log == null)
            service.registerRecoveryService(new MemoryLog());
        else {
            log.recover(service);
            service.restart();
        }
        Tr.exit(tc, "init");
    }

    /**
     * Begin a transaction; the service starts on an ORB of its own when
     * init was not called.
     */
    static ControlImpl begin()
    {
        synchronized (Jts.class) {
            if (service == null) {
                Properties p = new Properties();
                p.put("org.omg.CORBA.ORBInitialHost", "localhost");
                p.put("com.sun.corba.ee.ORBServerHost", "localhost");
                init(ORB.init(new String[0], p));
            }
        }
        return new ControlImpl(service.begin());
    }

    /**
     * Begin a transaction through current and hand back its Control, without
     * leaving it on the thread.
     */
    public static Control localOnePhaseTransaction(org.omg.CosTransactions.Current current)
        throws SubtransactionsUnavailable
    {
        current.begin();
        return current.suspend();
    }

    /**
     * Keeps the records of the transactions in memory until they finish.
     */
    static class MemoryLog implements RecoveryInterface
    {
        private final Hashtable records = new Hashtable();

        public int prepare(Transaction transaction, byte[] data, Optimizations optimizations)
        {
            return write(transaction, data, optimizations);
        }

        public int write(Transaction transaction, byte[] data, Optimizations optimizations)
        {
            Tr.event(tc, "write " + data.length, transaction);
            records.put(transaction, data);
            return 0;
        }

        public void finish(Transaction transaction, Optimizations optimizations)
        {
            records.remove(transaction);
        }
    }
}
