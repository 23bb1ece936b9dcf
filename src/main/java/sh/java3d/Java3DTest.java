/*
 * Builds a Java 3D maze from a 7x7 boolean map, with one textured cube per true cell and a colour
 * cube spinning at the centre cell, and shows it in a 256x256 frame. The constructor builds and
 * compiles the scene, then attaches it to a universe with the viewing platform placed at its start
 * point. main then rewrites the shared viewTransform every 50 ms and pushes it to the platform, so
 * the view glides toward the maze and back, turning while it is closest.
 */
package sh.java3d;

import com.sun.j3d.utils.applet.MainFrame;
import com.sun.j3d.utils.geometry.ColorCube;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.applet.Applet;
import java.awt.BorderLayout;

import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Simple Java3D test application that displays a maze of textured cubes
 * with a rotating colored cube in the middle, while the view moves back and forth.
 */
public class Java3DTest extends Applet {
	private Transform3D viewTransform = new Transform3D();
	private SimpleUniverse universe;

	// 1. Initialize (create Canvas3D and SimpleUniverse)
	// 2. Construct the scene graph and insert it into
	// 		the viewing platform of SimpleUniverse
	public Java3DTest() {		
		setLayout(new BorderLayout());
		Canvas3D canvas3D = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		add("Center", canvas3D);
		BranchGroup scene = createSceneGraph();
		scene.compile();

		universe = new SimpleUniverse(canvas3D);
		viewTransform.set(new Vector3d(0.0, 0.4, 3.0));
		universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewTransform);
		universe.addBranchGraph(scene);
	}

	public BranchGroup createSceneGraph() {
		// 2.1 Create a root branch group
		BranchGroup root = new BranchGroup();

		boolean[][] map =
			{
				{ true, false, true, true, true, true, true }, 
				{ true, false, false, true, true, false, true }, 
				{ true, true, false, false, false, false, true }, 
				{ true, false, true, true, false, true, true }, 
				{ true, false, false, false, false, false, true }, 
				{ true, false, true, false, true, false, true }, 
				{ true, true, true, false, true, true, true }
			};

		Appearance appearance = new Appearance();
		TextureLoader tex = new TextureLoader(Java3DTest.class.getResource("/images/apimage.jpg"), this);
		appearance.setTexture(tex.getTexture());

		for (int x = 0; x < 7; x++) {
			for (int y = 0; y < 7; y++) {
				// The map is indexed [y][x], so each inner array is one row laid out along z.
				if (map[y][x]) {
					//Position the cube
					Transform3D transform = new Transform3D();
					// Columns are shifted by 3 so the middle column sits at x=0: x=0 gives -1.2
					// and x=6 gives 1.2. ColorCube(0.2) has 0.4-wide faces, so cubes spaced 0.4
					// apart touch.
					transform.set(new Vector3d((x - 3) * 0.4, 0.0, y * 0.4));

					//translation group
					TransformGroup cubeTranslation = new TransformGroup(transform);
					root.addChild(cubeTranslation);

					if (x == 3 && y == 3) {
						//rotation group
						TransformGroup spinGroup = new TransformGroup();
						// The interpolator writes this transform after the scene is live and
						// compiled, which needs this capability.
						spinGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
						Shape3D cube = new ColorCube(0.2);
						spinGroup.addChild(cube);

						Transform3D yAxis = new Transform3D();
						// A loop count of -1 repeats forever, so the cube turns once every 5000
						// ms.
						Alpha rotationAlpha =
							new Alpha(-1, Alpha.INCREASING_ENABLE, 0, 0, 5000, 0, 0, 0, 0, 0);

						RotationInterpolator rotator = new RotationInterpolator(rotationAlpha, spinGroup, yAxis, 0.0f, (float) Math.PI * 2.0f);
						BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);
						// A behavior outside its scheduling bounds never runs.
						rotator.setSchedulingBounds(bounds);
						cubeTranslation.addChild(rotator);

						cubeTranslation.addChild(spinGroup);
					} else {
						Shape3D cube = new ColorCube(0.2);
						cube.setAppearance(appearance);
						cubeTranslation.addChild(cube);
					}
				}
			}
		}

		return root;
	}

	public static void main(String[] args) throws Exception {
		Java3DTest j3d = new Java3DTest();
		new MainFrame(j3d, 256, 256);
		
		while (true) {
			for (double z = 0.0; z < 6.0; z += 0.05) {
				// temp runs 4 → 1 → 4 as z goes 0 → 6. For z between 2 and 4, the view stays at
				// z=2 and turns instead, e.g. z=3 gives rotY(-1.5).
				double temp = 1.0 + Math.abs(3.0 - z);
				if(temp < 2.0) {
					j3d.viewTransform.rotY(-(2.0 - temp) * 1.5);
					// rotY resets the whole matrix, so the translation must be set after it.
					j3d.viewTransform.setTranslation(new Vector3d(0.0, 0.4, 2.0));
				} else {
					j3d.viewTransform.rotY(0);
					j3d.viewTransform.setTranslation(new Vector3d(0.0, 0.4, temp));
				}
				j3d.universe.getViewingPlatform().getViewPlatformTransform().setTransform(j3d.viewTransform);
				Thread.sleep(50);
			}
		}
	}
}
