package uk.wellarix.mediamagic.accio.jnlplauncher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Jar signature checks.
 */
public class JarUtils {

    /**
     * Checks that every entry of the jar is signed and that the signatures are valid.
     *
     * @param file the jar
     * @throws SecurityException if the jar is unsigned, partly signed or an entry does not match its signature
     * @throws IOException       if the jar cannot be read
     */
    public static void verifyJar(File file) throws IOException {
        // Opening with verification on makes reading an entry check it against the signatures.
        try (JarFile jar = new JarFile(file, true)) {
            if (jar.getManifest() == null) {
                throw new SecurityException("The jar " + file + " has no manifest, it is not signed.");
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Reading the entry to the end checks it against its signature.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // read only
                    }
                }
                // The manifest and signature files are not themselves signed, and neither are
                // directories, so they are skipped.
                if (entry.isDirectory() || isSignatureFile(entry.getName())) {
                    continue;
                }
                if (entry.getCodeSigners() == null) {
                    throw new SecurityException("The entry " + entry.getName() + " of " + file + " is not signed.");
                }
            }
        }
    }

    private static boolean isSignatureFile(String name) {
        // Upper-casing first means lower-case names such as meta-inf/x.sf are also recognised.
        String upper = name.toUpperCase();
        return upper.startsWith("META-INF/")
                && (upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF") || upper.endsWith(".RSA")
                || upper.endsWith(".DSA") || upper.endsWith(".EC"));
    }
}
