/*
 * Keeps the camera parameters (position, target, up, field of view, aspect, clip planes) and the
 * view and projection matrices built from them. Parameter setters only store values.
 * computeLookAt() and computePerspective() rebuild a matrix from those values. setLookAt,
 * setPerspective and the two multiply methods edit the matrices directly. Every matrix change
 * notifies the single listener, which receives the live matrices.
 */
package org.obritor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A virtual camera class
 *
 */
public class VirtualCamera {

    private Vector3f position;
    private Vector3f at;
    private Vector3f up;
    private float zFar;
    private float zNear;
    private float eyeAngle;
    private float aspectRatio;
    private Matrix4f perspective;
    private Matrix4f lookAt;
    private ChangeListener changeListener;

    public VirtualCamera() {
        position = new Vector3f(0, 0, 5);
        at = new Vector3f(0, 0, -1);
        up = new Vector3f(0, 1, 0);
        zFar = 1000.0f;
        zNear = 0.025f;
        eyeAngle = 70.0f;
        aspectRatio = 1.0f;
        perspective = new Matrix4f();
        lookAt = new Matrix4f();
        
        // Built before any listener exists, so nothing is notified here.
        lookAt.lookAt(position, at, up);
        // The field of view is kept in degrees and converted: 70 degrees is about 1.222 radians.
        perspective.perspective((float) Math.toRadians(eyeAngle), aspectRatio, zNear, zFar);
    }
    
    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
        // The listener is called at once, so it must not be null and must be ready to read the
        // matrices.
        listener.onChange(this);
    }

    public Matrix4f getPerspective() {
        return perspective;
    }

    public Matrix4f getLookAt() {
        return lookAt;
    }

    /**
     * Affects the view only on the next computeLookAt(), which also discards any changes made
     * through mulLookAt or mulLeftLookAt.
     */
    public void setPosition(Vector3f pos) {
        if (pos == null) {
            throw new NullPointerException("pos must not null!");
        }
        position.set(pos);
    }

    public void setAt(Vector3f at) {
        if (at == null) {
            throw new NullPointerException("at must not null!");
        }
        this.at.set(at);
    }

    public void setUp(Vector3f up) {
        if (up == null) {
            throw new NullPointerException("up must not null!");
        }
        this.up.set(up);
    }

    public void setZNear(float zNear) {
        this.zNear = zNear;
    }

    public void setZFar(float zFar) {
        this.zFar = zFar;
    }

    public void setEyeAngle(float eyeAngle) {
        this.eyeAngle = eyeAngle;
    }

    /**
     * Takes effect on the next computePerspective().
     */
    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio <= 0.0f) {
            throw new IllegalStateException("aspectRatio must be > 0!");
        }
        this.aspectRatio = aspectRatio;
    }

    /**
     * Rebuilds the view from the arguments without storing them in position, at or up.
     */
    public void setLookAt(Vector3f pos, Vector3f at, Vector3f up) {
        if (pos == null || at == null || up == null) {
            throw new NullPointerException("pos, at, up must not null!");
        }
        lookAt.setLookAt(pos, at, up);
        if(changeListener != null) changeListener.onChange(this);
    }

    public void setLookAt(Matrix4f mat) {
        if (mat == null) {
            throw new NullPointerException("mat must not null!");
        }
        lookAt.set(mat);
        if(changeListener != null) changeListener.onChange(this);
    }

    public void setPerspective(float angle, float aspect, float zNear, float zFar) {
        if (angle <= 0 || aspect <= 0) {
            throw new IllegalStateException("angle, aspect must be > 0!");
        }
        perspective.setPerspective((float) Math.toRadians(angle), aspect, zNear, zFar);
        if(changeListener != null) changeListener.onChange(this);
    }
    
    public void mulLookAt(Matrix4f mat) {
        if (mat == null) {
            throw new NullPointerException("mat must not null!");
        }
        // Post-multiplies: mat acts before the view, in world coordinates.
        lookAt.mul(mat);
        if(changeListener != null) changeListener.onChange(this);
    }
    
    public void mulLeftLookAt(Matrix4f mat) {
        if(mat == null) {
            throw new NullPointerException("mat must not null!");
        }
        // Pre-multiplies: mat acts after the view, in camera coordinates, as FPSController needs.
        lookAt.mulLocal(mat);
        if(changeListener != null) changeListener.onChange(this);
    }
    
    public void computeLookAt() {
        lookAt.setLookAt(position, at, up);
        if(changeListener != null) changeListener.onChange(this);
    }
    
    public void computePerspective() {
        perspective.setPerspective((float) Math.toRadians(eyeAngle), aspectRatio, zNear, zFar);
        if(changeListener != null) changeListener.onChange(this);
    }
    
    /**
     * Notifies the listener without changing anything, for callers that edited a returned matrix
     * directly.
     */
    public void fireChange() {
        if(changeListener != null) changeListener.onChange(this);
    }
    
    public static interface ChangeListener {
        public void onChange(VirtualCamera camera);
    }
    
}
