/*
 * Basic shader pair with names paired to locations by position, so iKa gets MAMBIENT.
 */
package org.selnorex;

public class LowPolyShader extends Shader {
	public LowPolyShader() {
		super("shader/basic.vert", "shader/basic.frag");
		bindLocations(new String[] {"iCoord", "iNormal", "iKa", "iKd"}, new int[] {VCOORD, VNORMAL, MAMBIENT, MDIFFUSE});
	}
}
