/*
 * Wraps a TCP socket in buffered streams, writing text as newline-terminated lines and reading raw
 * chunks of up to 100 bytes. send, get and close are synchronized on the instance, so lines from
 * different threads do not interleave and a close waits for a running send.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketIO {

    BufferedInputStream in;  
    BufferedOutputStream out;
    Socket socket; 
    String received; 
    boolean connected = true;
    /**
     * When false, sent lines wait in the output buffer until it fills or close flushes it; the
     * two-argument constructor sets it true.
     */
    boolean flushIO;
    byte[] inbyte = new byte[100];
    byte[] outbyte = new byte[100];
    
    public SocketIO(String host, int port) throws UnknownHostException, IOException {
	this(host, port, true);
    }
    
    public SocketIO(String host, int port, boolean flush)
	throws UnknownHostException, IOException {
	flushIO = flush;
	socket = new Socket(host, port);
	
	out = new BufferedOutputStream(socket.getOutputStream());
	in = new BufferedInputStream(socket.getInputStream());
    }

    public synchronized void send(String msg) throws IOException {
	msg = msg + "\n";
	// getBytes uses the platform default charset.
	outbyte = msg.getBytes();
	out.write(outbyte, 0, outbyte.length);
	if (flushIO)
	    out.flush();
    }
    
    public synchronized String get() throws IOException {
	// Reads at most 100 bytes in one call and drops the last byte read. Returns null at end of
	// stream.
	int a = in.read(inbyte);
	if (a == -1)
	    return null;
	// read blocks until at least one byte arrives, so a is at least 1 here and a-1 never goes
	// negative; a lone byte gives an empty string.
	received = (new String(inbyte, 0, a-1));
	return received;
    }
    
    public InputStream getInputStream() {
	return in;
    }
    
    public OutputStream getOutputStream() {
	return out;	
    }

    public Socket getSocket() {
	return socket;
    }

    public synchronized void close() throws IOException {
	in.close();
	out.close();
	socket.close();
    }

    public String toString() {
	String result = "Socket: " + socket.toString() + "\n" +
	    "Input: " + in.toString() + "\n" +
	    "Output: " + out.toString();
	return result;
    }
}
