/*
 * Feeds the IPv4 addresses to probe into a stream, taken either from the subnets named in the
 * system property or from the subnet of each IPv4 interface address it is given. Interfaces are
 * expanded one at a time into a queue that is shared by all threads. tryAdvance pulls one address
 * per call and reports it to the message consumer. Every split returns this same object, so
 * parallel workers draw from that one queue under a lock. Setting the shared stop flag ends the
 * traversal at the next call.
 */
package uk.wellarix.mediamagic.accio.netscan;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class InetSpliterator extends Spliterators.AbstractSpliterator<InetAddress> {

    public static final Logger log = MLogger.log(InetSpliterator.class);

    /** System property: subnets scanned in place of those of the network interfaces, e.g. 127.0.0.1/30 (comma separated). */
    public static final String SUBNETS_PROPERTY = "accio.netscan.subnets";

    private final Iterator<InterfaceAddress> interfaceIterator;
    private final List<String> addressQueue = new LinkedList<>();
    private final AtomicBoolean stop;
    private final Consumer<String> message;

    public InetSpliterator(List<InterfaceAddress> interfaces, AtomicBoolean stop, Consumer<String> publishMessage) {
        super(Long.MAX_VALUE, Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED);
        this.interfaceIterator = interfaces.iterator();
        this.stop = stop;
        this.message = publishMessage;
        for (String subnet : System.getProperty(SUBNETS_PROPERTY, "").split(",")) {
            if (!subnet.isBlank()) addressQueue.addAll(Arrays.asList(new SubnetUtils(subnet.trim()).getInfo().getAllAddresses()));
        }
    }

    public InetSpliterator(InterfaceAddress singleton, AtomicBoolean stop, Consumer<String> publishMessage) {
        super(Long.MAX_VALUE, Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED);
        this.interfaceIterator = Collections.singletonList(singleton).iterator();
        this.stop = stop;
        this.message = publishMessage;
    }

    /**
     * Returns the next address, or null once the queue is empty and every interface has been
     * consumed. The queue is refilled only when it is empty, one interface at a time, and non-IPv4
     * addresses add nothing. The iterator's lock also guards the queue.
     */
    private String nextQueue() {
        synchronized (interfaceIterator) {
            while (addressQueue.size() <= 0 && interfaceIterator.hasNext()) {
                InterfaceAddress addr = interfaceIterator.next();
                if (addr.getAddress() instanceof Inet4Address) {
                    SubnetUtils subnet = new SubnetUtils( addr.getAddress().getHostAddress() + "/" + addr.getNetworkPrefixLength());
                    addressQueue.addAll(Arrays.asList(subnet.getInfo().getAllAddresses()));
                }
            }
            if (addressQueue.size() > 0) {
                return addressQueue.remove(0);
            } else {
                return null;
            }
        }
    }

    /**
     * Counts calls across the whole traversal, because every split is this same object.
     */
    int countSplits = 0;

    /**
     * Hands out this same spliterator for up to ten splits, so parallel
     * workers all draw from the shared address queue.
     */
    @Override
    public Spliterator<InetAddress> trySplit() {
        if (stop.get()) return null;
        countSplits++;
        return countSplits > 10 ? null : this;
    }

    @Override
    public boolean tryAdvance(Consumer<? super InetAddress> action) {
        if (stop.get()) return false;

        String next = nextQueue();
        // The consumer sees each address before it is parsed, and sees null once the addresses run
        // out.
        message.accept(next);
        if (next == null) {
            return false;
        }
        try {
            // Queue entries are dotted IPv4 literals, which getByName parses without a name
            // lookup. A failure here ends the traversal instead of skipping the address.
            InetAddress addr = Inet4Address.getByName(next);
            action.accept(addr);
            return true;
        } catch (UnknownHostException e) {
            log.error(e.getMessage());
            return false;
        }
    }

    public static ArrayList<InterfaceAddress> getInterfaceAddresses() throws SocketException {
        ArrayList<InterfaceAddress> list = new ArrayList<>();
        // When the property is set, no interfaces are returned, so only the property's subnets are
        // scanned.
        if (System.getProperty(SUBNETS_PROPERTY) != null) return list;
        for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
            NetworkInterface ni = nis.nextElement();
            if (!ni.isLoopback() && !ni.isVirtual()) {
                list.addAll(ni.getInterfaceAddresses());
            }
        }
        return list;
    }

}
