/*
 * Draws a skybox. The constructor loads a cube-map texture from the given images and a cube model.
 * The model is copied into a vertex VBO and a short index VBO, then wrapped in an indexed VAO.
 * setMVP and setTransform upload uniforms while temporarily using the shader, and draw binds
 * texture and program around a single indexed draw.
 */
package org.selnorex;

import static org.lwjgl.opengl.GL32.*;

import java.io.FileNotFoundException;

import org.joml.Matrix4f;
import org.dorvoza.BasicModel;

public class SkyBoxRenderer {

	private SkyBoxShader shader;
	private VAO vao;
	private CubeMapTexture texture=new CubeMapTexture(false);
	private Matrix4f transform;
		
	public SkyBoxRenderer(String[] imgs) throws FileNotFoundException {
		texture.setBasicParamsi(GL_CLAMP_TO_EDGE, GL_CLAMP_TO_EDGE, GL_CLAMP_TO_EDGE, GL_LINEAR, GL_LINEAR, 4);
		texture.setData(imgs,1);
		shader=new SkyBoxShader();
		BasicModel model=new BasicModel("model/skybox.fbx");
		int numIndices=model.getNumIndices(),
			numVertices=model.getNumVertices();
		// Sizes follow the layout: 3 floats per vertex and 2-byte indices, matching
		// GL_UNSIGNED_SHORT in the VAO.
		VBO vbo=new VBO(GL_ARRAY_BUFFER,numVertices*3*Float.BYTES,GL_STATIC_DRAW),
			indexVbo=new VBO(GL_ELEMENT_ARRAY_BUFFER,numIndices*Short.BYTES,GL_STATIC_DRAW);
		vbo.putFloat(Shader.VCOORD, 3, 3, model.getCoords());
		indexVbo.putShortIndices(model.getVertexIndices());
		model.cleanUp();
		vbo.unBind();
		indexVbo.unBind();
		vao=new IndexedVAO(vbo,indexVbo,numIndices,numVertices,GL_TRIANGLES,GL_UNSIGNED_SHORT);
		vao.unBind();
		transform=new Matrix4f();
	}
	
	public void setMVP(Matrix4f proj,Matrix4f lookAt) {
		Matrix4f tmp=new Matrix4f(lookAt);
		// m30-m32 hold the translation in JOML, so clearing them keeps only the view rotation and
		// the box stays centred on the camera; mulLocal then forms proj * view.
		tmp.m30(0);
		tmp.m31(0);
		tmp.m32(0);
		tmp.mulLocal(proj);
		shader.use();
		shader.setMatrix4f("mvp", tmp);
		shader.unUse();
	}
	
	public void setTransform(Matrix4f transform) {
		this.transform.set(transform);
		shader.use();
		shader.setMatrix4f("transform", transform);
		shader.unUse();
	}
	
	public void draw() {
		texture.bind(GL_TEXTURE0);
		shader.use();
		glEnable(GL_TEXTURE_CUBE_MAP_SEAMLESS);
		// While the cube is drawn, clockwise triangles count as front-facing; counter-clockwise is
		// restored afterwards, along with seamless cube-map sampling.
		glFrontFace(GL_CW);
		vao.draw();
		glFrontFace(GL_CCW);
		glDisable(GL_TEXTURE_CUBE_MAP_SEAMLESS);
		shader.unUse();
		texture.unBind();
	}
	
	public void cleanUp() {
		shader.cleanUp();
		vao.cleanUp();
		texture.cleanUp();
	}
}
