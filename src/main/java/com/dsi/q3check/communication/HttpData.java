/*
 * One serializable name and value pair of a queued form; SendPacket sends it as a binary part when
 * eType is DT_FILE, else as text.
 */
package com.dsi.q3check.communication;

import java.io.Serializable;

/**
 * One field of a queued packet's form: a text part (the value's text) or a file part (the value
 * is a File).
 */
public class HttpData implements Serializable {

    // Packets wait in the queue file across app updates.
    private static final long serialVersionUID = 1L;

    public enum DataType {
        DT_TEXT,
        DT_FILE
    }

    public String strName;
    /**
     * DT_FILE requires Value to be a File; SendPacket casts it.
     */
    public DataType eType;
    /**
     * A String, an Integer or a File.
     */
    public Object Value;

    public HttpData(String name, DataType type, Object value) {
        this.strName = name;
        this.eType = type;
        this.Value = value;
    }
}
