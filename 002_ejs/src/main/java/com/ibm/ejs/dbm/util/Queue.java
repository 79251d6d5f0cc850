package com.ibm.ejs.dbm.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A doubly linked list of QueueElements. It is not synchronized; callers hold their own lock.
 */
public class Queue
{
    private QueueElement head;
    private QueueElement tail;
    private int size;

    public void addToHead(QueueElement e)
    {
        e.prev = null;
        e.next = head;
        if (head != null)
            head.prev = e;
        else
            tail = e;
        head = e;
        size++;
    }

    public void addToTail(QueueElement e)
    {
        e.next = null;
        e.prev = tail;
        if (tail != null)
            tail.next = e;
        else
            head = e;
        tail = e;
        size++;
    }

    public QueueElement getHead()
    {
        return head;
    }

    /**
     * Removes and returns the tail element, or null when the queue is empty.
     */
    public QueueElement removeTail()
    {
        QueueElement e = tail;
        if (e != null)
            remove(e);
        return e;
    }

    /**
     * Unlinks e; its next and prev are cleared. Does nothing if e is not in this queue.
     */
    public void remove(QueueElement e)
    {
        if (!contains(e))
            return;
        if (e.prev != null)
            e.prev.next = e.next;
        else
            head = e.next;
        if (e.next != null)
            e.next.prev = e.prev;
        else
            tail = e.prev;
        e.next = null;
        e.prev = null;
        size--;
    }

    public boolean contains(QueueElement e)
    {
        for (QueueElement o = head; o != null; o = o.next) {
            if (o == e)
                return true;
        }
        return false;
    }

    public int size()
    {
        return size;
    }

    /**
     * The elements from head to tail as they are now; the queue may be changed while the
     * enumeration is read.
     */
    public Enumeration elements()
    {
        Vector v = new Vector(size);
        for (QueueElement o = head; o != null; o = o.next)
            v.addElement(o);
        return v.elements();
    }
}
