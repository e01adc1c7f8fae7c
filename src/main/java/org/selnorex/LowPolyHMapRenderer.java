/*
 * Turns a height-map image into a textured triangle mesh and draws it. HeightMap yields
 * per-triangle coordinates, normals and texture coordinates, which are packed into one VBO under a
 * DefaultVAO, and a 2D texture and HeightMapShader are set up alongside. The light and MVP setters
 * write uniforms; draw binds the texture to unit 0 and draws the VAO.
 */
package org.selnorex;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL15.*;

import java.io.FileNotFoundException;
import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.dorvoza.HeightMap;

public class LowPolyHMapRenderer {
	private VAO vao;
	private HeightMap map;
	private Shader shader;
	private SingleTexture2D texture;
	
	public LowPolyHMapRenderer(String imgPath, String texPath, int dv, float sx, float sy, float hs) throws FileNotFoundException {
		map = new HeightMap(imgPath, dv, sx, sy, hs);
		FloatBuffer vCoords = map.getTriangles();
		FloatBuffer vNormals = map.getTriangleNormals();
		FloatBuffer vTCoords = map.getTriangleTCoords();
		
		// There are three floats per vertex, so 300 coordinate floats give 100 vertices. With
		// matching normals and 200 texture floats the buffer needs (300+300+200)*4 = 3200 bytes.
		int numVertices = vCoords.capacity() / 3;
		long bufferSize = (vCoords.capacity() + vNormals.capacity() + vTCoords.capacity()) * Float.BYTES;
		
		VBO vbo = new VBO(GL_ARRAY_BUFFER, bufferSize, GL_STATIC_DRAW);
		vbo.putFloat(Shader.VCOORD, 3, 3, vCoords)
		   .putFloat(Shader.VNORMAL, 3, 3, vNormals)
		   .putFloat(Shader.VTCOORD, 2, 2, vTCoords);
		vbo.unBind();
		
		vao = new DefaultVAO(vbo, numVertices, GL_TRIANGLES);
		vao.unBind();
		
		texture = new SingleTexture2D(true);
		texture.setBasicParamsi(GL_CLAMP_TO_EDGE, GL_CLAMP_TO_EDGE, GL_LINEAR, GL_LINEAR, 4);
		texture.setData(texPath, 0);
		
		shader = new HeightMapShader();
	}
	
	public void setLightParams(Vector3f dir, Vector3f color, float intensity) {
		shader.use();
		
			shader.setVector3f("lit.dir", dir.x, dir.y, dir.z);
			shader.setVector3f("lit.color", color.x, color.y, color.z);
			shader.setVector1f("lit.intensity", intensity);
		
		shader.unUse();
	}
	
	public void setMVP(Matrix4f mvp) {
		shader.use();
		
			shader.setMatrix4f("mvp", mvp);
		
		shader.unUse();
	}
	
	public void draw() {
		shader.use();
		
			texture.bind(GL_TEXTURE0);
				vao.draw();
			texture.unBind();
		
		shader.unUse();
	}
	
	public void cleanUp() {
		// The VAO's cleanUp also deletes the VBO built here.
		vao.cleanUp();
		map.cleanUp();
		shader.cleanUp();
		texture.cleanUp();
	}
}
