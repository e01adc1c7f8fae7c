/*
 * Builds HeightMap objects from small binary PGM images written into a temporary directory. It
 * checks grid positions, texture coordinates, sampling with a divisor, triangle-strip indices with
 * a restart value, interpolated heights and vertex normals. In every map here the heights come out
 * equal to the grey values. The grid spacing is the constructor's extent divided by the number of
 * pixel gaps: 20 / 2 = 10 across and 40 / 2 = 20 deep.
 */
package org.dorvoza;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeightMapTest {

    @TempDir
    Path dir;

    /** A binary PGM grey-scale image whose pixel (x, z) is step * (z * width + x). */
    private String image(int width, int height, int step) throws Exception {
        // The P5 header is followed by one byte per pixel, and write(int) keeps only the low 8
        // bits, so step * (width * height - 1) must stay within 255; the largest value used here
        // is 3x3 at step 30, which gives 240.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("P5 " + width + " " + height + " 255\n").getBytes("ASCII"));
        for(int i = 0; i < width * height; ++i) out.write(i * step);
        Path path = dir.resolve("map.pgm");
        Files.write(path, out.toByteArray());
        return path.toString();
    }

    @Test
    void gridPointsAndHeightsFollowTheImage() throws Exception {
        HeightMap map = new HeightMap(image(3, 3, 30), 0, 20, 40, 255);
        FloatBuffer coords = map.getVCoords();
        FloatBuffer tCoords = map.getVTCoords();
        for(int z = 0; z < 3; ++z)
            for(int x = 0; x < 3; ++x) {
                int i = z * 3 + x;
                // Vertex i at grid (x, z) sits at (10x, grey value, 20z); the centre vertex, i =
                // 4, is at (10, 120, 20).
                assertEquals(new Vector3f(x * 10, i * 30, z * 20), new Vector3f(coords.get(i * 3), coords.get(i * 3 + 1), coords.get(i * 3 + 2)));
                // Texture coordinates run from 0 to 1 across the grid, so three columns give 0,
                // 0.5 and 1.
                assertEquals(x / 2f, tCoords.get(i * 2));
                assertEquals(z / 2f, tCoords.get(i * 2 + 1));
            }
    }

    @Test
    void divisorSamplesTheFirstAndLastPixelsAndRefusesTooLargeAnExponent() throws Exception {
        // Divisor exponent 1 halves the 4-pixel side to 2 samples, which are taken from the first
        // and last pixels.
        HeightMap map = new HeightMap(image(4, 4, 10), 1, 1, 1, 255);
        assertEquals(2, map.getWidth());
        FloatBuffer coords = map.getVCoords();
        float[] heights = {coords.get(1), coords.get(4), coords.get(7), coords.get(10)};
        // Vertex 0 is pixel (0,0) = 0, vertex 1 is pixel (3,0) = 30, vertex 2 is pixel (0,3) = 120
        // and vertex 3 is pixel (3,3) = 150.
        assertArrayEquals(new float[] {0, 30, 120, 150}, heights);
        // With this 4-pixel image, an exponent of 3 is refused with an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> map.setDivisor(3));
    }

    @Test
    void stripIndicesEndEachRowPairWithTheRestartIndex() throws Exception {
        HeightMap map = new HeightMap(image(3, 3, 30), 0, 20, 40, 255);
        // Each pair of rows alternates a row-z vertex with the row-below vertex column by column,
        // 0,3 1,4 2,5, and then ends with 9, the vertex count, as the restart index.
        int[] expected = {0, 3, 1, 4, 2, 5, 9, 3, 6, 4, 7, 5, 8, 9};
        IntBuffer ints = map.getIntVIndices();
        ShortBuffer shorts = map.getShortVIndices();
        assertEquals(expected.length, ints.remaining());
        assertEquals(expected.length, shorts.remaining());
        for(int i = 0; i < expected.length; ++i) {
            assertEquals(expected[i], ints.get(i));
            assertEquals(expected[i], shorts.get(i));
        }
    }

    @Test
    void heightInterpolatesInsideTheRightCell() throws Exception {
        // Heights are 3x + 4.5z, a plane, so interpolation gives it back exactly.
        HeightMap map = new HeightMap(image(3, 3, 30), 0, 20, 40, 255);
        // On the plane 3x + 4.5z, (2.5, 5) gives 7.5 + 22.5 = 30, (15, 30) gives 45 + 135 = 180,
        // and the far corner (20, 40) gives 60 + 180 = 240.
        assertEquals(30, map.getHeight(2.5f, 5), 1e-3);
        assertEquals(180, map.getHeight(15, 30), 1e-3);
        assertEquals(240, map.getHeight(20, 40), 1e-3);
    }

    @Test
    void vertexNormalsTiltAwayFromTheRise() throws Exception {
        HeightMap map = new HeightMap(image(3, 3, 30), 0, 20, 40, 255);
        FloatBuffer normals = map.getVNormals();
        // The centre vertex has all four neighbours; the plane 3x + 4.5z has normal (-3, 1, -4.5).
        Vector3f expected = new Vector3f(-3, 1, -4.5f).normalize();
        // The centre vertex is index 4, so its normal sits at floats 12 to 14.
        assertTrue(expected.equals(new Vector3f(normals.get(12), normals.get(13), normals.get(14)), 1e-5f));
    }
}
