/*
 * Bilinearly interpolates y inside a grid cell from its four corners, weighted by distance along x
 * and z.
 */
package org.dorvoza;

import org.joml.Vector3f;

public class MyMath {
    public static float biLinearInterpY(Vector3f tl, Vector3f tr, Vector3f bl, Vector3f br, float x, float z){
        return (bl.y * (tr.x - x) * (tr.z - z) + br.y * (x - tl.x) * (tr.z - z) + tl.y * (tr.x - x) * (z - bl.z) + tr.y * (x - tl.x) * (z - bl.z)) / ((tr.x - tl.x) * (tr.z - br.z));
    }
}
