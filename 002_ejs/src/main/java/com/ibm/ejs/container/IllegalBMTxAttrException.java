package com.ibm.ejs.container;

/**
 * A bean mixes bean-managed and container-managed transaction attributes,
 * or an entity bean asks for bean-managed transactions.
 */
public class IllegalBMTxAttrException extends ContainerException {

    public IllegalBMTxAttrException() {
        super("Illegal bean-managed transaction attribute");
    }
}
