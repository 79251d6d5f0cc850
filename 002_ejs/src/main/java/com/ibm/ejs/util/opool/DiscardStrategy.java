package com.ibm.ejs.util.opool;

/**
 * Called with each object a pool does not keep.
 */
public interface DiscardStrategy {
    public void discard(Object o);
}
