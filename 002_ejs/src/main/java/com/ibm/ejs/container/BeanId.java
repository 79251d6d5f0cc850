/*
 * Identifies a bean, or its home, by home name, home flag and primary key, and turns that identity
 * into bytes and back. getBytes serializes the three values once and caches the array. deserialize
 * reads them back, using the container to find the home and the bean class's loader to read the
 * key. Equality and hashing use only the serialized values and never the home reference.
 */
package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;
import com.ibm.websphere.csi.EJBKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * The identity of a bean: the name of its home, whether it is the home
 * itself, and its primary key. Its bytes are the object key of the bean's
 * wrapper.
 */
public class BeanId implements Serializable, EJBKey {

    /**
     * Transient, so a BeanId read back by Java serialization has a null home; deserialize instead
     * takes the home from the container.
     */
    private transient EJSHome home;
    private final String homeName;
    private final Serializable pk;
    private final boolean isHome;
    /**
     * Cache for getBytes, built lazily under the object's lock; it is transient, so it is rebuilt
     * rather than serialized.
     */
    private transient byte[] bytes;

    public BeanId(EJSHome home, Serializable pk, boolean isHome) {
        this.home = home;
        // home must not be null, because its metadata supplies the home name.
        this.homeName = home.beanMetaData.homeName;
        this.pk = pk;
        this.isHome = isHome;
    }

    public EJSHome getHome() {
        return home;
    }

    public Object getPrimaryKey() {
        return pk;
    }

    public boolean isHome() {
        return isHome;
    }

    public String getInternalHomeName() {
        return homeName;
    }

    /**
     * The serialized home name, home flag and primary key; a key that cannot
     * be serialized is an IllegalArgumentException.
     */
    public synchronized byte[] getBytes() {
        if (bytes == null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bos);
                out.writeUTF(homeName);
                out.writeBoolean(isHome);
                out.writeObject(pk);
                out.close();
                bytes = bos.toByteArray();
            } catch (IOException ex) {
                throw new IllegalArgumentException("Cannot serialize bean id: " + ex);
            }
        }
        return bytes;
    }

    /**
     * The BeanId whose bytes these are; the home is looked up in container
     * and the key read with the bean's class loader.
     */
    public static BeanId deserialize(byte[] bytes, EJSContainer container) throws EJSException {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            // A first pass reads only the home name and flag, which need no class loader, to find
            // the home whose loader the key needs.
            ObjectInputStream hin = new ObjectInputStream(bis);
            String homeName = hin.readUTF();
            boolean isHome = hin.readBoolean();
            EJSHome home = container.getHome(homeName);
            if (home == null)
                throw new EJSException("Unknown home " + homeName);
            final ClassLoader loader = home.beanMetaData.enterpriseBeanClass.getClassLoader();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    return Class.forName(desc.getName(), false, loader);
                }
            };
            // The second stream starts over at the same bytes, so the name and flag are read again
            // and dropped to reach the key.
            in.readUTF();
            in.readBoolean();
            BeanId id = new BeanId(home, (Serializable) in.readObject(), isHome);
            // Reuses the input as the cached bytes, so getBytes returns this array without
            // serializing again.
            id.bytes = bytes;
            return id;
        } catch (IOException ex) {
            throw new EJSException("Malformed bean id", ex);
        } catch (ClassNotFoundException ex) {
            throw new EJSException("Malformed bean id", ex);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof BeanId))
            return false;
        BeanId id = (BeanId) o;
        return isHome == id.isHome && homeName.equals(id.homeName)
            && (pk == null ? id.pk == null : pk.equals(id.pk));
    }

    public int hashCode() {
        // isHome is left out of the hash, so a home id and a bean id with the same name and key
        // share a hash but are not equal.
        return homeName.hashCode() ^ (pk == null ? 0 : pk.hashCode());
    }

    public String toString() {
        return "BeanId(" + homeName + ", " + pk + (isHome ? ", home)" : ")");
    }
}
