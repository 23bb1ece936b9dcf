/*
 * Builds the scene graph from Java3DTest and checks its shape: 30 transform groups under the root,
 * 29 of them holding a textured ColorCube as first child, and the one other holding a
 * RotationInterpolator placed at (0, 0, 1.2).
 */
package sh.java3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.j3d.utils.geometry.ColorCube;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class Java3DTestSceneTest
{
  @Test
  public void theSceneHoldsTheTexturedMazeWithTheColourCubeAtItsCentre()
  {
    BranchGroup root = new Java3DTest().createSceneGraph();
    assertEquals(30, root.numChildren());
    int walls = 0;
    for (int i = 0 ; i < root.numChildren() ; i++)
    {
      // Each root child must be a TransformGroup, or the cast throws and the test fails; only its
      // first child is inspected.
      TransformGroup cell = (TransformGroup) root.getChild(i);
      Node node = cell.getChild(0);
      if (node instanceof ColorCube)
      {
        // A wall counts only if its appearance has a texture with an image at level 0.
        assertNotNull(((ColorCube) node).getAppearance().getTexture().getImage(0));
        walls++;
      }
      else
      {
        assertTrue(node instanceof RotationInterpolator);
        Transform3D t = new Transform3D();
        cell.getTransform(t);
        Vector3d position = new Vector3d();
        // Reads the translation part of the cell's transform; epsilonEquals then allows 1e-6 per
        // coordinate.
        t.get(position);
        assertTrue(position.epsilonEquals(new Vector3d(0.0, 0.0, 1.2), 1e-6));
      }
    }
    // With 30 children, 29 walls leaves exactly one interpolator cell.
    assertEquals(29, walls);
  }
}
