/*
 * Static helpers for file and stream work: reading and writing whole files as text or bytes,
 * creating uniquely named files and directories, deleting directory trees, downloading a URL into
 * a file, and computing an MD5 hex digest. The file and directory creators share one naming
 * scheme: they try the plain name, then name-1 up to name-99, and take the first one the
 * filesystem reports as newly made. Temp files register for removal according to the shared static
 * flag cleanTempFilesOnExit. Because that flag is read at each creation,
 * setContinousTempFileCleanup affects only temp files created after it is called. Downloads and
 * hashing report progress through an IProgress or MTaskInstrument wrapped around the input stream
 * by InputStreamInstrument.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.concurrent.InputStreamInstrument;
import uk.wellarix.mediamagic.common.concurrent.MTaskInstrument;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.utils.TextUtils;

public class Files {
    public static final Logger log = MLogger.log(Files.class);

    /**
     * Shared, mutable and read on each createTempFile call, so changing it affects only files
     * created afterwards.
     */
    public static boolean cleanTempFilesOnExit = true;

    /**
     * While {@code cleanTempFilesOnExit} is true, temp files are deleted with File.deleteOnExit.
     * {@code setContinousTempFileCleanup} sets it to false, so temp files are handed to
     * ObjectCleanup.cleanup(file) instead.
     */
    public static final void setContinousTempFileCleanup() {
        cleanTempFilesOnExit = false;
    }

    /**
     * Resolved once, when the class loads, from the user.home system property.
     */
    public static final File HOME_DIR = new File(System.getProperty("user.home"));

    /**
     * Returns the .automagic folder under the home directory and creates it on first use.
     * createDirectories also creates missing parents and throws IOException if the folder cannot
     * be made.
     */
    public static final File getAppData() throws IOException {
        File dataDir = new File(HOME_DIR, ".automagic");
        if (!dataDir.exists()) {
            java.nio.file.Files.createDirectories(dataDir.toPath());
        }
        return dataDir;
    }

    /**
     * Get a list of common charsets supported by this system, default charset first
     *
     * @param all unused
     * @return a list of char sets
     */
    public static List<Charset> getCharsets(boolean all) {
        final ArrayList<String> l = new ArrayList<String>();
        l.add("US-ASCII");
        l.add("ISO-8859-1");
        l.add("ISO-8859-15");
        l.add("UTF-8");
        l.add("windows-1252");
        // remove(Object) drops the default name if it is already present, so re-adding it at index
        // 0 never duplicates it. A default charset outside these five makes the list six long.
        l.remove(Charset.defaultCharset().name());

        // Put the default charset first
        l.add(0, Charset.defaultCharset().name());

        // isSupported filters the names before forName runs, so names this JVM lacks drop out
        // silently instead of throwing.
        return l.stream().filter(Charset::isSupported).
                map(Charset::forName).collect(Collectors.toList());
    }

    /**
     * Returns {parent, base, extension}, where parent is null for a bare name. A last dot at index
     * 2 or lower is not treated as an extension separator: ".bashrc" and "ab.txt" come back whole
     * with extension "". "photo.jpg" (dot at 5) becomes "photo" via Strings.left and "jpg".
     */
    public static String[] split(final File f) {
        String dir = f.getParent();
        String fileName = f.getName();
        int i = fileName.lastIndexOf('.');
        if (i <= 2)
            return new String[] { dir, fileName, "" };
        else
            return new String[] { dir, Strings.left(fileName, i), fileName.substring(i + 1) };
    }

    public static String[] split(final String path) {
        return split(new File(path));
    }

    /**
     * Deletes a file or a whole tree. walk lists each directory before its contents, and reversing
     * the natural path order puts deeper paths first, so each directory is already empty when its
     * turn comes.
     */
    public static void deleteRecursively(final File f) throws IOException {
        final Path pathToBeDeleted = f.toPath();

        java.nio.file.Files.walk(pathToBeDeleted)
                .sorted(Comparator.reverseOrder())
                .forEachOrdered(p -> {
                    try {
                        java.nio.file.Files.delete(p);
                    } catch (IOException e) {
                        // A failed delete is only logged here so the walk can continue; the exists
                        // check below turns any leftover into one IOException.
                        log.error("Unable to delete {}", p);

                    }
                });

        if (java.nio.file.Files.exists(pathToBeDeleted))
            throw new IOException("Could not delete " + f.toString());
    }

    public static String readFileToString(final File f) throws IOException {
        try (final FileInputStream in = new FileInputStream(f);) {
            return Strings.get(in);
        }
    }

    /**
     * FileWriter truncates an existing file and encodes with the platform default charset.
     */
    public static void writeStringToFile(final File f, String s) throws IOException {
        try (final FileWriter out = new FileWriter(f);) {
            out.write(s);
        }
    }

    /**
     * This replaces spaces and path special characters in the name
     */
    public static File createTempFile(String name, String extention) throws IOException {
        // Strings.coalesce supplies "output" as the name when the trimmed name is absent.
        name = Strings.trim(name);
        name = Strings.coalesce(name, "output");

        // Spaces, colons and both slash kinds become underscores, so the name stays a single
        // segment inside the temp directory.
        name = name.replace(' ', '_');
        name = name.replace(':', '_');
        name = name.replace('/', '_');
        name = name.replace('\\', '_');

        final String tempDir = System.getProperty("java.io.tmpdir");

        // The extension is appended as given, so it must include its dot. For example, ("My
        // Report", ".pdf") tries "My_Report.pdf", then "My_Report-1.pdf", and so on up to
        // "My_Report-99.pdf".
        for (int c = 0; c < 100; c++) {
            final String fileName = c == 0 ? name + extention : name + "-" + c + extention;
            try {
                final File file = new File(tempDir, fileName);
                // createNewFile is atomic and returns false when the name already exists, so the
                // loop moves on to the next suffix.
                if (!file.createNewFile())
                    continue;
                if (cleanTempFilesOnExit) {
                    file.deleteOnExit();
                } else
                    ObjectCleanup.cleanup(file);
                return file;
            } catch (IOException e) {
                // An IOException (for example, an unwritable temp directory) ends the method at
                // once rather than trying further names or the fallback.
                throw new IOException("While creating file in '" + tempDir + "' [FILE] '" + fileName + "'",
                        e);
            }

        }

        // Fallback is to use the default temp file creator
        final File file = File.createTempFile(name, extention);
        if (cleanTempFilesOnExit) {
            file.deleteOnExit();
        } else
            ObjectCleanup.cleanup(file);

        return file;
    }

    /**
     * Same suffix scheme as createTempFile, but the name is used exactly as given and no cleanup
     * is registered. Throws once all 100 candidates already exist.
     */
    public static File createNewFile(final String dir, String name, String extention)
            throws IOException {
        String tempDir = dir;
        try {
            for (int c = 0; c < 100; c++) {
                final String fileName = c == 0 ? name + extention : name + "-" + c + extention;
                final File file = new File(tempDir, fileName);
                if (!file.createNewFile())
                    continue;
                return file;
            }
        } catch (IOException e) {
            // An I/O failure such as a missing directory stops the search instead of trying the
            // next suffix.
            throw new IOException("While creating file in " + tempDir, e);
        }
        throw new IOException("Unable to create new file");
    }

    /**
     * File-typed twin of the String overload, with the same suffix scheme and failure rules.
     */
    public static File createNewFile(final File dir, String name, String extention)
            throws IOException {
        File tempDir = dir;
        try {
            for (int c = 0; c < 100; c++) {
                final String fileName = c == 0 ? name + extention : name + "-" + c + extention;
                final File file = new File(tempDir, fileName);
                if (!file.createNewFile())
                    continue;
                return file;
            }
        } catch (IOException e) {
            throw new IOException("While creating file in " + tempDir, e);
        }
        throw new IOException("Unable to create new file");
    }

    /**
     * Creates a new directory, adding a numeric suffix if the name is taken.
     *
     * @return the created directory, or null if none could be created
     */
    public static File createDirectory(final String dir, String name) throws IOException {
        String tempDir = dir;
        for (int c = 0; c < 100; c++) {
            final String fileName = c == 0 ? name : name + "-" + c;
            final File file = new File(tempDir, fileName);
            // mkdir returns false both when the name exists and when the parent directory is
            // missing, since it creates no parents. In the second case all 100 attempts fail and
            // the method returns null rather than throwing.
            if (!file.mkdir())
                continue;
            return file;
        }
        return null;
    }

    public static String escape(String name) {
        if (name == null)
            return null;
        // Inside the class, only the first caret negates. The class as written therefore keeps
        // letters, digits, underscore, hyphen, comma, space and caret, and replaces everything
        // else. For example, "a.b/c" becomes "a_b_c", while "a b,c" is unchanged.
        return name.replaceAll("[^a-z, ^A-Z, ^0-9, ^_, ^-]", "_");
    }

    public static Date downloadFile(URL url, File outputFile, IProgress ti)
            throws IOException, InterruptedException {
        URLConnection urlCon = url.openConnection();
        return downloadFile(urlCon, outputFile, ti);
    }

    public static Date downloadFile(URLConnection urlCon, File outputFile, IProgress ti)
            throws IOException, InterruptedException {
        // URLConnection.getDate returns 0 when the response has no Date header, which gives a Date
        // at the epoch.
        Date headerDate = new Date(urlCon.getDate());
        InputStream urlStream = urlCon.getInputStream();
        try {
            try (BufferedInputStream in = new BufferedInputStream(
                    new InputStreamInstrument(urlStream, ti));
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    BufferedOutputStream bout = new BufferedOutputStream(fos, 1024)) {

                // The buffer has one spare slot; each read asks for at most 1024 bytes.
                byte data[] = new byte[1024 + 1];
                int count = 0;
                do {
                    // read returns -1 at end of stream, which ends the loop. Any positive count is
                    // written through the buffered output.
                    count = in.read(data, 0, 1024);
                    if (count > 0)
                        bout.write(data, 0, count);
                    // Cancellation is checked after every chunk. Bytes already written stay in
                    // outputFile when the InterruptedException is thrown.
                    if (ti.isCancelled())
                        throw new InterruptedException();
                } while (count > 0);

            }
        } catch (Throwable e) {
            // This runs for any failure, not only cancellation. The rethrow keeps the original
            // exception type.
            ti.updateMessage("Download cancelled.");
            throw e;
        } finally {
            // done is signalled on success, cancellation and error alike, and the raw connection
            // stream is closed here as well.
            ti.done();
            urlStream.close();
        }
        return headerDate;
    }

    public static String calculateMD5(File file, IProgress ti)
            throws NoSuchAlgorithmException, IOException {
        // Checked up front so a missing file fails with a plain "File not found" message.
        if (!file.exists()) {
            throw new IOException("File not found");
        }
        try (FileInputStream fin = new FileInputStream(file)) {
            // A null progress object reads the file directly; otherwise each read is reported
            // through InputStreamInstrument.
            if (ti == null)
                return calculateMD5(new BufferedInputStream(fin));
            else
                return calculateMD5(
                        new InputStreamInstrument(new BufferedInputStream(fin), ti));
        }
    }

    /**
     * Reads until read returns 0 or -1 and renders the digest as hex through
     * TextUtils.toHexString. The stream is left open for the caller; the File overload closes its
     * own stream.
     */
    public static String calculateMD5(InputStream input)
            throws NoSuchAlgorithmException, IOException {
        // Calculate the MD5
        MessageDigest digest = MessageDigest.getInstance("MD5");

        byte bytes[] = new byte[1024];
        int length;
        do {
            length = input.read(bytes);
            if (length > 0)
                digest.update(bytes, 0, length);
        } while (length > 0);
        byte[] realSig = digest.digest();
        return TextUtils.toHexString(realSig, null);
    }

    /**
     * This variant reports progress through MTaskInstrument only. It has no cancellation check and
     * makes no done or message call.
     */
    public static Date downloadFile(URL url, File outputFile, MTaskInstrument ti)
            throws IOException {
        URLConnection urlCon = url.openConnection();
        Date headerDate = new Date(urlCon.getDate());
        InputStream urlStream = urlCon.getInputStream();
        try (BufferedInputStream in = new BufferedInputStream(
                    new InputStreamInstrument(urlStream, ti));
            FileOutputStream fos = new FileOutputStream(outputFile);
            BufferedOutputStream bout = new BufferedOutputStream(fos, 1024)) {
            byte data[] = new byte[1024 + 1];
            int count = 0;
            do {
                count = in.read(data, 0, 1024);
                if (count > 0)
                    bout.write(data, 0, count);
            } while (count > 0);
            bout.close();
            fos.close();
            in.close();

        } finally {
            urlStream.close();
        }
        return headerDate;
    }

    public static void writeTextFile(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file);) {
            // getBytes uses the platform default charset, as writeStringToFile does.
            out.write(text.getBytes());
            out.flush();
        }
    }

    public static void writeBytes(final File file, final byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            out.flush();
        }
    }

    /**
     * Copies the input stream to the file. The input stream is not closed.
     */
    public static void writeBytes(final File file, final InputStream in) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // transferTo copies until end of stream; the stream stays open, as the method comment
            // states.
            in.transferTo(out);
            out.flush();
        }
    }

    /**
     * Appends chunks until read returns -1. The reader is closed on the normal path, so callers
     * must not use it afterwards.
     */
    public static String readTextFromReader(final Reader reader) throws IOException {
        final StringBuilder sb = new StringBuilder(1024);
        final char[] chars = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(chars)) > -1) {
            sb.append(String.valueOf(chars, 0, numRead));
        }

        reader.close();

        return sb.toString();
    }

    public static String readTextStream(InputStream in) throws IOException {
        // InputStreamReader decodes with the platform default charset.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        return readTextFromReader(reader);
    }

    public static String readTextFile(File file) throws IOException {
        final BufferedReader reader = new BufferedReader(new FileReader(file));
        return readTextFromReader(reader);
    }

    public static String readTextFile(final String fullPathFilename) throws IOException {
        return readTextFile(new File(fullPathFilename));
    }

    public static byte[] readAllBytes(final File file) throws IOException {
        // The new FileInputStream is closed by the stream overload below.
        return readAllBytes(new FileInputStream(file));
    }

    /**
     * Reads all bytes from an input stream and returns them as a byte array. InputStream closed
     * after use
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        int bufLen = 1024;
        byte[] buf = new byte[bufLen];
        int readLen;
        IOException exception = null;
        // If reading fails, a second failure from close is attached to the first as a suppressed
        // exception, so the read error is the one that propagates. On success, a close failure
        // propagates by itself.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while ((readLen = inputStream.read(buf, 0, bufLen)) != -1)
                outputStream.write(buf, 0, readLen);
            return outputStream.toByteArray();
        } catch (IOException e) {
            exception = e;
            throw e;
        } finally {
            if (exception == null)
                inputStream.close();
            else
                try {
                    inputStream.close();
                } catch (IOException e) {
                    exception.addSuppressed(e);
                }
        }
    }

}
