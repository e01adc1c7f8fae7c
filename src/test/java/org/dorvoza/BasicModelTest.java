/*
 * Loads models through BasicModel and checks what comes out. The checks cover the cube's vertex
 * and index counts, its unit outward normals and counter-clockwise winding, per-vertex material
 * colours, index offsets when a file has several meshes, normals generated for a mesh that has
 * none, and the error for a nonexistent path. Some models come from the bundled model directory.
 * Others come from OBJ and MTL text written into a JUnit temporary directory.
 */
package org.dorvoza;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicModelTest {

    /**
     * Reads a vertex's x, y, z from a buffer packed three floats per vertex, using absolute gets
     * so the buffer's position is untouched; vertex 2 reads floats 6, 7 and 8.
     */
    private static Vector3f at(FloatBuffer buffer, int vertex) {
        return new Vector3f(buffer.get(vertex * 3), buffer.get(vertex * 3 + 1), buffer.get(vertex * 3 + 2));
    }

    @Test
    void readsTheSkyboxCubeWoundOutward() throws Exception {
        BasicModel model = new BasicModel("model/skybox.fbx");
        // Twenty-four vertices for 36 indices is four vertices for each of six faces, so each face
        // keeps its own normal, with two triangles per face.
        assertEquals(24, model.getNumVertices());
        assertEquals(36, model.getNumIndices());
        FloatBuffer coords = model.getCoords();
        FloatBuffer normals = model.getNormals();
        ShortBuffer indices = model.getVertexIndices();
        assertEquals(36, indices.remaining());
        for(int i = 0; i < 36; i += 3) {
            // The sub calls write into fresh vectors, so a, b and c keep their values for the
            // later checks.
            Vector3f a = at(coords, indices.get(i)), b = at(coords, indices.get(i + 1)), c = at(coords, indices.get(i + 2));
            Vector3f normal = at(normals, indices.get(i));
            assertEquals(1, normal.length(), 1e-5);
            // A positive dot product with the vertex position means the normal points away from
            // the origin.
            assertTrue(normal.dot(a) > 0, "outward");
            // The cross product of the edges (b - a) and (c - a) points along the normal only when
            // the triangle runs counter-clockwise as seen from the side the normal faces.
            assertTrue(b.sub(a, new Vector3f()).cross(c.sub(a, new Vector3f())).dot(normal) > 0, "counter-clockwise from outside");
        }
    }

    @Test
    void materialsGiveEachVertexItsMeshColours() throws Exception {
        BasicModel model = new BasicModel("model/nam.fbx");
        // The colours are checked after loadMaterials has run, and every vertex of this model must
        // carry the same diffuse and ambient triple.
        model.loadMaterials();
        for(int v = 0; v < model.getNumVertices(); ++v) {
            assertTrue(new Vector3f(0.8f, 0.35f, 0.15f).equals(at(model.getDiffuses(), v), 1e-5f));
            assertTrue(new Vector3f(0.25f, 0.1f, 0.05f).equals(at(model.getAmbients(), v), 1e-5f));
        }
    }

    @Test
    void laterMeshesIndexPastEarlierVertices(@TempDir Path dir) throws Exception {
        // Two materials, and two objects that each hold one triangle; the triangles share normal
        // 1, and the second uses vertices 4 to 6.
        Files.writeString(dir.resolve("two.mtl"), "newmtl red\nKd 1 0 0\nnewmtl blue\nKd 0 0 1\n");
        Files.writeString(dir.resolve("two.obj"), "mtllib two.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nv 5 0 0\nv 6 0 0\nv 5 1 0\nvn 0 0 1\n"
            + "o a\nusemtl red\nf 1//1 2//1 3//1\no b\nusemtl blue\nf 4//1 5//1 6//1\n");
        BasicModel model = new BasicModel(dir.resolve("two.obj").toString());
        model.loadMaterials();
        assertEquals(6, model.getNumVertices());
        ShortBuffer indices = model.getVertexIndices();
        // Index 3 opens the second triangle, so it must point at the fourth vertex, (5, 0, 0), and
        // not restart at zero.
        assertEquals(new Vector3f(5, 0, 0), at(model.getCoords(), indices.get(3)));
        assertEquals(new Vector3f(1, 0, 0), at(model.getDiffuses(), indices.get(0)));
        assertEquals(new Vector3f(0, 0, 1), at(model.getDiffuses(), indices.get(3)));
    }

    @Test
    void meshWithoutNormalsGetsThemOnImport(@TempDir Path dir) throws Exception {
        // With no vn lines, the triangle (0,0,0), (1,0,0), (0,1,0) runs counter-clockwise about
        // +z, so the generated normal is (0, 0, 1).
        Files.writeString(dir.resolve("bare.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        BasicModel model = new BasicModel(dir.resolve("bare.obj").toString());
        assertEquals(new Vector3f(0, 0, 1), at(model.getNormals(), 0));
    }

    @Test
    void missingFileIsNotFound() {
        assertThrows(FileNotFoundException.class, () -> new BasicModel("model/missing.fbx"));
    }
}
