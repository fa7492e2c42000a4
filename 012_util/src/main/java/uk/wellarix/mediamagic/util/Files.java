/*
 * Provides file-system helpers: creating a file or directory under a unique name, downloading a
 * URL into a file, and computing an MD5 hex digest. The three creators try name, then name-1,
 * name-2 and so on, up to 100 attempts in all. Downloads and digests can report progress through
 * an IProgress by wrapping the input in InputStreamInstrument.
 */
package uk.wellarix.mediamagic.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import uk.wellarix.mediamagic.common.utils.TextUtils;
import uk.wellarix.mediamagic.concurrent.IProgress;
import uk.wellarix.mediamagic.concurrent.InputStreamInstrument;

public class Files
{
    /**
     * Pass the extension with its dot, e.g. "report", ".pdf" tries report.pdf, then report-1.pdf.
     * createNewFile is atomic, so a returned file was always created by this call, and it is
     * deleted when the JVM exits.
     */
    public static File createTempFile(final String name, final String extention) throws IOException {
        final String tempDir = System.getProperty("java.io.tmpdir");
        try
        {
            for (int c = 0; c < 100; c++)
            {
                final String fileName = c == 0 ? name + extention : name + "-"
                        + c + extention;
                final File file = new File(tempDir, fileName);
                if (file.createNewFile())
                {
                    file.deleteOnExit();
                    return file;
                }
            }
        }
        catch (final IOException e)
        {
            // An IOException on any attempt, such as a missing directory, ends the loop at once.
            // The File.createTempFile fallback below is reached only when all 100 names already
            // exist, and it throws IllegalArgumentException if the name is shorter than three
            // characters.
            throw new IOException("While creating file in " + tempDir, e);
        }
        final File file = File.createTempFile(name, extention);
        file.deleteOnExit();
        return file;
    }
    
    /**
     * Works like createTempFile but in the given directory, and a file found there is kept after
     * exit. The fallback file is created in the system temp directory instead and is marked for
     * deletion.
     */
    public static File createNewFile(final String dir, final String name, final String extention)
            throws IOException
    {
        final String tempDir = dir;
        try
        {
            for (int c = 0; c < 100; c++)
            {
                final String fileName = c == 0 ? name + extention : name + "-"
                        + c + extention;
                final File file = new File(tempDir, fileName);
                if (file.createNewFile())
                    return file;
                
            }
        }
        catch (final IOException e)
        {
            throw new IOException("While creating file in " + tempDir, e);
        }
        final File file = File.createTempFile(name, extention);
        file.deleteOnExit();
        return file;
    }
    
    /**
     * mkdir returns false both when the name exists and when the parent is missing, so both cases
     * use up attempts. After 100 failures the method returns null rather than throwing.
     */
    public static File createDirectory(final String dir, final String name) throws IOException
    {
        final String tempDir = dir;
        for (int c = 0; c < 100; c++)
        {
            final String fileName = c == 0 ? name : name + "-" + c;
            final File file = new File(tempDir, fileName);
            if (file.mkdir())
                return file;
        }
        return null;
    }
    
    /**
     * Every character outside the bracketed class becomes an underscore. Besides letters, digits,
     * underscore and hyphen, that class also contains the literal comma, space and caret, so those
     * are kept too. Null passes through unchanged.
     */
    public static String escape(final String name)
    {
        if (name == null) return null;
        return name.replaceAll("[^a-z, ^A-Z, ^0-9, ^_, ^-]", "_");
    }
    
    /**
     * Returns the Date header from the server; URLConnection.getDate gives 0 when the header is
     * absent, so the result is then the epoch. Any existing output file is overwritten.
     */
    public static Date downloadFile(final URL url, final File outputFile, final IProgress ti)
            throws IOException
    {
        final URLConnection urlCon = url.openConnection();
        final Date headerDate = new Date(urlCon.getDate());
        final InputStream urlStream = urlCon.getInputStream();
        try
        {
            final BufferedInputStream in = new BufferedInputStream(new InputStreamInstrument(
                    urlStream, ti));
            final FileOutputStream fos = new FileOutputStream(outputFile);
            final BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
            final byte[] data = new byte[1025];
            int x = 0;
            
            do
            {
                // read returns -1 at end of stream, which ends the loop. Reading through the
                // instrumented stream lets ti see the progress.
                x = in.read(data, 0, 1024);
                
                if (x > 0) bout.write(data, 0, x);
            } while (x > 0);
            bout.close();
            
            fos.close();
            
            in.close();
            return headerDate;
            
        }
        finally
        {
            // The connection stream is closed in finally so that it is released even when the copy
            // throws.
            urlStream.close();
        }
        
    }
    
    public static String calculateMD5(final File file, final IProgress ti)
            throws NoSuchAlgorithmException, IOException
    {
        // Checks existence first so that a missing file reports "File not found" instead of the
        // stream constructor's exception.
        if (!file.exists()) throw new IOException("File not found");
        final FileInputStream fin = new FileInputStream(file);
        
        try
        {
            if (ti == null)
                return calculateMD5(new BufferedInputStream(fin));
            else
                return calculateMD5(new InputStreamInstrument(new BufferedInputStream(fin), ti));
            
        }
        finally
        {
            fin.close();
        }
    }
    
    /**
     * Reads the stream until read returns zero or less and hex-encodes the digest. The stream is
     * not closed here; the caller owns it.
     */
    public static String calculateMD5(final InputStream input) throws NoSuchAlgorithmException,
            IOException
    {
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        int length;
        final byte[] bytes = new byte[1024];
        // read all file content
        do
        {
            length = input.read(bytes);
            if (length > 0)
            {
                digest.update(bytes, 0, length);
            }
        } while (length > 0);
        
        final byte[] realSig = digest.digest();
        return TextUtils.toHexString(realSig, null);
        
    }
    
}
