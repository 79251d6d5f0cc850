package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.Util;

abstract class Trec extends TrecAbstract {

    //------------------------------------------------------------------------
    //
    // Constructor

    private Trec() { }

    private final static TraceComponent tc =
    Tr.register(Trec.class);

    /**
     * Record doubly-linked list.
     */
    Trec			next, previous;

    /**
     * Set once the record has been deleted.
     */
    boolean                     deleted;
    
    // Constructor, called from subclass
    Trec(Tran tran, Trec parent) {
        this.tran = tran;
        this.service = tran;
        this.parent = parent;
        if (parent != null) {
            // Children are pushed on the front. A new child's nextSibling is the previous first
            // child, or the parent's own nextSibling for the first child. The last child of each
            // chain therefore threads on to whatever follows the parent, and nextRelative relies
            // on this.
            this.nextSibling = (parent.firstChild == null ? parent.nextSibling : parent.firstChild); 
            parent.firstChild = this;
            // Every record in a tree shares one Family, which holds the lock and the unlock flags.
            // topAncestor is the root.
            this.family      = parent.family;
            this.topAncestor = parent.topAncestor;
        } else {
            this.family = new Family(this);
            topAncestor = this;
        }

        // Create the sitelist, and initialize the local site entry
        // with this server's application ID.

        siteList = new SiteList(this);
        // The local site entry exists before the record is published by tran.insert.
        localSite = siteList.insert(this.ourApplId());

        // Add this Tran object to the transaction table.
        tran.insert(this);
    }

    // Make sure the object is a top-level transaction.  This must be done
    // before certain operations that are not supported for
    // NESTED transactions.
    final void assertTopLevel() {
        Util.Assert(parent() == null);
    }

    //------------------------------------------------------------------------
    //
    // Initialize a family.
    // Populate static fields in local topLevelSite that are constant for the
    // lifetime of the family, such as the ticker.
    //------------------------------------------------------------------------

    // family_Initialize must have been executed before any global id or
    // flow node is generated.  The recoverable-ness, crash-ness,
    // and reliable-transitively-reachable properties of the currentSite
    // are recorded here.

    final void family_Initialize() {
        Tr.entry(tc, "family_Initialize", this);

        SiteData tls = topAncestor.localSite;

        // If recovery is complete and ticker is not set, initialize the ticker now.
        // The server cannot be considered recoverable, crashable, or
        // transitively reachable until recovery is complete.

        if (service.trConfig.recoveryCompleted && tls.crashEpoch == 0) {

            // A crashEpoch of 0 is taken as "not yet initialized". Until recovery completes the
            // local site is left untouched, and a later call can fill it. getTid below also
            // assigns this record's local id.
            tls.crashEpoch = service.trConfig.currentCrashEpoch;

            // The ticker (coordinating server sequence number) is just
            // our current trId.

            tls.ticker = getTid();

            tls.tickerUpdateStamp = family.updateStamp();

            if (service.trConfig.clientIsEphemeral) {
                // We can't coordinate if transactions are ephemeral
                tls.setWillNotCoordinate();
            } else {
                // Otherwise the server is recoverable and reliably
                // transitively reachable.
                tls. setIsRecoverable();
                tls.setIsReliablyTransitivelyReachable();
            }

            if (family.hasBeenRecovered) tls.setHasCrashed();
        }

        // Register any staticRecoveryServices held by the service
        if (service.staticRecoveryServices != null)
            for (int i=0; i < service.staticRecoveryServices.size(); i++)
                family.registerRecoveryInterface((RecoveryInterface)
                                             service.staticRecoveryServices.elementAt(i));

        // The family is initialized.
        family.hasBeenInitialized = true;
    }
    //------------------------------------------------------------------------
    //
    // Delete the receiver.

    //------------------------------------------------------------------------
    final synchronized void delete() {
        Tr.entry(tc, "delete", this);

        // Return immediately if the receiver is already deleted.
        if (deleted) return;

        // Assert that the family has already been deleted.

        Util.Assert(family.deleted());
        // The family must be deleted first, and a second call returns early. The record is marked
        // deleted before the tables are cleared.
        deleted = true;

        // Remove the Tran object from the transaction table.

        service.remove(this);

        // If set, remove the global identifier from the table.

        if (globalIdentifier != null) {
            // The same lock getTid holds while allocating, so allocation and removal do not
            // interleave.
            synchronized (service.globalIdTable) {
                service.globalIdTable.remove(globalIdentifier);
            }
        }

        // If set, remove the local identifier from the table.

        if (localIdentifier != null) {
            synchronized (service.localIdTable) {
                service.localIdTable.remove(localIdentifier);
            }
        }
    }

    //------------------------------------------------------------------------
    //
    // Lock a family.
    // Each family has an associated lock field.  This is set to the Trec
    // that obtains the lock.
    // lockFamilyAnyway takes the lock even if the family has been deleted;
    // lockFamily gives the lock back and fails in that case.
    //------------------------------------------------------------------------
    final void lockFamilyAnyway() {
        synchronized (family) {
            // Wait until another task releases the lock.
            while (family.lockHolder != null) {
                if (service.debugBlocker != null) {
                    Tr.event(tc, "Blocked on family lock", this);
                    Thread.dumpStack();
                }
                try {
                    // The lock is not reentrant. lockHolder is checked against null, not against
                    // this, so taking it again while already holding it waits forever. Interrupts
                    // are ignored and the wait resumes. unlockOnly wakes one waiter, which
                    // rechecks lockHolder.
                    family.wait();
                } catch (InterruptedException e) { }
            }
            family.lockHolder = this;
        }
    }
    final boolean lockFamily() {
        Tr.entry(tc, "lockFamily", this);

        // Grab lock
        lockFamilyAnyway();

        // Check if deleted
        if (family.deleted()) {
            Tr.event(tc, "family deleted", this);
            unlockFamily();
            return false;
        }
        return true;
    }

    //------------------------------------------------------------------------
    //
    // This routine performs any message sending deferred until unlock
    // time, releases the family lock, then sets any deferred alarm.
    //------------------------------------------------------------------------
    final void unlockFamily() {
        Tr.entry(tc, "unlockFamily", this);

        // Make of copy of the flags
        boolean sendAtUnlock  = family.sendAtUnlock;
        // The flags are read and cleared while the lock is still held. Actions requested after
        // this point are left for the next unlock.
        boolean setAlarmAtUnlock = family.setAlarmAtUnlock;

        family.setAlarmAtUnlock = family.sendAtUnlock = false;

        // Messages leave before the unlock, so a thread that takes the lock next, such as a commit
        // that returns, finds them handed to their transport.
        if (sendAtUnlock) {
            service.trmsg.execute();
        }

        // Unlock the family.

        unlockOnly();

        // Execute the delayed messaging functions

        if (setAlarmAtUnlock) {
            // This runs after the lock is released, so other threads may take the family lock
            // meanwhile. trtimer guards its own state with its own monitor.
            service.trtimer.execute();
        }
    }

    //------------------------------------------------------------------------
    //
    // This routine releases the family lock.
    //------------------------------------------------------------------------
    final void unlockOnly() {
        // Ensure that the unlock is permitted
        if (family.unlockPreventionCount > 0)  {
            // Thrown while the lock is still held.
            throw new Fatal("unlock prevented");
        }

        // Relinquish ownership of the family lock
        synchronized (family) {
             family.lockHolder = null;
             family.notify();
        }
    }

    //------------------------------------------------------------------------
    //
    // If any unlock-time actions are pending, release the lock to perform
    // them and then take the lock back.
    //------------------------------------------------------------------------
    final boolean callDelayedFunctions() {
        Tr.entry(tc, "callDelayedFunctions", this);

        // Returns true when the lock was dropped and retaken. Other threads may have changed the
        // family in between, and lockFamilyAnyway does not check for deletion.
        if (family.sendAtUnlock || family.setAlarmAtUnlock) {
            unlockFamily();
            lockFamilyAnyway();
            return true;
        }
        return false;
    }

    //------------------------------------------------------------------------
    //
    // Release and retake the family lock.
    //------------------------------------------------------------------------
    final void unlockRef() {
        Tr.entry(tc, "unlockRef", this);
        unlockFamily();
    }

    final void relockDeref() {
        Tr.entry(tc, "relockDeref", this);
        lockFamilyAnyway();
    }

    //------------------------------------------------------------------------
    //
    // Unlock prevention routines.
    // While the unlock prevention count is positive, any attempt to
    // unlock the family fails.
    //------------------------------------------------------------------------
    final void permitUnlock() {
        // Must balance preventUnlock. The count is changed without a monitor and is read in
        // unlockOnly.
        family.unlockPreventionCount--;
    }
    final void preventUnlock() {
        family.unlockPreventionCount++;
    }

    //------------------------------------------------------------------------
    //
    // Unlocking routines.
    // These routines are called to note that functions need to be called
    // at unlock time.  The note is only made when the configuration
    // enables unlock actions.
    //------------------------------------------------------------------------
    final void sendAtUnlock() {
        // When performUnlockActions is off nothing is recorded. Queued messages then leave only
        // through an alarm or SendNow.
        if (service.trConfig.performUnlockActions) family.sendAtUnlock = true;
    }
    final void setAlarmAtUnlock() {
        if (service.trConfig.performUnlockActions) family.setAlarmAtUnlock = true;
    }

    // Find the "next" record in any of the subtrees created beneath
    // the specified record.  When this function is first called, the
    // user should be currently positioned on the specified record.
    final Trec nextRelative(Trec inRec) {
        // Walk the subtree below inRec in preorder without a stack. Reaching inRec.nextSibling
        // means the walk has left the subtree. Example: root R gets child A, then child B.
        // R.firstChild is B, B.nextSibling is A, and A.nextSibling equals R.nextSibling. So the
        // walk from R visits B, then A, then returns null.
        return (firstChild != null
                ? firstChild
                : (nextSibling != inRec.nextSibling
                   ? nextSibling
                   : null));
    }

    // Merge the sitelist of the child Trec with this one.
    final void merge(Trec child) {
        Tr.entry(tc, "merge", this);

        Site[] cl = child.siteList.list;
        for (int i=0; i<cl.length; i++) {
            // insert finds or adds the entry for the child's applId, so each site appears once
            // here.
            siteList.insert(cl[i].applId).merge(cl[i]);
        }
    }

    /**
     * Get the local identifier for the transaction.  If an identifier
     * already exists, the identifier is returned.  Otherwise, the
     * Trec object is placed in the local ID table and a new identifier
     * is generated.
     */
    final synchronized int getTid() {
        // Don't give a local id if the family has been deleted.

        if (family.deleted()) return -1;

        if (localIdentifier == null) {
            synchronized (service.localIdTable) {
                do {
                    // The shared counter is advanced under the localIdTable lock, and any value
                    // still held in the table is skipped. A family that is already deleted gets -1
                    // and no id.
                    localIdentifier = new Integer(++service.nextLocalIdentifier);
                } while (service.localIdTable.get(localIdentifier) != null);
                service.localIdTable.put(localIdentifier, this);
            }
        }
        return localIdentifier.intValue();
    }

    // A utility routine for transactions to find their beginner.
    // For local transactions, this is ourself.  For global transactions, this
    // is the creator field in the global identifier.
    final Application getBeginner() {
        return (globalIdentifier == null
                ? ourApplId()
                : globalIdentifier.creator);
    }

    // A utility function for finding our controller.
    // If there is no controller site the result is null.  Otherwise, it is
    // the applId in the controller site.
    final Application OurController() {
        return (localSite.topLevelSite.controllerSite() == null
                ? null
                : localSite.topLevelSite.controllerSite().applId);
    }

    /**
     * Create a timeout alarm for a transaction.
     */
    final Object addTimeout(long timeout, TimeoutInterface function) {
        Object timeoutId = service.trtimer.add(this, timeout, function);
        // Sets the flag directly, whatever performUnlockActions says, so the new entry is posted
        // at the next unlockFamily.
        family.setAlarmAtUnlock = true;
        return timeoutId;
    }
    final void removeTimeout(Object timeoutId) {
        service.trtimer.remove(timeoutId);
    }

    /**
     * Queue a data buffer to be mailed to the specified site.
     */
    final void sendLater(Site site, int msgType, int timeout) {
         service.trmsg.SendLater(site, this, msgType, timeout);
    }

    /**
     * Pack a message for the specified destination and return the
     * buffer contents immediately.
     */
    final byte[] sendNow(Site destSite, int msgType) {
         return service.trmsg.SendNow(destSite, this, msgType);
    }

    /**
     * Pack the state of the current Trec object into a buffer, and
     * return the contents.
     * The current Trec object is assumed to have a full complement of
     * state.
     */
    final byte[] trlog_StateRecordPack(int type) {
        return service.trlog.trlog_StateRecordPack(this, type);
    }

    /**
     * Return the applid of the current server.  This is stored in the
     * currentApplId field of the service configuration.
     */
    final Application ourApplId() {
        return service.trConfig.currentApplId;
    }

    /**
     * Test whether a supplied Application object is ours.
     */
    final boolean isOurApplId(Application applId) {
        // Reference comparison: only the same Application object counts.
        return (applId == ourApplId());
    }

    /**
     * This method adds a new property to the receive Trec.
     * This property is simply added to the list of properties.
     */
    final void addProperty_(PropertyKey key, PropertyValue value) {
        propertyList.add(key, value);
    }
}
