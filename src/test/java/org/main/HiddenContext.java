package org.main;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * One hidden GLFW window per test run, whose GL context stays current on the test thread.
 */
public class HiddenContext {

    public static final int WIDTH = 320, HEIGHT = 180;
    private static long window;

    public static void open() {
        if(window != 0) return;
        if(!GLFW.glfwInit()) throw new IllegalStateException("GLFW init error!");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "test", 0, 0);
        if(window == 0) throw new IllegalStateException("GLFW create window error !");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }
}
