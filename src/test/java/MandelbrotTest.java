/*
 * Drives a live Mandelbrot window by calling its own registered key, mouse and motion listeners,
 * then checks what it paints into an offscreen image the size of the frame. Each test gets a fresh
 * frame whose first rendering is kept in start. Later paints are compared with it pixel by pixel,
 * and the frame is disposed after each test. Zoom is checked by dragging a box, the colour and
 * palette keys by showing the picture changes and then returns to start, saving by capturing
 * standard output, and full screen only where the screen device supports it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

// Runs the real window: needs a display (xvfb-run under CI). Events go to the frame's own listeners.
public class MandelbrotTest {

	private static final int BLACK = Color.BLACK.getRGB();

	private Mandelbrot frame;
	private int[] start;

	@Before
	public void open() {
		frame = new Mandelbrot();
		// Taken before any event reaches the frame, so the reset, colour-shift and palette tests
		// can compare against the untouched view.
		start = pixels(paint());
	}

	@After
	public void close() {
		frame.dispose();
	}

	private BufferedImage paint() {
		BufferedImage b = new BufferedImage(frame.getWidth(),frame.getHeight(),BufferedImage.TYPE_INT_RGB);
		// Painting into an off-screen buffer makes the pixels readable and independent of what is
		// actually on screen.
		frame.paint(b.getGraphics());
		return b;
	}

	private static int[] pixels(BufferedImage b) {
		// Passing null makes getRGB allocate the array; scansize equal to the width gives one row
		// after another, width times height entries.
		return b.getRGB(0,0,b.getWidth(),b.getHeight(),null,0,b.getWidth());
	}

	private void key(int code) {
		// Only keyReleased is called, so a key the frame handled solely in keyPressed or keyTyped
		// would not reach it here.
		KeyEvent e = new KeyEvent(frame,KeyEvent.KEY_RELEASED,0,0,code,KeyEvent.CHAR_UNDEFINED);
		for(KeyListener l : frame.getKeyListeners()) l.keyReleased(e);
	}

	private MouseEvent mouse(int id, int x, int y) {
		// Modifiers 0, click count 1, no popup trigger, left button.
		return new MouseEvent(frame,id,0,0,x,y,1,false,MouseEvent.BUTTON1);
	}

	private void press(int x, int y) {
		for(MouseListener l : frame.getMouseListeners()) l.mousePressed(mouse(MouseEvent.MOUSE_PRESSED,x,y));
	}

	/**
	 * There is no release here, so a test can paint while the drag box is still showing.
	 */
	private void drag(int px, int py, int rx, int ry) {
		press(px,py);
		for(MouseMotionListener l : frame.getMouseMotionListeners()) l.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED,rx,ry));
	}

	private void release(int x, int y) {
		for(MouseListener l : frame.getMouseListeners()) l.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED,x,y));
	}

	@Test
	public void startShowsTheSet() {
		assertEquals("Mandelbrot Set",frame.getTitle());
		assertEquals(512,frame.getWidth());
		assertEquals(512,frame.getHeight());
		BufferedImage b = paint();
		assertEquals(BLACK,b.getRGB(298,256)); // c = -0.25+0i lies in the set
		assertNotEquals(BLACK,b.getRGB(0,0)); // c = -2-1i escapes
		assertEquals(b.getRGB(0,256),b.getRGB(0,0)); // c = -2 and c = -2-1i both start outside |z| < 2
	}

	@Test
	public void dragZoomsAndClickDoesNot() {
		drag(280,240,300,270);
		// Pixel (290,240) lies on the top edge of the box from (280,240) to (300,270).
		assertEquals(Color.BLUE.getRGB(),paint().getRGB(290,240)); // the frame follows the drag
		release(300,270);
		for(int p : pixels(paint())) assertEquals(BLACK,p); // inside the main cardioid

		int[] zoomed = pixels(paint());
		press(100,100);
		// Equal x gives a zero-width box, so this press and release must act like a plain click.
		release(100,150); // same x: no area
		assertArrayEquals(zoomed,pixels(paint())); // no zoom and no frame left behind
	}

	@Test
	public void resetShowsTheStartAgain() {
		drag(280,240,300,270);
		release(300,270);
		key(KeyEvent.VK_R);
		assertArrayEquals(start,pixels(paint()));
	}

	@Test
	public void commaAndPeriodShiftTheColours() {
		key(KeyEvent.VK_COMMA);
		assertFalse(java.util.Arrays.equals(start,pixels(paint())));
		key(KeyEvent.VK_PERIOD);
		assertArrayEquals(start,pixels(paint()));
	}

	@Test
	public void cCyclesThreePalettes() {
		key(KeyEvent.VK_C);
		assertFalse(java.util.Arrays.equals(start,pixels(paint())));
		key(KeyEvent.VK_C);
		// The third press restores the first view, which shows there are exactly three palettes in
		// the cycle.
		key(KeyEvent.VK_C);
		assertArrayEquals(start,pixels(paint()));
	}

	private static File firstFree() {
		int n = 0;
		while(new File(n+".png").exists()) n++;
		return new File(n+".png");
	}

	private String save() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush keeps the message in the buffer at once; the finally block restores System.out
		// even if the key handler throws.
		System.setOut(new PrintStream(printed,true));
		try {
			key(KeyEvent.VK_S);
		} finally {
			System.setOut(out);
		}
		return printed.toString().trim();
	}

	@Test
	public void sSavesToTheFirstFreeNumber() throws Exception {
		File first = firstFree();
		assertEquals("Wrote "+first.getName(),save());
		assertArrayEquals(pixels(paint()),pixels(ImageIO.read(first)));
		File second = firstFree();
		assertEquals("Wrote "+second.getName(),save());
		// The non-short-circuit & runs both deletes even when the first one fails.
		assertTrue(second.delete() & first.delete());
	}

	@Test
	public void fTogglesFullScreen() {
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		// On a device without full-screen support the test is skipped instead of failed.
		Assume.assumeTrue(gd.isFullScreenSupported());
		key(KeyEvent.VK_F);
		assertSame(frame,gd.getFullScreenWindow());
		BufferedImage b = paint();
		assertEquals(gd.getDefaultConfiguration().getBounds().getSize(),frame.getSize());
		assertNotEquals(BLACK,b.getRGB(b.getWidth()-1,b.getHeight()-1)); // rendered out to the screen's corner
		key(KeyEvent.VK_F);
		// A second F must leave full-screen mode, so the device holds no window.
		assertNull(gd.getFullScreenWindow());
	}
}
