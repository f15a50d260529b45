/*
 * A serializable value object for one queued POST, written to and read from the AuditFIFO file.
 * BackgroundCommService turns arData and arFilePhotImg into multipart parts sent to strURL.
 * ConvertResponseToString reads a response body.
 */
package com.dsi.q3check.communication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One request kept in the AuditFIFO queue until BackgroundCommService has posted it: the full URL,
 * the form fields and the photos it uploads.
 */
public class CommPacket implements Serializable {

    // Packets wait in the queue file across app updates.
    private static final long serialVersionUID = 1L;

    /**
     * Enum constants are serialized by name, so renaming one makes queued packets of that type
     * unreadable.
     */
    public enum PacketType {
        PT_UNDEFINED,
        PT_AUDIT_START,
        PT_CAF_RESULT_START,
        PT_CAF_RESULT,
        PT_BEACON,
        PT_TASK
    }

    /**
     * Connect and read timeout of the background requests, in seconds.
     */
    public static int CONNECTION_TIMEOUT = 60;

    public String strURL;
    public PacketType eType;
    /**
     * Sent as form parts in list order; each element must be serializable for the queue file.
     */
    public ArrayList<HttpData> arData = new ArrayList<>();
    /**
     * Only the File path is serialized, so a photo must still exist on disk when the packet is
     * finally posted.
     */
    public ArrayList<File> arFilePhotImg = new ArrayList<>();
    public String strNotificationText = "";

    public CommPacket(String strURL, PacketType type) {
        this.strURL = strURL;
        this.eType = type;
    }

    /**
     * Reads the whole answer as UTF-8 text and closes the stream.
     */
    public static String ConvertResponseToString(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int nRead;
        try {
            // read returns -1 only at the end of the stream; every chunk read before that is kept.
            while ((nRead = is.read(buffer)) != -1)
                bos.write(buffer, 0, nRead);
        } finally {
            is.close();
        }
        // The whole body is buffered in memory before being decoded as UTF-8.
        return bos.toString("UTF-8");
    }
}
