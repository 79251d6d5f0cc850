package com.ibm.ejs.jts.tranLog;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.adt.WriterPriorityReadersWriterLock;

import java.io.IOException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;

// mirrored transaction log recovery unit

// There are several assumptions throughout this code, viz.
//  1. Each logfile represents the same data no matter what.
//  2. Each logfile contains a predetermined minimum amount of free space
//      so that modifications to the pile (delete record here and there)
//      can be safely represented in that logfile.
//  3. There are only minor variations in the fill-levels of the various
//		logfiles.
//  4. If a logfile is running short of space, a checkpoint is initiated, thereby
//      eliminating any differences between logfile contents. A variable 'ckptFile'
//      identifies the logfile that is kept empty for the next checkpoint; updates
//      are mirrored into all other logfiles. A checkpoint writes the pile into
//      ckptFile, advances ckptFile to the next logfile and erases it, until every
//      other logfile holds the current pile.
//  5. Upon recovery, it is assumed that the healthiest replica is the one holding
//      the fewest records.

public class tranLogMirrored extends tranLogSimple {

   private static final TraceComponent tc = Tr.register(tranLogMirrored.class);

   private logFile[] logfiles;
   private int ckptFile = -1; // -1 until the replica with the fewest records has been chosen
   private WriterPriorityReadersWriterLock ckptLock; // prevent checkpoints while writing mirrors
   private long threshold = 0; // if less than this free, do early checkpoint

   static public void main(String[] args) throws RemoteException {
      // enable default security mgr
      System.setSecurityManager(new RMISecurityManager());
      // register the RMI stub via the static methods provided for that purpose
      tranLogRmi.register(null, new tranLogMirrored(args));
   }

   // constructed by main(); the last argument is the log size
   public tranLogMirrored(String[] arg) throws RemoteException {
      if(tc.isEntryEnabled()) Tr.entry(tc,"tranLogMirrored");
      try {
         // At least two file names plus a trailing size are required.
         if(arg.length < 3) usage();
         String[] logFiles = new String[arg.length - 1];
         // Every argument except the last, which is the size, is a file name.
         for(int i = 0; i < logFiles.length; i++) logFiles[i] = arg[i];
         commonConstruct(logFiles,Long.parseLong(arg[arg.length - 1]));
      } catch(NumberFormatException exc) {
         // A size that is not a number is reported as a usage error.
         usage();
      }
      if(tc.isEntryEnabled()) Tr.exit(tc,"tranLogMirrored");
   }

   // constructed by separately configured tranLogServer
   public tranLogMirrored(String[] logFiles,long size) throws RemoteException {
      if(tc.isEntryEnabled()) Tr.entry(tc,"tranLogMirrored");
      Tr.event(tc," logFiles :"+logFiles+" size :"+size);
      commonConstruct(logFiles,size);
      if(tc.isEntryEnabled()) Tr.exit(tc,"tranLogMirrored");
   }

   private void commonConstruct(String[] logFiles,long size) throws RemoteException {
      try {
         // usage() always throws, and its RemoteException is wrapped again by the catch below.
         if(logFiles.length < 2) usage();
         ckptLock = new WriterPriorityReadersWriterLock();
         // create the list of logFiles
         long logSize = size;
         logfiles = new logFile[logFiles.length];
         long pass = Long.MAX_VALUE;
         long records;
         tranLogSimple.item m ;
         // for each logfile ...
         for(int i = 0; i < logFiles.length; i++) {
            // construct the logfile object
            logfiles[i] = new logFile(logFiles[i],logSize);
            // restore its content
            records = 0;
            while((m = logfiles[i].read(this)) != null) {
               // Records go straight into the pile because save() would write them back into the
               // logfiles being recovered, before ckptFile is chosen.
               super.pile.add(m); // *NOT* the 'save' method
               records++;
            }
            // notify operator
            Tr.event(tc,"Recovered "+records+" log records from  logfile "+logFiles[i]);
            // remember the logfile with the fewest records so far
            if(records < pass) {
               // A strict comparison means that on equal counts the earlier file is kept as the
               // checkpoint file.
               ckptFile = i;
               pass = records;
            }
         }
         // mirror the recovered pile into all other files
         logfiles[ckptFile].erase(); // clear it
         doCkpt(); // into here, then to all the rest
         // The threshold is a quarter of the free sectors in a mirror right after the first
         // checkpoint. For example, 400 sectors left gives a threshold of 100. Index (ckptFile ==
         // 0 ? 1 : 0) always names a file other than ckptFile, so it reads a mirror and never the
         // empty checkpoint file.
         threshold = logfiles[(ckptFile == 0 ? 1 : 0)].getSectorsLeft()/4;
      } catch(Exception e) {
         Tr.warning(tc,"{0}",e);
         throw new RemoteException("Exception during saving Tx record into TranLog",e);
      }
   }

   // save capabilities, including new Tx add()
   // assumes at least one good logfile is open
   // fails with tranLogFullException if the update still does not fit
   // after running a checkpoint
   protected void save(tranLogSimple.item m) throws RemoteException {
      if(tc.isEntryEnabled()) Tr.entry(tc,"save");
      try {
         // determine how much space will be needed to write this update
         int needed = logFile.getSectorCount(m);

         // The write lock keeps doCkpt, which moves ckptFile and erases files, apart from mirror
         // writes. Those writes run under the read lock and may overlap one another.
         ckptLock.startWriting();
         try {
         // if free space is below the threshold or too small for this update,
         // checkpoint now to try & avoid an upcoming full condition
         long least = logfiles[(ckptFile == 0 ? 1 : 0)].getSectorsLeft();
         // A checkpoint is run either when space falls below the early threshold or when this
         // update cannot fit at all.
         if((least < threshold) || (needed > least)) {
           if(tc.isDebugEnabled()) Tr.debug(tc,"not enough space left, so kick off checkpoint");
            doCkpt();
            // still can't fit it even thru checkpoint ?
            if(needed > logfiles[(ckptFile == 0 ? 1 : 0)].getSectorsLeft()) {
               Tr.warning(tc,"Still not enough space after checkpointing");
               throw new tranLogFullException("Still not enough space after checkpointing");
            }
         }
         } finally {
            // released on every path, a failed checkpoint included
            ckptLock.stopWriting();
         }
         ckptLock.startReading();

         // mirror the update to every logfile except the
         // checkpoint file; because of the size checks above
         // no write should fail.
         int i = 0;
         try {
            for(i=0;i<logfiles.length;i++)
               if (i != ckptFile)
                  logfiles[i].write(m,needed);
         } catch(Exception e) {
            throw e;
         } finally {
           // The read lock is released whether the mirror writes succeed or throw.
           ckptLock.stopReading();
         }
      } catch(tranLogFullException e) {
         throw e;
      } catch(Exception e) {
         Tr.warning(tc,"{0}",e);
         throw new RemoteException("Exception during tranLog save",e);
      }
      if(tc.isEntryEnabled()) Tr.exit(tc,"save");

   }

   // the following conditions dictate checkpointing:
   // 1. first logfile construction.
   // 2. too little space left in a logfile during save()
   // 3. an owner has been deleted
   private void doCkpt() throws IOException {
      // write pile contents to the checkpointFile
      if(tc.isEntryEnabled()) Tr.entry(tc,"doCkpt");
      //write contents of 'pile' to 'ckptFile'
      for (int i = 0; i <logfiles.length-1; i++) {
         // The loop runs length-1 times and leaves every file but one holding the pile. With 3
         // files and ckptFile 1: write into 1, erase 2; write into 2, erase 0; ckptFile ends at 0,
         // kept empty. ckptFile must already be erased on entry.
         if(tc.isEventEnabled()) Tr.event(tc,"Checkpointing state into logfile "+logfiles[ckptFile].name);
         logfiles[ckptFile].ckpt(super.pile);
         ckptFile = (ckptFile+1)%logfiles.length;
         logfiles[ckptFile].erase();
      }
      if(tc.isEventEnabled()) Tr.event(tc,"Keeping logfile "+logfiles[ckptFile].name+" empty for next checkpoint");
      if(tc.isEntryEnabled()) Tr.exit(tc,"doCkpt");
   }

   // a complete transaction has been finished
   public synchronized void deleteOwner(long owner) throws RemoteException {
      if(tc.isEntryEnabled()) Tr.entry(tc,"deleteOwner",new Long(owner));
      super.deleteOwner(owner); // delete from pile
      try { // good time for a ckpt
         // Rewriting the pile after a delete drops the removed records and reclaims their sectors.
         ckptLock.startWriting();
         try {
            doCkpt();
         } finally {
            ckptLock.stopWriting();
         }
      } catch(Exception e) {
         Tr.warning(tc,"{0}",e);
         throw new RemoteException("Exception during saving Tx record into TranLog",e);
      }
      if(tc.isEntryEnabled()) Tr.exit(tc,"deleteOwner");
   }

   public static void usage() throws RemoteException {
      Tr.audit(tc,"Expected log file specification to be a comma-delimited list of file names, device names, or both optionally followed by the size separated by ;");
      Tr.audit(tc,"At least two file/device names are required");
      Tr.audit(tc,"Default and minimum log file size is 1M");
      Tr.audit(tc,"Sample specification for using two log files of 2 MB each, logFile1,logFile2;2M");
      throw new RemoteException("TranLog usage error");
   }
}
