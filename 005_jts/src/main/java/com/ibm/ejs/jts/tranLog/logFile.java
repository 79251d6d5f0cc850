package com.ibm.ejs.jts.tranLog;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

//tranLog logFile
//
//Manages a single log file.

public class logFile {

   private static final TraceComponent tc = 
         Tr.register(logFile.class);

    // Log record: <pre>
    // sector:
    //    [ 3] reserved
    //    [ 1] type
    //    [ 8] owner
    //    [ 4] tid
    //    [ 4] length
    //    [492] data
    // sector:
    //     [ 4] (as above)
    //    [508] data
    // </pre>

    public String name;
    private RandomAccessFile fh;
    private DoubleBuffer db;
    private long numSectors;
    /**
     * Sectors are numbered from 1, and curSector is the sector the next read or write lands in. A
     * fresh file of N sectors therefore offers N-1 sectors to write, and write never touches the
     * last sector, which erase marks EOF.
     */
    private long curSector = 1;
    /**
     * Only the type byte of this buffer is ever changed, so its reserved bytes and body always
     * stay zero.
     */
    private byte emptySector[] = new byte[SECTOR_SIZE];
    public static long minimumSize = 0x100000; // 1MB

    // TYPE byte values
    private static final byte UNUSED = 1;
    private static final byte USED = 2;
    private static final byte CONTD = 3;
    private static final byte EOF = 4;
   
    /**
     * With these sizes DATA_OFFSET is 20, a USED sector carries 492 data bytes and a CONTD sector
     * carries 508.
     */
    private static final int SECTOR_SIZE = 0x200;
    private static final int HDR_SIZE = 4; // sector length - data length
    private static final int HDR_OFFSET = 3; 
    private static final int OWNER_OFFSET = HDR_SIZE + 0;
    private static final int TID_OFFSET = HDR_SIZE + 8;
    private static final int SIZE_OFFSET = HDR_SIZE + 12;
    private static final int DATA_OFFSET = HDR_SIZE + 16; // header + owner + tid + size
    private static final int USED_DATA_SIZE = SECTOR_SIZE - DATA_OFFSET;
    private static final int CONTD_DATA_SIZE = SECTOR_SIZE - HDR_SIZE;

    //----------------------------------------------------------------------
    // logFile
    //
    // Initialize a logFile object with the name of an existing or non-existing
    // file.
    //
    // Args: name -- filename
    //       size -- maximum size of the file in bytes
    //----------------------------------------------------------------------
    public logFile(String name, long size) throws IOException {

       if (tc.isEntryEnabled()) Tr.entry(tc, "logFile");

       // Truncates, so a trailing partial sector is never used; 0x100000 bytes gives 2048 sectors.
       numSectors = size / SECTOR_SIZE;
       this.name  = name;

	    fh = new RandomAccessFile(name, "rw");
        db = new DoubleBuffer();
        // a new file is formatted on first use
        if (fh.length() == 0) erase();

        if (tc.isEntryEnabled()) Tr.exit(tc, "logFile");
    }

    //----------------------------------------------------------------------
    // erase
    //
    // Marks every sector unused, the last one as EOF
    //----------------------------------------------------------------------
    public void erase() throws IOException {

       if (tc.isEntryEnabled()) Tr.entry(tc, "erase");
       
        // Resetting first makes the erase start at offset 0; resetting again afterwards makes the
        // next read or write start at sector 1.
        reset();
        emptySector[HDR_OFFSET] = UNUSED;
        // numSectors-1 UNUSED sectors and then one EOF sector leave the file exactly
        // numSectors*512 bytes long.
        for (int i=0; i<numSectors-1; i++) {
            fh.write(emptySector);
        }
        emptySector[HDR_OFFSET] = EOF;
        fh.write(emptySector);
		fh.getFD().sync();
        reset();

       if (tc.isEntryEnabled()) Tr.exit(tc, "erase");
    }
    //----------------------------------------------------------------------
    // write
    //
    // Write the item to the next available location in the file.
    //
    // Args: item        -- the record to be written
    //       sectorCount -- number of sectors the record occupies
    //----------------------------------------------------------------------
    public void write(tranLogSimple.item item, int sectorCount)
            throws IOException {

       if (tc.isEntryEnabled()) Tr.entry(tc, "write");

        // sectorCount must be at least getSectorCount(item), or the copy below runs past buf.
        // Unused bytes at the end of the last sector stay zero.
        byte buf[] = new byte[SECTOR_SIZE * sectorCount];

        // Encode the buf[] to write
        int byteCount = 0;
        int bufCount  = 0;
        for (int i=0; i<sectorCount; i++) {
            byte type   = (i == 0 ? USED : CONTD);
            buf[bufCount++] = 0;      // reserved
            buf[bufCount++] = 0;      // reserved
            buf[bufCount++] = 0;      // reserved
            buf[bufCount++] = type;

            switch (type) {
                case USED:
                    marshallLong(buf, bufCount, item.owner);
                    bufCount += 8;
                    marshallInt(buf, bufCount, item.record.tid);
                    bufCount += 4;
                    marshallInt(buf, bufCount, item.record.data.length);
                    bufCount += 4;

                    // fill up rest of used record
                    while (byteCount < item.record.data.length
                    		&& byteCount  < USED_DATA_SIZE) {
                    	buf[bufCount++] = item.record.data[byteCount++];
                    }

                    break;

                case CONTD:
                    int contdCount = 0;

                    // fill up whole record
                    while (byteCount < item.record.data.length
                    		&& contdCount++ < CONTD_DATA_SIZE){
                    	buf[bufCount++] = item.record.data[byteCount++];
                    }

                    break;
            }
        }
        

        // Let's make sure we don't overshoot the end of the file
        synchronized (this) {
			// Space is reserved under the lock so two writers cannot both claim the last free
			// sectors. The file write happens outside the lock so concurrent writers can share one
			// sync in DoubleBuffer.
			if (getSectorsLeft() < sectorCount)
				throw new tranLogFullException(item.dump());

            curSector += sectorCount;	
			
       }
       
        

        // Now write to the file
        db.write(buf);

        if (tc.isEntryEnabled()) Tr.exit(tc, "write");
    }

    //----------------------------------------------------------------------
    // read
    //
    // Read the next non-empty record
    //
    // Args: ownerArg -- the tranLogSimple the returned item belongs to
    //----------------------------------------------------------------------
    public tranLogSimple.item read(tranLogSimple ownerArg)
		    throws IOException {

        if (tc.isEntryEnabled()) Tr.entry(tc, "read");

        // Read the first sector of the record
        byte obj[] = new byte[SECTOR_SIZE];
        long owner = -1;
        int tid    = -1;
        int length = -1;
        int bytes;
        int buflen = 0;
        byte[] buf = null;
        int i;

        // Getting past numSectors without meeting an EOF sector means the terminating sector is
        // missing.
        if (curSector > numSectors) {
	        Tr.warning(tc, "{0} corrupted",new Object[] {name});
                
            throw new IOException
                (name + " corrupted");
        }

        // The file pointer and curSector must advance together, one sector per step.
        fh.read(obj);
        curSector++;
        
        // Check for valid First Sector
        if (obj[0] != 0 || obj[1] != 0 || obj[2] != 0 ||
            obj[HDR_OFFSET] < UNUSED || obj[HDR_OFFSET] > EOF)
        {
	        Tr.warning(tc, "{0} corrupted", new Object[] {name});
                
            throw new IOException
                (name + " corrupted");
        }
        
       // Get the data from the firstSector, but do not return a record
       // yet since we have to handle the case where a CONTINUATION follows
       // this first sector
		switch (obj[HDR_OFFSET]) {
		// UNUSED and EOF both return null, so callers cannot tell a blank sector from the end of
		// the file.
		case UNUSED: 
			// handle empty records
			if (tc.isEntryEnabled())  
            		Tr.exit(tc, "read");
			return null;
		
		case EOF:
			if (tc.isEntryEnabled())  
            		Tr.exit(tc, "read");
			return null;		

		case USED:
			
            owner = unmarshallLong(obj, OWNER_OFFSET);
            tid   = unmarshallInt (obj, TID_OFFSET);
            bytes = unmarshallInt (obj, SIZE_OFFSET);
            buf = new byte[bytes];
            buflen = 0;

            for (i=0; i<bytes && i<USED_DATA_SIZE; i++)
                buf[buflen++] = obj[i+DATA_OFFSET];

            // For example, 492 bytes fit in one sector, while 493 bytes need a continuation
            // sector.
            if (bytes <= USED_DATA_SIZE) {
                // only one record
      				if (tc.isEntryEnabled()) Tr.exit(tc, "read");
                return ownerArg.new item
                    (owner, new tranLogWire.record_(tid, buf));
            }
		   break;

		case CONTD: 
			// a record cannot start with a continuation sector
			Tr.warning(tc, "{0} corrupted", new Object[] {name});
                throw new IOException
                (name + " corrupted");		
		}


      // Read the continuation records until we appear to be finished.
		obj = new byte[HDR_SIZE];
		while (true) {
			if (curSector > numSectors) {
					Tr.warning(tc, "{0} corrupted", new Object[] {name});
					
				throw new IOException
			             (name + " corrupted");
			}

			fh.read(obj);
			curSector++;

           // Make sure we have a valid HEADER sector
	         if (obj[0] != 0 || obj[1] != 0 || obj[2] != 0 ||
             obj[HDR_OFFSET] < UNUSED || obj[HDR_OFFSET] > EOF)
 			 {
				Tr.warning(tc, "{0} corrupted", new Object[] {name});
         throw new IOException
       (name + " corrupted");
       }			
			

			// Read in the CONT or END that is supposed to follow.

			switch (obj[HDR_OFFSET]) {
			// A record cut short by a blank or EOF sector is treated as the end of the log, not as
			// corruption.
			case UNUSED:
			case EOF:
				// the record is incomplete; treat as end of log
				if (tc.isEntryEnabled())
					Tr.exit(tc, "read");
				return null;
				
			case USED: 
				// a new record starts before this one is complete
				Tr.warning(tc, "{0} corrupted", new Object[] { name });
				
				throw new IOException(name + " corrupted");
				
			case CONTD:
				// Add to the existing buffer read in
				int remainingBufLength = buf.length - buflen;
				int bytesToRead = 0;
				// The last continuation sector may carry fewer bytes. For a 600-byte record, 492
				// bytes come from the first sector and 108 from the second, and the remaining 400
				// bytes of that sector are skipped.
				if (remainingBufLength < CONTD_DATA_SIZE)
				{
					bytesToRead = remainingBufLength;
				} else {
					bytesToRead = CONTD_DATA_SIZE;
				}
				
				fh.read(buf, buflen, bytesToRead);
				buflen+=bytesToRead;
				
				if (buflen == buf.length) {
				// This means that we have a record
					if(bytesToRead != CONTD_DATA_SIZE)
					{
						// Skipping the rest of a partial sector keeps the file pointer on a sector
						// boundary, matching curSector.
						fh.skipBytes(CONTD_DATA_SIZE - bytesToRead);
					}
					
					if (tc.isEntryEnabled())
					Tr.exit(tc, "read");
					return ownerArg.new item(owner, new tranLogWire.record_(tid, buf));
				}
				
       }
    }
  }

    //----------------------------------------------------------------------
    // writeWOSync
    //
    // Write the item to the next available location in the file WITHOUT the
    // sync behind it.Used by the checkpoint operation.
    //
    // Args: item -- the record to be written
    //----------------------------------------------------------------------
    private void
    writeWOSync(tranLogSimple.item item, int sectorCount)
            throws IOException
    {
       if (tc.isEntryEnabled()) Tr.entry(tc, "writeWOSync");

        // Same encoding as write, but the bytes go straight to the file with no reservation and no
        // sync; the caller syncs.
        byte buf[] = new byte[SECTOR_SIZE * sectorCount];

        // Encode the buf[] to write
        int byteCount = 0;
        int bufCount  = 0;
        for (int i=0; i<sectorCount; i++) {
            byte type   = (i == 0 ? USED : CONTD);
            buf[bufCount++] = 0;      // reserved
            buf[bufCount++] = 0;      // reserved
            buf[bufCount++] = 0;      // reserved
            buf[bufCount++] = type;

            switch (type) {
                case USED:
                    marshallLong(buf, bufCount, item.owner);
                    bufCount += 8;
                    marshallInt(buf, bufCount, item.record.tid);
                    bufCount += 4;
                    marshallInt(buf, bufCount, item.record.data.length);
                    bufCount += 4;

                    // fill up rest of used record
                    while (byteCount < item.record.data.length
                    		&& byteCount  < USED_DATA_SIZE) {
                    	buf[bufCount++] = item.record.data[byteCount++];
                    }

                    break;

                case CONTD:
                    int contdCount = 0;

                    // fill up whole record
                    while (byteCount < item.record.data.length
                    		&& contdCount++ < CONTD_DATA_SIZE){
                    	buf[bufCount++] = item.record.data[byteCount++];
                    }

                    break;
              }
        }
        fh.write(buf);
        curSector += sectorCount; 
        if (tc.isEntryEnabled()) Tr.exit(tc, "writeWOSync");
   }    
  
    //----------------------------------------------------------------------
    // ckpt
    //
    // Checkpoint the file, replacing current contents with "pile".
    //
    // Args: pile -- the pile of items to replant back into the file
    //----------------------------------------------------------------------
    public void ckpt(tranLogSimple.Pile pile) throws IOException {

      if (tc.isEntryEnabled()) Tr.entry(tc, "ckpt");
      int size = pile.size();

      Tr.event(tc, "Writing " + size + " log records into logfile "
                        + name + " with " + numSectors + " sectors");		

      // The checkpoint overwrites from sector 1. A single sync at the end makes the whole pile
      // durable together instead of one record at a time.
      reset();
      for (int i=0; i<size; i++) {
            tranLogSimple.item item = (tranLogSimple.item) pile.elementAt(i);
            writeWOSync(item, getSectorCount(item));
      }
	  fh.getFD().sync();
	  if (tc.isEntryEnabled()) Tr.exit(tc, "ckpt");
    }

    //----------------------------------------------------------------------
    // getSectorCount
    //
    // Return the number of sectors this item occupies
    //
    // Args: item
    //----------------------------------------------------------------------
    public static int getSectorCount(tranLogSimple.item item) {
        // Examples: lengths 0 to 492 need 1 sector, 1000 (remainder 508) needs 2, and 1001
        // (remainder 509) needs 3.
        int sectorCount = 1;
        if (item.record.data.length > USED_DATA_SIZE) {
            int rem = item.record.data.length - USED_DATA_SIZE;
            if (rem / CONTD_DATA_SIZE > 0)
                sectorCount += rem / CONTD_DATA_SIZE;
            if (rem % CONTD_DATA_SIZE > 0)
                sectorCount++;
        }
        return sectorCount;
    }

    /**
     * Least significant byte first; masking with 0xff stops sign extension. 0x01020304 is stored
     * as 04 03 02 01.
     */
    private static int unmarshallInt(byte b[], int offset) {
        return
           ((0xff & b[offset+0]))
          |((0xff & b[offset+1]) << 8)
          |((0xff & b[offset+2]) << 16)
          |((0xff & b[offset+3]) << 24);
    }

    private static void marshallInt(byte b[], int offset, int data) {
        b[offset+0]=(byte)(data    );
        b[offset+1]=(byte)(data>> 8);
        b[offset+2]=(byte)(data>>16);
        b[offset+3]=(byte)(data>>24);
    }

    private static long unmarshallLong(byte b[], int offset) {
        long r = 0;
        // 0xffL keeps the shift in long arithmetic so shifts of 32 and more are not lost.
        for (int i=0; i<8; i++)
            r |= ((0xffL & b[i+offset])) << (8*i);
        return r;
    }

    private static void marshallLong(byte b[], int offset, long data) {
        b[offset+0]=(byte)(data);
        b[offset+1]=(byte)(data>> 8);
        b[offset+2]=(byte)(data>>16);
        b[offset+3]=(byte)(data>>24);
        b[offset+4]=(byte)(data>>32);
        b[offset+5]=(byte)(data>>40);
        b[offset+6]=(byte)(data>>48);
        b[offset+7]=(byte)(data>>56);
    }


    //----------------------------------------------------------------------
    // reset
    //
    // Set the file position indicator to zero.
    //----------------------------------------------------------------------
    public synchronized void reset() throws IOException {
        // Synchronized so curSector changes cannot interleave with the reservation in write.
        fh.seek(0);
        curSector = 1;
    }

    //----------------------------------------------------------------------
    // close
    //
    // Close the file
    //----------------------------------------------------------------------
    public void close() throws IOException {
        fh.close();
    }

    //----------------------------------------------------------------------
    // getSectorsLeft
    //
    // Returns number of usable sectors left.
    //----------------------------------------------------------------------
    public synchronized long getSectorsLeft() {
        return numSectors - curSector;
    }

    //----------------------------------------------------------------------
    // DoubleBuffer
    //
    // Collects pending writes in one buffer while the other is being
    // flushed and synced
    //----------------------------------------------------------------------
    private class DoubleBuffer {

        /**
         * New writes collect in buf[writeBufNo] while buf[syncBufNo] is flushed. nw[k] counts
         * callers whose data went into buffer k and who have not yet returned.
         */
        Vector[] buf;
        int[] nw;
        int writeBufNo;
        int syncBufNo;
        /**
         * At most one flush runs at a time. flushBuffer runs outside the monitor, so this flag is
         * what excludes other flushers.
         */
        boolean syncInProgress;
        // a buffer whose flush failed: the other writers of its batch fail too
        boolean[] failed = new boolean[2];

        DoubleBuffer() {
            buf     = new Vector[2];
            buf[0]  = new Vector();
            buf[1]  = new Vector();
            writeBufNo    = 0;
            syncBufNo     = 1;
            nw              = new int[] {0, 0};
            syncInProgress  = false;
        }

        /**
         * The caller blocks until the buffer holding its data has been written and synced.
         */
        public void write(byte data[]) throws IOException {
            int myWriteBuf = writeBuf(data);
            syncBuf(myWriteBuf);
            return;
        }

        private synchronized int writeBuf(byte data[]) {
           if (tc.isDebugEnabled())
               Tr.debug(tc, "writing to buffer:" + writeBufNo);
            // Each element is one whole record, so a record's sectors are written contiguously.
            buf[writeBufNo].addElement(data);
            return writeBufNo;
        }

        /**
         * Called only with the monitor held.
         */
        private void flipBuffer() {
           if (tc.isDebugEnabled())
               Tr.debug(tc, "flipping buffer:" + writeBufNo);
   			writeBufNo = ((writeBufNo + 1) % 2);
   			syncBufNo = ((syncBufNo + 1) % 2);
   			failed[writeBufNo] = false;
        }

        private void flushBuffer(int myWriteBuf) throws IOException {
            if (tc.isDebugEnabled())
               Tr.debug(tc, "flushing buffer:{0} with size {1}", new Object[] { new Integer(myWriteBuf), new Integer(buf[myWriteBuf].size())});
            
		    for (int i=0; i<buf[myWriteBuf].size(); i++) {
		    	byte obj[] =  (byte[])buf[myWriteBuf].elementAt(i);
		    	fh.write(obj);
		    }
			buf[myWriteBuf].removeAllElements();

            fh.getFD().sync();

            if (tc.isDebugEnabled())
               Tr.debug(tc, "flushed buffer:{0}", new Integer(myWriteBuf));
        }

        private void syncBuf(int myWriteBuf) throws IOException {
            synchronized (this) {
		        nw[myWriteBuf]++;

                // Wait while another flush runs, or while this buffer is still the write buffer
                // and writers of the previous batch have not all returned. Flipping then would
                // hand their buffer back before they saw it empty.
                while (syncInProgress
							|| (myWriteBuf == writeBufNo && nw[syncBufNo] != 0)) {
					try { wait(); }
					catch(InterruptedException e) {
						nw[myWriteBuf]--;
						if (nw[myWriteBuf] == 0)
							notifyAll();
						// Interruption surfaces as IOException, the only checked exception write
						// declares.
						throw new IOException(e.toString());

					}
				}

                // An empty sync buffer means another thread already flushed this data. The last
                // writer of the batch to leave notifies so the next batch may flip.
                if (myWriteBuf == syncBufNo && buf[myWriteBuf].size()==0) {
                    // I am behind with the sync while someone else has already
                    // sync'd my write -- lucky !!
                    nw[myWriteBuf]--;
                    if (nw[myWriteBuf] == 0)
                        notifyAll();
                    if (failed[myWriteBuf])
                        throw new IOException("log flush failed");
                    return;
                } else {
                    // This thread becomes the flusher, and the flip sends new writes to the other
                    // buffer during the flush.
                    syncInProgress = true;
                    flipBuffer();
                }
            }

            // finished critical section: only need to flush if sync needed
            try {
                flushBuffer(myWriteBuf);
            } catch (IOException e) {
                synchronized (this) {
                    failed[myWriteBuf] = true;
                    buf[myWriteBuf].removeAllElements();
                }
                throw e;
            } finally {
            synchronized (this) {
                nw[myWriteBuf]--;
                // Wakes both the writers of the flushed batch and the writers waiting to flip
                // next.
                syncInProgress = false;
                notifyAll();
            }
            }
            return;
        }
    }
}
