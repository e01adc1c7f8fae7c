/*
 * Records the attribute layouts of one or more VBOs in a vertex array object and draws them as
 * non-indexed primitives. Each VBO's attributes are defined while the VAO is bound, so the VAO
 * keeps them. The VAO owns its VBOs and deletes them in cleanUp or clearVBOs.
 */
package org.selnorex;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import java.util.ArrayList;
import java.util.List;

public class DefaultVAO implements VAO {
	private int numVertices;
	private int vao;
	private int primitive;
	private List<Integer> attribIndices;
	private List<VBO> vbos;
	
	public DefaultVAO(VBO vbo, int numVertices, int primitive) {
		vao = glGenVertexArrays();
		
		glBindVertexArray(vao);
		
		// glIsVertexArray is false until the name has been bound once, hence the check after
		// binding.
		if (glIsVertexArray(vao) == false)
			throw new IllegalStateException("Not a vertex array object!");
		
		vbo.bind();
		vbo.defineVertexAttrib();
		vbo.unBind();
		
		// Unbinding keeps later buffer binds elsewhere from altering this VAO.
		glBindVertexArray(0);
		
		vbos = new ArrayList<VBO>();
		vbos.add(vbo);
		attribIndices = vbo.getAttribIndices();
		
		this.numVertices = numVertices;
		this.primitive = primitive;
	}
	
	/*
	 * You must call enable() on the VBO or VAO after a call to disable().
	 */
	@Override
	public void enable(int[] indices) {
		// Enable state belongs to the bound VAO, so bind() this VAO before enabling or disabling.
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
		// Draws numVertices vertices starting at index 0; after clearVBOs the count is 0 and
		// nothing is drawn.
		glDrawArrays(primitive, 0, numVertices);
		glBindVertexArray(0);
	}
	
	@Override
	public void clearVBOs() {
		for (VBO vbo : vbos)
			vbo.cleanUp();
		vbos.clear();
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
		attribIndices.addAll(vbo.getAttribIndices());
		
		return this;
	}
}
