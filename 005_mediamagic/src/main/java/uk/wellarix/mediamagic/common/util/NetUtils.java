/*
 * Finds the machine's network addresses and host names, resolves names to addresses and back,
 * parses e-mail address lists, reads a URL body as UTF-8 text and installs a default SSL socket
 * factory for HttpsURLConnection. getAllAddress collects every address of every interface, and
 * getHost reads from that list. getAddress and getLoopback instead walk the interfaces and let
 * getIP4Address choose one address per interface. Every member is static and the private
 * constructor blocks instances. No state is kept between calls except the JVM-wide factory set by
 * noSSLVerification.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class NetUtils
{

    /**
     * Return the host name of a non-loopback address, or "localhost" if there is none
     * 
     * @return Host
     */
    public static String getHost()
    {
        // Takes any non-loopback address from getAllAddress, which may be IPv4 or IPv6, and asks
        // it for its host name, which can involve a reverse DNS lookup; if the enumeration failed
        // or held only loopback addresses the literal "localhost" is returned.
        return getAllAddress().stream().filter(a -> !a.isLoopbackAddress()).map(a -> a.getHostName()).findAny()
                .orElse("localhost");
    }

    /**
     * Output is index-aligned with the input: a name that cannot be resolved leaves null in its
     * slot instead of throwing, so callers must check each entry.
     */
    public final static InetAddress[] toInetAddress(final String[] addrs)
    {
        final InetAddress[] result = new InetAddress[addrs.length];

        for (int i = 0; i < addrs.length; i++) {
            try {
                result[i] = InetAddress.getByName(addrs[i]);
            }
            catch (final UnknownHostException e) {
                result[i] = null;
            }
        }

        return result;

    }

    /**
     * Each entry is reverse-resolved with getHostName, and an address with no name comes back as
     * its textual IP; a null entry throws NullPointerException.
     */
    public static final String[] resolve(final InetAddress[] addrs)
    {
        final String[] result = new String[addrs.length];

        for (int i = 0; i < addrs.length; i++) {
            result[i] = addrs[i].getHostName();
        }

        return result;
    }

    /**
     * Null gives null; an unknown host gives back the input unchanged, so the result is never null
     * for non-null input.
     */
    public static final String resolve(final String addr)
    {
        try {
            if (addr == null) {
                return null;
            }
            return InetAddress.getByName(addr).getHostName();
        }
        catch (final UnknownHostException e) {
            return addr;
        }

    }

    /**
     * Loopback and IPv6 addresses are included. A SocketException is logged and the list gathered
     * so far, possibly empty, is returned, so callers cannot tell a failure from a host with no
     * addresses.
     */
    public static List<InetAddress> getAllAddress()
    {
        final List<InetAddress> adds = new ArrayList<InetAddress>();
        try {
            final Enumeration<NetworkInterface> inters = NetworkInterface.getNetworkInterfaces();
            while (inters.hasMoreElements()) {
                final NetworkInterface inter = inters.nextElement();
                final Enumeration<InetAddress> e = inter.getInetAddresses();
                while (e.hasMoreElements()) {
                    adds.add(e.nextElement());
                }
            }
        }
        catch (final SocketException e) {
            MLogger.log(NetUtils.class).error("Exception", e);
        }
        return adds;
    }

    /**
     * Returns the first chosen address that is not loopback; failing that, the loopback address
     * from the last interface that offered one, or null if no interface offered any.
     */
    public static InetAddress getAddress() throws SocketException
    {
        InetAddress loopback = null;
        InetAddress addr;
        final Enumeration<NetworkInterface> inters = NetworkInterface.getNetworkInterfaces();
        while (inters.hasMoreElements()) {
            final NetworkInterface inter = inters.nextElement();
            addr = getIP4Address(inter);
            if (addr != null && !addr.isLoopbackAddress()) {
                return addr;
            }

            if (addr != null) {
                loopback = addr;
            }
        }

        return loopback;
    }

    /**
     * Because getIP4Address prefers non-loopback addresses, only interfaces carrying nothing but
     * loopback addresses can match here; if none does, the JVM's local host address is returned
     * instead.
     */
    public static InetAddress getLoopback() throws SocketException, UnknownHostException
    {
        InetAddress addr;
        final Enumeration<NetworkInterface> inters = NetworkInterface.getNetworkInterfaces();
        while (inters.hasMoreElements()) {
            final NetworkInterface inter = inters.nextElement();
            addr = getIP4Address(inter);
            if (addr != null && addr.isLoopbackAddress()) {
                return addr;
            }
        }

        return InetAddress.getLocalHost();
    }

    public static InetAddress getIP4Address(final NetworkInterface ni)
    {
        InetAddress loopback = null;
        InetAddress addr;
        final Enumeration<InetAddress> e = ni.getInetAddresses();
        while (e.hasMoreElements()) {
            addr = e.nextElement();
            // The colon test applies only to non-loopback addresses, so IPv6 addresses are skipped
            // there while a loopback IPv6 address can still be kept as the fallback; with several
            // loopback addresses the last one wins.
            if (!addr.isLoopbackAddress()) {
                final String ip = addr.getHostAddress();
                if (ip.contains(":")) {
                    continue;
                }
                return addr;
            }
            else {
                loopback = addr;
            }
        }
        return loopback;
    }

    public static void main(String[] args)
    {
        // Prints each address from getAllAddress on its own line using its toString form.
        for (InetAddress a : getAllAddress()) {
            System.out.println(a.toString());
        }
    }

    public final static InternetAddress[] toEmailAddress(final String addrs) throws AddressException
    {
        // Null input yields an empty array; otherwise the comma-separated list is parsed in
        // non-strict mode, and bad syntax raises AddressException.
        if (addrs == null) {
            return new InternetAddress[0];
        }
        return InternetAddress.parse(addrs, false);
    }

    /**
     * Fetches the body of the URL as a String (UTF-8)
     */
    public static String getText(final URL url) throws IOException
    {
        // The whole body is held in memory and decoded as UTF-8 regardless of any charset the
        // server declares; try-with-resources closes the stream on both success and failure.
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String getText(final URI uri) throws IOException
    {
        // URI.toURL throws IllegalArgumentException for a relative URI, so only absolute URIs
        // reach the URL overload.
        return getText(uri.toURL());
    }

    private NetUtils()
    {
    }

    public static void noSSLVerification() throws NoSuchAlgorithmException, KeyManagementException
    {
        // Initialising with a null KeyStore makes the factory load the JVM's default trust store,
        // so the context built below checks servers against those certificates; a
        // KeyStoreException is rethrown wrapped as KeyManagementException.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            tmf.init((KeyStore) null);
        }
        catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, tmf.getTrustManagers(), new SecureRandom());
        // Replaces the JVM-wide default, so it affects every HttpsURLConnection created
        // afterwards, not just those opened through this class.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
