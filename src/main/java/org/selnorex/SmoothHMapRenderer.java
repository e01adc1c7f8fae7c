/*
 * Renders a height-map terrain. HeightMap supplies positions, normals, texture coordinates and int
 * indices. The three float arrays go into one VBO under the VCOORD, VNORMAL and VTCOORD
 * attributes, and the indices go into an element buffer. Drawing uses triangle strips, and each
 * strip ends at a restart index. Lighting and MVP uniforms are set by briefly using the shader.
 */
package org.selnorex;

import static org.lwjgl.opengl.GL31.*;

import java.io.FileNotFoundException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.dorvoza.HeightMap;

public class SmoothHMapRenderer{

	private VAO vao;
	private Shader shader;
	private HeightMap map;
	private SingleTexture2D texture;
	private int restartIndex;
	
	public SmoothHMapRenderer(String imgPath,String texPath,int dv,float sx,float sy,float hs) throws FileNotFoundException{
		map=new HeightMap(imgPath, dv, sx, sy, hs);
		FloatBuffer vCoords=map.getVCoords(),
					vNormals=map.getVNormals(),
					vTCoords=map.getVTCoords();
		IntBuffer vIndices=map.getIntVIndices();
		// Total bytes are the sum of all float counts times 4.
		long buffSize=(vCoords.capacity()+vNormals.capacity()+vTCoords.capacity())*Float.BYTES;
		VBO vbo=new VBO(GL_ARRAY_BUFFER,buffSize,GL_STATIC_DRAW),
			indexedVBO=new VBO(GL_ELEMENT_ARRAY_BUFFER,vIndices.capacity()*Integer.BYTES,GL_STATIC_DRAW);
		vbo.putFloat(Shader.VCOORD, 3,3, vCoords)
		   .putFloat(Shader.VNORMAL, 3, 3, vNormals)
		   .putFloat(Shader.VTCOORD, 2, 2, vTCoords);
		indexedVBO.putIntIndices(vIndices);
		// Index width*height marks the end of a strip; draw installs it as the primitive restart
		// index.
		restartIndex=map.getWidth()*map.getHeight();
		map.cleanUp();
		vbo.unBind();
		indexedVBO.unBind();
		// The vertex count is the number of position floats divided by 3 components.
		vao=new IndexedVAO(vbo, indexedVBO,vIndices.capacity(),vCoords.capacity()/3,GL_TRIANGLE_STRIP,GL_UNSIGNED_INT);
		vao.unBind();
		texture=new SingleTexture2D(true);
		texture.setBasicParamsi(GL_CLAMP_TO_EDGE, GL_CLAMP_TO_EDGE,GL_LINEAR, GL_LINEAR,4);
		// On this mutable texture, 0 uploads level 0 only, without generating mipmaps, which suits
		// the linear minification filter.
		texture.setData(texPath,0);
		shader=new HeightMapShader();
	}
	
	public void draw() {
		shader.use();
		texture.bind(GL_TEXTURE0);
		// Primitive restart is enabled only for this draw, so other renderers' index streams are
		// not split.
		glEnable(GL_PRIMITIVE_RESTART);
		glPrimitiveRestartIndex(restartIndex);
		vao.draw();
		glDisable(GL_PRIMITIVE_RESTART);
		texture.unBind();
		shader.unUse();
	}
	
	public void setLightParams(Vector3f dir,Vector3f color,float intensity) {
		shader.use();
		shader.setVector3f("lit.dir", dir.x, dir.y, dir.z);
		shader.setVector3f("lit.color", color.x, color.y, color.z);
		shader.setVector1f("lit.intensity", intensity);
		shader.unUse();
	}
	
	public void setMVP(Matrix4f mvp) {
		shader.use();
		shader.setMatrix4f("mvp",mvp);
		shader.unUse();
	}
	
	public void cleanUp() {
		vao.cleanUp();
		shader.cleanUp();
		map.cleanUp();
		texture.cleanUp();
	}
}
