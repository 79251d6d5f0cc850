package com.ibm.ejs.jts.tranLog;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exports a log through RMI and binds it in the registry of this host,
 * starting that registry when none runs yet.
 */
public class tranLogRmi {

   public static final String defaultName = "tranLog";

   public static void register(String name, tranLogSimple log) throws RemoteException {
      tranLogWire stub = (tranLogWire) UnicastRemoteObject.exportObject(log, 0);
      Registry registry;
      try {
         registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
      } catch (ExportException e) {
         registry = LocateRegistry.getRegistry("localhost", Registry.REGISTRY_PORT);
      }
      registry.rebind(name == null ? defaultName : name, stub);
   }
}
