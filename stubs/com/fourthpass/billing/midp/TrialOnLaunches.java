/*
 * Stand-in for the trial-by-launches billing library that Gamelet calls; no registry serves it.
 * This copy is unpaid and stays so: every checked launch adds a record to a store of its own,
 * and once LAUNCHES records stand the trial has expired.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TrialOnLaunches {
    private static final int LAUNCHES = 10;

    /**
     * True once this unpaid copy has used up its launches, and when the count cannot be read.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        try {
            RecordStore rs = RecordStore.openRecordStore("trial_launches", true);
            int used = rs.getNumRecords();
            rs.closeRecordStore();
            return used >= LAUNCHES;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Counts this launch.
     */
    public static void setIsCheckedExpiration() {
        try {
            RecordStore rs = RecordStore.openRecordStore("trial_launches", true);
            rs.addRecord(new byte[1], 0, 1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
