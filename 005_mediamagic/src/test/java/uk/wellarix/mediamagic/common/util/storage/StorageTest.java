/*
 * Round-trips files through stored FTP, FTPS and SFTP storages and through FTPClient directly.
 * Embedded Apache FtpServer and MINA SSHD servers on localhost, with dynamic ports and temporary
 * root folders, are started once for all tests. Each storage is saved as a DOCUMENTS row, read
 * back as a Storage, then used to put, list, get, link and delete files. The test checks the
 * results on the server's disk. SSHUtils is given a host-key handler at start and has it cleared
 * at the end.
 */
package uk.wellarix.mediamagic.common.util.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.net.CurlTest;
import uk.wellarix.mediamagic.common.util.FTPClient;
import uk.wellarix.mediamagic.common.util.SSHUtils;
import uk.wellarix.mediamagic.common.util.storage.StorageConfig.StorageName;
import uk.wellarix.mediamagic.common.util.storage.StorageConfig.StorageType;

class StorageTest {

    /**
     * Temporary folders that the servers serve, read directly to check what the storages wrote.
     */
    private static File ftpRoot;
    private static File sftpRoot;
    private static FtpServer ftp;
    private static SshServer sshd;
    /**
     * Actual listener ports, read back after start because port 0 is requested.
     */
    private static int ftpPort;
    private static int ftpsPort;

    /** Accepts the unknown host key of the test server but declines to write a known_hosts file. */
    static class AcceptHostKey implements UserInfo {
        public String getPassphrase() { return null; }
        public String getPassword() { return null; }
        public boolean promptPassword(String message) { return false; }
        public boolean promptPassphrase(String message) { return false; }
        /**
         * Answers yes only to the unknown-host prompt. Any other question, such as saving the key,
         * gets no.
         */
        public boolean promptYesNo(String message) { return message.contains("continue connecting"); }
        public void showMessage(String message) { }
    }

    @BeforeAll
    static void start() throws Exception {
        ftpRoot = Files.createTempDirectory("test-ftp").toFile();
        sftpRoot = Files.createTempDirectory("test-sftp").toFile();
        // Only the SFTP root gets its upload folder up front. The FTP runs still find their files
        // under upload, which the FTP side creates.
        new File(sftpRoot, "upload").mkdir();

        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory plain = new ListenerFactory();
        plain.setServerAddress("127.0.0.1");
        plain.setPort(0);
        // Two listeners share one user manager: plain FTP and an SSL listener, "ftps", using the
        // shared test keystore.
        sf.addListener("default", plain.createListener());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(CurlTest.keyStore());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("changeit");
        ListenerFactory secure = new ListenerFactory();
        secure.setServerAddress("127.0.0.1");
        secure.setPort(0);
        secure.setSslConfiguration(ssl.createSslConfiguration());
        sf.addListener("ftps", secure.createListener());
        BaseUser user = new BaseUser();
        user.setName("test");
        user.setPassword("ftp-pass");
        user.setHomeDirectory(ftpRoot.getPath());
        // Without WritePermission the user could only read, and every upload would be refused.
        user.setAuthorities(List.of(new WritePermission()));
        sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        sf.getUserManager().save(user);
        ftp = sf.createServer();
        ftp.start();
        ftpPort = sf.getListener("default").getPort();
        ftpsPort = sf.getListener("ftps").getPort();

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((u, p, s) -> "test".equals(u) && "sftp-pass".equals(p));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // The SFTP user's "/" maps to sftpRoot, so "/upload" is the folder made above.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot.toPath()));
        sshd.start();
        SSHUtils.setUserInfo(new AcceptHostKey());
    }

    @AfterAll
    static void stop() throws Exception {
        SSHUtils.setUserInfo(null);
        ftp.stop();
        sshd.stop(true);
    }

    private static FTPClient.FTPConfig ftpConfig(FTPClient.Protocol protocol, int port) {
        FTPClient.FTPConfig c = new FTPClient.FTPConfig();
        c.setProtocol(protocol);
        c.setHost("127.0.0.1");
        c.setPort(port);
        c.setUsername("test");
        c.setPassword("ftp-pass");
        c.setTargetDir("/upload");
        // No trailing slash here, while the SFTP prefix has one. Both must give the same
        // single-slash URI.
        c.setUrlPrefix("http://files.example/docs");
        return c;
    }

    private static <T> Storage stored(StorageType type, Class<T> cls, T config) throws Exception {
        StorageConfig row = new StorageConfig();
        row.setName(StorageName.DOCUMENTS);
        row.setType(type);
        row.setDescription("Test " + type);
        // The config object is stored as the row's config.
        row.setConfig(cls, config);
        StorageQuery.save(row);
        String raw = StorageQuery.get(StorageName.DOCUMENTS).orElseThrow().getConfig();
        // The raw stored config must hold encrypted text and no plain password (both passwords
        // contain "-pass").
        assertTrue(raw.contains("cryptext") && !raw.contains("-pass"), raw);
        return StorageQuery.getStorage(StorageName.DOCUMENTS).orElseThrow();
    }

    private static void roundTrip(Storage storage, File root) throws Exception {
        File src = Files.createTempFile("test-src", ".txt").toFile();
        Files.writeString(src.toPath(), "stored by " + storage.getConfig().getType());
        // try-with-resources closes the storage's connection when the round trip ends.
        try (storage) {
            String key = storage.put("test dir/report 1.txt", src);
            // Spaces in the path are replaced with underscores, and the sanitised key is what the
            // caller must use afterwards.
            assertEquals("test_dir/report_1.txt", key);
            assertEquals("stored by " + storage.getConfig().getType(), Files.readString(new File(root, "upload/" + key).toPath()));
            assertTrue(storage.exist(key));
            assertFalse(storage.exist("test_dir/none.txt"));
            assertEquals(List.of(key), storage.getFiles("test_dir"));
            assertEquals("test_top.txt", storage.put("test top.txt", src));
            // Putting a top-level file must not create a file named "null" in the upload folder.
            assertFalse(new File(root, "upload/null").exists());
            storage.delete("test_top.txt");
            // Fetching the same key three times checks that repeated gets on one connection keep
            // working.
            for (int i = 0; i < 3; i++) {
                assertEquals("stored by " + storage.getConfig().getType(), Files.readString(storage.get(key).toPath()));
            }
            assertEquals(URI.create("http://files.example/docs/test_dir/report_1.txt"), ((Storage.URLAccessable) storage).getURI(key));
            storage.delete(key);
            assertFalse(storage.exist(key));
            assertFalse(new File(root, "upload/" + key).exists());
        }
        src.delete();
    }

    @Test
    void storedFtpFtpsAndSftpStoragesRoundTripFiles() throws Exception {
        TestDatabase.start();
        roundTrip(stored(StorageType.FTP, FTPClient.FTPConfig.class, ftpConfig(FTPClient.Protocol.FTP, ftpPort)), ftpRoot);
        // After the FTP round trip, deleting the last file has also removed the now empty test_dir
        // folder.
        assertFalse(new File(ftpRoot, "upload/test_dir").exists());
        // FTPS uses the same server and root as FTP, so it writes to the same upload folder.
        roundTrip(stored(StorageType.FTPS, FTPClient.FTPConfig.class, ftpConfig(FTPClient.Protocol.FTPS, ftpsPort)), ftpRoot);

        SFTPFileStorage.SFTPConfig sftp = new SFTPFileStorage.SFTPConfig();
        sftp.setHost("127.0.0.1");
        sftp.setPort(sshd.getPort());
        sftp.setUsername("test");
        sftp.setPassword("sftp-pass");
        sftp.setTargetDir("/upload");
        sftp.setUrlPrefix("http://files.example/docs/");
        Storage s = stored(StorageType.SFTP, SFTPFileStorage.SFTPConfig.class, sftp);
        assertTrue(s instanceof SFTPFileStorage);
        roundTrip(s, sftpRoot);
    }

    @Test
    void ftpClientStoresRenamesAndRefusesBadLogin() throws Exception {
        FTPClient.FTPConfig config = ftpConfig(FTPClient.Protocol.FTPS_TRUST_ALL, ftpsPort);
        // A trailing slash on the target folder is accepted. testConnection leaves its test file
        // there.
        config.setTargetDir("/check/");
        new File(ftpRoot, "check").mkdir();
        FTPClient.testConnection(config);
        assertTrue(new File(ftpRoot, "check/automagic-test.txt").exists());

        File src = Files.createTempFile("test-ftp", ".bin").toFile();
        // High bytes and CR/LF check that transfers are binary, with no line-ending translation.
        Files.write(src.toPath(), new byte[] { 1, 2, 3, (byte) 0xff, '\r', '\n' });
        try (FTPClient c = new FTPClient(FTPClient.Protocol.FTP, "127.0.0.1", ftpPort)) {
            c.login("test", "ftp-pass");
            c.mkdirs("/a/b");
            c.storeFile(src, "/a/b/x.bin");
            c.renameFile("/a/b/x.bin", "/a/b/y.bin");
            assertFalse(c.exists("/a/b/x.bin"));
            assertEquals(List.of("y.bin"), c.ls("/a/b").stream().map(f -> f.getName()).toList());
            assertEquals(List.of(1, 2, 3, 255, 13, 10), toList(Files.readAllBytes(c.getFile("/a/b/y.bin").toPath())));
            c.deleteFile("/a/b/y.bin");
            // Only the inner folder is removed. The outer "a" stays, as the checks below show.
            c.deleteEmptyDir("/a/b");
        }
        assertFalse(new File(ftpRoot, "a/b").exists());
        assertTrue(new File(ftpRoot, "a").exists());
        src.delete();

        try (FTPClient c = new FTPClient(FTPClient.Protocol.FTP, "127.0.0.1", ftpPort)) {
            // A wrong password must raise IOException from login rather than fail silently.
            assertThrows(IOException.class, () -> c.login("test", "wrong"));
        }
    }

    private static List<Integer> toList(byte[] bytes) {
        // Masking with 0xff gives unsigned values, so byte 0xff appears as 255.
        return java.util.stream.IntStream.range(0, bytes.length).mapToObj(i -> bytes[i] & 0xff).toList();
    }
}
