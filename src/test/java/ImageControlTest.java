/*
 * Drives the applet end to end: start() installs a stub, shows the applet in a Frame, runs init on
 * the event thread and then accepts the applet's socket on a loopback ServerSocket that stands in
 * for the camera server. Each test presses buttons or types into setup fields on the event thread
 * and then reads the command lines the applet writes to that socket. The expected lines imply
 * about 77.8 position units per degree, so that 10 gives 778, 20 gives 1556 and 140 gives 10889.
 * Other tests paint the two views into images and exercise SocketIO against a separate socket.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the applet as a host does, in a shown Frame with a stub whose code base is localhost. The
 * camera server's side is the test's own ServerSocket on port 8086.
 */
public class ImageControlTest {

    ServerSocket server;
    Socket camera;
    BufferedReader lines;
    /**
     * JUnit makes a new test object for each test, so each test gets a fresh applet and Frame.
     */
    ImageControl applet = new ImageControl();
    Frame frame = new Frame();

    @Before
    public void setUp() throws Exception {
	// The backlog of one with loopback binding is enough for the single connection the applet
	// opens.
	server = new ServerSocket(8086, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
	// Dispose runs on the event thread, where the Frame was shown.
	EventQueue.invokeAndWait(frame::dispose);
	server.close();
	// camera stays null when the server was closed before start(), so no socket was accepted.
	if (camera != null)
	    camera.close();
    }

    void start() throws Exception {
	URL codeBase = new URL("http://localhost/");
	applet.setStub(new AppletStub() {
		public boolean isActive() { return true; }
		public URL getDocumentBase() { return codeBase; }
		public URL getCodeBase() { return codeBase; }
		// Every parameter reads as null, so the applet runs on its defaults.
		public String getParameter(String name) { return null; }
		public AppletContext getAppletContext() { return null; }
		public void appletResize(int width, int height) {}
	    });
	EventQueue.invokeAndWait(() -> {
		frame.add(applet);
		frame.setSize(400, 300);
		frame.setVisible(true);
		applet.init();
		frame.validate();
	    });
	// When a test has closed the server, accept would throw, so reading is skipped.
	if (!server.isClosed()) {
	    camera = server.accept();
	    // A five-second timeout makes a missing line fail the test rather than hang it.
	    camera.setSoTimeout(5000);
	    lines = new BufferedReader(new InputStreamReader(camera.getInputStream()));
	}
    }

    void drain() throws Exception {
	// An empty task waits until every event queued before it has been handled.
	EventQueue.invokeAndWait(() -> {});
    }

    void press(int index) throws Exception {
	Button button = applet.controlButtons[index];
	// Calls the first listener directly with a matching event instead of clicking, so no native
	// input is needed.
	EventQueue.invokeAndWait(() -> button.getActionListeners()[0].actionPerformed(
		new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
	drain();
    }

    void type(int field, String text) throws Exception {
	EventQueue.invokeAndWait(() -> applet.setupText[field].setText(text));
	drain();
    }

    String field(int index) {
	return applet.setupText[index].getText();
    }

    @Test
    public void startAndDirectionButtons() throws Exception {
	start();
	assertEquals("Server connected.", applet.controlLabel.getText());
	press(0);
	assertEquals("xabsolute=778,yabsolute=389, start", lines.readLine());
	assertEquals("10", field(2));
	assertEquals("5", field(3));
	press(4);
	assertEquals("xabsolute=0,yabsolute=0, start", lines.readLine());
	press(8);
	assertEquals("xabsolute=-778,yabsolute=-389, start", lines.readLine());
    }

    @Test
    public void panStopsAtItsLimit() throws Exception {
	start();
	String last = null;
	// Sixteen steps of 10 would pass 140, so the final line and the field show the pan held at its
	// limit.
	for (int i = 0; i < 16; i++) {
	    press(3);
	    last = lines.readLine();
	}
	assertEquals("xabsolute=10889,yabsolute=0, start", last);
	assertEquals("140", field(2));
    }

    @Test
    public void moveSendsTypedAnglesHeldToTheirLimits() throws Exception {
	start();
	type(2, "-20");
	type(3, "20");
	press(9);
	assertEquals("xabsolute=-1556,yabsolute=1556, start", lines.readLine());
	type(3, "50");
	// Typing 50 reads back 30, so the tilt field is held to 30.
	assertEquals("30", field(3));
	press(9);
	assertEquals("xabsolute=-1556,yabsolute=2333, start", lines.readLine());
    }

    @Test
    public void changeSetsTheStepsOfTheNextPress() throws Exception {
	start();
	type(0, "20");
	type(1, "10");
	press(10);
	assertEquals("xabsolute=0,yabsolute=0, start", lines.readLine());
	press(0);
	assertEquals("xabsolute=1556,yabsolute=778, start", lines.readLine());
	type(0, "1");
	// A step of 1 reads back as 2.
	assertEquals("2", field(0));
	press(10);
	lines.readLine();
	press(3);
	// 1711 is 22 degrees: the pan of 20 reached by press(0) plus the new step of 2, so press(10)
	// kept the position. The tilt stays at 778.
	assertEquals("xabsolute=1711,yabsolute=778, start", lines.readLine());
    }

    @Test
    public void withoutServerButtonsAreDisabled() throws Exception {
	server.close();
	start();
	assertEquals("Error connecting camera server.", applet.controlLabel.getText());
	press(0);
	assertEquals("Error: Server in use.", applet.controlLabel.getText());
	for (Button button : applet.controlButtons)
	    assertFalse(button.isEnabled());
    }

    @Test
    public void destroySendsCenterAndGoodbyeThenCloses() throws Exception {
	start();
	applet.destroy();
	assertEquals("direction=center, start, goodbye", lines.readLine());
	// End of stream shows the applet closed its socket after the goodbye line.
	assertNull(lines.readLine());
    }

    BufferedImage paint(Canvas canvas) throws Exception {
	BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
	EventQueue.invokeAndWait(() -> {
		// A canvas that was never laid out has no size, so it is given its preferred size at the
		// origin before painting.
		canvas.setBounds(new Rectangle(canvas.getPreferredSize()));
		Graphics2D g = image.createGraphics();
		// A new TYPE_INT_RGB image starts with every pixel black, and setBackground only affects
		// later clearRect calls.
		g.setBackground(Color.white);
		canvas.paint(g);
	    });
	return image;
    }

    /**
     * Lists the x,y of every pixel that exactly matches the color, so comparing two lists detects
     * any change in a shape.
     */
    String pixels(BufferedImage image, Color color) {
	StringBuilder found = new StringBuilder();
	for (int y = 0; y < image.getHeight(); y++)
	    for (int x = 0; x < image.getWidth(); x++)
		if (image.getRGB(x, y) == color.getRGB())
		    found.append(x).append(',').append(y).append(' ');
	return found.toString();
    }

    @Test
    public void viewsDrawWheelStandAndTurnedCamera() throws Exception {
	start();
	assertEquals(0.5236, MyMath.toRadians(30), 1e-4);
	BufferedImage pan = paint(applet.panCanvas);
	int black = Color.black.getRGB();
	assertEquals(black, pan.getRGB(30, 50));
	assertEquals(black, pan.getRGB(70, 50));
	assertEquals(black, pan.getRGB(50, 70));
	assertNotEquals(black, pan.getRGB(30, 30));
	assertFalse(pixels(pan, Color.blue).isEmpty());
	String panCamera = pixels(pan, Color.green);
	applet.panCanvas.setAngle(90);
	assertNotEquals(panCamera, pixels(paint(applet.panCanvas), Color.green));

	BufferedImage tilt = paint(applet.tiltCanvas);
	assertFalse(pixels(tilt, Color.blue).isEmpty());
	String tiltCamera = pixels(tilt, Color.green);
	assertFalse(tiltCamera.isEmpty());
	applet.tiltCanvas.setAngle(30);
	assertNotEquals(tiltCamera, pixels(paint(applet.tiltCanvas), Color.green));
    }

    @Test
    public void socketIOSendsAndGetsWholeLinesUntilEndOfStream() throws Exception {
	// Port 0 lets the system pick a free port.
	try (ServerSocket local = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
	    SocketIO io = new SocketIO("127.0.0.1", local.getLocalPort());
	    try (Socket peer = local.accept()) {
		peer.setSoTimeout(5000);
		// é is two bytes in UTF-8, so three bytes read back check both the encoding and the
		// trailing newline.
		io.send("\u00e9");
		byte[] sent = new byte[3];
		new DataInputStream(peer.getInputStream()).readFully(sent);
		assertEquals("\u00e9\n", new String(sent, UTF_8));
		peer.getOutputStream().write("\u00e9\n".getBytes(UTF_8));
		assertEquals("\u00e9", io.get());
		// Shutting down output sends end of stream, which get reports as null.
		peer.shutdownOutput();
		assertNull(io.get());
	    }
	    io.close();
	}
    }
}
