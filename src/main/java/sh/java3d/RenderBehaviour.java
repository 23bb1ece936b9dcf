package sh.java3d;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.WakeupOnElapsedFrames;

/**
 *
 * Behavior that is used to dynamically update the texture
 * used for the loading screen rendering in LoadingScreen3D.
 */
class RenderBehaviour extends Behavior {
	/**
	 * The image is redrawn through mUpdater, over a region fixed at construction.
	 */
	private ImageComponent2D mImage;
	private ImageComponent2D.Updater mUpdater;
	private int mWidth;
	private int mHeight;

	RenderBehaviour(ImageComponent2D image, ImageComponent2D.Updater updater, int width, int height) {
		mImage = image;
		mUpdater = updater;
		mWidth = width;
		mHeight = height;
	}

	public void initialize() {
		// Zero elapsed frames wakes the behaviour on the next frame.
		wakeupOn(new WakeupOnElapsedFrames(0));
	}

	public void processStimulus(@SuppressWarnings("rawtypes") Enumeration arg) {
		mImage.updateData(mUpdater, 0, 0, mWidth, mHeight);
		// A wakeup fires only once, so it has to be set again each time for the image to keep
		// updating.
		wakeupOn(new WakeupOnElapsedFrames(0));
	}
}
