/*
 * Stores, lists, fetches and deletes files on an FTP or FTPS server, treating each key as a path
 * below the configured target directory. The FTP settings are read once, at construction, from the
 * storage config. A single FTPClient is created and logged in lazily by open, which every remote
 * operation calls first and which reuses the client afterwards. Public URLs are built from an
 * optional URL prefix.
 */
package uk.wellarix.mediamagic.common.util.storage;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.util.FTPClient;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class FTPFileStorage extends Storage implements Storage.URLAccessable {
    private Logger log = MLogger.log(FTPFileStorage.class);

    private final FTPClient.FTPConfig ftpConfig;
    /**
     * Null until the first open, then shared by all later calls on this instance.
     */
    private FTPClient ftp;
    
    public FTPFileStorage(StorageConfig config) {
        super(config);
        this.ftpConfig = config.<FTPClient.FTPConfig>getConfig(FTPClient.FTPConfig.class)
                .orElseThrow(() -> new IllegalStateException(config.getName() + " has not been configured"));
    }

    @Override
    public boolean isURLSupported() {
        // URLs are offered only when a non-blank prefix is configured.
        return !Strings.isBlank(ftpConfig.getUrlPrefix());
    }

    @Override
    public URI getURI(String key) throws Exception {
        // The key is appended after the prefix with a slash ensured between them: prefix files and
        // key a/b.png give files/a/b.png.
        return new URI(Strings.ensureTrailing(ftpConfig.getUrlPrefix(), "/") + key);
    }

    @Override
    public List<String> getFiles(String root) throws Exception {
        open();
        String dir = Strings.join("/",
                Strings.removeTrailing(ftpConfig.getTargetDir(), "/"),
                Strings.removeStarting(root, "/"));
        // Names are returned relative to the storage, that is prefixed with root and not with the
        // server-side target directory.
        return ftp
            .ls(dir).stream()
            .map(f -> f.getName())
            .map(n -> Strings.join("/", 
                    Strings.removeTrailing(root, "/"),
                    Strings.removeStarting(n, "/")))
            .toList();
    }

    public void open() throws Exception {
        if (ftp == null) {
            ftp = new FTPClient(ftpConfig.getProtocol(), ftpConfig.getHost(), ftpConfig.getPort());
            ftp.monitor(new IProgress.StdOut());
            // Trust-all applies only to that protocol and is set before login.
            if (ftpConfig.getProtocol() == FTPClient.Protocol.FTPS_TRUST_ALL) {
                ftp.setTrustAll();
            }
            ftp.login(ftpConfig.getUsername(), ftpConfig.getPassword());
        }
    }
    
    private String getFileName(String key) {
        String targetDir = Strings.removeTrailing(ftpConfig.getTargetDir(), "/");
        // For example, target dir /data/ and key /a/b.txt become /data/a/b.txt.
        return targetDir + "/" + Strings.removeStarting(key, "/");
    }
    
    @Override
    public File get(String key) throws Exception {
        open();
        return ftp.getFile(getFileName(key));
    }

    @Override
    public String put(String key, File file) throws Exception {
        
        // Spaces become underscores; the changed key is what is stored and returned, so callers
        // must keep the returned value.
        key = filterKey(key);
        
        open();

        if (log.isInfoEnabled()) {
            log.info("Uploading file {} to {}@{}:{}",
                    file, 
                    ftpConfig.getUsername(), 
                    ftpConfig.getHost(), 
                    ftpConfig.getTargetDir());
        }

        File remoteFile = new File(key);
        // Parent directories are created first; getParent is null for a key with no directory
        // part, which is why it passes through coalesce.
        ftp.mkdirs(getFileName(Strings.coalesce(remoteFile.getParent())));
        ftp.storeFile(file, getFileName(key));
        return key;
    }

    @Override
    public void delete(String key) throws Exception {
        open();
        
        if (log.isInfoEnabled()) {
            log.info("Deleting file {} from {}@{}:{}", key, ftpConfig.getUsername(), ftpConfig.getHost(), ftpConfig.getTargetDir());
        }

        ftp.deleteFile(getFileName(key));
        
        File remoteFile = new File(key);
        // Once the file is gone, its parent directory is passed to deleteEmptyDir.
        ftp.deleteEmptyDir(getFileName(remoteFile.getParent()));
    }

    @Override
    public void cleanUp() throws Exception {
        throw new UnsupportedOperationException("Clean up is not supported");
    }

    @Override
    public boolean exist(String key) throws Exception {
        open();
        // A file counts as existing when the server returns modification-time info for it.
        return ftp.mdtmInfo(getFileName(key)) != null;
    }

    @Override
    public void close() throws Exception {
        if (ftp != null) {
            ftp.close();
        }
    }
}
