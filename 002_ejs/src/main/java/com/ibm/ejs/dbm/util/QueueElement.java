package com.ibm.ejs.dbm.util;

/**
 * An element of a Queue; next points towards the tail, prev towards the head.
 */
public class QueueElement
{
    public QueueElement next;
    public QueueElement prev;
}
