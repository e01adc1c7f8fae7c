/*
 * Builds a window context titled OpenGL, runs it, and prints any exception thrown.
 */
package org.main;

public class Main {
   
    public static void main(String[] args) {
        try {
            GLFWContext context = new GLFWContext("OpenGL");
            context.run();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
    
}
