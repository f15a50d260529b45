package com.dsi.q3check.custom;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Every stream this writes to must already start with a header from a plain ObjectOutputStream.
 * Otherwise ObjectInputStream cannot read it back.
 */
public class AppendingObjectOutputStream extends ObjectOutputStream {

    public AppendingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        // no header is written, so objects can be appended to an existing stream
        reset();
    }
}
