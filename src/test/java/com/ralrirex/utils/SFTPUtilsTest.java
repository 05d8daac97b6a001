/*
 * Runs SFTPUtils against a local FirmwareServer, with a fresh temporary folder for downloads,
 * uploads and the known-hosts file. The tests cover listing, version comparison, single downloads,
 * prefix-filtered batch downloads, nested folder creation, upload and delete, and batch upload
 * with local deletion. Failures are also covered: a wrong password, a stopped server and a host
 * key that differs from the kept one. The single-file calls are made after connect on the same
 * client.
 */
package com.ralrirex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.ChannelSftp;
import com.ralrirex.stubs.FirmwareServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SFTPUtilsTest {
    private FirmwareServer server;
    /**
     * Created anew for each test, so known_hosts starts absent and the first connect records the
     * server's key there.
     */
    private File local;

    @Before
    public void setUp() throws Exception {
        server = new FirmwareServer();
        local = Files.createTempDirectory("sftp-local").toFile();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private SFTPUtils client() {
        // Every client uses the same known_hosts path inside local, so later clients see keys kept
        // by earlier ones.
        return new SFTPUtils("127.0.0.1", FirmwareServer.USER, FirmwareServer.PASSWORD, server.port(), knownHosts());
    }

    private String knownHosts() {
        return new File(local, "known_hosts").getPath();
    }

    @Test
    public void listsComparesAndDownloadsFirmware() throws Exception {
        byte[] image = server.offer("151.1.0.6.bin", 100);
        // A file with a different first number, used by the comparison and by the batch download's
        // prefix filter.
        server.offer("150.9.9.9.bin", 10);
        SFTPUtils sftp = client();
        assertNotNull(sftp.connect());
        List<String> names = new ArrayList<String>();
        for (Object entry : sftp.listFiles("/ftp")) {
            names.add(((ChannelSftp.LsEntry) entry).getFilename());
        }
        assertTrue(names.toString(), names.contains("151.1.0.6.bin"));

        assertEquals("151.1.0.6.bin", sftp.compareFileName("/ftp", "151.1.0.5.bin"));
        assertEquals("151.1.0.6.bin", sftp.compareFileName("/ftp", "151.0.9.9.bin"));
        assertNull("not newer", sftp.compareFileName("/ftp", "151.1.0.6.bin"));
        assertNull("no file of that type", sftp.compareFileName("/ftp", "152.0.0.1.bin"));

        // The fw/ folder does not exist yet under the fresh temp folder, so this download succeeds
        // only if the target folder is created.
        assertTrue(sftp.downloadFile("/ftp", "151.1.0.6.bin", local + "/fw/", "fw.bin"));
        assertArrayEquals(image, Files.readAllBytes(new File(local, "fw/fw.bin").toPath()));
        assertFalse(sftp.downloadFile("/ftp", "missing.bin", local + "/fw/", "missing.bin"));
        sftp.disconnect();

        assertTrue(new File(local, "fw/fw.bin").delete());
        // Prefix 151 downloads only names starting with it, so 150.9.9.9.bin stays behind.
        assertTrue(client().batchDownLoadFile("/ftp", local + "/batch/", "151", false));
        assertTrue(new File(local, "batch/151.1.0.6.bin").exists());
        assertFalse(new File(local, "batch/150.9.9.9.bin").exists());
    }

    @Test
    public void makesFoldersUploadsAndDeletes() throws Exception {
        SFTPUtils sftp = client();
        sftp.connect();
        assertTrue(sftp.createDir("/up/nested/deep"));
        assertTrue(sftp.isDirExist("/up/nested"));
        assertFalse(sftp.isDirExist("/none"));

        Files.write(new File(local, "a.txt").toPath(), "a".getBytes());
        assertTrue(sftp.uploadFile("/up/nested/deep", "a.txt", local + "/", "a.txt"));
        Path uploaded = server.root.resolve("up/nested/deep/a.txt");
        assertEquals("a", new String(Files.readAllBytes(uploaded)));
        // A path under the file a.txt cannot be a folder, so the upload returns false.
        assertFalse("no folder under a file", sftp.uploadFile("/up/nested/deep/a.txt/x", "a.txt", local + "/", "a.txt"));
        sftp.deleteSFTP("/up/nested/deep", "a.txt");
        assertFalse(Files.exists(uploaded));

        Files.write(new File(local, "b.txt").toPath(), "b".getBytes());
        Files.write(new File(local, "c.bak").toPath(), "c".getBytes());
        // true makes the batch upload delete each sent local file; c.bak is neither uploaded nor
        // deleted, as the next deleteFile shows.
        assertTrue(sftp.bacthUploadFile("/batch", local + "/", true));
        assertTrue(Files.exists(server.root.resolve("batch/b.txt")));
        assertFalse("shadow files stay", Files.exists(server.root.resolve("batch/c.bak")));
        assertFalse("deleted after upload", new File(local, "b.txt").exists());
        assertTrue(sftp.deleteFile(local + "/c.bak"));
        // Deleting the same file twice gives true the first time and false once it is gone.
        assertFalse(sftp.deleteFile(local + "/c.bak"));
    }

    @Test
    public void aWrongPasswordOrAGoneServerConnectsNothing() throws Exception {
        assertNull(new SFTPUtils("127.0.0.1", FirmwareServer.USER, "wrong", server.port(), knownHosts()).connect());
        SFTPUtils sftp = client();
        assertNotNull(sftp.connect());
        sftp.disconnect();
        // With the server stopped, connect returns null and a batch download returns false.
        server.stop();
        assertNull(sftp.connect());
        assertFalse(sftp.batchDownLoadFile("/ftp", local + "/batch/", "", false));
    }

    @Test
    public void aServerWithAnotherKeyIsRefused() throws Exception {
        SFTPUtils sftp = client();
        assertNotNull(sftp.connect());
        sftp.disconnect();
        // A second client connecting with the key kept by the first must succeed.
        assertNotNull("the kept key", client().connect());
        FirmwareServer other = new FirmwareServer();
        try {
            Path hosts = new File(knownHosts()).toPath();
            String kept = new String(Files.readAllBytes(hosts));
            // Rewrites the kept [host]:port entry to the other server's port, so the first
            // server's key is now listed for a server with another key, and connect returns null.
            Files.write(hosts, kept.replace("]:" + server.port(), "]:" + other.port()).getBytes());
            assertNull(new SFTPUtils("127.0.0.1", FirmwareServer.USER, FirmwareServer.PASSWORD, other.port(), knownHosts()).connect());
        } finally {
            other.stop();
        }
    }
}
