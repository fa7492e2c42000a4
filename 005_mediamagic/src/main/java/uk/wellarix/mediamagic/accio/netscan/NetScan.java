/*
 * Searches the local networks for a server and reads the launchers it offers. Candidate addresses
 * from InetSpliterator pass three checks in rising cost: a 100 ms reachability test, a TCP connect
 * to port 80, and an HTTP fetch of index.php whose body must contain the marker text. findServer
 * returns the first address that passes all three. scanForServers then reads that server's page
 * for .jnlp links. scan applies the same checks to a CIDR range walked as ints through InetRange.
 */
package uk.wellarix.mediamagic.accio.netscan;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.pref.Configuration;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpLauncher;
import uk.wellarix.mediamagic.accio.pref.json.JsonLauncher;
import uk.wellarix.mediamagic.common.util.NetUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class NetScan {

    public static final Logger log = MLogger.log(NetScan.class);

    /**
     * Unlike the InetSpliterator version, this keeps virtual interfaces and ignores the subnets
     * property.
     */
    public static ArrayList<InterfaceAddress> getInterfaceAddresses() throws SocketException {
        ArrayList<InterfaceAddress> list = new ArrayList<>();
        for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
            NetworkInterface ni = nis.nextElement();
            if (!ni.isLoopback()) list.addAll(ni.getInterfaceAddresses());
        }
        return list;
    }

    public static final String nextIpAddress(final String input) {
        final String[] tokens = input.split("\\.");
        if (tokens.length != 4)
            throw new IllegalArgumentException();
        for (int i = tokens.length - 1; i >= 0; i--) {
            final int item = Integer.parseInt(tokens[i]);
            if (item < 255) {
                tokens[i] = String.valueOf(item + 1);
                for (int j = i + 1; j < 4; j++) {
                    tokens[j] = "0";
                }
                break;
            }
        }
        return new StringBuilder()
                .append(tokens[0]).append('.')
                .append(tokens[1]).append('.')
                .append(tokens[2]).append('.')
                .append(tokens[3])
                .toString();
    }

    public static boolean isMagicServer(InetAddress ip) {
        try {
            URI u = new URI("http://" + ip.getHostAddress() + "/index.php");
            return isMagicServer(u);
        } catch (URISyntaxException e) {
            log.error("isMagicServer", e);
            return false;
        }
    }

    /**
     * True only when the URL answers 200 and a second fetch through NetUtils returns a body
     * containing the marker text. Any connection or I/O failure gives false.
     */
    public static boolean isMagicServer(URI url) {
        try {
            HttpURLConnection c = (HttpURLConnection) url.toURL().openConnection();
            c.setConnectTimeout(10000);
            // Sends the request so that the status can be read; the body is not taken from this
            // connection.
            c.getLastModified();
            int code = c.getResponseCode();
            log.info("Code: {} for {}", code, url);
            c.disconnect();
            if (code != HttpURLConnection.HTTP_OK)
                return false;
            String text = NetUtils.getText(url);
            if (text == null || text.isEmpty()) {
                log.error("Probing server {} no applications found",url);
                return false;
            }
            return text.contains("AutoMagic");
        } catch (ConnectException e) {
            log.debug("",e);
            return false;
        } catch (MalformedURLException e) {
            log.debug("",e);
            return false;
        } catch (IOException e) {
            log.debug("",e);
            return false;
        }
    }

    /**
     * A TCP connection to port 80 that opens counts as a web server. The socket is closed at once,
     * and any IOException gives false.
     */
    public static boolean isWebServer(InetAddress ip) {
        boolean result = false;
        try {
            Socket s = new Socket(ip, 80);
            log.info("{} has webserver", ip.getHostName());
            result = true;
            s.close();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Probes each address from low to high bound, network and broadcast included. It stops at the
     * first matching server after opening its root page in the desktop browser.
     */
    public static void scan(String range) throws Exception {
        int[] bounds = rangeFromCidr(range);
        for (int i = bounds[0]; i <= bounds[1]; i++) {
            String address = InetRange.intToIp(i);
            InetAddress ip = InetAddress.getByName(address);
            log.info("Trying address {}", ip);
            if (ip.isReachable(100)) {
                log.info("Address {} is reachable", ip);
                if (isWebServer(ip)) {
                    log.info("Address {} is Web Server\n", ip);
                    if (isMagicServer(ip)) {
                        AccioFx.getApplication().getHostServices().showDocument("http://" + ip.getHostAddress() + "/");
                        break;
                    }
                }
            }
        }
    }

    public static int[] rangeFromCidr(String cidrIp) {

        int maskStub = 0x80000000;
        String[] atoms = cidrIp.split("/");
        int mask = Integer.parseInt(atoms[1]);
        System.out.println(mask);

        int[] result = new int[2];
        // Shift binds tighter than &, so this clears the host bits. The next line sets them
        // through the inverted mask.
        result[0] = InetRange.ipToInt(atoms[0]) & maskStub >> (mask - 1);
        result[1] = InetRange.ipToInt(atoms[0]) | ~(maskStub >> (mask - 1));

        System.out.println(InetRange.intToIp(result[0]));
        System.out.println(InetRange.intToIp(result[1]));

        return result;
    }

    static class InetRange {

        /**
         * Packs the four bytes big-endian. The 0xff masks stop sign extension of bytes above 127.
         * On any exception, such as an unresolvable name, it prints the trace and returns 0.
         */
        public static int ipToInt(String ipAddress) {
            try {
                byte[] bytes = InetAddress.getByName(ipAddress).getAddress();
                int octet1 = (bytes[0] & 0xff) << 24;
                int octet2 = (bytes[1] & 0xff) << 16;
                int octet3 = (bytes[2] & 0xff) << 8;
                int octet4 = bytes[3] & 0xff;
                return octet1 | octet2 | octet3 | octet4;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        public static String intToIp(int ipAddress) {
            // The unsigned shift keeps the first octet within 0 to 255 even when the int is
            // negative.
            int octet1 = (ipAddress & 0xff000000) >>> 24;
            int octet2 = (ipAddress & 0x00ff0000) >>> 16;
            int octet3 = (ipAddress & 0x0000ff00) >>> 8;
            int octet4 = (ipAddress & 0x000000ff);
            return new StringBuffer()
                    .append(octet1).append('.')
                    .append(octet2).append('.')
                    .append(octet3).append('.')
                    .append(octet4)
                    .toString();
        }
    }

    public static Optional<InetAddress> findServer(AtomicBoolean stop, Consumer<String> message) throws SocketException {
        // Clears the flag so that an earlier stop does not end this scan at once.
        stop.set(false);

        ArrayList<InterfaceAddress> interfaces = InetSpliterator.getInterfaceAddresses();
        // Scans 192.x interfaces first, then 10.x, then all others. Ties go to the shorter prefix,
        // which is the larger subnet.
        interfaces.sort(
                Comparator.comparing((InterfaceAddress a) -> {
                    InetAddress addr = a.getAddress();
                    if (addr.getAddress()[0] == (byte) 192) return 1;
                    if (addr.getAddress()[0] == (byte) 10)  return 2;
                    if (addr.getAddress()[0] == (byte) 10)  return 3;
                    return 10;
                })
                .thenComparing(a -> a.getNetworkPrefixLength())
        );

        InetSpliterator s = new InetSpliterator(interfaces, stop, message);
        // Parallel: the splits share one queue, so several addresses are probed at once. findAny
        // returns whichever match is found first, not necessarily the lowest address.
        return StreamSupport.stream(s, true)
                .filter(i -> {
                    try {
                        return i.isReachable(100);
                    } catch (IOException e) {
                        return false;
                    }
                })
                .filter(NetScan::isWebServer)
                .filter(NetScan::isMagicServer).findAny();

    }

    /**
     * Same ordering and checks as findServer, but sequential and without resetting the stop flag.
     * A found server is mapped to its launcher list, which may be empty.
     */
    public static Optional<List<Configuration>> scanForServers(AtomicBoolean stop, Consumer<String> message) throws SocketException {
        ArrayList<InterfaceAddress> interfaces = InetSpliterator.getInterfaceAddresses();
        interfaces.sort(
                Comparator.comparing((InterfaceAddress a) -> {
                    InetAddress addr = a.getAddress();
                    if (addr.getAddress()[0] == (byte) 192) return 1;
                    if (addr.getAddress()[0] == (byte) 10)  return 2;
                    if (addr.getAddress()[0] == (byte) 10)  return 3;
                    return 10;
                })
                .thenComparing(a -> a.getNetworkPrefixLength())
        );

        InetSpliterator s = new InetSpliterator(interfaces, stop, message);
        return StreamSupport.stream(s, false)
                .filter(i -> {
                    try {
                        return i.isReachable(100);
                    } catch (IOException e) {
                        return false;
                    }
                })
                .filter(NetScan::isWebServer)
                .filter(NetScan::isMagicServer).findAny().map(NetScan::probeServerAt);

    }

    /**
     * Resolves the link against the page URI, so relative and absolute hrefs both work. Any
     * failure returns null, which probeServerAt filters out.
     */
    public static JnlpLauncher createJnlpLauncher(URI base, String jnlp) {
        try {
            return JnlpLauncher.createFromURI(base.resolve(jnlp));
        } catch (Exception e) {
            log.error("While creating jnlp",e);
            return null;
        }
    }

    public static JsonLauncher createJsonLauncher(URI host, String file) {
        try {
            return JsonLauncher.createFromURL(host.resolve(file).toURL());
        } catch (Exception e) {
            log.error("While creating json",e);
            return null;
        }
    }

    public static List<Configuration> probeServerAt(InetAddress addr) {
        try {
            // getHostName may do a reverse lookup, and it yields the literal address when no name
            // is found.
            URI baseURL = new URI("http", addr.getHostName(), "/", null);
            return probeServerAt(baseURL);
        } catch (URISyntaxException e) {
            log.error("Probing server {}", addr, e);
            return Collections.emptyList();
        }
    }

    @Deprecated
    public static List<Configuration> probeServerAt(URL url) {
        try {
            return probeServerAt(url.toURI());
        } catch (URISyntaxException e) {
            log.error("Probing server {}", url, e);
            return Collections.emptyList();
        }
    }

    /**
     * Collects each distinct href value in first-seen order. It keeps those ending in .jnlp and
     * builds a launcher for each, resolved against the page URI; launchers that fail are dropped.
     * An IOException gives an empty list.
     */
    public static List<Configuration> probeServerAt(URI url) {
        try {
            System.out.println("probing " + url);
            String text = NetUtils.getText(url);
            if (text == null || text.isEmpty()) {
                log.error("Probing server {} no applications found", url);
            }
            List<String> files = new ArrayList<>();
            // Lazy match between two quotes; the closing quote may differ from the opening one.
            Pattern p = Pattern.compile("href=['\"](.*?)[\"']");
            Matcher m = p.matcher(text);
            while (m.find()) {
                if (!files.contains(m.group(1))) files.add(m.group(1));
            }
            if (files.isEmpty()) log.error("No Launchers found at {}",url);

            List<JnlpLauncher> jnlp = files.stream()
                    .filter(s -> s != null)
                    .filter(s -> s.endsWith(".jnlp"))
                    .map(s -> createJnlpLauncher(url, s))
                    .filter(c -> c != null)
                    .collect(Collectors.toList());
            ArrayList<Configuration> c = new ArrayList<>();
            c.addAll(jnlp);
            return c;
        } catch (IOException e) {
            log.error("Probing server {}", url, e);
            return Collections.emptyList();
        }
    }


    /**
     * Checks each URL given as an argument, or each built-in default, with isMagicServer, then
     * lists the launchers found on the first one.
     */
    public static void main(String[] args) throws Exception {
        String[] testServers = args.length > 0 ? args : new String[]{"http://10.0.0.226:8080/","http://10.0.0.226/","http://10.0.0.1/"};
        for (String s : testServers) {
            System.out.println(s + " = " + isMagicServer(new URI(s)));
        }
        probeServerAt(new URI(testServers[0]).resolve("index.php")).stream().forEach(i -> System.out.println("Config " + i.getName()));
    }

}
