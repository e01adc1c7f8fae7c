/*
 * Skybox program with attribute iCoord bound to VCOORD.
 */
package org.selnorex;

public class SkyBoxShader extends Shader{

	public SkyBoxShader() {
		super("shader/skybox.vert", "shader/skybox.frag");
		bindLocation("iCoord", VCOORD);
	}
	
}
