/*
 * Draws through an element buffer. Vertex VBOs are recorded in the VAO as they are added, while
 * the index VBO is kept apart and bound by draw itself. numIndices and type must match that
 * buffer's contents, e.g. GL_UNSIGNED_SHORT for 16-bit indices. The VAO owns every VBO it holds,
 * including the index VBO, and deletes them in cleanUp.
 */
package org.selnorex;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import java.util.ArrayList;
import java.util.List;

public class IndexedVAO implements VAO {
	private int numIndices;
	private int numVertices;
	private int vao;
	private int primitive;
	private int type;
	private List<Integer> attribIndices;
	private List<VBO> vbos;
	private VBO indexedVBO;
	
	public IndexedVAO(VBO vbo, VBO indexVBO, int numIndices, int numVertices, int primitive, int type) {
		vao = glGenVertexArrays();
		
		glBindVertexArray(vao);
		
		if (glIsVertexArray(vao) == false)
			throw new IllegalStateException("Not a vertex array object!");
		
		vbo.bind();
		vbo.defineVertexAttrib();
		vbo.unBind();
		
		glBindVertexArray(0);
		
		vbos = new ArrayList<VBO>();
		vbos.add(vbo);
		attribIndices = vbo.getAttribIndices();
		
		this.numVertices = numVertices;
		
		this.indexedVBO = indexVBO;
		
		this.numIndices = numIndices;
		
		this.primitive = primitive;
		this.type = type;
	}
	
	/*
	 * You must call enable() or enableAll() on the VBO or VAO after a call to disable().
	 */
	@Override
	public void enable(int[] indices) {
		// Enable state is stored in the bound VAO, so call bind() first.
		for (int idx : indices) {
			glEnableVertexAttribArray(idx);
		}
	}
	
	@Override
	public void disable(int[] indices) {
		for (int idx : indices) {
			glDisableVertexAttribArray(idx);
		}
	}
	
	@Override
	public void disableAll() {
		for (int idx : attribIndices) {
			glDisableVertexAttribArray(idx);
		}
	}
	
	@Override
	public void enableAll() {
		for (int index : attribIndices)
			glEnableVertexAttribArray(index);
	}
	
	public int getNumIndices() {
		return numIndices;
	}
	
	@Override
	public int getNumVertices() {
		return numVertices;
	}
	
	@Override
	public void cleanUp() {
		for (VBO vbo : vbos) {
			vbo.cleanUp();
		}
		vbos.clear();
		indexedVBO.cleanUp();
		glDeleteVertexArrays(vao);
	}
	
	@Override
	public void bind() {
		glBindVertexArray(vao);
	}
	
	@Override
	public void unBind() {
		glBindVertexArray(0);
	}
	
	@Override
	public void draw() {		
		glBindVertexArray(vao);
		indexedVBO.bind();
		// The final argument is a byte offset into the bound element buffer, so drawing starts at
		// its first index.
		glDrawElements(primitive, numIndices, type, 0L);
		indexedVBO.unBind();
		glBindVertexArray(0);
	}
	
	@Override
	public void clearVBOs() {
		for (VBO vbo : vbos)
			vbo.cleanUp();
		vbos.clear();
		indexedVBO.cleanUp();
		// After this, draw needs a new index buffer from setIndexedVBO.
		indexedVBO = null;
		numVertices = 0;
	}
	
	@Override
	public VAO addVBO(VBO vbo) {
		glBindVertexArray(vao);
		vbo.bind();
		vbo.defineVertexAttrib();
		vbo.unBind();
		glBindVertexArray(0);
				
		vbos.add(vbo);
		// Appends to the index list taken from the first VBO, so enableAll and disableAll cover
		// the new attributes too.
		attribIndices.addAll(vbo.getAttribIndices());
		
		return this;
	}
	
	public void setIndexedVBO(VBO vbo) {
		indexedVBO = vbo;
	}
}
