package sh.java3d;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import sh.specloadingscreen.LoadingScreen;

/**
*
* 3D reflective texture mapping loading screen
 */
public class LoadingScreen3D implements ImageComponent2D.Updater {
	/**
	 * Used as both width and height of the texture and the loading screen image, so both stay
	 * square.
	 */
	private static final int TEXTURE_SIZE = 512;
	private static final boolean TRANSPARENT_TEXTURE = false;

	private SimpleUniverse mUniverse;
	private Canvas3D mCanvas3D;
	private LoadingScreen mLoadingScreen;
	private ImageComponent2D mLoadingScreenImage;

	public LoadingScreen3D(File[] scrFiles, Component parent) {
		//Create a Canvas3D using the preferred configuration
		mCanvas3D = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		mCanvas3D.setDoubleBufferEnable(true);

		// The parent has to be a Container, or this cast throws.
		Container container = (Container) parent;
		container.setLayout(new BorderLayout());
		container.add("Center", mCanvas3D);
		container.doLayout();

		//Create the content branch and add it to the universe
		BranchGroup scene = createSceneGraph(scrFiles);
		scene.compile();

		//Create a Simple Universe with view branch
		mUniverse = new SimpleUniverse(mCanvas3D);
		mUniverse.addBranchGraph(scene);

		//This will move the ViewPlatform back a bit so the objects in the scene can be viewed.
		Transform3D viewTrans = new Transform3D();
		viewTrans.set(new Vector3d(0.0, 0.0, 3.0));
		mUniverse.getViewingPlatform().getViewPlatformTransform().setTransform(viewTrans);

		//Give the Java 3D rendering thread a higher priority then the loading screen rendering thread
		VirtualUniverse.setJ3DThreadPriority(VirtualUniverse.getJ3DThreadPriority() + 1);
	}

	/**
	  * Create the content branch
	  */
	public BranchGroup createSceneGraph(File[] scrFiles) {
		// Create the root of the branch graph
		BranchGroup root = new BranchGroup();

		//The color of the loading screen behind the loading screen graphics
		Color backColour = new Color(0, 0, 0);
		//Create the loading screen
		mLoadingScreen = new LoadingScreen(scrFiles, TEXTURE_SIZE, TEXTURE_SIZE, backColour);
		//Create a buffered image from the loading screen
		BufferedImage textureImage = mLoadingScreen.getImage();
		//Setup texture
		Texture2D loadingScreenTexture = null;

		// The image is kept by reference rather than copied, so writes made during updateData
		// reach the texture without a new upload.
		mLoadingScreenImage = new ImageComponent2D(ImageComponent2D.FORMAT_RGB8, textureImage, true, false);
		// The texture size has to match the image size passed to the loading screen.
		loadingScreenTexture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGBA, TEXTURE_SIZE, TEXTURE_SIZE);

		//Prepare to change the texture dynamically
		mLoadingScreenImage.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);
		// Capabilities have to be set before the graph is compiled and goes live; after that,
		// setting them throws.
		loadingScreenTexture.setImage(0, mLoadingScreenImage);

		Appearance appearance = new Appearance();
		appearance.setTexture(loadingScreenTexture);

		//  Wrap the texture around the entire cube
		TextureAttributes texAttr = new TextureAttributes();
		Transform3D texTrans = new Transform3D();
		//Center the screen in the middle of the textured cube
		texTrans.set(new Vector3d(0.16, 0.16, 0));
		//Scale the texture so the screen fits fully on one side
		texTrans.setScale(0.68);

		texAttr.setTextureTransform(texTrans);
		appearance.setTextureAttributes(texAttr);

		addLoadingScreenCube(root, appearance);
		addReflectiveSphere(root);

		return root;
	}

	/**
	 * Not called from any code shown here.
	 */
	private void addSmallLoadingScreenCube(BranchGroup root, Appearance appearance) {
		//Create a second, smaller spinning textured cube
		BranchGroup group2 = new BranchGroup();
		root.addChild(group2);

		//rotation group 2
		TransformGroup spinGroup2 = new TransformGroup();
		spinGroup2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		Box textureCube2 = new Box(0.3f, 0.3f, 0.3f, Box.GENERATE_TEXTURE_COORDS, appearance);
		spinGroup2.addChild(textureCube2);

		Transform3D yAxis = new Transform3D();
		// A negative increasing duration is passed on to Alpha as it stands.
		Alpha rotationAlpha2 = new Alpha(-1, Alpha.INCREASING_ENABLE, 0, 0, -10000, 0, 0, 0, 0, 0);

		RotationInterpolator rotator2 = new RotationInterpolator(rotationAlpha2, spinGroup2, yAxis, 0.0f, (float) Math.PI * 2.0f);
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);
		rotator2.setSchedulingBounds(bounds);

		group2.addChild(rotator2);
		group2.addChild(spinGroup2);
	}

	private void addLoadingScreenCube(BranchGroup root, Appearance appearance) {
		//  Create texture cube 
		BranchGroup group = new BranchGroup();
		root.addChild(group);

		//rotation group
		TransformGroup spinGroup = new TransformGroup();
		spinGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		Box textureCube = new Box(0.95f, 0.95f, 0.95f, Box.GENERATE_TEXTURE_COORDS, appearance);
		spinGroup.addChild(textureCube);

		Transform3D yAxis = new Transform3D();
		Alpha rotationAlpha =
			new Alpha(-1, Alpha.INCREASING_ENABLE, 0, 0, 200000, 0, 0, 0, 0, 0);

		RotationInterpolator rotator = new RotationInterpolator(rotationAlpha, spinGroup, yAxis, 0.0f, (float) Math.PI * 2.0f);
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);
		rotator.setSchedulingBounds(bounds);

		// Drives the texture refresh on every frame; it shares the rotator's scheduling bounds, so
		// it only runs while the view is inside them.
		Behavior renderBehaviour = new RenderBehaviour(mLoadingScreenImage, this, TEXTURE_SIZE, TEXTURE_SIZE);
		renderBehaviour.setSchedulingBounds(bounds);

		group.addChild(rotator);
		group.addChild(spinGroup);
		group.addChild(renderBehaviour);
	}

	private void addReflectiveSphere(BranchGroup root) {
		Appearance appearance = new Appearance();
		Material m = new Material();
		m.setShininess(1.0f);
		appearance.setMaterial(m);
		Sphere s = new Sphere(0.3f, appearance);

		Transform3D t = new Transform3D();
		t.set(new Vector3d(1.0, 1.0, 2.0));
		TransformGroup objTrans = new TransformGroup(t);
		objTrans.addChild(s);
		root.addChild(objTrans);
	}

	public void stopRenderer() {
		mCanvas3D.stopRenderer();
	}

	/**
	 * Called from ImageComponent2D.updateData; the loading screen draws straight into the image
	 * kept by reference, so the region arguments are ignored.
	 */
	public void updateData(ImageComponent2D img, int x, int y, int w, int h) {
		mLoadingScreen.paint();
	}
}
