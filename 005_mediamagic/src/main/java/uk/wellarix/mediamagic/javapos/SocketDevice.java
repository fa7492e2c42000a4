package uk.wellarix.mediamagic.javapos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;
import javax.swing.Timer;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.NetUtils;
import uk.wellarix.mediamagic.common.util.XMLUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;

public abstract class SocketDevice implements Runnable, ActionListener {

	private static final Logger log = MLogger.log(SocketDevice.class);

	/**
	 * Upper limit in ms for the connection timeout
	 */
	private static final int MAX_TIMEOUT = 60000;
	/**
	 * Initial connection timeout (can progressively lengthen on subsequent failures)
	 */
	private static final int DEFAULT_TIMEOUT = 1000;

	/**
	 * Grows by half after each connect timeout, e.g. 1000, 1500, 2250 ms, up to MAX_TIMEOUT. A
	 * successful connect resets it.
	 */
	private volatile int socketTimeout = DEFAULT_TIMEOUT;

	private Thread socketThread = null;
	
	/**
	 * While open, fires actionPerformed on the event dispatch thread every second. That starts a
	 * connection thread when none is running, which is what reconnects the device.
	 */
	private final Timer timer = new Timer(1000, this);

	private volatile boolean shutdown = false;
	
	/**
	 * Socket to device 
	 */
	private volatile AtomicReference<Socket> socket = new AtomicReference<Socket>();
	
	/**
	 * Network address and port of the device
	 */
	private InetAddress address;
	private int port;

	StringBuilder str = new StringBuilder();
	
	byte[] buffer = new byte[1026];

	/**
	 * Implementers should override attributes and call super to configure. 
	 */
	public void setAttributes(Map<String, String> attr) throws Exception {
		// Load network address
		{
			String address = attr.get("addr");
			if (address == null)
				setAddress(NetUtils.getLoopback());
			else
				setAddress(InetAddress.getByName(address));			
		}

		// Load network port
		{
			// Defaults to port 8000; a non-numeric port throws NumberFormatException to the
			// caller.
			String port = attr.get("port");
			if (port == null)
				setPort(8000);
			else				
				setPort(Integer.parseInt(port));
		}
	}
	
	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Start the timer that connects to the underlying socket.
	 */
	public void open() throws IOException {
		// Cleared so that a device closed earlier, or stopped by NoRouteToHostException, can be
		// opened again.
		shutdown = false;
		timer.start();
	}

	/**
	 * Will cause the thread to terminate at next iteration and close underlying socket.
	 */
	public void close() {
		shutdown = true;
		timer.stop();
		Socket mySocket = socket.get();
		if (mySocket!=null) {
			try {
				// Closing the socket makes a blocked read in run() throw, which ends the thread;
				// an interrupt alone does not unblock a socket read.
				mySocket.close();
			} catch (IOException e) {
				log.error("", e);
			}
		}
		
		System.out.println("Interrupting thread");
		if (socketThread!=null)
			socketThread.interrupt();
	}

	/**
	 * Running in a separate thread.
	 */
	@Override
	public void run() {
		System.out.println("**************** RUNNING THREAD");

		Socket mySocket = socket.get();
		try {
			log.info("Trying "+address+" : "+port+" for "+socketTimeout);
			mySocket.connect(new InetSocketAddress(address, port), socketTimeout);
			socketTimeout = DEFAULT_TIMEOUT;
			
			log.info(address+" : "+port+" connected");
			try {
				System.out.println("Connected");
				while (mySocket.isConnected() 
					&& !mySocket.isInputShutdown() 
					&& !mySocket.isClosed()
					&& !shutdown) {
					
					while (!shutdown) {
						// Each chunk goes to receiveData as read. One message can arrive split
						// across calls, or several can arrive in one call.
						int len = mySocket.getInputStream().read(buffer, 0, 1024);
						// On end of stream, finally closes the socket and the next timer tick
						// connects again.
						if (len<0)
							return; // end of stream
						if (len>0) {
							String str = new String(buffer, 0, len);
							receiveData(str);
						}
					}
				}
			} finally {
				mySocket.close();
			}

		}
		catch (SocketTimeoutException e) {
			// Successive connection timeouts will slow down the retry rate.
			socketTimeout = Math.min((socketTimeout*3/2), MAX_TIMEOUT);
			log.error("", e);
		}
		catch (NoRouteToHostException e) {
			// none of the successive connection timeouts will be able to connect.
			shutdown = true;
			// No retries follow until open() is called again.
			timer.stop();
			log.error("", e);
		} catch (IOException e) {
			log.error("", e);
		}
		finally {
			System.out.println("Thread is ending");
		}
		
	}

	/**
	 * Send raw bytes to the device via socket.
	 */
	public void sendBytes(byte[] b) throws IOException {
		OutputStream o = socket.get().getOutputStream();
		o.write(b);
	}
	
	/**
	 * Implementers handle data received from the device in this method.
	 */
	public abstract void receiveData(String data);
	public abstract void sendData(String data) throws Exception;
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Create the socket and connect it
			if (socketThread==null || socketThread.getState()==Thread.State.TERMINATED) {
				// A closed socket cannot be connected again, so each attempt creates a fresh one.
				Socket mySocket = SocketFactory.getDefault().createSocket();
				mySocket.setKeepAlive(true);
				socket.set(mySocket);
				socketThread = new Thread(this);
				socketThread.start();
			}
		} catch (IOException e1) {
			log.error("", e1);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Manual harness: opens the drawer every two seconds and ignores failures, so the loop
		// continues across reconnects.
		CashDrawerManager.PosiFiexUSB p = new CashDrawerManager.PosiFiexUSB();
		p.setAttributes(XMLUtils.decodeXMLTag(args.length > 0 ? args[0] : "<adapter=posiflexusb, addr=192.168.0.5, port=9052>"));
		p.close();
		p.open();
		while (true) {
			Thread.sleep(2000);
			try {
				p.openDrawer();
			} catch (Exception ex) {}
		}
	}
	
}
