/*
 * Assembles the scene: a skybox, a height-map terrain, a loaded model, a camera with an FPS
 * controller, and a directional light. Listeners push camera matrices and light values into the
 * renderers whenever those change. work() runs once per frame: it moves the camera and then draws
 * the terrain, the model and the skybox. The on* methods adapt window and input events.
 */
package org.obritor;

import java.io.FileNotFoundException;

import org.selnorex.LowPolyRenderer;
import org.selnorex.SkyBoxRenderer;
import org.selnorex.SmoothHMapRenderer;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.dorvoza.BasicModel;

public class LowPolyWorld {

    private SkyBoxRenderer skybox;
    private VirtualCamera camera;
    private FPSController fps;
    private SmoothHMapRenderer heightMap;
    private LowPolyRenderer lowPoly;
    private DirectLight light;
    
    public LowPolyWorld() throws FileNotFoundException {
        
        skybox = new SkyBoxRenderer(new String[] {
            "texture/skybox1/right.jpg",
            "texture/skybox1/left.jpg",
            "texture/skybox1/top.jpg",
            "texture/skybox1/bottom.jpg",
            "texture/skybox1/back.jpg",
            "texture/skybox1/front.jpg"
        });
        
        heightMap = new SmoothHMapRenderer("texture/hmap/hm1.tga",
            "texture/hmap/tex.png", 1, 500, 500, 300);
        
        BasicModel model = new BasicModel("model/nam.fbx");
        // Materials are loaded before the model is handed to its renderer.
        model.loadMaterials();
        lowPoly = new LowPolyRenderer(model);
        
        camera = new VirtualCamera();
        // Runs at once on registration and after every matrix change. The skybox gets view and
        // projection separately; the height map and the model get their product.
        camera.setChangeListener((cam)-> {
            Matrix4f mvp = new Matrix4f();
            // Projection times view, so the view transform applies first; no separate model matrix
            // is used.
            camera.getPerspective().mul(cam.getLookAt(), mvp);
            skybox.setMVP(cam.getPerspective(), cam.getLookAt());
            heightMap.setMVP(mvp);
            lowPoly.setMVP(mvp);
        });
        
        // These setters only store values; computeLookAt() builds the view and fires the listener.
        camera.setPosition(new Vector3f(100, 50, -1));
        camera.setAt(new Vector3f(50, 1, 50));
        camera.computeLookAt();
        
        fps = new FPSController(camera);
       
        light = new DirectLight();
        // No listener is set yet, so nothing fires. (2,1,0) normalizes to about (0.894, 0.447, 0),
        // and setChangeListener then pushes it to both renderers.
        light.setDirection(new Vector3f(2, 1, 0));
        light.setChangeListener((lit)->{
            heightMap.setLightParams(lit.getDirection(), lit.getColor(), lit.getIntensity());
            lowPoly.setLightParams(lit.getDirection(), lit.getColor(), lit.getIntensity());
        });
        
    }

    public void work() {
        fps.work();
        heightMap.draw();
        lowPoly.draw();
        // The skybox is drawn after the scene geometry.
        skybox.draw();
    }

    public void onViewSizeChange(int width, int height) {
        // Multiplying by 1.0f forces float division, so 1920x1080 gives about 1.778.
        camera.setAspectRatio(1.0f * width / height);
        camera.computePerspective();
    }

    public void onKeyChange(int key, int scancode, int action, int mod) {
        // Each key passes its own id (A 0, D 1, W 2, S 3) so that a release stops only the motion
        // that key started; repeat actions are ignored.
        if(key == GLFW.GLFW_KEY_A) {
            if(action == GLFW.GLFW_PRESS) fps.moveX(-1, 0);
            else if(action == GLFW.GLFW_RELEASE) fps.moveX(0, 0);
        }
        else if(key == GLFW.GLFW_KEY_D) {
            if(action == GLFW.GLFW_PRESS) fps.moveX(1, 1);
            else if(action == GLFW.GLFW_RELEASE) fps.moveX(0, 1);
        }
        else if(key == GLFW.GLFW_KEY_W) {
            if(action == GLFW.GLFW_PRESS) fps.moveZ(1, 2);
            else if(action == GLFW.GLFW_RELEASE) fps.moveZ(0, 2);
        }
        else if(key == GLFW.GLFW_KEY_S) {
            if(action == GLFW.GLFW_PRESS) fps.moveZ(-1, 3);
            else if(action == GLFW.GLFW_RELEASE) fps.moveZ(0, 3);
        }
    }

    public void onCursorChange(double x, double y) {
        // Y is negated because GLFW cursor y grows downward.
        fps.rotate((float)x, -(float)y);
    }

    public void onMouseChange(int button, int action, int mod) {
        
    }
    
}
