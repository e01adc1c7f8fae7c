/*
 * Turns key and cursor input into changes to a camera's view matrix. Only one movement state is
 * active at a time: a press replaces it, and a release clears it only if the same key id set it.
 * work(), called each frame, moves the camera by the elapsed time, while rotate() turns it by
 * cursor travel.
 */
package org.obritor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class FPSController {

    private State move;
    private VirtualCamera camera;
    /**
     * Movement speed in world units per second.
     */
    private float mSpeed = 10.0f;
    /**
     * -1 means no key owns the current movement.
     */
    private int id;
    private float cursorX;
    private float cursorY;
    /**
     * False until the first cursor event has recorded a position to measure travel from.
     */
    private boolean cursorSet;
    
    public FPSController(VirtualCamera camera) {
        this.camera = camera;
        id = -1;
    }
    
    /**
     * Example: pressing A (id 0) and then D (id 1) lets D take over; releasing A then does
     * nothing, and releasing D stops movement.
     */
    public void moveX(int right, int id) {
        if(right != 0) {
            this.id = id;
            move = new MoveX(right);
        }
        else {
            if(this.id == id) move = null;
        }
    }
    
    public void moveZ(int forward, int id) {
        if(forward != 0) {
            this.id = id;
            move = new MoveZ(forward);
        }
        else {
            if(this.id == id) move = null;
        }
    }
    
    public void rotate(float x, float y) {
        // The first event only records the cursor, since GLFW reports where it stood in the window.
        if(!cursorSet) {
            cursorSet = true;
            cursorX = x;
            cursorY = y;
            return;
        }
        // Cursor travel is scaled down by 100, so a 50-pixel move gives 0.5.
        float dx = (x - cursorX) / 100.0f;
        float dy = (y - cursorY) / 100.0f;
        
        Vector3f at = new Vector3f(dx, dy, -1.0f);
        Matrix4f lookAt = camera.getLookAt();
        Matrix4f newLookAt = new Matrix4f();
        // Looks from the origin toward a direction tilted off -Z by the travel; the up vector is
        // the view's second column, the world Y axis in camera coordinates.
        newLookAt.lookAt(new Vector3f(0), at, new Vector3f(lookAt.m10(), lookAt.m11(), lookAt.m12()));
        // Applied after the current view, so the turn happens in camera space.
        camera.mulLeftLookAt(newLookAt);
        
        cursorX = x;
        cursorY = y;
    }
    
    public void work() {
        if(move != null) move.work();
    }
    
    private static interface State {
        public void work();
    }
    
    private class MoveX implements State {

        private long start;
        private int right;
        
        public MoveX(int right) {
            this.right = right;
            start = System.currentTimeMillis();
        }
        
        @Override
        public void work() {
            long current = System.currentTimeMillis();
            // Example: right = 1 with 16 ms elapsed gives 10 * 16 / 1000 = 0.16 units.
            float dx = right * mSpeed * (current - start) / 1000;
            Matrix4f mat = new Matrix4f();
            mat.translate(-dx, 0, 0);
            camera.mulLeftLookAt(mat);
            // Resetting start makes each call move only by the time since the previous call.
            start = current;
        }
    }
    
    private class MoveZ implements State {
        private int forward;
        private long start;
        
        public MoveZ(int forward) {
            this.forward = forward;
            start = System.currentTimeMillis();
        }
        
        @Override
        public void work() {
            long current = System.currentTimeMillis();
            float dz = forward * mSpeed * (current - start) / 1000;
            Matrix4f mat = new Matrix4f();
            mat.translate(0, 0, dz);
            camera.mulLeftLookAt(mat);
            start = current;
        }
    }
    
}
