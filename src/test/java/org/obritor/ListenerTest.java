/*
 * Checks that DirectLight and VirtualCamera call their change listener once as soon as it is set
 * and again after each call that changes them. The camera only calls it when a matrix is computed
 * or multiplied. Each listener records a copy, so earlier entries keep their values when the
 * object changes later.
 */
package org.obritor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ListenerTest {

    @Test
    void lightTellsItsListenerAtOnceAndAfterEachChange() {
        DirectLight light = new DirectLight();
        List<Vector3f> seen = new ArrayList<>();
        light.setChangeListener((lit) -> seen.add(new Vector3f(lit.getDirection())));
        // Setting the listener fires it straight away, which gives entry 0.
        assertEquals(1, seen.size());
        light.setDirection(new Vector3f(0, 3, 4));
        // (0, 3, 4) has length 5, so setDirection stores (0, 0.6, 0.8).
        assertTrue(new Vector3f(0, 0.6f, 0.8f).equals(seen.get(1), 1e-6f), "normalised");
        light.setNormalizedDirection(new Vector3f(0, 2, 0));
        assertEquals(new Vector3f(0, 2, 0), seen.get(2), "stored as given");
        light.setColor(new Vector3f(1, 0, 0));
        light.setIntensity(0.5f);
        // The initial call plus four setters gives five calls: direction twice, then colour, then
        // intensity.
        assertEquals(5, seen.size());
    }

    @Test
    void cameraTellsItsListenerAfterMatrixChangesOnly() {
        VirtualCamera camera = new VirtualCamera();
        List<Matrix4f> seen = new ArrayList<>();
        camera.setChangeListener((cam) -> seen.add(new Matrix4f(cam.getLookAt())));
        assertEquals(1, seen.size());
        camera.setPosition(new Vector3f(0, 0, 10));
        camera.setEyeAngle(90);
        // setPosition and setEyeAngle leave the listener silent until computeLookAt runs.
        assertEquals(1, seen.size(), "plain setters only store");
        camera.computeLookAt();
        assertEquals(new Vector3f(0, 0, 10), seen.get(1).origin(new Vector3f()));
        camera.computePerspective();
        // m11 is 1 / tan(fov / 2), and tan 45 degrees is 1.
        assertEquals(1, camera.getPerspective().m11(), 1e-6, "90 degrees");
        camera.mulLeftLookAt(new Matrix4f().translate(0, 0, 1));
        // Entry 2 came from computePerspective. Left-multiplying by a +1 z translation moves the
        // point that maps to the origin from z = 10 to z = 9.
        assertEquals(new Vector3f(0, 0, 9), seen.get(3).origin(new Vector3f()));
        assertEquals(4, seen.size());
    }
}
