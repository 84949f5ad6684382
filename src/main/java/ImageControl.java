/*
 * Applet that drives a pan/tilt camera over a text socket and draws its pose. init opens a
 * SocketIO to the code-base host and builds a keypad of nine direction buttons plus Move and
 * Change, four numeric fields and two canvases. Each press goes through EventButton, which updates
 * the shared pan and tilt in degrees, clamps them, redraws both canvases through setAngle and
 * sends one absolute-position line. EventText keeps each field inside the limits at its index, and
 * destroy sends a centering command before closing the socket.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;

public class ImageControl extends Applet {
    
    /**
     * One listener class serves all eleven buttons; index is the button's position in
     * stringButtons and selects which branches of the two switches run.
     */
    class EventButton implements ActionListener {
	int index;
	
	EventButton(int i) {
	    index = i;
	}

	public void actionPerformed(ActionEvent evt) {    
	    // Set pan change.
	    switch (index) {
	    // Left column (UL, Left, DL) raises pan and the right column lowers it; the middle column
	    // gets no pan step in this switch.
	    case 0: case 3: case 6: pan = pan + panchange; break;
	    case 2: case 5: case 8: pan = pan - panchange; break;
	    }
	    
	    // Set tilt change.
	    switch (index) {
	    // Top row raises tilt and bottom row lowers it; a corner such as UL hits both switches, so
	    // with default steps pan goes 0 to 10 and tilt 0 to 5 together.
	    case 0: case 1: case 2: tilt = tilt + tiltchange; break;
	    case 4: pan = 0; tilt = 0; break;
	    case 6: case 7: case 8: tilt = tilt - tiltchange; break;
	    case 9: 
		// Move takes the absolute angles typed into the Pan and Tilt fields; they go through the
		// same clamping below.
		pan = Integer.parseInt(setupText[2].getText()); 
		tilt = Integer.parseInt(setupText[3].getText()); 
		break;
	    case 10: 
		// Change only stores new step sizes; the current position is still clamped and resent
		// below.
		panchange = Integer.parseInt(setupText[0].getText());
		tiltchange = Integer.parseInt(setupText[1].getText());
		break;
	    }

	    // Keypad buttons write the new angles back to the absolute fields, so a later Move starts
	    // from them.
	    if (index < 9) {
		setupText[2].setText(String.valueOf(pan));
		setupText[3].setText(String.valueOf(tilt));	   
	    }
	    
	    // Check limits.
	    if (pan < minLimits[2]) pan = minLimits[2];
	    // Pan is held to -140..140 and tilt to -46..30 (entries 2 and 3 of the limit arrays); e.g.
	    // pan 135 plus step 10 gives 145, stored as 140.
	    if (pan > maxLimits[2]) pan = maxLimits[2];
	    if (tilt < minLimits[3]) tilt = minLimits[3];
	    if (tilt > maxLimits[3]) tilt = maxLimits[3];
	    
	    // Change camera canvas.
	    panCanvas.setAngle(pan);
	    tiltCanvas.setAngle(tilt);
	    
	    // Send pan/tilt coordinates to camera server.
	    String panRead = String.valueOf(Math.round(pan/0.012857));
	    // Each angle divided by 0.012857 is rounded to a whole count; pan 10 gives 777.8, sent as
	    // 778, and tilt -46 gives -3577.8, sent as -3578.
	    String tiltRead = String.valueOf(Math.round(tilt/0.012857));
	    // Gives one line such as "xabsolute=778,yabsolute=389, start"; SocketIO.send appends the
	    // newline.
	    String controlData = "xabsolute=" + panRead + 
		",yabsolute=" + tiltRead + ", start";
	    try {
		// Send pan and tilt.
		connection.send(controlData);
	    } catch (Exception e) {
		// Any exception lands here, including the NullPointerException thrown when init never
		// opened a connection.
		controlLabel.setText("Error: Server in use.");
		inUse = true;
		e.printStackTrace();
	    }
	    // Buttons are disabled only here, so a failure flagged in init takes effect after the
	    // first press; the text fields stay editable.
	    if (inUse)
		for(int i=0; i<11; i++)controlButtons[i].setEnabled(false);
	}
    }
    
    /**
     * Clamps a field while it is typed, using the limits at the same index, so setupText order
     * must match minLimits and maxLimits.
     */
    class EventText implements TextListener {
	int index;
	
	EventText(int i) {
	    index = i;
	}
	
	public void textValueChanged(TextEvent evt) {
	    int i;
	    try {
		i = Integer.parseInt(setupText[index].getText());
	    } catch (NumberFormatException e) {
		// An empty field or a lone minus sign while typing has nothing to clamp yet.
		return;
	    }
	    // A value past a limit is replaced by that limit, e.g. 200 typed into the Pan field
	    // becomes "140"; both tests cannot fire since each min is below its max.
	    if (i > maxLimits[index]) 
		setupText[index].setText(String.valueOf(maxLimits[index]));
	    if (i < minLimits[index])
		setupText[index].setText(String.valueOf(minLimits[index]));
	}
    }
    
    public ImageControl() {}
    
    /**
     * Top view of the pan axis: a wheel of radius r at the canvas center, a stand rectangle (bs by
     * hs) and a camera rectangle (bc by hc) rotated by teta degrees, and lines for the view
     * direction.
     */
    public static class PanCanvas extends Canvas {
	private ImageControl owner;
	int teta, dx, dy, bc, hc, bs, hs, r;
	/**
	 * phi is kept in radians and sets the half-angle of the red wedge around the view direction.
	 */
	float scale, phi;
	Dimension size;

	public PanCanvas(ImageControl o, int teta, int dx, int dy, int bc, int hc, int  bs, int hs, int r, int phi) {
	    this.owner = o;
	    this.teta = teta; this.dx = dx; this.dy = dy; this.bc = bc; this.hc = hc; this.bs = bs; this.hs = hs; this.r = r;
	    this.phi = (float) MyMath.toRadians(phi);
	    scale = (float) 1.;
	    size = new Dimension(200,200);
	    repaint();
	}
    
	public void setAngle(int theta) {
	    teta = theta;
	    repaint();
	}

	public void setScale(float s) {
	    scale = s;
	    repaint();
	}

	/**
	 * Only records the size that getPreferredSize and getMinimumSize report; the layout still sets
	 * the real bounds.
	 */
	public void setSize(Dimension dim) {
	    size = dim;
	}

	/**
	 * Computes scale times (R(teta) applied to p minus (dx,0), plus (0,dy)), truncating to int
	 * before and after scaling; teta 0, p (-2,5), dx 10, dy 15, scale 0.5 gives (-12,20) then
	 * (-6,10).
	 */
	Point fromCamera(Point p) {
	    Point result = new Point();
	    double A_alfa = MyMath.toRadians(teta);
	    result.x = (int) ((Math.cos(A_alfa)*p.x - Math.sin(A_alfa)*p.y - Math.cos(A_alfa)*dx));  
	    result.y = (int) ((Math.sin(A_alfa)*p.x + Math.cos(A_alfa)*p.y - Math.sin(A_alfa)*dx + dy));
	    result.x = (int) (result.x*scale);
	    result.y = (int) (result.y*scale);
	    return result;
	}

	/**
	 * Same rotation without the dx shift, so the stand and camera both swing about the model point
	 * that lands at (0,dy).
	 */
	Point fromPanTilt(Point p) {
	    Point result = new Point();
	    double A_alfa = MyMath.toRadians(teta);
	    result.x = (int) ((Math.cos(A_alfa)*p.x - Math.sin(A_alfa)*p.y));  
	    result.y = (int) ((Math.sin(A_alfa)*p.x + Math.cos(A_alfa)*p.y + dy));
	    result.x = (int) (result.x*scale);
	    result.y = (int) (result.y*scale);
	    return result;
	}

	public Dimension getPreferredSize() {
	    return getMinimumSize();
	}

	public Dimension getMinimumSize() {
	    return size;
	}

	public void paint(Graphics g) {
	    Polygon camera = new Polygon();
	    Polygon panFrame = new Polygon();
	    Dimension d = getSize();
	    g.clearRect(0, 0, d.width, d.height);
	    // Draw wheel.
	    g.setColor(Color.black);
	    // The wheel stays at the canvas center, not the dy-shifted pivot; r 40 at scale 0.5 draws
	    // it 40 pixels across.
	    g.drawOval((int) (d.width/2 - r*scale), (int) (d.height/2 - r*scale), (int) (2*r*scale), (int) (2*r*scale));
	    // Camera frame.
	    Point p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12;
	    // Rectangles centered on the wheel.
	    p1 = new Point(fromCamera(new Point(-bc/2,hc/2)));
	    p2 = new Point(fromCamera(new Point(bc/2,hc/2)));
	    p3 = new Point(fromCamera(new Point(bc/2,-hc/2)));
	    p4 = new Point(fromCamera(new Point(-bc/2,-hc/2)));
	    // Stand frame.
	    p5 = new Point(fromPanTilt(new Point(-bs/2,hs/2)));
	    p6 = new Point(fromPanTilt(new Point(bs/2,hs/2)));
	    p7 = new Point(fromPanTilt(new Point(bs/2,-hs/2)));
	    p8 = new Point(fromPanTilt(new Point(-bs/2,-hs/2)));
	    // Zero direction.
	    p9 = new Point(fromCamera(new Point(0, hc/2)));
	    // p10 and p12 lie 10*hc beyond the camera's top edge at -phi and +phi from straight ahead,
	    // and p11 (21*hc/2 = hc/2 + 10*hc) straight ahead, so red lines bound a wedge around the
	    // black one.
	    p10 = new Point(fromCamera(new Point((int)(-10*hc*Math.sin(phi)),(int) (hc/2+10*hc*Math.cos(phi)))));
	    // Pan direction
	    p11 = new Point(fromCamera(new Point(0, 21*hc/2)));
	    p12 = new Point(fromCamera(new Point((int)(10*hc*Math.sin(phi)),(int) (hc/2+10*hc*Math.cos(phi)))));

            // Model y is subtracted because AWT's y grows downward; on a 100x100 canvas the point
            // (-6,10) lands at (44,40).
            camera.addPoint(d.width/2 + p1.x, -p1.y + d.height/2);
	    camera.addPoint(d.width/2 + p2.x, -p2.y + d.height/2);
	    camera.addPoint(d.width/2 + p3.x, -p3.y + d.height/2);
	    camera.addPoint(d.width/2 + p4.x, -p4.y + d.height/2);
            panFrame.addPoint(d.width/2 + p5.x, -p5.y + d.height/2);
	    panFrame.addPoint(d.width/2 + p6.x, -p6.y + d.height/2);
	    panFrame.addPoint(d.width/2 + p7.x, -p7.y + d.height/2);
	    panFrame.addPoint(d.width/2 + p8.x, -p8.y + d.height/2);
            g.setColor(Color.blue);
	    // Stand is filled first so the camera rectangle paints over it.
	    g.fillPolygon(panFrame);
            g.setColor(Color.green);
	    g.fillPolygon(camera);
	    // Teta and pan directions.
	    g.setColor(Color.red);
	    g.drawLine(d.width/2 + p9.x, d.height/2 - p9.y, d.width/2 + p10.x, d.height/2 - p10.y);
	    g.drawLine(d.width/2 + p9.x, d.height/2 - p9.y, d.width/2 + p12.x, d.height/2 - p12.y);
	    g.setColor(Color.black);
	    g.drawLine(d.width/2 + p9.x, d.height/2 - p9.y, d.width/2 + p11.x, d.height/2 - p11.y);

	    g.drawRect(0, 0, d.width-1, d.height-1); // Border
	}
    }
    
    /**
     * Side view of the tilt axis: a fixed base from y 0 to dy, then a tilting arm (bs by hs)
     * topped by the camera (bc by hc), both rotated by teta about the top of the base.
     */
    public static class TiltCanvas extends Canvas {
	private ImageControl owner;
	int teta, dx, dy, bc, hc, bs, hs, r;
	float scale, phi;
	Dimension size;
    
	public TiltCanvas(ImageControl o, int teta, int dy, int bc, int hc, int  bs, int hs, int phi) {
	    this.owner = o;
	    this.teta = teta; this.dy = dy; this.bc = bc; this.hc = hc; this.bs = bs; this.hs = hs; 
	    this.phi = (float) MyMath.toRadians(phi);
	    scale = (float) 1.;
	    size = new Dimension(200,200);
	    repaint();
	}
    
	public void setAngle(int theta) {
	    teta = theta;
	    repaint();
	}

	public void setScale(float s) {
	    scale = s;
	    repaint();
	}

	public void setSize(Dimension dim) {
	    size = dim;
	}

	Point fromPanTilt(Point p) {
	    Point result = new Point();
	    double A_alfa = MyMath.toRadians(teta);
	    result.x = (int) ((Math.cos(A_alfa)*p.x - Math.sin(A_alfa)*p.y));  
	    result.y = (int) ((Math.sin(A_alfa)*p.x + Math.cos(A_alfa)*p.y + dy));
	    result.x = (int) (result.x*scale);
	    result.y = (int) (result.y*scale);
	    return result;
	}

	public Dimension getPreferredSize() {
	    return getMinimumSize();
	}

	public Dimension getMinimumSize() {
	    return size;
	}

	public void paint(Graphics g) {
	    Polygon camera = new Polygon();
	    Polygon tiltFrame = new Polygon();
	    Polygon panFrame = new Polygon();
	    Dimension d = getSize();
	    g.clearRect(0, 0, d.width, d.height);
	    g.setColor(Color.black);
	    // Camera frame.
	    Point p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16;
	    // Stand frames.
	    p1 = new Point((int) (-bs/2*scale), 0);
	    p2 = new Point((int) (bs/2*scale), 0);
	    p3 = new Point((int) (bs/2*scale), (int)(dy*scale));
	    p4 = new Point((int) (-bs/2*scale), (int)(dy*scale));
	    // Stand frames.
	    p5 = new Point(fromPanTilt(new Point(-bs/2,0)));
	    p6 = new Point(fromPanTilt(new Point(bs/2,0)));
	    p7 = new Point(fromPanTilt(new Point(bs/2,hs)));
	    p8 = new Point(fromPanTilt(new Point(-bs/2,hs)));
	    // Camera frame.
	    p9 = new Point(fromPanTilt(new Point(-bc/2,hs)));
	    p10 = new Point(fromPanTilt(new Point(bc/2,hs)));
	    p11 = new Point(fromPanTilt(new Point(bc/2,hs+hc)));
	    p12 = new Point(fromPanTilt(new Point(-bc/2,hs+hc)));
	    // Zero direction.
	    p13 = new Point(fromPanTilt(new Point(bc/2, hs+hc/2)));
	    // Direction lines start at the middle of the camera's right edge; p15 at 21*bc/2 = bc/2 +
	    // 10*bc lies straight ahead and p14, p16 sit at +phi and -phi.
	    p14 = new Point(fromPanTilt(new Point((int)(bc/2+10*bc*Math.cos(phi)),(int) (hs+hc/2+10*bc*Math.sin(phi)))));
	    // Tilt direction
	    p15 = new Point(fromPanTilt(new Point(21*bc/2, hs+hc/2)));
	    p16 = new Point(fromPanTilt(new Point((int)(bc/2+10*bc*Math.cos(phi)),(int) (hs+hc/2-10*bc*Math.sin(phi)))));

            panFrame.addPoint(d.width/2 + p1.x, -p1.y + d.height/2);
	    panFrame.addPoint(d.width/2 + p2.x, -p2.y + d.height/2);
	    panFrame.addPoint(d.width/2 + p3.x, -p3.y + d.height/2);
	    panFrame.addPoint(d.width/2 + p4.x, -p4.y + d.height/2);
            tiltFrame.addPoint(d.width/2 + p5.x, -p5.y + d.height/2);
	    tiltFrame.addPoint(d.width/2 + p6.x, -p6.y + d.height/2);
	    tiltFrame.addPoint(d.width/2 + p7.x, -p7.y + d.height/2);
	    tiltFrame.addPoint(d.width/2 + p8.x, -p8.y + d.height/2);
            camera.addPoint(d.width/2 + p9.x, -p9.y + d.height/2);
	    camera.addPoint(d.width/2 + p10.x, -p10.y + d.height/2);
	    camera.addPoint(d.width/2 + p11.x, -p11.y + d.height/2);
	    camera.addPoint(d.width/2 + p12.x, -p12.y + d.height/2);
            g.setColor(Color.black);
	    // Base, arm, then camera are filled in that order so each covers the one beneath.
	    g.fillPolygon(panFrame);
            g.setColor(Color.blue);
	    g.fillPolygon(tiltFrame);
            g.setColor(Color.green);
	    g.fillPolygon(camera);
	    // Teta and tilt directions.
	    g.setColor(Color.red);
	    g.drawLine(d.width/2 + p13.x, d.height/2 - p13.y, d.width/2 + p14.x, d.height/2 - p14.y);
	    g.drawLine(d.width/2 + p13.x, d.height/2 - p13.y, d.width/2 + p16.x, d.height/2 - p16.y);
	    g.setColor(Color.black);
	    g.drawLine(d.width/2 + p13.x, d.height/2 - p13.y, d.width/2 + p15.x, d.height/2 - p15.y);
  
	    g.drawRect(0, 0, d.width-1, d.height-1); // Border.
	}
    }
    
    // First 9 buttons change pan and tilt angle. Last two buttons set pan/tilt angle, and pan/tilt changes.
    static String[] stringButtons = {"UL", "Up", "UR", "Left", "Center", "Right", "DL", "Down", "DR", "Move", "Change"};
    // First 2 values are set pan and tilt change (in degrees), and last 2 values are set pan and tilt angle (in degrees). 
    static String[] initSetup = {"10", "5", "0", "0"};
    // Position limits.
    static int[] maxLimits = {140, 38, 140, 30};
    /**
     * Entry i of both arrays bounds setupText[i]: steps 2..140 and 2..38, pan -140..140, tilt
     * -46..30.
     */
    static int[] minLimits = {2, 2, -140, -46};
    
    
    Panel controlPanel, canvasPanel, centerPanel;
    Button[]  controlButtons = new Button[11];
    Label controlLabel;
    URL server;
    SocketIO connection;
    TextField[] setupText = new TextField[4];
    PanCanvas panCanvas;
    TiltCanvas tiltCanvas;
    
    /**
     * Current angles in degrees, shared by both listeners and the canvases; they start at 0 to
     * match initSetup.
     */
    int pan, tilt;
    /**
     * These defaults equal initSetup[0] and [1]; only the Change button replaces them.
     */
    int panchange = 10;
    int tiltchange = 5;
    /**
     * Set when the server cannot be reached or a send fails; nothing clears it.
     */
    boolean inUse = false;

    public void init() {
	controlLabel = new Label("Connecting to server...");
	// Open socket.
	try {
	    // Connects back to the host the applet came from on port 8086; UnknownHostException is an
	    // IOException subclass, so its catch must come first.
	    connection = new SocketIO(getCodeBase().getHost(), 8086);
	    controlLabel.setText("Server connected.");
	} catch (UnknownHostException e) {
	    System.err.println("Error in URL of camera server.");
	    controlLabel.setText("Error in URL of camera server.");
	    inUse = true;
	} catch (IOException e) {
	    System.err.println("Error connecting camera server.");
	    controlLabel.setText("Error connecting camera server.");
	    inUse = true;
	}

	// Layout.
	controlPanel = new Panel(new GridLayout(7,3));
	panCanvas = new PanCanvas(this, pan, 10, 15, 5, 10, 25, 5, 40, 30); 
	tiltCanvas = new TiltCanvas(this, tilt, 15, 10, 5, 5, 15, 30); 
	Dimension canvasSize = new Dimension(100,100);
	panCanvas.setSize(canvasSize);
	tiltCanvas.setSize(canvasSize);
	// Half scale fits the models into the 100x100 cells.
	panCanvas.setScale((float)0.5);
	tiltCanvas.setScale((float)0.5);
    
	// Add editable text fields.
	for(int i=0; i<4; i++) {
	    setupText[i] = new TextField(initSetup[i]);
	    setupText[i].addTextListener(new EventText(i));
	}
    
	// Add buttons.
	for(int i=0; i<9; i++) {
	    controlButtons[i] = new Button(stringButtons[i]);
	    controlButtons[i].addActionListener(new EventButton(i));
	    controlPanel.add(controlButtons[i]);
	}
	// Move and Change are added after the fields so they land in the last grid row.
	controlButtons[9] = new Button(stringButtons[9]);
	controlButtons[9].addActionListener(new EventButton(9));
	controlButtons[10] = new Button(stringButtons[10]);
	controlButtons[10].addActionListener(new EventButton(10));
	controlPanel.add(new Label(""));
	controlPanel.add(new Label("Absolute"));
	controlPanel.add(new Label("Change"));
	controlPanel.add(new Label("Pan"));
	controlPanel.add(setupText[2]);
	controlPanel.add(setupText[0]);
	controlPanel.add(new Label("Tilt"));
	controlPanel.add(setupText[3]);
	controlPanel.add(setupText[1]);
	controlPanel.add(new Label(""));
	controlPanel.add(controlButtons[9]);
	controlPanel.add(controlButtons[10]);
	
	
	canvasPanel = new Panel(new GridLayout(2,1));
	canvasPanel.add(panCanvas);
	canvasPanel.add(tiltCanvas);
	centerPanel = new Panel(new GridLayout(1,2));
	centerPanel.add(controlPanel);
	centerPanel.add(canvasPanel);
	
	// Set main layout.
	setLayout(new BorderLayout());
	add(centerPanel, BorderLayout.CENTER);
	add(controlLabel, BorderLayout.SOUTH);
    }
    
    public void destroy() {
	// No connection was opened in init.
	if (connection == null)
	    return;
	// Close connection with camera server.
	try {
	    // If the send or close fails, the catch tries close once more and ignores a second error.
	    connection.send("direction=center, start, goodbye");
	    connection.close();
	} catch (IOException e) {
	    System.err.println("Error closing connection with camera server.");
	    controlLabel.setText("Error closing connection.");
	    try {
		connection.close();
	    } catch (IOException ignored) {
	    }
	}
    }
}
