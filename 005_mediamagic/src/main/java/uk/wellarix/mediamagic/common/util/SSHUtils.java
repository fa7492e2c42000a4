/*
 * Wraps one shared JSch instance for SSH and SFTP work. Static setup loads a dedicated known-hosts
 * file, host keys and identities from pluggable suppliers, and private key files from the user's
 * .ssh directory, so every session sees them. Each instance holds one Session: create or
 * openConnection builds it, connect opens it, and the channel, exec and port-forwarding calls then
 * run on it. Static helpers generate, load and export keys, add host keys, and create or remove
 * remote directories over SFTP. Two UserInfo classes answer JSch prompts, and a monitor forwards
 * SFTP transfer progress to an IProgress.
 */
package uk.wellarix.mediamagic.common.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.concurrent.functions.BgSupplier;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.OS;
import uk.wellarix.mediamagic.core.utils.Strings;

public class SSHUtils {

    private static final Logger log = MLogger.log(SSHUtils.class);

    /**
     * Shared by all instances and static helpers, so identities and host keys added here apply to
     * every session created afterwards.
     */
    private static final JSch jsch = new JSch();
    /**
     * Set only at the end of initialise; the supplier setters read it to decide whether to apply
     * keys at once or leave them for initialise.
     */
    private static volatile boolean initialised = false;
    /**
     * Default prompt handler set through setUserInfo; create attaches it to new sessions, and
     * exportPublicKey asks it for passphrases.
     */
    private static UserInfo userInfo;
    static {
        // Runs once at class load and sends JSch's internal logging to this class's logger.
        JSch.setLogger(new JschLogger(log));
    }

    /**
     * The defaults return empty lists, so initialise can call both suppliers without null checks.
     */
    private static BgSupplier<List<String>> extraHostKeys = () -> Collections.emptyList();
    private static BgSupplier<List<SshKeyPair>> extraPrivateKeys = () -> Collections.emptyList();

    /**
     * After initialisation the new host keys are added right away, and a failure is only logged;
     * before it, the supplier is just stored for initialise to call. The supplier is stored in
     * both cases.
     */
    public static void setExtraHostKeys(BgSupplier<List<String>> getExtraHostKeys0) {
        if (initialised) {
            try {
                log.error("Loading extra identities...");
                List<String> extraHostKeys0 = getExtraHostKeys0.call();
                for (String hostKey : extraHostKeys0) {
                    addHostKey(hostKey);
                }
            } catch (JSchException e) {
                log.error("While loading extra identities", e);
            } catch (Exception e) {
                log.error("While loading extra identities", e);
            }
        }
        extraHostKeys = getExtraHostKeys0;
    }

    /**
     * Unlike setExtraHostKeys, the supplier is kept only before initialisation; afterwards its
     * keys are added at once and the supplier itself is not stored.
     */
    public static void setPrivateKeys(BgSupplier<List<SshKeyPair>> getPrivateKeys0) {
        if (initialised) {
            try {
                List<SshKeyPair> extraPrivateKeys0 = getPrivateKeys0.call();
                for (SshKeyPair pk : extraPrivateKeys0) {
                    addKey(pk);
                }
            } catch (JSchException e) {
                log.error("While loading extra identities", e);
            } catch (Exception e) {
                log.error("While loading extra identities", e);
            }
        } else {
            extraPrivateKeys = getPrivateKeys0;
        }
    }

    /**
     * Loads state in order: known hosts file, supplier host keys, supplier identities, then id_*
     * files from SSH_DIR. Failures in the first three steps are logged and do not stop the
     * key-file scan. Later calls return immediately.
     */
    public static void initialise() throws JSchException {
        if (initialised) return;


        // SSH_DIR and KNOWN_HOSTS_FILE are declared after the static block, so calling initialise
        // from that block would find them still null.
        String knownHostsFile = KNOWN_HOSTS_FILE.getAbsolutePath();

        try {
            // Raises this logger to ALL on each first-time initialisation, so JSch's detailed
            // output is visible from then on.
            MLogger.setLevel(log, "ALL");
            log.info("Loading known hosts file {}", knownHostsFile);
            jsch.setKnownHosts(knownHostsFile);


            try {
                List<String> extraHostKeys0 = extraHostKeys.call();
                for (String hostKey : extraHostKeys0) {
                    addHostKey(hostKey);
                }
                List<SshKeyPair> extraPrivateKeys0 = extraPrivateKeys.call();
                for (SshKeyPair pk : extraPrivateKeys0) {
                    addKey(pk);
                }
            } catch (Exception e) {
                // Wrapped so that the outer catch only logs it. Entries after the failing host key
                // or identity are skipped.
                throw new JSchException("While adding extra host keys", e);
            }

        } catch (JSchException e) {
            log.error("While loading known hosts file {}", e);
        }

        // Accepts names such as id_rsa or id_ed25519 but rejects id_rsa.pub and config. listFiles
        // returns null when the directory is missing, hence the check below.
        File[] keys = SSH_DIR.listFiles((dir, name) -> Strings.startsWith(name, "id_") && !Strings.endsWith(name, ".pub"));
        if (keys != null) {
            for (File f : keys) {

                // For id_rsa the matching id_rsa.pub is passed when it exists.
                // Passphrase-protected keys get a null passphrase here.
                File publicKeyFile = new File(f.getParentFile(), f.getName() + ".pub");
                if (publicKeyFile.exists()) {
                    addKeyFile(f, publicKeyFile, null);
                } else {
                    addKeyFile(f, null, null);
                }
            }
        }

        // Set only after every step, so keys given to the setters before this point are loaded by
        // initialise, not by the setters.
        initialised = true;
    }


    /**
     * Known hosts are kept in a separate file inside the user's .ssh directory.
     */
    public static final File SSH_DIR = new File(OS.HOME_DIR, ".ssh");
    public static final File KNOWN_HOSTS_FILE = new File(SSH_DIR, "known_hosts_automagic");



    /**
     * Each create or openConnection call replaces this reference; closeConnection and a failed
     * isAlive clear it.
     */
    private Session session = null;


    public SSHUtils() {
    }
    /**
     * Guard for the methods that need a session; it only checks that one exists, not that it is
     * connected.
     */
    public void requireSession() {
        if (session == null) throw new IllegalStateException("create a session first!");
    }
    /**
     * This setter and userInfo use session directly, so they must follow create. They return this
     * so calls can be chained, as main does.
     */
    public SSHUtils strictHostKeyChecking(boolean on) {
        session.setConfig("StrictHostKeyChecking", on ? "yes" : "no");
        return this;
    }
    public SSHUtils userInfo(UserInfo userInfo) {
        session.setUserInfo(userInfo);
        return this;
    }

    /**
     * Runs initialise first so the shared JSch has its keys before the session is built. The
     * session is not connected yet; call connect afterwards.
     */
    public void create(String host, int port, String user) throws JSchException {
        initialise();
        session = jsch.getSession(user, host, port);
        if (userInfo != null) session.setUserInfo(userInfo);
    }

    /**
     * A non-blank password is wrapped around the default UserInfo, so password prompts use it
     * while other prompts reach the default. A blank password behaves like the three-argument
     * create.
     */
    public void create(String host, int port, String user, String password) throws JSchException {
        initialise();
        session = jsch.getSession(user, host, port);
        if (!Strings.isBlank(password)) session.setUserInfo(new WithPassword(password, userInfo));
        else if (userInfo != null) session.setUserInfo(userInfo);
    }

    /**
     * Creates a session with the given UserInfo and connects it within the timeout.
     */
    public void openConnection(String host, int port, String user, UserInfo ui, int timeoutMillis) throws JSchException {
        // With "ask", an unknown host key goes to ui.promptYesNo. Keep-alives every 5000 ms are
        // set up once the connection succeeds.
        initialise();
        session = jsch.getSession(user, host, port);
        session.setUserInfo(ui);
        session.setConfig("StrictHostKeyChecking", "ask");
        session.connect(timeoutMillis);
        session.setServerAliveInterval(5000);
    }

    /**
     * Connects with a 5000 ms timeout, then sends a keep-alive every 5000 ms.
     */
    public void connect() throws JSchException {
        requireSession();
        session.connect(5000);
        session.setServerAliveInterval(5000);
    }

    /**
     * Reports local session state only; nothing is sent to the server.
     */
    public boolean isOpen() {
        if (session != null && session.isConnected()) return true;
        return false;
    }
    /**
     * Sends one keep-alive to check the link. On failure it disconnects and clears the session, so
     * create must be called again before other calls.
     */
    public boolean isAlive() {
        if (session != null && session.isConnected()) {
            try {
                session.sendKeepAliveMsg();
                log.info("ﺩ٩ـﺩﺩ٩ـ♡ﺩ٩ـﺩﺩ٩ـ");
            } catch (Exception e) {
                log.error("while sending keep alive", e);
                session.disconnect();
                session = null;
                return false;
            }
            return true;
        } else {
            log.debug("Connection is dead");
            return false;
        }
    }

    public Session getSession() {
        return session;
    }

    /**
     * Binding port 0 lets the OS pick a free port. The socket is closed so the port can be reused
     * for the forward.
     */
    private static int findFreePort() throws IOException {
        ServerSocket server = new ServerSocket(0);
        int port = server.getLocalPort();
        server.close();
        return port;
    }

    /**
     * Returns the local port that JSch reports as bound; connections to it are tunnelled to
     * rhost:rport through the remote side.
     */
    public int createPortForwardL(String rhost, int rport) throws JSchException, IOException {
        requireSession();
        int lport = findFreePort();
        return session.setPortForwardingL(lport, rhost, rport);
    }
    public void closePortL(int lport) throws JSchException {
        requireSession();
        session.delPortForwardingL(lport);
    }
    /**
     * Forward entries begin with the local port before the first colon, e.g. "50123:db:5432"
     * yields 50123.
     */
    public void closeAllPortsL() throws JSchException {
        requireSession();
        for (String s : session.getPortForwardingL()) {
            String portStr = s.substring(0, s.indexOf(':'));
            closePortL(Integer.parseInt(portStr));
        }
    }
    /**
     * Returns one forward entry per line, each ending in a newline; with no forwards it returns an
     * empty string.
     */
    public String getLocalPorts() throws JSchException {
        requireSession();
        StringBuilder sb = new StringBuilder();
        for(String s : session.getPortForwardingL()){
            sb.append(s).append("\n");
        }
        return sb.toString();
    }

    public Channel createChannel(String type) throws JSchException {
        requireSession();
        return session.openChannel(type);
    }
    /**
     * The channel is connected before it is returned. The caller disconnects it, or closes the
     * session to end it too.
     */
    public ChannelSftp createSftpChannel() throws JSchException {
        ChannelSftp ftp = (ChannelSftp) createChannel("sftp");
        ftp.connect();
        return ftp;
    }

    /**
     * Passes this instance's session to the static helper, so create and connect must come first.
     */
    public String execute(String command) throws IOException, JSchException {
        return execute(session, command);
    }

    /**
     * Works when no session exists and always leaves the field null.
     */
    public void closeConnection() {
        if (session != null) {
            session.disconnect();
        }
        session = null;
    }
    /**
     * Runs uptime as a full exec round trip; any channel or I/O failure propagates to the caller.
     */
    public void checkConnection() throws IOException, JSchException {
        log.info("uptime {}", execute("uptime"));
    }

    /**
     * Non-Ed25519 types use 2048 bits. The comment is the local host's IP address, or empty if it
     * cannot be resolved. The private key is written without a passphrase, and a fresh JSch is
     * used rather than the shared one.
     */
    public static void generateKeyPair(int keyType, OutputStream privateKey, OutputStream publicKey) throws Exception {
        int keyLength;
        // type 5 (Ed25519) has a fixed key size
        if (keyType == KeyPair.ED25519) {
            keyLength = -1;
        } else {
            keyLength = 2048;
        }
        String comment;
        try {
            comment = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            comment = "";
        }

        JSch jsch = new JSch();
        // -1 marks a fixed-size type, so genKeyPair is called without a length.
        KeyPair kpair = keyLength == -1 ? KeyPair.genKeyPair(jsch, keyType) : KeyPair.genKeyPair(jsch, keyType, keyLength);
        kpair.writePrivateKey(privateKey);
        kpair.writePublicKey(publicKey, comment);

        log.info("Finger print: "+kpair.getFingerPrint());
        kpair.dispose();
    }
    public static JSch getJsch() {
        return jsch;
    }
    /**
     * Maps JSch type constants to labels, with the Edwards curve types labelled EC25519 and EC448
     * as written.
     */
    public static String getKeyType(KeyPair key) {
        int type = key.getKeyType();
        if (type == KeyPair.DSA) return "DSA";
        if (type == KeyPair.RSA) return "RSA";
        if (type == KeyPair.ECDSA) return "ECDSA";
        if (type == KeyPair.UNKNOWN) return "UNKNOWN";
        if (type == KeyPair.ED25519) return "EC25519";
        if (type == KeyPair.ED448) return "EC448";
        return "UNKNOWN";
    }
    /**
     * Produces text such as "RSA (2048bit) : " followed by the JSch fingerprint; a null key yields
     * "No Fingerprint".
     */
    public static CharSequence getFingerPrint(KeyPair key) {
        if (key != null) {
            return getKeyType(key) + " (" + key.getKeySize() + "bit) : " + key.getFingerPrint();
        }
        return "No Fingerprint";
    }
    /**
     * Always makes an RSA key at JSch's default size. Note the argument order: public file first,
     * then private. The private key is written with a null passphrase.
     */
    public static void generateKeyPair(File publicKey, File privateKey) throws Exception {
        int type=KeyPair.RSA;
        String comment;
        try {
            comment = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            comment = "";
        }
        final String commentFinal = comment;

        KeyPair kpair = KeyPair.genKeyPair(jsch, type);

        try (FileOutputStream privateKeyFOS = new FileOutputStream(privateKey);
             FileOutputStream publicKeyFOS = new FileOutputStream(publicKey)) {
            kpair.writePrivateKey(privateKeyFOS, null);
            kpair.writePublicKey(publicKeyFOS, commentFinal);

            log.info("Finger print: {}", kpair.getFingerPrint());
            log.info("Public key written to file {}", publicKey.getAbsolutePath());
            kpair.dispose();
        }
    }

    /**
     * Standard error goes to System.err, and standard output is read until EOF, so "up 3 days"
     * comes back as "up 3 days\n". The stream is taken before connect so no output is missed. The
     * exit status is not checked, and the channel is disconnected in every case.
     */
    private static String execute(Session session, String command) throws IOException, JSchException {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        try {
            channel.setCommand(command);
            channel.setErrStream(System.err, true);
            InputStream in = channel.getInputStream();
            channel.connect();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) break;
                    sb.append(line).append("\n");
                }
                return sb.toString();
            }
        } finally {
            channel.disconnect();
        }
    }
    /**
     * A failure is logged at info level and never thrown, so callers cannot tell whether the key
     * loaded.
     */
    public static void addKeyFile(String absolutePath) {
        try {
            jsch.addIdentity(absolutePath);
            log.info("Loading key file: {}", absolutePath);
        } catch (JSchException e) {
            log.info("Unable to load key file {}, {}", absolutePath, e.getMessage());
            log.debug("Exception while loading {}", absolutePath, e);
        }
    }

    public static void addKeyFile(String absolutePath, String passphrase) {
        try {
            jsch.addIdentity(absolutePath, passphrase);
            log.info("Loading key file with passphrase: {}", absolutePath);
        } catch (JSchException e) {
            log.error("Unable to load key file, may be the passphrase was wrong? {}, {}", absolutePath, e.getMessage());
            log.debug("Exception while loading {}", absolutePath, e);
        }
    }
    /**
     * Returns whether JSch accepted the key. privateKey must not be null; the passphrase is
     * converted with the platform default charset.
     */
    public static boolean addKeyFile(File privateKey, File publicKey, String passphrase) {
        String privateKeyName = Objects.requireNonNull(privateKey).getAbsolutePath();
        String publicKeyName = publicKey == null ? null : publicKey.getAbsolutePath();
        byte[] passphraseBytes = passphrase == null ? null : passphrase.getBytes();
        log.info("Loading key file: {}", privateKeyName);
        try {
            jsch.addIdentity(privateKeyName, publicKeyName, passphraseBytes);
            return true;
        } catch (JSchException e) {
            log.error("Unable to load key file {}, {}", privateKeyName, e.getMessage());
            log.debug("Exception while loading {}", privateKeyName, e);
            return false;
        }
    }
    /**
     * Registers an in-memory identity under key.name(), with no passphrase; JSch errors propagate.
     */
    public static void addKey(SshKeyPair key) throws JSchException {
        jsch.addIdentity(key.name(), key.privateKeyBytes(), key.publicKeyBytes(), null);
    }
    public static void removeKey(Identity identity) throws JSchException {
        jsch.removeIdentity(identity);
    }

    /**
     * @return true if at least one identity (private key) is loaded
     */
    public static boolean hasIdentities() {
        return !jsch.getIdentityRepository().getIdentities().isEmpty();
    }

    /**
     * Drops the identity loaded from the private key file (if any) and loads the file again.
     */
    public static void reloadIdentities(File privateKey) throws JSchException {
        // Matches identities by absolute path, which is the name addKeyFile gives them; if the
        // file is gone, the identity is only removed.
        initialise();
        String privateKeyName = privateKey.getAbsolutePath();
        for (Identity identity : jsch.getIdentityRepository().getIdentities()) {
            if (privateKeyName.equals(identity.getName())) {
                removeKey(identity);
            }
        }
        if (privateKey.exists()) {
            addKeyFile(privateKey, null, null);
        }
    }

    /**
     * Expects "host type base64" separated by single spaces. A line with fewer parts throws
     * ArrayIndexOutOfBoundsException, and bad Base64 throws IllegalArgumentException. The key is
     * added only when the repository does not already report OK, and FixedUserInfo(true) accepts
     * any prompt the repository raises.
     */
    public static void addHostKey(String line) throws JSchException {
        String[] split = line.split(" ", 3);
        String host = split[0];
        String type = split[1];
        byte[] key = Base64.getDecoder().decode(split[2]);
        if (jsch.getHostKeyRepository().check(host, key) != HostKeyRepository.OK) {
            int typeInt = getHostKeyType(type);
            jsch.getHostKeyRepository().add(new HostKey(host, typeInt, key), new SSHUtils.FixedUserInfo(true));
        }
    }

    /**
     * Maps OpenSSH key type names to JSch constants; an unrecognised name gives -1.
     */
    public static int getHostKeyType(String type) {
        return switch (type) {
            case "ssh-dss"				-> HostKey.SSHDSS;
            case "ssh-rsa"				-> HostKey.SSHRSA;
            case "ecdsa-sha2-nistp256"	-> HostKey.ECDSA256;
            case "ecdsa-sha2-nistp384"	-> HostKey.ECDSA384;
            case "ecdsa-sha2-nistp521"	-> HostKey.ECDSA521;
            case "ssh-ed25519"			-> HostKey.ED25519;
            case "ssh-ed448"			-> HostKey.ED448;
            default -> -1;
        };
    }
    /**
     * Parses a key file with the shared JSch without adding it as an identity.
     */
    public static KeyPair loadKeyFile(String keyFile) throws JSchException {
        return KeyPair.load(jsch, keyFile);
    }

    /**
     * Prints the names of the loaded identities to standard output between separator lines.
     */
    public static void dumpKeys() throws JSchException {
        System.out.println("-----------------------------------------------------------------------------------------------------------");
        System.out.println("Identities ");
        jsch.getIdentityNames().stream().forEach(System.out::println);
        System.out.println("-----------------------------------------------------------------------------------------------------------");
    }

    /**
     * Affects only sessions created afterwards and later exportPublicKey calls.
     */
    public static void setUserInfo(UserInfo ui) {
        userInfo = ui;
    }

    /**
     * Answers every yes/no prompt with the fixed respond value and logs it. Password and
     * passphrase prompts succeed only when that value was supplied.
     */
    private static class FixedUserInfo implements UserInfo {

        private final String passwd;
        private final String passphrase;
        private final boolean respond;

        public FixedUserInfo(boolean respond) {
            this(respond, null, null);
        }
        public FixedUserInfo(boolean respond, String password, String passphrase) {
            this.passphrase = passphrase;
            this.passwd = password;
            this.respond = respond;
        }

        @Override public String getPassword() {
            return passwd;
        }

        @Override public boolean promptYesNo(String str) {
            SSHUtils.log.error((respond ? "Yes": "No") + " responce to : "+str);
            return respond;
        }

        @Override public String getPassphrase() {
            return passphrase;
        }

        @Override public boolean promptPassphrase(String message) {
            return passphrase != null;
        }

        @Override public boolean promptPassword(String message) {
            return passwd != null;
        }

        @Override public void showMessage(String message) {
            SSHUtils.log.error(message);
        }
    }

    /**
     * A non-blank password answers password prompts itself, and passphrase prompts then return
     * false. With a blank password, both go to base. Yes/no prompts go to base, or are refused
     * when there is no base.
     */
    private static class WithPassword implements UserInfo {

        private final String passwd;
        private final UserInfo base;

        public WithPassword(String password, UserInfo base) {
            this.passwd = password;
            this.base = base;
        }

        @Override public boolean promptYesNo(String str) {
            return base != null && base.promptYesNo(str);
        }

        @Override public String getPassphrase() {
            return base == null ? null : base.getPassphrase();
        }

        @Override public boolean promptPassphrase(String message) {
            if (base != null && Strings.isBlank(passwd)) {
                return base.promptPassphrase(message);
            }
            return false;
        }

        @Override public String getPassword() {
            if (base != null && Strings.isBlank(passwd)) {
                return base.getPassword();
            }
            return passwd;
        }

        @Override public boolean promptPassword(String message) {
            if (base != null && Strings.isBlank(passwd)) {
                return base.promptPassword(message);
            }
            return !Strings.isBlank(passwd);
        }

        @Override public void showMessage(String message) {
            if (base != null) base.showMessage(message);
        }
    }

    /**
     * Holds key text as strings; the byte accessors turn it into UTF-8 for JSch and keep null as
     * null.
     */
    public record SshKeyPair(String name, String privateKey, String publicKey) {
        public byte[] privateKeyBytes() {
            return privateKey == null ? null : privateKey.getBytes(StandardCharsets.UTF_8);
        }
        public byte[] publicKeyBytes() {
            return publicKey == null ? null : publicKey.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * If the identity is encrypted and has no public blob, it asks the default UserInfo for a
     * passphrase, applies it and reads the blob again. It writes one "algorithm base64 comment"
     * line to a new temp file and returns it; the caller owns that file.
     */
    public static File exportPublicKey(Identity identity, String comment) throws IOException, JSchException {
        byte[] publicKey = identity.getPublicKeyBlob();

        if (identity.isEncrypted() && publicKey == null) {
            boolean ok = userInfo.promptPassphrase("Passphrase for "+identity.getName());
            if (!ok) throw new IOException("Unable to exported encrypted public key");
            String passphrase = userInfo.getPassphrase();
            identity.setPassphrase(passphrase.getBytes());
            publicKey = identity.getPublicKeyBlob();
        }

        if (publicKey == null) throw new IOException("Unable to exported encrypted public key");
        String pubBase64 = Base64.getEncoder().encodeToString(publicKey);
        // The prefix is the identity's file name, e.g. id_rsa, and createTempFile adds a random
        // part before ".pub".
        File file = Files.createTempFile(new File(identity.getName()).getName(), ".pub").toFile();
        try (FileWriter fos = new FileWriter(file)) {
            fos.write(identity.getAlgName());
            fos.write(" ");
            fos.write(pubBase64);
            fos.write(" ");
            fos.write(comment);
            fos.write("\n");
            fos.flush();
        }

        return file;
    }

    /**
     * Returns normally only if connect succeeds; any failure is thrown. The session is then
     * closed.
     */
    public static void testConnection(String sshHost, int sshPort, String sshUsername, String sshPassword) throws JSchException, IOException {
        SSHUtils u = new SSHUtils();
        u.create(sshHost, sshPort, sshUsername, sshPassword);
        u.connect();
        u.closeConnection();
    }

    public static void testSFTPConnection(String sshHost, int sshPort, String sshUsername, String sshPassword) throws JSchException, IOException, SftpException {
        testSFTPConnection(sshHost, sshPort, sshUsername, sshPassword, "/", false);
    }

    /**
     * A blank dir means "/". It can create the directory first, then logs its listing. Closing the
     * session also ends the SFTP channel.
     */
    public static void testSFTPConnection(String sshHost, int sshPort, String sshUsername, String sshPassword, String dir, boolean mkdirs) throws JSchException, IOException, SftpException {
        if (Strings.isBlank(dir)) dir = "/";

        SSHUtils u = new SSHUtils();
        u.create(sshHost, sshPort, sshUsername, sshPassword);
        u.connect();
        ChannelSftp sftp = u.createSftpChannel();

        if (mkdirs) {
            SSHUtils.mkdirs(sftp, dir);
        }

        Vector<ChannelSftp.LsEntry> files = sftp.ls(dir);
        String ls = files.stream().map(f -> "* " + f.getFilename()).collect(Collectors.joining("\n"));
        log.error("For files list \n" + ls);

        u.closeConnection();
    }


    /**
     * Plain holder for connection settings; the port defaults to 22.
     */
    public static class SSHConfig {
        private String host;
        private int port = 22;
        private String username;
        private String password;

        public String getHost() {
            return host;
        }
        public void setHost(String host) {
            this.host = host;
        }
        public int getPort() {
            return port;
        }
        public void setPort(int port) {
            this.port = port;
        }
        public String getUsername() {
            return username;
        }
        public void setUsername(String username) {
            this.username = username;
        }
        public String getPassword() {
            return password;
        }
        public void setPassword(String password) {
            this.password = password;
        }
    }

    public SftpProgressMonitor getSftpProgressMonitor(IProgress p) {
        return new MySftpProgressMonitor(p);
    }

    /**
     * Adapts JSch callbacks to IProgress. init names the destination for downloads and the source
     * for uploads, and sets the total size as steps. Returning false from count makes JSch abort
     * the transfer once cancelled.
     */
    private static class MySftpProgressMonitor implements SftpProgressMonitor {
        private final IProgress p;

        public MySftpProgressMonitor(IProgress p) {
            this.p = p;
        }
        @Override
        public void init(int op, String src, String dest, long max) {
            if (op == SftpProgressMonitor.GET) p.updateMessage("Fetching {0}", dest);
            else if (op == SftpProgressMonitor.PUT) p.updateMessage("Uploading {0}", src);
            p.setSteps(max);
        }
        @Override public boolean count(long count) {
            p.updateProgress(p.getSteps(), count);
            return !p.isCancelled();
        }
        @Override public void end() {
            p.done();
        }
    }

    /**
     * Creates each missing segment in turn: "/a/b" stats "/", then "/a", then "/a/b", while "x/y"
     * builds "x" then "x/y". Any stat failure counts as missing and triggers mkdir. An existing
     * non-directory throws with code -1.
     */
    public static void mkdirs(ChannelSftp channel, String path) throws SftpException {
        if (Strings.isBlank(path)) return;
        String[] parts = path.split("/");
        StringBuilder pathBuilder = new StringBuilder(path.startsWith("/") ? "/" : "");
        for (String p : parts) {
            if (pathBuilder.length() > 0 && pathBuilder.charAt(pathBuilder.length() - 1) != '/') pathBuilder.append("/");
            pathBuilder.append(p);
            String myPath = pathBuilder.toString();
            // Skips a segment that would leave the path empty, so stat is never called with an
            // empty string.
            if (myPath.isBlank()) continue;
            SftpATTRS attrs;
            try {
                attrs = channel.stat(myPath);
            } catch (SftpException e) {
                channel.mkdir(myPath);
                attrs = null;
            }
            if (attrs != null) {
                if (!attrs.isDir()) {
                    throw new SftpException(-1, myPath + " is not a directory*");
                }
            }
        }
    }
    /**
     * Removes the directory only if it exists and lists nothing but "." and "..". A missing path
     * or a non-empty directory is left alone, and a regular file throws with code -1.
     */
    public static void rmdir(ChannelSftp channel, String path) throws SftpException {
        if (Strings.isBlank(path)) return;
        SftpATTRS attrs;
        try {
            attrs = channel.stat(path);
        } catch (SftpException e) {
            attrs = null;
        }
        if (attrs != null) {
            if (!attrs.isDir()) {
                throw new SftpException(-1, path + " is not a directory*");
            }
        }
        if (attrs != null && channel.ls(path).stream().allMatch(e -> ".".equals(e.getFilename()) || "..".equals(e.getFilename()))) {
            channel.rmdir(path);
        }
    }


    /**
     * Manual check: connects with host key checking off, lists the remote root directory, logs the
     * names and closes the session.
     */
    public static void main(String [] args) throws Exception {
        SSHUtils u = new SSHUtils();
        u.create("nas.example", 22, "demo", "----");
        u.strictHostKeyChecking(false);
        System.out.println("**********************************************************************************************************************");
        u.connect();

        ChannelSftp sftp = u.createSftpChannel();
        Vector<ChannelSftp.LsEntry> files = sftp.ls("/");
        String ls = files.stream().map(f -> "* " + f.getFilename()).collect(Collectors.joining("\n"));
        log.error("For files list \n" + ls);

        u.closeConnection();
        log.error("Connection closed");
    }
}
