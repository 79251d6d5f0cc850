package com.ibm.ejs.jts.tranLog;

import com.ibm.ejs.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.util.Vector;

//tranLogFile
//
//Keeps the pile in a rotating set of text files.  On startup the pile is
//loaded from the first file marked "good"; if none is, we panic.  Records
//are appended to the current file, and after linesPerFile records the pile
//is checkpointed into the next file, which becomes current while the old
//one is marked "bad".

public class tranLogFile extends tranLogSimple {

   /**
    * Other code reaches the file currently being appended to only through current.
    */
   PrintWriter current;
   String[] names;
   int namesIndex;

   public tranLogFile(String[] name) throws RemoteException {
      names = name;

      // Prime the pile with data from the first good file; then keep
      // appending to that file.

      for (int i=0; i<name.length; i++) try {
         // Files are tried in order. The first one that parses as good wins, and later files are
         // not read.
         BufferedReader in = new BufferedReader(new FileReader(name[i]));
         Vector others;
         try {
            others = parse(in);
         } finally {
            in.close();
         }

         // null means the file held "bad", was malformed, or lacked "good".
         if (others == null) {
            message("File " + name[i] + " invalid");
            continue;
         }

         // have a good file, now merge into the pile

         for (int j=0; j<others.size(); j++)
            super.pile.add((item) others.elementAt(j));

         // continue appending to the good file

         replace(create(name[i], true));
         // Rotation continues from the file that was loaded.
         namesIndex = i;

         break;
      } catch (FileNotFoundException e) {
         message("File " + name[i] + " not found");
      } catch (IOException e) {
         message("File " + name[i] + " broken");
      };

      if (current == null) {
         message("All files bad");
         System.exit(2);
      }

      message("Recovered");
   }

   static PrintWriter create(String name, boolean append) throws IOException {
      return new PrintWriter(new FileWriter(name, append));
   }

   void message(String s) {
      System.out.println(s);
   }

   void error(String s) {
      System.out.println(s);
   }

   private String nextName() {
      namesIndex++;
      return currentName();
   }

   private String currentName() {
      // The index wraps modulo the number of names; with 3 names, index 4 selects names[1].
      return names[namesIndex%names.length];
   }

   int linesLeft = 0;
   PrintWriter ping;
   
   int linesPerFile = 10;

   Vector parse(BufferedReader in) throws IOException {
      StreamTokenizer st = new StreamTokenizer(in);
      boolean goodState = false;
      Vector more = new Vector();

      while (st.nextToken() != StreamTokenizer.TT_EOF) {
         if (st.ttype != StreamTokenizer.TT_WORD) return null;

         // "good" may appear anywhere, so records appended after it still load. "bad" anywhere
         // rejects the whole file.
         if (st.sval.equals("good")) { goodState = true; continue; }
         if (st.sval.equals("bad"))  return null;

         if (!st.sval.equals("owner")) {
            error("owner keyword");
            return null;
         }

         if (st.nextToken() != StreamTokenizer.TT_NUMBER) {
            error("owner");
            return null;
         }

         // StreamTokenizer returns numbers as doubles.
         long owner = (long) st.nval;

         if (st.nextToken() != StreamTokenizer.TT_WORD ||
             !st.sval.equals("tid")) {
            error("tid keyword");
            return null;
         }

         if (st.nextToken() != StreamTokenizer.TT_NUMBER) {
            error("tid");
            return null;
         }

         int tid = (int) st.nval;

         // The "data." prefix keeps the hex string in one word token; bare leading digits would be
         // parsed as a number.
         if (st.nextToken() != StreamTokenizer.TT_WORD ||
             !st.sval.startsWith("data.")) {
            error("data keyword");
            return null;
         }

         item i = new item(
            owner,
            new tranLogWire.record_(
               tid,
               Util.fromHexString(st.sval.substring("data.".length()))));
         more.addElement(i);
         message("Added " + i.dump());
      }

      return goodState ? more : null;
   }

   private void ioerror(Exception e) {
      message("Output exception ("+currentName()+"): "+e);
      System.exit(1);
   }

   private PrintWriter checkpoint(String name) {
      try {
         PrintWriter out = create(name, false);
         int len = super.pile.size();

         for (int j=0; j<len; j++)
            put(out, (item) super.pile.elementAt(j));

         // A checkpoint writes "good" after the records, and later records are appended after it.
         out.println("good");
         out.flush();
         return out;
      }catch (Exception e) {
         ioerror(e);
         return null;
      }
   }

   void replace(PrintWriter out) {
      if (current != null) {
         // Callers pass a file already flushed with "good", so the old file is marked "bad" only
         // once a good replacement exists.
         current.println("bad");
         current.close();
      }
      current = out;
      linesLeft = linesPerFile;
   }

   private void put(PrintWriter out, item i) {
	   
	  out.println
              ("owner " + i.owner + " tid " + i.record.tid +
               " data." + Util.toHexString(i.record.data));
      out.flush();
   }

   protected void save(item i) {
      put(current, i);
      // After linesPerFile saves (10 by default), the pile is checkpointed into the next file.
      if (--linesLeft <= 0) {
         // the pile takes i only after save, so the checkpoint adds it
         super.pile.add(i);
         replace(checkpoint(nextName()));
      }
   }

   public static class ColdStart {
      static void writeMarker(String name, String tag) throws Exception {
         PrintWriter out = create(name, false);
         out.println(tag);
         out.close();
      }

      /**
       * Marks the first named file good and the others bad.
       */
      public static void main(String args[]) throws Exception {
         // The first file becomes a good file with no records, so startup loads an empty pile.
         writeMarker(args[0], "good");
         for (int i=1; i<args.length; i++)
            writeMarker(args[i], "bad");
      }
   }

   public static void main(String args[]) throws RemoteException {
      java.lang.System.setSecurityManager(new RMISecurityManager());
      tranLogRmi.register(null, new tranLogFile(args));
   }
}
