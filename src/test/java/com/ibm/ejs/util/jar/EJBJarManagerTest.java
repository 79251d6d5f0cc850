/*
 * Builds small jar files by hand, each holding one serialized session bean descriptor named in the
 * manifest. It checks that the jar manager opens them, lists their bean home names, returns the
 * same EJBJar when a path is added twice, and exposes per-method transaction attributes through
 * the portable descriptor. Separate cases check how the manifest orders descriptor entries and
 * that it refuses a section with two Name lines.
 */
package com.ibm.ejs.util.jar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.ejs.util.PortableDeploymentDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJBObject;
import javax.ejb.deployment.ControlDescriptor;
import javax.ejb.deployment.SessionDescriptor;
import javax.naming.CompositeName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EJBJarManagerTest {

    public interface Hello extends EJBObject {
        String hello(int n) throws java.rmi.RemoteException;
    }

    @TempDir
    static File dir;

    @BeforeAll
    static void init() {
        // get() returning null means no earlier test has initialized the shared manager, so
        // initialize runs at most once per process.
        if (EJBJarManager.get() == null)
            EJBJarManager.initialize(true);
    }

    // a jar whose manifest names one session bean descriptor, homed at home
    static String writeJar(String jarName, String home) throws Exception {
        SessionDescriptor dd = new SessionDescriptor();
        dd.setBeanHomeName(new CompositeName(home));
        dd.setEnterpriseBeanClassName("com.acme.HelloBean");
        dd.setHomeInterfaceClassName("com.acme.HelloHome");
        dd.setRemoteInterfaceClassName(Hello.class.getName());
        // hello is the only method of Hello, so it is remote method 0 in the assertion below; the
        // first ControlDescriptor has no method and the second gives hello TX_REQUIRES_NEW.
        ControlDescriptor cd = new ControlDescriptor(Hello.class.getMethod("hello", int.class));
        cd.setTransactionAttribute(ControlDescriptor.TX_REQUIRES_NEW);
        dd.setControlDescriptor(new ControlDescriptor[] { new ControlDescriptor(), cd });

        File f = new File(dir, jarName);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        // CRLF line ends with a blank line after the main section; the named section marks
        // com/acme/HelloDD.ser as a bean descriptor, and its name must match the zip entry written
        // next.
        zip.write("Manifest-Version: 1.0\r\n\r\nName: com/acme/HelloDD.ser\r\nEnterprise-Bean: True\r\n".getBytes());
        zip.putNextEntry(new ZipEntry("com/acme/HelloDD.ser"));
        ObjectOutputStream out = new ObjectOutputStream(zip);
        out.writeObject(dd);
        // flush pushes the object stream's buffered bytes into the current zip entry before
        // zip.close finishes the archive.
        out.flush();
        zip.close();
        return f.getPath();
    }

    @Test
    void opensJarAndListsHomeNames() throws Exception {
        String path = writeJar("hello.jar", "HelloHome");
        EJBJar jar = EJBJarManager.get().addJarFile(path);

        assertEquals(List.of("HelloHome"), Collections.list(jar.getBeanHomeNames()));
        // Adding the same path again yields the identical EJBJar rather than a second one.
        assertSame(jar, EJBJarManager.get().addJarFile(path));
        PortableDeploymentDescriptor pdd = jar.getDescriptorForHome("HelloHome");
        assertEquals(ControlDescriptor.TX_REQUIRES_NEW,
            pdd.getRemoteMethodDeploymentAttributes(0).get("TransactionAttribute"));
    }

    @Test
    void eachJarReadsItsOwnDescriptor() throws Exception {
        writeJar("a.jar", "HomeA");
        EJBJarManager.get().addJarFile(new File(dir, "a.jar").getPath());
        // a.jar and b.jar hold the same entry name, com/acme/HelloDD.ser, so b reporting HomeB
        // shows that the descriptor loaded from a.jar is not served again for b.
        EJBJar b = EJBJarManager.get().addJarFile(writeJar("b.jar", "HomeB"));

        assertEquals(List.of("HomeB"), Collections.list(b.getBeanHomeNames()));
    }

    static Manifest manifest(String text) throws IOException {
        return new Manifest(new ByteArrayInputStream(text.getBytes()));
    }

    @Test
    void manifestOrdersDescriptorsAndRefusesDuplicates() throws Exception {
        String b = "\nName: B.ser\nEnterprise-Bean: true\n";
        // A at Order 2 and B at Order 1 gives B, A; A at 1 with B unordered gives A, B; A at 3
        // with B at 1 also gives A, B, so the result is not a plain ascending sort on Order.
        assertEquals(List.of("B.ser", "A.ser"), Collections.list(manifest(
            "Name: A.ser\nEnterprise-Bean: true\nOrder: 2\n" + b + "Order: 1\n").descriptorNames()));
        assertEquals(List.of("A.ser", "B.ser"), Collections.list(manifest(
            "Name: A.ser\nEnterprise-Bean: true\nOrder: 1\n" + b).descriptorNames()));
        assertEquals(List.of("A.ser", "B.ser"), Collections.list(manifest(
            "Name: A.ser\nEnterprise-Bean: true\nOrder: 3\n" + b + "Order: 1\n").descriptorNames()));
        // Two Name lines with no blank line between them fall in one section, and the constructor
        // must refuse that with IOException.
        assertThrows(IOException.class, () -> manifest("Name: A.ser\nName: B.ser\n"));
    }
}
