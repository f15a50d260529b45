/*
 * Keeps a queue of CommPacket objects on disk as one Java serialization stream in the app's files
 * dir. SaveToFile writes packets after those already in the file, or rewrites the whole file.
 * ReadFromFile reads objects until the end of the file, and RemoveFirst rewrites the file without
 * its head. All three lock Globals.objEvent, which is reentrant, so RemoveFirst can call the other
 * two while it holds the lock. SaveToFile's notifyAll wakes the sending thread, which waits on
 * that same object.
 */
package com.dsi.q3check.communication;

import android.content.Context;

import com.dsi.q3check.Globals;
import com.dsi.q3check.custom.AppendingObjectOutputStream;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The queue of packets waiting to be posted, kept in order in one file of the app's files dir so
 * it survives a restart. Every access holds Globals.objEvent; a save also wakes
 * BackgroundCommService, which waits on it between passes.
 */
public class AuditFIFO {

    /**
     * A file name relative to getFilesDir, so each install has its own queue.
     */
    static final String QUEUE_FILE = "audit_fifo";

    /**
     * Set by BackgroundCommService, for when it runs without the activity.
     */
    static Context context;

    private AuditFIFO() {
    }

    static File GetFile() {
        // Either the activity or context must be set before any queue call, or getFilesDir is
        // called on null.
        Context ctx = Globals.activity != null ? Globals.activity : context;
        return new File(ctx.getFilesDir(), QUEUE_FILE);
    }

    /**
     * Writes the packets behind those already queued (bAppend) or in place of them.
     */
    public static void SaveToFile(ArrayList<CommPacket> arPackets, boolean bAppend) throws IOException {
        // The same monitor the sending thread waits on; notifyAll below is legal only while
        // holding it.
        synchronized (Globals.objEvent) {
            File file = GetFile();
            ObjectOutputStream oos;
            // The stream header is written only once, at the start of the file.
            if (bAppend && file.length() > 0)
                oos = new AppendingObjectOutputStream(new FileOutputStream(file, true));
            else
                oos = new ObjectOutputStream(new FileOutputStream(file, false));
            try {
                // An empty list with bAppend false still writes a stream header. The file is then
                // non-empty but holds no packets, and ReadFromFile returns an empty list at the
                // first EOFException.
                for (CommPacket packet : arPackets)
                    oos.writeObject(packet);
            } finally {
                oos.close();
            }
            // Runs after every rewrite too, including RemoveFirst's, so a waiting sender always
            // re-reads the current queue.
            Globals.objEvent.notifyAll();
        }
    }

    /**
     * The queued packets, oldest first.
     */
    public static ArrayList<CommPacket> ReadFromFile() throws IOException, ClassNotFoundException {
        synchronized (Globals.objEvent) {
            ArrayList<CommPacket> arPackets = new ArrayList<>();
            File file = GetFile();
            // File.length is 0 for a file that does not exist yet, so the first read before any
            // save gives an empty queue without opening a stream.
            if (file.length() == 0)
                return arPackets;

            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
            try {
                // The loop ends only through EOFException; a class or stream error propagates to
                // the caller with the packets read so far discarded.
                while (true)
                    arPackets.add((CommPacket) ois.readObject());
            } catch (EOFException e) {
                // end of the queue
            } finally {
                ois.close();
            }
            return arPackets;
        }
    }

    /**
     * Drops the oldest nCount packets; packets queued meanwhile stay behind the rest.
     */
    public static void RemoveFirst(int nCount) throws IOException, ClassNotFoundException {
        synchronized (Globals.objEvent) {
            ArrayList<CommPacket> arPackets = ReadFromFile();
            // The sub-list is copied because subList is only a view of arPackets. Example: 5
            // packets and nCount 2 keep indices 2 to 4; nCount 9 keeps none. A negative nCount
            // makes subList throw.
            SaveToFile(new ArrayList<>(arPackets.subList(Math.min(nCount, arPackets.size()), arPackets.size())), false);
        }
    }
}
