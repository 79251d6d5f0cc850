/*
 * Builds the example bean jar in one pass. write serializes each bean's deployment descriptor into
 * memory and appends its manifest section. Only after all three are prepared does main write the
 * manifest, then the descriptors, then the class files. The static jar, manifest and descriptors
 * fields carry this state between main, write and add.
 */
package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.ejb.deployment.ControlDescriptor;
import javax.ejb.deployment.DeploymentDescriptor;
import javax.ejb.deployment.EntityDescriptor;
import javax.ejb.deployment.SessionDescriptor;
import javax.naming.CompositeName;

/**
 * Writes the example bean jar: the classes of this package, a descriptor
 * per bean and the manifest that lists them.
 * Arguments: the class folder and the jar to write.
 */
public class JarWriter {
    static JarOutputStream jar;
    static StringBuffer manifest = new StringBuffer("Manifest-Version: 1.0\n");
    /**
     * LinkedHashMap keeps the descriptors in the order they were written: Counter, Account,
     * Product.
     */
    static java.util.Map<String, byte[]> descriptors = new java.util.LinkedHashMap<String, byte[]>();

    public static void main(String[] args) throws Exception {
        jar = new JarOutputStream(new FileOutputStream(args[1]));
        SessionDescriptor counter = new SessionDescriptor();
        counter.setStateManagementType(SessionDescriptor.STATEFUL_SESSION);
        write(counter, "Counter", Counter.class.getMethod("add", int.class), ControlDescriptor.TX_NOT_SUPPORTED);
        // Account gets no container-managed fields, and its getBalance is Supports.
        write(new EntityDescriptor(), "Account", Account.class.getMethod("getBalance"), ControlDescriptor.TX_SUPPORTS);
        EntityDescriptor product = new EntityDescriptor();
        product.setContainerManagedFields(new String[] { "id", "qty" });
        write(product, "Product", Product.class.getMethod("getQty"), ControlDescriptor.TX_MANDATORY,
              Product.class.getMethod("setQty", int.class), ControlDescriptor.TX_REQUIRES_NEW);
        // The manifest is the first entry because JarInputStream finds a manifest only at the
        // start of the jar.
        add("META-INF/MANIFEST.MF", manifest.toString().getBytes("UTF-8"));
        for (java.util.Map.Entry<String, byte[]> e : descriptors.entrySet())
            add(e.getKey(), e.getValue());
        // Every file directly in the example folder under args[0] is copied, but subfolders are
        // not. listFiles returns null if that folder is missing.
        File[] classes = new File(args[0], "example").listFiles();
        for (int i = 0; i < classes.length; i++)
            add("example/" + classes[i].getName(), Files.readAllBytes(classes[i].toPath()));
        jar.close();
    }

    // the descriptor of bean: Required with repeatable read, except the given methods and attributes
    static void write(DeploymentDescriptor dd, String bean, Object... methodAttrs) throws Exception {
        // methodAttrs holds pairs of a Method and its Integer transaction attribute.
        dd.setEnterpriseBeanClassName("example." + bean + "Bean");
        dd.setHomeInterfaceClassName("example." + bean + "Home");
        dd.setRemoteInterfaceClassName("example." + bean);
        dd.setBeanHomeName(new CompositeName(bean + "Home"));
        if (dd instanceof EntityDescriptor)
            ((EntityDescriptor) dd).setPrimaryKeyClassName("java.lang.String");
        // There is one default descriptor plus one per pair, so Product's four items give 1 + 4 /
        // 2 = 3. An odd trailing item is ignored.
        ControlDescriptor[] cds = new ControlDescriptor[1 + methodAttrs.length / 2];
        cds[0] = new ControlDescriptor();
        cds[0].setTransactionAttribute(ControlDescriptor.TX_REQUIRED);
        for (int i = 1; i < cds.length; i++) {
            // Descriptor i takes the pair at items 2i-2 and 2i-1, so i = 1 reads items 0 and 1.
            cds[i] = new ControlDescriptor((Method) methodAttrs[2 * i - 2]);
            cds[i].setTransactionAttribute(((Integer) methodAttrs[2 * i - 1]).intValue());
        }
        // Repeatable read is set on every descriptor, the default one included.
        for (int i = 0; i < cds.length; i++)
            cds[i].setIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ);
        dd.setControlDescriptor(cds);
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(b);
        out.writeObject(dd);
        out.close();
        descriptors.put("example/" + bean + "DD.ser", b.toByteArray());
        // The blank line before Name starts a new manifest section, which marks this descriptor as
        // an enterprise bean.
        manifest.append("\nName: example/" + bean + "DD.ser\nEnterprise-Bean: True\n");
    }

    static void add(String name, byte[] data) throws Exception {
        // putNextEntry closes the previous entry, so no closeEntry is needed, and jar.close in
        // main ends the last one.
        jar.putNextEntry(new JarEntry(name));
        jar.write(data);
    }
}
