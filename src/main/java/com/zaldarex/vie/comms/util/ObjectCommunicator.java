package com.zaldarex.vie.comms.util;

import java.io.IOException;
import java.net.URL;

/**
 * Interface used for communicating with an IBM Zaldarex Server endpoint.
 *
 *
 * @param <T> the type of object being communicated.
 */
public interface ObjectCommunicator<T> {
    /**
     * Posts an object to a specified URL, and returns the result.
     *
     * @param url the URL to post to
     * @param objectToSend the object to post
     * @return the object returned from the server in response
     * @throws IOException a communications exception
     * @throws InvalidObjectException if the server has responded with something which cannot be serialised
     */
    public T post(URL url, T objectToSend) throws IOException, InvalidObjectException;


    /**
     * Gets an object from a specified URL.
     *
     * @param url the URL to perform the GET against
     * @return the object returned from the server
     * @throws IOException a communications exception
     * @throws InvalidObjectException if the server has responded with something which cannot be serialised
     */
    public T get(URL url) throws IOException, InvalidObjectException;

    /**
     * Perform a specified URL with DELETE.
     *
     * @param url the URL to perform the DELETE against
     * @throws IOException a communications exception
     * @throws InvalidObjectException if the server has responded with something which cannot be serialised
     */
    void delete(URL url) throws IOException, InvalidObjectException;

    /**
     * Posts an object to the communicator's own URL, and returns the result.
     */
    public T post(T objectToSend) throws IOException, InvalidObjectException;

    /**
     * Gets an object from the communicator's own URL.
     */
    public T get() throws IOException, InvalidObjectException;

    /**
     * Performs the communicator's own URL with DELETE.
     */
    void delete() throws IOException, InvalidObjectException;

    /**
     * @return the communicator's own URL, or null if it has none
     */
    public String getUrl();
}
