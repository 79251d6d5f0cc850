package com.ibm.ejs.util.adt;

/**
 * Many readers or one writer at a time. A waiting writer keeps new readers
 * out, so writers are not starved. Not reentrant.
 */
public class WriterPriorityReadersWriterLock {

    private int readers;
    private int waitingWriters;
    private boolean writing;

    public synchronized void startReading() throws InterruptedException {
	while (writing || waitingWriters > 0) wait();
	readers++;
    }

    public synchronized void stopReading() {
	if (--readers == 0) notifyAll();
    }

    public synchronized void startWriting() throws InterruptedException {
	waitingWriters++;
	try {
	    while (writing || readers > 0) wait();
	} finally {
	    // Readers held back by this writer recheck if it gave up.
	    waitingWriters--;
	    notifyAll();
	}
	writing = true;
    }

    public synchronized void stopWriting() {
	writing = false;
	notifyAll();
    }
}
