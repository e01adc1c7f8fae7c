/*
 * Opens a window sized to the primary monitor's video mode, makes its OpenGL context current, and
 * runs a render loop that drives a LowPolyWorld. The constructor creates the window and registers
 * the callbacks. It then stores itself in a static field so the static input callbacks can forward
 * events to the world. run() creates GL capabilities and the world, then repeats draw, buffer swap
 * and event polling until the window is flagged to close. Finally it destroys the window and shuts
 * GLFW down.
 */
package org.main;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.obritor.LowPolyWorld;

/**
 * A GLFWContext class using GLFW and OpenGL
 * 
 */
public class GLFWContext {

    /**
     * The last context constructed; the static key, cursor and mouse callbacks reach the world
     * through it.
     */
    private static GLFWContext instance;
    private long window;
    private String windowName;
    private int windowWidth;
    private int windowHeight;
    private LowPolyWorld world;
    
    public GLFWContext(String windowName) {
        // Every error GLFW reports is raised as an IllegalStateException.
        GLFW.glfwSetErrorCallback((code, des)->{
            throw new IllegalStateException("GLFW error!");
        });
        
        if(!GLFW.glfwInit()) throw new IllegalStateException("GLFW init error!");
      
        GLFWVidMode vidmode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        
        GLFW.glfwDefaultWindowHints();
        // Matches the window's color depth and refresh rate to the monitor's current mode.
        GLFW.glfwWindowHint(GLFW.GLFW_RED_BITS, vidmode.redBits());
        GLFW.glfwWindowHint(GLFW.GLFW_BLUE_BITS, vidmode.blueBits());
        GLFW.glfwWindowHint(GLFW.GLFW_GREEN_BITS, vidmode.greenBits());
        GLFW.glfwWindowHint(GLFW.GLFW_REFRESH_RATE, vidmode.refreshRate());
        GLFW.glfwWindowHint(GLFW.GLFW_SAMPLES, 4);
        
        windowWidth = vidmode.width();
        windowHeight = vidmode.height();
        
        this.windowName = windowName;
        
        // The window is not fullscreen (no monitor) and shares no context, but it is as large as
        // the screen.
        window = GLFW.glfwCreateWindow(windowWidth, windowHeight, windowName, 0, 0);
        if(window == 0) {
            GLFW.glfwTerminate();
            throw new IllegalStateException("GLFW create window error !");
        }
        GLFW.glfwMakeContextCurrent(window);
        // Each buffer swap waits for one vertical refresh, which ties the frame rate to the
        // display.
        GLFW.glfwSwapInterval(1);
        GLFW.glfwSetKeyCallback(window, GLFWContext::keyCallback);
        GLFW.glfwSetFramebufferSizeCallback(window, (window, width, height)-> {
            GL11.glViewport(0, 0, width, height);
            world.onViewSizeChange(width, height);
        });
        // Hides the cursor and locks it to the window, so reported positions keep growing past the
        // window edges, as mouse look needs.
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        GLFW.glfwSetCursorPosCallback(window, GLFWContext::cursorPosCallback);
        GLFW.glfwSetMouseButtonCallback(window, GLFWContext::mouseButtonCallback);
        instance = this;
    }
    
    public void run() {
        init();
        
        while(!GLFW.glfwWindowShouldClose(window)) {
            draw();
            GLFW.glfwSwapBuffers(window);
            GLFW.glfwPollEvents();
        }
        
        dispose();
    }
    
    private static void keyCallback(long window, int key, int scancode, int action, int mod) {
        // Escape flags the window to close, and the key is still forwarded to the world.
        if(key == GLFW.GLFW_KEY_ESCAPE) GLFW.glfwSetWindowShouldClose(window, true);
        instance.world.onKeyChange(key, scancode, action, mod);
    }
    
    private static void mouseButtonCallback(long window, int but, int action, int mod) {
        instance.world.onMouseChange(but, action, mod);
    }
    
    private static void cursorPosCallback(long window, double x, double y) {
        instance.world.onCursorChange(x, y);
    }
    
    private void exit() {
        GLFW.glfwSetWindowShouldClose(window, true);
    }
    
    private void init() {
        // Must run on this thread with the context current and before any GL call; the constructor
        // made the context current.
        GL.createCapabilities();
        // The viewport is in framebuffer pixels, which can outnumber the window's screen
        // coordinates.
        int[] framebufferWidth = new int[1], framebufferHeight = new int[1];
        GLFW.glfwGetFramebufferSize(window, framebufferWidth, framebufferHeight);
        GL11.glViewport(0, 0, framebufferWidth[0], framebufferHeight[0]);
        GL11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // If the world fails to load, exit() sets the close flag, so the loop in run() never calls
        // draw() on a null world and goes straight to dispose().
        try {
            world = new LowPolyWorld();
            world.onViewSizeChange(framebufferWidth[0], framebufferHeight[0]);
        } catch (Exception e) {
            e.printStackTrace();
            exit();
        }
    }
    
    private void draw() {
        // Depth testing and back-face culling are on only around world.work(); LEQUAL also passes
        // fragments at exactly the stored depth.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glCullFace(GL11.GL_BACK);
        
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        world.work();
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        
    }
    
    private void dispose() {
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }
    
}
