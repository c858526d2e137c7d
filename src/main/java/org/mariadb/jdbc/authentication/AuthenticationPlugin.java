/*
 * Declares the contract for an authentication step: a plugin reports a name and type, takes a
 * username, seed bytes and options, then exchanges packets over the given output and input streams
 * and returns a Buffer.
 */
package org.mariadb.jdbc.authentication;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.mariadb.jdbc.internal.com.read.Buffer;
import org.mariadb.jdbc.internal.io.input.PacketInputStream;
import org.mariadb.jdbc.internal.io.output.PacketOutputStream;
import org.mariadb.jdbc.util.Options;

public interface AuthenticationPlugin {
    String name();

    String type();

    void initialize(String username, byte[] seed, Options options);

    Buffer process(PacketOutputStream packetOutputStream, PacketInputStream packetInputStream, AtomicInteger atomicInteger) throws IOException, SQLException;

    /**
     * Returns false unless an implementation overrides it, so a plugin does not demand SSL by
     * default.
     */
    default boolean mustUseSsl() {
        return false;
    }
}
