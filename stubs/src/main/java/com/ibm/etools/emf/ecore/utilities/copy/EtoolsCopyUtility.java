// Stands in for the model copier: a new object of the same class with every bean property copied (references are shared).
package com.ibm.etools.emf.ecore.utilities.copy;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class EtoolsCopyUtility {

    public static Object createCopy(Object source) {
        try {
            Object copy = source.getClass().getDeclaredConstructor().newInstance();
            PropertyDescriptor[] props = Introspector.getBeanInfo(source.getClass(), Object.class).getPropertyDescriptors();
            for (int i = 0; i < props.length; i++) {
                if (props[i].getReadMethod() != null && props[i].getWriteMethod() != null)
                    props[i].getWriteMethod().invoke(copy, new Object[] { props[i].getReadMethod().invoke(source, new Object[0]) });
            }
            return copy;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("cannot copy " + source.getClass().getName() + ": " + e);
        }
    }
}
