/*
 * Adapts seven Protocol Buffer message types from Proxy to the SerialisationHelper interface, one
 * stateless nested class per type. Each reads by calling the message's parseFrom on the whole
 * input stream and writes with writeTo, so one stream carries exactly one message with no length
 * prefix.
 */
package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.util.InvalidObjectException;
import com.zaldarex.vie.comms.util.SerialisationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SerialisationHelper implementations for the Protocol Buffer classes in this package
 */
public class ProxySerializationHelpers {

    /**
     * The nested classes keep no state, so one instance can be reused for any number of reads and
     * writes.
     */
    public static final class CommandResponseSerializer implements SerialisationHelper<Proxy.CommandResponse> {

        public Proxy.CommandResponse readObject(InputStream is) throws IOException, InvalidObjectException {
            // Protocol Buffer parseFrom reads until the stream ends; any bytes after the message
            // are taken as part of it.
            return Proxy.CommandResponse.parseFrom(is);
        }

        public void writeObject(OutputStream os, Proxy.CommandResponse v) throws IOException {
            // writeTo writes no delimiter, so the reader depends on the stream ending where this
            // message ends.
            v.writeTo(os);
        }

    }

    public static final class CommandSerializer implements SerialisationHelper<Proxy.Command> {

        public Proxy.Command readObject(InputStream is) throws IOException, InvalidObjectException {
            return Proxy.Command.parseFrom(is);
        }

        public void writeObject(OutputStream os, Proxy.Command v) throws IOException {
            v.writeTo(os);
        }

    }

    /**
     * Reads and writes in the same way as the serializers above, only for a different message
     * type.
     */
    public static final class ConfigurationSerializer implements SerialisationHelper<Proxy.Configuration> {

        public Proxy.Configuration readObject(InputStream is) throws IOException, InvalidObjectException {
            return Proxy.Configuration.parseFrom(is);
        }

        public void writeObject(OutputStream os, Proxy.Configuration v) throws IOException {
            v.writeTo(os);
        }

    }

    public static final class RecordedEventSerializer implements SerialisationHelper<Proxy.RecordedEvent> {

        public Proxy.RecordedEvent readObject(InputStream is) throws IOException, InvalidObjectException {
            return Proxy.RecordedEvent.parseFrom(is);
        }

        public void writeObject(OutputStream os, Proxy.RecordedEvent v) throws IOException {
            v.writeTo(os);
        }

    }

    public static final class RegistrationListSerializer implements SerialisationHelper<Proxy.RegistrationList> {

        public Proxy.RegistrationList readObject(InputStream is) throws IOException, InvalidObjectException {
            return Proxy.RegistrationList.parseFrom(is);
        }

        public void writeObject(OutputStream os, Proxy.RegistrationList v) throws IOException {
            v.writeTo(os);
        }

    }

    public static final class RegistrationSerializer implements SerialisationHelper<Proxy.Registration> {

        public Proxy.Registration readObject(InputStream is) throws IOException, InvalidObjectException {
            return Proxy.Registration.parseFrom(is);
        }

        public void writeObject(OutputStream os, Proxy.Registration v) throws IOException {
            v.writeTo(os);
        }

    }

    public static final class RuleListSerializer implements SerialisationHelper<Proxy.RuleList> {

        public Proxy.RuleList readObject(InputStream is) throws IOException, InvalidObjectException {
            return Proxy.RuleList.parseFrom(is);
        }

        public void writeObject(OutputStream os, Proxy.RuleList v) throws IOException {
            v.writeTo(os);
        }

    }

}
