/*
 * Common interface for vertex arrays: binding, attribute enabling, VBO attachment, drawing and
 * release.
 */
package org.selnorex;

public interface VAO {

	void enable(int[] locations);
	
	void disable(int[] locations);
	
	void disableAll();
	
	void enableAll();
	
	void cleanUp();
	
	void bind();
	
	void unBind();
	
	void clearVBOs();
	
	void draw();
	
	VAO addVBO(VBO vbo);
	
	int getNumVertices();
}
