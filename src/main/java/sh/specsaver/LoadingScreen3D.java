package sh.specsaver;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;

import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Displays the loading screen as a texture on a rotating Java 3D cube.
 */

public class LoadingScreen3D
{
  /**
   * @param c is the widget to which the loading screen will be applied
   */
  public LoadingScreen3D(LoadingScreen2 ls, Component c)
  {
    this(ls, c, SimpleUniverse.getPreferredConfiguration());
  }

  /**
   * @param c is the widget to which the loading screen will be applied
   * @param gc is the GraphicsConfiguration for the canvas
   */
  public LoadingScreen3D(LoadingScreen2 ls, Component c,
                         GraphicsConfiguration gc)
  {
    mLoadingScreen = ls;
    mCanvas3D = new Canvas3D(gc);
    // The widget must be a Container, since the canvas is added into it; any other component type
    // fails this cast.
    Container container = (Container)c;
    container.setLayout(new BorderLayout());
    container.add("Center", mCanvas3D);
    // Layout is forced here so the canvas has a size before the universe is built on it.
    container.doLayout();
    System.out.println("Canvas3D size = " + mCanvas3D.getSize());
    BranchGroup scene = createSceneGraph();
    scene.compile();
    mUniverse = new SimpleUniverse(mCanvas3D);
    mUniverse.addBranchGraph(scene);
    Transform3D t = new Transform3D();
    // The viewer sits 5 units back along z, looking at the cubes centred on the origin.
    t.set(new Vector3d(0.0, 0.0, 5.0));
    mUniverse.getViewingPlatform().getViewPlatformTransform().setTransform(t);
    mCanvas3D.repaint();
  }

  /**
   * We make two sub branch groups, each containing its own box that's
   * the child of a TransformGroup that rotates it.  Only the outer cube's
   * branch group is attached to the top-level scene.
   */
  public BranchGroup createSceneGraph()
  {

    BranchGroup objRoot = new BranchGroup();

    // The texture image is kept in a field so paint can later replace its contents with a new
    // frame.
    mLoaderImage = new ImageComponent2D(ImageComponent2D.FORMAT_RGB,
                                        mLoadingScreen.paint(), true, false);
    // Image writes are allowed so the image contents can still be changed after the scene is
    // compiled and live.
    mLoaderImage.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);

    Appearance tgBoxApp = new Appearance();
    // Both boxes share this appearance, so updating the one texture image changes every face of
    // both cubes.
    Texture2D t2d
      = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, 512, 512);
    t2d.setImage(0, mLoaderImage);
    tgBoxApp.setTexture(t2d);

    TransparencyAttributes ta = new TransparencyAttributes();
    ta.setTransparencyMode(TransparencyAttributes.BLENDED);
    ta.setTransparency(0.0f);
    tgBoxApp.setTransparencyAttributes(ta);

    // An identity transform rotates about the y axis.
    Transform3D yAxis = new Transform3D();
    // Interpolators only run while the view is inside their scheduling bounds; a radius of 100
    // covers the whole scene.
    BoundingSphere bounds = new BoundingSphere
      (new Point3d(0.0, 0.0, 0.0), 100.0);

    // inner cube branch group
    BranchGroup bgInnerCube = new BranchGroup();
    // The transform must be writable at run time, or the interpolator could not turn it.
    TransformGroup tgInnerCube = new TransformGroup();
    tgInnerCube.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    Box innerBox = new Box(0.3f, 0.3f, 0.3f,
                           Box.GENERATE_TEXTURE_COORDS,
                           tgBoxApp);
    tgInnerCube.addChild(innerBox);

    // Loops forever with a 10000 ms increasing ramp.
    Alpha revAlpha = new Alpha(-1, Alpha.INCREASING_ENABLE, 0, 0, 10000, 0, 0, 0, 0, 0);
    RotationInterpolator rot = new RotationInterpolator(revAlpha,
                                                        tgInnerCube, yAxis,
                                                        0.0f, (float) Math.PI*2.0f);
    rot.setSchedulingBounds(bounds);
    bgInnerCube.addChild(rot);

    // This inner cube group is never attached to objRoot, so only the outer cube is rendered.
    bgInnerCube.addChild(tgInnerCube);

    // outer cube branch group, attached to the scene
    BranchGroup bgCube = new BranchGroup();
    objRoot.addChild(bgCube);

    TransformGroup tgCubeApp = new TransformGroup();
    tgCubeApp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    Box textureCube = new Box(0.95f, 0.95f, 0.95f,
                              Box.GENERATE_TEXTURE_COORDS,
                              tgBoxApp);
    tgCubeApp.addChild(textureCube);


    // The outer cube loops forever, taking 80000 ms (80 s) for each full turn.
    revAlpha = new Alpha(-1, Alpha.INCREASING_ENABLE, 0, 0, 80000, 0, 0, 0, 0, 0);
    rot = new RotationInterpolator(revAlpha, tgCubeApp, yAxis, 0.0f,
                                   (float) Math.PI*2.0f);
    rot.setSchedulingBounds(bounds);
    bgCube.addChild(rot);

    bgCube.addChild(tgCubeApp);
    return objRoot;
  }

  public void paint(Graphics g)
  {
    try
    {
      // Any failure while updating the texture is logged and swallowed, so one bad frame never
      // ends painting.
      mLoaderImage.set(mLoadingScreen.paint());
    }
    catch(Throwable exc)
    {
      System.out.println("Exception: " + exc);
      exc.printStackTrace();
    }
  }

  public SimpleUniverse mUniverse;
  public Canvas3D mCanvas3D;

  private LoadingScreen2 mLoadingScreen;
  private ImageComponent2D mLoaderImage;

}
