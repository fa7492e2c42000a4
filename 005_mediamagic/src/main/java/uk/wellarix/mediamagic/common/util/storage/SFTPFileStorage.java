/*
 * Implements the storage operations over SFTP, with keys taken as paths relative to a configured
 * target directory. The settings are a nested SFTPConfig, read once at construction, which adds
 * the target directory and URL prefix to the SSH connection settings. open lazily builds an SSH
 * session and one SFTP channel that all later operations share. get, put, delete and exist change
 * the channel's working directory to the target directory and then use the key as a relative path,
 * so that current directory is shared state.
 */
package uk.wellarix.mediamagic.common.util.storage;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.common.util.SSHUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class SFTPFileStorage extends Storage implements Storage.URLAccessable {

    private Logger log = MLogger.log(SFTPFileStorage.class);

    /**
     * Connection settings read from the storage config, extended with the remote root directory
     * and an optional public URL prefix.
     */
    public static class SFTPConfig extends SSHUtils.SSHConfig {
        private String targetDir;
        private String urlPrefix;

        public String getTargetDir() {
            return targetDir;
        }
        public void setTargetDir(String targetDir) {
            this.targetDir = targetDir;
        }
        public String getUrlPrefix() {
            return urlPrefix;
        }
        public void setUrlPrefix(String urlPrefix) {
            this.urlPrefix = urlPrefix;
        }
    }
    
    private final SFTPConfig sshConfig;
    private SSHUtils ssh;
    /**
     * Created together with ssh in open; get, put, delete and exist change its current directory.
     */
    private ChannelSftp channel;

    public SFTPFileStorage(StorageConfig config) {
        super(config);
        this.sshConfig = config.<SFTPConfig>getConfig(SFTPConfig.class)
                .orElseThrow(() -> new IllegalStateException(config.getName() + " has not been configured"));
    }

    public SFTPConfig getSFTPConfig() {
        return sshConfig;
    }

    @Override
    public boolean isURLSupported() {
        return !Strings.isBlank(sshConfig.getUrlPrefix());
    }

    @Override
    public URI getURI(String key) throws Exception {
        return new URI(Strings.ensureTrailing(sshConfig.getUrlPrefix(), "/") + key);
    }

    public void open() throws Exception {
        // Only the ssh field guards creation; the session is connected before the SFTP channel is
        // opened on it.
        if (ssh == null) {
            ssh = new SSHUtils();
            ssh.create(
                    sshConfig.getHost(), 
                    sshConfig.getPort(), 
                    sshConfig.getUsername(), 
                    sshConfig.getPassword());
            ssh.connect();
            channel = ssh.createSftpChannel();
        }
    }

    @Override
    public List<String> getFiles(String root) throws Exception {
        open();
        String dir = Strings.join("/",
                Strings.removeTrailing(sshConfig.getTargetDir(), "/"),
                Strings.removeStarting(root, "/"));
        return channel
            .ls(dir).stream()
            .map(ChannelSftp.LsEntry::getFilename)
            .filter(n -> !Strings.equalsAny(n, ".", ".."))
            .map(n -> Strings.join("/", 
                    Strings.removeTrailing(root, "/"),
                    Strings.removeStarting(n, "/")))
            .toList();
    }

    @Override
    public File get(String key) throws Exception {
        open();

        // The key is split at its last dot to name the local temp file: photos/a.jpg gives prefix
        // photos/a and extension jpg.
        String file = Strings.uptoLast(key, '.');
        String ext = Strings.afterLast(key, '.');
        File f = Files.createTempFile(file, ext);
        // The relative lookup of the key below depends on this cd.
        channel.cd(sshConfig.getTargetDir());
        try (InputStream in = channel.get(key)) {
            Files.writeBytes(f, in);
        }
        
        return f;
    }

    @Override
    public String put(String key, File file) throws Exception {
        
        key = filterKey(key);
        
        open();

        if (log.isInfoEnabled()) {
            log.info("Uploading file {} to {}@{}:{}{}",
                    file, 
                    sshConfig.getUsername(), 
                    sshConfig.getHost(), 
                    sshConfig.getTargetDir(), 
                    key);
        }

        // Checked before any remote change, so a missing local file leaves the server untouched.
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file.toString() + " not found");
        }

        channel.cd(sshConfig.getTargetDir());
        
        File remoteFile = new File(key);
        // The key's parent directories are created below the target directory before the upload.
        SSHUtils.mkdirs(channel, remoteFile.getParent());
        
        // The key resolves against the target directory set by the cd above.
        channel.put(file.getAbsolutePath(), key);
        return key;
    }

    @Override
    public void delete(String key) throws Exception {
        open();
        
        if (log.isInfoEnabled()) {
            log.info("Deleting file {} from {}:{}", key, sshConfig.getHost(), sshConfig.getTargetDir());
        }

        channel.cd(sshConfig.getTargetDir());
        // rm throws an SftpException if the key is not there.
        channel.rm(key);
        
        File remoteFile = new File(key);
        SSHUtils.mkdirs(channel, remoteFile.getParent());
    }

    @Override
    public void cleanUp() throws Exception {
        throw new UnsupportedOperationException("Clean up is not supported");
    }

    @Override
    public boolean exist(String key) throws Exception {
        open();
        channel.cd(sshConfig.getTargetDir());
        try {
            // stat throws for a missing file rather than returning null. Only the no-such-file
            // code is turned into false, and any other failure, such as a permission error, is
            // rethrown.
            return channel.stat(key) != null;
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) return false;
            throw e;
        }
    }

    @Override
    public void close() throws Exception {
        if (ssh != null) {
            // The channel is disconnected before the session it runs on is closed.
            channel.disconnect();
            ssh.closeConnection();
        }
    }
}
