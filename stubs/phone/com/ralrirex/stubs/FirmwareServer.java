/*
 * The firmware server, for the start and the tests: a real SFTP server (Apache MINA SSHD) on
 * 127.0.0.1, taking the user and password SettingsActivity logs in with, its root a temporary
 * folder whose /ftp holds firmware files named v0.v1.v2.v3.bin.
 */
package com.ralrirex.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class FirmwareServer {
    public static final String USER = "sftp_user";
    public static final String PASSWORD = "YOUR_SFTP_PASSWORD";

    public final Path root;
    private final SshServer sshd;

    public FirmwareServer() throws IOException {
        root = Files.createTempDirectory("fw-server");
        Files.createDirectories(root.resolve("ftp"));
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(root.resolve("host.key"));
        hostKey.setAlgorithm("EC");
        sshd.setKeyPairProvider(hostKey);
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
    }

    public int port() {
        return sshd.getPort();
    }

    /** Puts a firmware file in /ftp; the image is a plain byte pattern of the given size. */
    public byte[] offer(String name, int size) throws IOException {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            image[i] = (byte) (i * 7 + 3);
        }
        Files.write(root.resolve("ftp").resolve(name), image);
        return image;
    }

    public void stop() throws IOException {
        sshd.stop(true);
    }
}
