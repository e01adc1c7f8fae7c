/*
 * Height-map shader pair whose coordinate, normal and texture-coordinate inputs get fixed
 * locations.
 */
package org.selnorex;

public class HeightMapShader extends Shader {
	public HeightMapShader() {
		super("shader/hmap.vert", "shader/hmap.frag");
		bindLocations(new String[] {"iCoord", "iNormal", "iTCoord"}, new int[] {VCOORD, VNORMAL, VTCOORD});
	}
}
