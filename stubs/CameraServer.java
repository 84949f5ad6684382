// Stand-in for the pan-tilt camera server, a device controller that is not rebuilt here. It listens
// on loopback port 8086, serves one connection after another and prints every command line it
// receives. A connection ends at end of stream or on a line holding "goodbye". It sends no replies.
// Start: java stubs/CameraServer.java
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CameraServer {
    public static void main(String[] args) throws IOException {
	try (ServerSocket server = new ServerSocket(8086, 1, InetAddress.getLoopbackAddress())) {
	    System.out.println("Camera server stand-in on " + server.getLocalSocketAddress());
	    while (true) {
		try (Socket socket = server.accept();
		     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
		    System.out.println("Connected: " + socket.getRemoteSocketAddress());
		    String line;
		    while ((line = in.readLine()) != null) {
			System.out.println(line);
			if (line.contains("goodbye"))
			    break;
		    }
		    System.out.println("Connection closed.");
		}
	    }
	}
    }
}
