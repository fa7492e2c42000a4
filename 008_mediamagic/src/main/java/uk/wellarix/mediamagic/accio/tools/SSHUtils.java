/*
 * Wraps one JSch SSH session per instance, used for connecting, liveness checks, local port
 * forwarding and running remote commands. All instances share a static JSch, so identities added
 * through addKeyFile decide, for every later openConnection, whether password prompts are allowed.
 * openConnection must succeed before the other instance methods are called, because they use the
 * session directly. closeConnection and a failed isAlive set the session back to null. During
 * connect, JSch routes its prompts to MyUserInfo, which shows JavaFX dialogs.
 */
package uk.wellarix.mediamagic.accio.tools;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.FXErrors;
import uk.wellarix.mediamagic.common.util.UserException;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class SSHUtils {
    public static final Logger log = MLogger.log(SSHUtils.class);
    private static final JSch jsch=new JSch();

    private Session session;

    public void openConnection(String host, int port, String user) throws JSchException {
        session=jsch.getSession(user, host, port);
        // Password prompting is enabled only when the shared JSch holds no identity.
        boolean isKeyLoaded = jsch.getIdentityRepository().getIdentities().size() >= 1;
        session.setUserInfo(new MyUserInfo(!isKeyLoaded));
        // With "ask", an unknown host key is put to the user through MyUserInfo.promptYesNo.
        session.setConfig("StrictHostKeyChecking", "ask");
        session.connect(30000);   // making a connection with timeout.
        session.setServerAliveInterval(5000);
    }

    public boolean isOpen() {
        if(session != null && session.isConnected()) {
            return true;
        }
        else
            return false;
    }

    public boolean isAlive() {
        if(session != null && session.isConnected()) {
            try {
                // If the keep-alive throws, the session is disconnected and dropped, so isOpen
                // reports false afterwards.
                session.sendKeepAliveMsg();
                log.info("\ufba9\u0668\u0640\ufba9\ufba9\u0668\u0640\u2661\ufba9\u0668\u0640\ufba9\ufba9\u0668\u0640");
                return true;
            } catch (Exception e) {
                log.error("while sending keep alive",e);
                session.disconnect();
                session = null;
                return false;
            }

        }
        else {
            log.debug("Connection is dead");
            return false;
        }
    }

    public Session getSession() {
        return session;
    }




    private static int findFreePort() throws IOException {
        // Port 0 makes the OS pick a free port, and the socket is closed again so the forward can
        // bind that number.
        ServerSocket server = new ServerSocket(0);
        int port = server.getLocalPort();
        server.close();
        return port;
    }

    public int createPortForwardL(String rhost, int rport) throws JSchException, IOException {
        int lport = findFreePort();
        int assinged_port = session.setPortForwardingL(lport,
                                                       rhost,
                                                       rport);
        return assinged_port;
    }

    public void closePortL(int lport) throws JSchException {
        session.delPortForwardingL(lport);
    }

    public void closeAllPortsL() throws JSchException {
        for(String s : session.getPortForwardingL()) {
            // Each entry starts with the local port, ending at the first ':'; for example,
            // "54321:localhost:8080" closes port 54321.
            String portStr = s.substring(0,s.indexOf(':'));
            closePortL(Integer.parseInt(portStr));
        }
    }

    public String getLocalPorts() throws JSchException {
        StringBuilder sb = new StringBuilder();
        for(String s : session.getPortForwardingL()) {
            sb.append(s).append("\n");
        }
        return sb.toString();
    }


    public Channel createChannel(String type) throws JSchException {
        return session.openChannel(type);
    }

    public String execute(String command) throws IOException, JSchException {
        return execute(session, command);
    }



    public void closeConnection() {
        session.disconnect();
        session = null;
    }

    public void checkConnection() throws IOException, JSchException  {
        log.info("uptime {}",execute("uptime"));
    }

    public static void generateKeyPair(File publicKey, File privateKey) throws Exception {
        int type=KeyPair.RSA;

        String comment;
        try {
            comment = InetAddress.getLocalHost().getHostAddress();
        }  catch (UnknownHostException e) {
            comment = "";
        }
        final String commentFinal = comment;
        // The dialog is shown directly, so this method must run on the FX thread. Cancel or
        // mismatched entries give an empty Optional and end in the UserException below.
        Optional<String> passphrase = PasswordDialog.showConfirmDialog("Enter Passphrase ","Passphrase");

        if (passphrase.isPresent()) {
            KeyPair kpair=KeyPair.genKeyPair(jsch, type);
            // The private key is written protected by the passphrase's UTF-8 bytes. The public key
            // carries the local host address as its comment, or an empty comment if that lookup
            // failed.
            byte[] passphraseArray = passphrase == null ? null : passphrase.get().getBytes("UTF-8");
            try (FileOutputStream privateKeyFOS = new FileOutputStream(privateKey);
                 FileOutputStream publicKeyFOS = new FileOutputStream(publicKey)) {
                kpair.writePrivateKey(privateKeyFOS, passphraseArray);
                kpair.writePublicKey(publicKeyFOS, commentFinal);
                log.info("Finger print: {}", kpair.getFingerPrint());
                log.info("Public key written to file {}", publicKey.getAbsolutePath());
                kpair.dispose();
            }
        }  else {
            throw new UserException("Mismatched or invalid passphrase");
        }
    }

    private static String execute(Session session, String command) throws IOException, JSchException {
        // stdout is read until the remote side closes it, and each line gets a trailing "\n", so
        // "up 3 days" comes back as "up 3 days\n". stderr goes to System.err and is not returned.
        ChannelExec channel=(ChannelExec) session.openChannel("exec");
        try {
            channel.setCommand(command);
            channel.setErrStream(System.err);
            InputStream in=channel.getInputStream();
            channel.connect();
            // Decoded with the platform default charset.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))){
                StringBuilder sb = new StringBuilder();
                for (; ; ) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line).append("\n");
                }
                return sb.toString();
            }
        } finally {
            // The channel is closed even when reading fails, while the session stays open.
            channel.disconnect();
        }
    }


    /**
     * Answers JSch's prompts for one openConnection call, so the attempt count covers only that
     * connection. Dialog results come back through AccioFx.invokeAndWait, and a cancelled dialog
     * yields null.
     */
    public class MyUserInfo implements UserInfo{

        String passwd;
        String passphrase;
        final boolean withPassword;
        int attempt = 0;

        public MyUserInfo(boolean withPassword) {
            this.withPassword = withPassword;
        }
        @Override
        public String getPassword() {
            return passwd;
        }

        @Override
        public boolean promptYesNo(String message) {
            return FXErrors.showYesNoDialog(null, "Prompt", message);
        }

        @Override
        public String getPassphrase() {
            return passphrase;
        }

        @Override
        public boolean promptPassphrase(String message) {
            // Reset first, so a failed or cancelled dialog leaves null and the prompt is declined.
            passphrase = null;
            try {
                passphrase = AccioFx.invokeAndWait(() -> PasswordDialog.showDialog("Passphrase",message).orElse(null));
            } catch (ExecutionException | InterruptedException e) {
                log.error("While getting passphrase", e);
            }
            return passphrase != null;
        }

        @Override
        public boolean promptPassword(String message) {
            // Allows at most three password dialogs per connection, and none when an identity was
            // loaded.
            if(withPassword && attempt < 3) {
                attempt++;
                passwd = null;
                try {
                    passwd = AccioFx.invokeAndWait(() -> PasswordDialog.showDialog("Password", message).orElse(null));
                } catch (ExecutionException | InterruptedException e) {
                    log.error("While getting password", e);
                }
                return passwd != null;
            } else {
                return false;
            }
        }

        @Override
        public void showMessage(String message) {
            log.error(message);
        }


    }

    public static void addKeyFile(String absolutePath) throws Exception {
        // Adds the key to the shared JSch, so it applies to later connections from every instance.
        jsch.addIdentity(absolutePath);
    }

}
