package sh.java3d;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

/**
*
* SpecLoader3D.java shows the loading screens of .scr files with Java3D
* in full screen mode. Any key closes it.
 */

public class SpecLoader3D implements WindowListener, KeyListener {
	private Frame mFrame;
	private LoadingScreen3D mLoadingScreen3D;
	private GraphicsDevice mGraphicsDevice;

	public SpecLoader3D(Set scrFiles, Frame frame, GraphicsDevice graphicsDevice) {
		mFrame = frame;
		mGraphicsDevice = graphicsDevice;

		mFrame.addWindowListener(this);
		mFrame.addKeyListener(this);

		// The files come from a HashSet, so their order in the array is not defined.
		mLoadingScreen3D = new LoadingScreen3D((File[]) scrFiles.toArray(new File[scrFiles.size()]), frame);
		// Keys go to the canvas that LoadingScreen3D added once it holds the focus.
		mFrame.getComponent(0).addKeyListener(this);
	}

	public static void main(String[] args) throws Exception {
		File scrDir = null;
		// Get the directory which stores the scr files (first argument).
		// Otherwise check the current user directory
		if (args.length == 0 || args[0].length() == 0) {
			scrDir = new File(System.getProperty("user.dir"));
		} else {
			scrDir = new File(args[0]);
		}

		// Insert all files ending with ".scr" into a set
		FilenameFilter filter = new SCRFilter();
		// list returns null if scrDir is not a readable directory, and the set then stays empty.
		String[] scrFiles = scrDir.list(filter);
		Set s = new HashSet();
		for (int i = 0; scrFiles != null && i < scrFiles.length; i++) {
			File f = new File(scrDir, scrFiles[i]);
			// Names can end in ".scr" and still be directories, so these are left out.
			if (!f.isDirectory()) {
				s.add(f);
			}
		}

		/* for fullscreen display mode
		 * Initialize the GUI and create graphicsDevice that can be used for full screen
		 * display mode.
		 */
		Frame f = new Frame();
		f.setBackground(Color.black);
		f.setUndecorated(true);
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		// The frame has to be full screen before LoadingScreen3D adds its canvas and lays it out.
		gd.setFullScreenWindow(f);
		new SpecLoader3D(s, f, gd);
	}

	/**
	 * Stops rendering before disposing the frame that holds the canvas, leaves full screen
	 * mode, then ends the process.
	 */
	public void close() {
		mLoadingScreen3D.stopRenderer();
		if (mFrame != null) {
			mFrame.dispose();
		}
		mGraphicsDevice.setFullScreenWindow(null);
		System.exit(0);
	}

	public void windowClosing(WindowEvent evt) {
		close();
	}

	public void windowActivated(WindowEvent evt) {
	}

	public void windowClosed(WindowEvent evt) {
	}

	public void windowDeactivated(WindowEvent evt) {
	}

	public void windowDeiconified(WindowEvent evt) {
	}

	public void windowIconified(WindowEvent evt) {
	}

	public void windowOpened(WindowEvent evt) {
	}

	/**
	 * Any key press closes the application.
	 */
	public void keyPressed(KeyEvent evt) {
		close();
	}

	public void keyTyped(KeyEvent evt) {
	}

	public void keyReleased(KeyEvent evt) {
	}
}
