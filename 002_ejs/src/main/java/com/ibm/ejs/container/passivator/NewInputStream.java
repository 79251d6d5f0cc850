/*
 * Object stream for reading a passivated bean that loads each class through the bean class's
 * loader.
 */
package com.ibm.ejs.container.passivator;

import com.ibm.ejs.container.BeanO;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a passivated bean, resolving classes through the bean's class loader.
 */
class NewInputStream extends ObjectInputStream {
    private ClassLoader loader;

    NewInputStream(InputStream in, BeanO beanO) throws IOException {
        super(in);
        // beanO's id must already be set, as StatefulBeanO.activate does first.
        loader = beanO.getId().getHome().beanMetaData.enterpriseBeanClass.getClassLoader();
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Passing false loads classes without running their static initializers.
        return Class.forName(desc.getName(), false, loader);
    }
}
