package com.zaldarex.vie.comms.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the objects an ObjectCommunicator exchanges with the server.
 *
 * @param <T> the type of object being communicated.
 */
public interface SerialisationHelper<T> {

    /**
     * Reads one object from the stream.
     */
    public T readObject(InputStream is) throws IOException, InvalidObjectException;

    /**
     * Writes the object to the stream.
     */
    public void writeObject(OutputStream os, T object) throws IOException;
}
