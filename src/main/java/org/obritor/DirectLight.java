/*
 * Holds a directional light's direction, color and intensity, and reports every change to one
 * listener. Registering a listener calls it once at once with the current values.
 */
package org.obritor;

import org.joml.Vector3f;

public class DirectLight {

    private Vector3f direction;
    private Vector3f color;
    private float intensity;
    private ChangeListener listener;
    
    public DirectLight() {
        // The default direction (1,1,0) normalizes to about (0.707, 0.707, 0).
        direction = new Vector3f(1, 1, 0);
        direction.normalize();
        color = new Vector3f(1, 1, 1);
        intensity = 1.0f;
    }
    
    public void setIntensity(float intensity) {
        this.intensity = intensity;
        callListener();
    }
    
    public void setDirection(Vector3f dir) {
        direction.set(dir);
        direction.normalize();
        callListener();
    }
    
    /**
     * Stores dir unchanged, so the caller must pass a unit vector.
     */
    public void setNormalizedDirection(Vector3f dir) {
        direction.set(dir);
        callListener();
    }
    
    public void setColor(Vector3f color) {
        this.color.set(color);
        callListener();
    }
    
    /**
     * Returns the live vector; changing it directly does not notify the listener.
     */
    public Vector3f getDirection() {
        return direction;
    }
    
    public Vector3f getColor() {
        return color;
    }
    
    public float getIntensity() {
        return intensity;
    }
    
    private void callListener() {
        if(listener != null) listener.onChange(this);
    }
    
    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
        listener.onChange(this);
    }
    
    public static interface ChangeListener {
        public void onChange(DirectLight light);
    }
    
}
