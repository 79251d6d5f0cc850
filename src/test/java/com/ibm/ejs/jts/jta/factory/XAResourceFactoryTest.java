/*
 * Tests choosing and building XAResources from data sources. The portability layer class of a
 * JTAXADataSource picks the factory class. An XAResourceInfo is built from the source and
 * credentials, and the factory turns it into an XAResource. Each resource built this way must run
 * a full two-phase cycle. A factory whose data source class cannot be loaded must report it as not
 * available.
 */
package com.ibm.ejs.jts.jta.factory;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.cm.portability.DB2AS400PortabilityLayer;
import com.ibm.ejs.cm.portability.DB2PortabilityLayer;
import com.ibm.ejs.cm.portability.JTAXADataSource;
import com.ibm.ejs.cm.portability.MerantPortabilityLayer;
import com.ibm.ejs.cm.portability.OraclePortabilityLayer;
import com.ibm.ejs.cm.portability.SybasePortabilityLayer;
import com.ibm.ejs.jts.jta.XID;

import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

import org.junit.jupiter.api.Test;

class XAResourceFactoryTest
{
    /**
     * A minimal JTAXADataSource that returns a fixed portability layer class and XADataSource.
     */
    static JTAXADataSource source(final Class layer, final XADataSource xads)
    {
        return new JTAXADataSource() {
            public Class getClassType() { return layer; }
            public XADataSource getXADataSource() { return xads; }
        };
    }

    @Test
    void eachFactoryBuildsAWorkingResource() throws Exception
    {
        oracle.jdbc.xa.client.OracleXADataSource ora = new oracle.jdbc.xa.client.OracleXADataSource();
        ora.setURL("jdbc:h2:mem:ora");
        com.sybase.jdbc2.jdbc.SybXADataSource syb = new com.sybase.jdbc2.jdbc.SybXADataSource();
        syb.setDatabaseName("syb");
        syb.setServerName("localhost");
        syb.setPortNumber(5000);
        com.merant.sequelink.jdbcx.datasource.SequeLinkDataSource mer =
            new com.merant.sequelink.jdbcx.datasource.SequeLinkDataSource();
        mer.setDatabaseName("mer");
        mer.setServerName("localhost");
        COM.ibm.db2.jdbc.DB2XADataSource db2 = new COM.ibm.db2.jdbc.DB2XADataSource();
        db2.setDatabaseName("db2");
        com.ibm.db2.jdbc.app.UDBXADataSource as400 = new com.ibm.db2.jdbc.app.UDBXADataSource();
        as400.setDatabaseName("as400");
        // Index-aligned with factories: entry i must select factories[i].
        JTAXADataSource[] sources = {
            source(OraclePortabilityLayer.class, ora), source(SybasePortabilityLayer.class, syb),
            source(MerantPortabilityLayer.class, mer), source(DB2PortabilityLayer.class, db2),
            source(DB2AS400PortabilityLayer.class, as400) };
        Class[] factories = { OraJTAXAResourceFactory.class, SybJTAXAResourceFactory.class,
            MerantJTAXAResourceFactory.class, DB2JTAXAResourceFactory.class, DB2AS400JTAXAResourceFactory.class };
        for (int i = 0; i < sources.length; i++) {
            assertEquals(factories[i], JTAXAResourceFactory.getXAResourceFactoryClass(sources[i]));
            XAResourceInfo info = JTAXAResourceFactory.getXAResourceInfo(sources[i], "sa", "");
            XAResourceFactory f = (XAResourceFactory) factories[i].newInstance();
            XAResource xa = f.getXAResource(info);
            // A different branch qualifier per iteration keeps the five XIDs apart.
            XID xid = new XID(1, XID.intToBytes(i), new byte[] { 1 });
            xa.start(xid, XAResource.TMNOFLAGS);
            xa.end(xid, XAResource.TMSUCCESS);
            assertEquals(XAResource.XA_OK, xa.prepare(xid));
            xa.commit(xid, false);
            // Releases the resource through the factory that built it.
            f.destroyXAResource(xa);
        }
    }

    @Test
    void absentDriverIsNotAvailable()
    {
        DB2JTAXAResourceFactory f = new DB2JTAXAResourceFactory() {
            // Points the factory at a class name that cannot be loaded, so building a resource
            // fails.
            String dataSourceClassName() { return "COM.ibm.db2.jdbc.Absent"; }
        };
        XAResourceNotAvailableException e = assertThrows(XAResourceNotAvailableException.class,
            () -> f.getXAResource(new DB2JTAXAResourceInfo("sa", "", "db2")));
        // The failed load is kept as the cause of the not-available exception.
        assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
}
