/*
 * Uploads a BasicModel into an indexed mesh and draws it with LowPolyShader. Coordinates, normals,
 * diffuse and ambient colours share one array buffer. Vertex indices go to a separate element
 * buffer that IndexedVAO binds at draw time. The setters write the mvp, light and transform
 * uniforms between use() and unUse().
 */
package org.selnorex;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.dorvoza.BasicModel;

public class LowPolyRenderer {
	private VAO vao;
	private Shader shader;
	private Matrix4f transform;
	
	public LowPolyRenderer(BasicModel model) {
		FloatBuffer vCoord = model.getCoords();
		FloatBuffer vNormal = model.getNormals();
		FloatBuffer mDiffuse = model.getDiffuses();
		FloatBuffer mAmbient = model.getAmbients();
		
		long vDataSize = (vCoord.capacity() + vNormal.capacity() + mDiffuse.capacity() + mAmbient.capacity()) * Float.BYTES;
		
		int stride = 3;
		
		ShortBuffer vIndices = model.getVertexIndices();
		
		VBO vbo = new VBO(GL_ARRAY_BUFFER, vDataSize, GL_STATIC_DRAW);
		// The index buffer size is the index count times two bytes, e.g. 36 indices need 72 bytes;
		// GL_UNSIGNED_SHORT below limits indices to 65535.
		VBO indexVbo = new VBO(GL_ELEMENT_ARRAY_BUFFER, vIndices.capacity() * Short.BYTES, GL_STATIC_DRAW);
		
		indexVbo.putShortIndices(vIndices);
		
		vbo.putFloat(Shader.VCOORD, 3, stride, vCoord)
		   .putFloat(Shader.VNORMAL, 3, stride, vNormal)
		   .putFloat(Shader.MDIFFUSE, 3, stride, mDiffuse)
		   .putFloat(Shader.MAMBIENT, 3, stride, mAmbient);
		
		// Runs after the model's data has been put into both VBOs.
		model.cleanUp();
		
		vbo.unBind();
		indexVbo.unBind();
		
		vao = new IndexedVAO(vbo, indexVbo, model.getNumIndices(), model.getNumVertices(), GL_TRIANGLES, GL_UNSIGNED_SHORT);
		vao.unBind();
		
		shader = new LowPolyShader();
		transform = new Matrix4f();
	}
	
	public void draw() {
		shader.use();
		
			vao.draw();
		
		shader.unUse();
	}
	
	public void setMVP(Matrix4f mvp) {
		shader.use();
		
			shader.setMatrix4f("mvp", mvp);
		
		shader.unUse();
	}
	
	public void setLightParams(Vector3f dir, Vector3f color, float intensity) {
		shader.use();
		
			shader.setVector3f("lit.dir", dir.x, dir.y, dir.z);
			shader.setVector3f("lit.color", color.x, color.y, color.z);
			shader.setVector1f("lit.intensity", intensity);
		
		shader.unUse();
	}
	
	/**
	 * Keeps the matrix and also writes it to the shader's transform uniform.
	 */
	public void setTransform(Matrix4f mat) {		
		transform = mat;
		
		shader.use();
		
			shader.setMatrix4f("transform", mat);
		
		shader.unUse();
	}
	
	public void cleanUp() {
		vao.cleanUp();
		shader.cleanUp();
	}
}
