/*
 * Draws the Mandelbrot set in a window. Each pixel maps to a point in the plane rectangle x1..x2,
 * y1..y2; the point is iterated up to 500 times, and points that escape are coloured by one of
 * three schemes. Pressing and dragging the mouse draws a blue rectangle over the image, and
 * releasing turns that rectangle into the new view and re-renders. Key releases reset the view,
 * shift or switch the palette, save a PNG or toggle full screen, then re-render. The listeners,
 * render and paint all share the view, colour and overlay fields.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class Mandelbrot extends JFrame {

	private BufferedImage img;

	/**
	 * View rectangle in the plane: x runs across the image width and y down its height, so y1 is
	 * the top row.
	 */
	private double x1,y1,x2,y2;

	/**
	 * Offset added before each palette's modulo, so it rotates colours; the comma and period keys
	 * change it by 10.
	 */
	private int colorShift;
	private int colorMode;
	private final int maxColorMode = 2;

	private boolean overlay;
	/**
	 * Window pixel corners of the zoom rectangle: X1/Y1 is set on press and X2/Y2 on each drag.
	 */
	private int overlayX1,overlayY1,overlayX2,overlayY2;

	private boolean fullscreen;
	/**
	 * Set by getGraphicsDevice; when false the F key returns before doing anything.
	 */
	private boolean fs_supported;

	public void render() {
		// A new image is made on every render at the current window size, and the mouse mapping
		// divides by this image's size.
		img = new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();

		double max = 500.0;

		int x,y;
                for(y=0;y<img.getHeight();y++) {
                    for(x=0;x<img.getWidth();x++) {
                        // With x1=-2, x2=1 and a width of 512, pixel x=256 maps to -2 + 0.5*3 =
                        // -0.5.
                        double dx = x1+((double)x/img.getWidth())*(x2-x1);
                        double dy = y1+((double)y/img.getHeight())*(y2-y1);

                        int iters = 0;
                        // z starts at c rather than 0, which is the first step from zero already
                        // taken.
                        double ax = dx;
                        double ay = dy;

                        // repeat until "escape velocity" reached
                        while( (ax*ax+ay*ay) < 4 && (iters < max) ) {
                            // implement z(n+1) = z(n)^2 + c
                            double xt = ax*ax-ay*ay+dx; // t = z^2 + c
                            double yt = 2*ax*ay+dy; 
                            ax = xt; // z = t
                            ay = yt;

                            iters++;
                        }

                        Color c;

                        // Points that reach the limit without |z|² reaching 4 are painted black.
                        if(iters >= max) {
                            // we did not reach the escape factor, so the point is assumed to belong to the set
                            c = Color.BLACK;
                        } else {
                            // color by the escape iteration count relative to the maximum
                            double finalz = (iters/max);

                            // finalz lies in [0,1), for example 50 iterations gives 0.1.
                            c = calcColor( finalz );
                        
                        }

                        g.setColor(c);
                        g.fillRect(x,y,1,1);
                    }
                }

                // Queues a paint, which copies the finished image to the window.
                repaint();

	}

        private Color calcColor(double finalz) {
            double cr,cg,cb;
            cr = cg = cb = 0;

            if ( colorMode == 0 ) {
                // Brightness factor falls from 1 toward 0.75 as the iteration count grows.
                double b = (1-(finalz*0.25));
                // The scaling spreads small fractions over the moduli, so 0.1 becomes 100. With
                // colorShift 0 that gives red 0 (then 255 below), green 124 and blue 82.
                finalz *= 1000;

                cr = ((finalz+colorShift)%100)/100 * 255 * (b);
                cg = ((finalz+colorShift)%200)/200 * 255 * (b);
                cb = ((finalz+colorShift)%300)/300 * 255 * (b);

                // Java's remainder keeps the dividend's sign, so a negative shift gives channels
                // in (-255,0); adding 255 brings them back into range, and an exact 0 becomes 255.
                if(cr <= 0) cr += 255;
                if(cg <= 0) cg += 255;
                if(cb <= 0) cb += 255;

            } else if ( colorMode == 1 ) {
                // Grey level: one iteration gives 400 % 255 = 145. Negative remainders are lifted
                // by 255.
                int l = (((int)(finalz*200000))+colorShift)%255;
                if ( l < 0 ) l += 255;
                cr = l; cg = l; cb = l;

            } else if ( colorMode == 2 ) {
                // Roughly iterations/5: 50 iterations gives m=10, q=3, which is red plus green. A
                // negative m is mirrored.
                int m = (int)(finalz*100);
                m += colorShift;
                if ( m < 0 ) m *= -1;

                int q = m % 7;
                switch(q) {
                    case 0:
                        cr = 255;
                        break;
                    case 1:
                        cg = 255;
                        break;
                    case 2:
                        cb = 255;
                        break;
                    case 3:
                        cr = 255;
                        cg = 255;
                        break;
                    case 4:
                        cr = 255;
                        cb = 255;
                        break;
                    case 5:
                        cg = 255;
                        cb = 255;
                        break;
                    case 6:
                        cr = 255;
                        cg = 255;
                        cb = 255;
                        break;
                }
            }

            return new Color((int)cr,(int)cg,(int)cb);

           
        }

	@Override
	public void paint(Graphics g) {

		// The window is cleared to black only when no rectangle is being dragged.
		if(!overlay) {
			g.setColor(Color.BLACK);
			g.fillRect(0,0,getWidth(),getHeight());
		}

		g.drawImage(img,0,0,null);

		if(overlay) {
			// The rectangle is drawn on a transparent image with four lines joining the press and
			// drag corners.
			BufferedImage overlayImg = new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
			Graphics og = overlayImg.getGraphics();
			og.setColor(Color.BLUE); 
			og.drawLine(overlayX1,overlayY1,overlayX2,overlayY1);
			og.drawLine(overlayX1,overlayY1,overlayX1,overlayY2);
			og.drawLine(overlayX2,overlayY2,overlayX2,overlayY1);
			og.drawLine(overlayX2,overlayY2,overlayX1,overlayY2);

			g.drawImage(overlayImg,0,0,null);

		}
	}

	/**
	 * A 3-by-2 view of the whole set. Callers must render afterwards.
	 */
	public void resetView() {
		x1 = -2;
		x2 = 1;

		y1 = -1;
		y2 = 1;
	}

	/**
	 * Only the first corner is set here; mouseDragged supplies the second.
	 */
	public void startDrawingOverlay(int sx, int sy) {
		// start drawing overlay square
		overlay = true;

		overlayX1 = sx;
		overlayY1 = sy;
	}

	public void stopDrawingOverlay() {
		// stop drawing overlay square
		overlay = false;
		repaint();
	}

	/**
	 * Returns the first screen device that supports full screen. If none does, it returns null and
	 * leaves fs_supported false.
	 */
	private GraphicsDevice getGraphicsDevice() {
		GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

		fs_supported = false;

		for(int a=0;a<gds.length;a++) {
			if(gds[a].isFullScreenSupported()) {
				fs_supported = true;
				return gds[a];
			}
		}

		return null;
	}

	public Mandelbrot() {
                // Lets the anonymous listeners pass the window to setFullScreenWindow and repaint.
                final Mandelbrot frame = this;
                
		final GraphicsDevice gd = getGraphicsDevice();

		fullscreen = false;
		colorMode = 0;

		resetView();

		setTitle("Mandelbrot Set");
		getContentPane().setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		setSize(new Dimension(512,512));
		setVisible(true);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		addMouseListener(new MouseListener() {
			int px,py;
			@Override
			public void mouseClicked(MouseEvent e) {
	
			}
	
			@Override
			public void mouseEntered(MouseEvent e) {
	
			}
	
			@Override
			public void mouseExited(MouseEvent e) {

			}
	
			@Override
			public void mousePressed(MouseEvent e) {
				px = e.getX();
				py = e.getY();
				startDrawingOverlay(px,py);

			}
	
			@Override
			public void mouseReleased(MouseEvent e) {
	
				// A shared x or y means a line or a point, so the overlay is dropped and the view
				// is kept.
				if(px == e.getX() || py == e.getY()) { // we need an area to zoom in, not a line or point
					stopDrawingOverlay();
					return;
				}

				// With the view -2..1 and a width of 512, a release at x=128 gives -2 + 3*0.25 =
				// -1.25.
				double dx1 = x1+(x2-x1)*((double)e.getX()/img.getWidth());
				double dx2 = x1+(x2-x1)*((double)px/img.getWidth());
				double dy1 = y1+(y2-y1)*((double)e.getY()/img.getHeight());
				double dy2 = y1+(y2-y1)*((double)py/img.getHeight());
	
				// Sorting keeps x1<x2 and y1<y2 whichever way the drag went.
				if(dx1 < dx2) {
					x1 = dx1;
					x2 = dx2;
				} else {
					x2 = dx1;
					x1 = dx2;
				}
	
				if(dy1 < dy2) {
					y1 = dy1;
					y2 = dy2;
				} else {
					y1 = dy2;
					y2 = dy1;
				}
	
				stopDrawingOverlay();
				
				render();
			}
		});
		
		addKeyListener(new KeyListener() {
	
			@Override
			public void keyPressed(KeyEvent e) {
	
			}
	
			@Override
			public void keyTyped(KeyEvent e) {
	
			}
	
			@Override
			public void keyReleased(KeyEvent e) {

				if(e.getKeyCode() == KeyEvent.VK_R) { // reset view
					resetView();
				} else if(e.getKeyCode() == KeyEvent.VK_COMMA) { // cycle colors
					colorShift += 10;
				} else if(e.getKeyCode() == KeyEvent.VK_PERIOD) { // cycle colors
					colorShift -= 10;
				} else if(e.getKeyCode() == KeyEvent.VK_S) {
					// save image
					save();
				} else if(e.getKeyCode() == KeyEvent.VK_F) { // toggle fullscreen
					// Without full-screen support the key is ignored, and no re-render happens.
					if(!fs_supported) return;
					if (!fullscreen) {
						gd.setFullScreenWindow(frame);
						fullscreen = true;
					} else {
						gd.setFullScreenWindow(null);
						fullscreen = false;
					}
				} else if(e.getKeyCode() == KeyEvent.VK_C) { // change colors
					colorMode++;
					// Cycles through modes 0, 1, 2 and back to 0.
					if(colorMode > maxColorMode) colorMode = 0;
				}

				render();
			
			}
		});
		
		addMouseMotionListener( new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {
				
				overlayX2 = e.getX();
				overlayY2 = e.getY();
				
				frame.repaint();
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				// do nothing
				
			}
			
		});
		
		// The colour offset is cleared before the first render.
		colorShift = 0;	
		render();
	}

	/**
	 * Writes the last rendered image, without the overlay, to the first N.png that does not yet
	 * exist, counting up from 0.
	 */
	public void save() {
		int i = 0;
		File f = new File(i+".png");

		while(f.exists()) {
			f = new File(i+".png");
			i++;
		}

		try {
			ImageIO.write(img,"png",f);
			System.out.println("Wrote "+f.getName());
		} catch(Exception e) {
			e.printStackTrace();
		}


	}

	public static void main(String[] args) {
		// The constructor shows the window and renders; the listeners take over from there.
		new Mandelbrot();
	}

}
