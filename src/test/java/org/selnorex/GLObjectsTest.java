/*
 * Exercises the GL wrapper classes on the shared hidden context. It checks that a shader that
 * fails to compile carries the compile log in its exception message. It checks that enableAll and
 * disableAll on both DefaultVAO and IndexedVAO switch the attributes of every attached VBO,
 * including one added later with addVBO. It also checks that image paths with no file raise
 * FileNotFoundException.
 */
package org.selnorex;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL20.*;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.main.HiddenContext;

class GLObjectsTest {

    @BeforeAll
    static void context() {
        // Static and run once per class, so the context is current before any GL object is made.
        HiddenContext.open();
    }

    @Test
    void shaderThatFailsToCompileCarriesTheLog(@TempDir Path dir) throws Exception {
        // missingValue is never declared, so compiling fails and the log names it.
        Path vert = Files.writeString(dir.resolve("bad.vert"), "#version 330\nvoid main() { gl_Position = missingValue; }\n");
        IllegalStateException error = assertThrows(IllegalStateException.class,
            () -> new Shader(vert.toString(), "shader/skybox.frag"));
        assertTrue(error.getMessage().contains("missingValue"), error.getMessage());
    }

    private static void assertAttribArrays(VAO vao, int enabled, int... locations) {
        // glGetVertexAttribi reads the currently bound vertex array, so the VAO is bound while its
        // state is queried.
        vao.bind();
        for(int location : locations)
            assertEquals(enabled, glGetVertexAttribi(location, GL_VERTEX_ATTRIB_ARRAY_ENABLED));
        vao.unBind();
    }

    @Test
    void enableAllAndDisableAllSwitchTheAttributesOfEveryVBO() {
        VBO first = new VBO(GL_ARRAY_BUFFER, 40, GL_STATIC_DRAW);
        first.putFloat(Shader.VCOORD, 3, 3, new float[6]).putFloat(Shader.VNORMAL, 1, 1, new float[2]);
        first.unBind();
        // Four bytes hold the two short indices.
        VBO indices = new VBO(GL_ELEMENT_ARRAY_BUFFER, 4, GL_STATIC_DRAW);
        indices.putShortIndices(new short[] {0, 1});
        indices.unBind();
        // Both VAOs are built on the same first VBO.
        VAO[] vaos = {new DefaultVAO(first, 2, GL_POINTS), new IndexedVAO(first, indices, 2, 2, GL_POINTS, GL_UNSIGNED_SHORT)};
        for(VAO vao : vaos) {
            // A second buffer is attached after construction, so VTCOORD only switches if addVBO
            // buffers are included.
            VBO second = new VBO(GL_ARRAY_BUFFER, 8, GL_STATIC_DRAW);
            second.putFloat(Shader.VTCOORD, 1, 1, new float[2]);
            vao.addVBO(second);
            vao.bind();
            vao.disableAll();
            // All three locations must follow, whichever VBO holds each one.
            assertAttribArrays(vao, GL_FALSE, Shader.VCOORD, Shader.VNORMAL, Shader.VTCOORD);
            vao.bind();
            vao.enableAll();
            assertAttribArrays(vao, GL_TRUE, Shader.VCOORD, Shader.VNORMAL, Shader.VTCOORD);
        }
    }

    @Test
    void missingImagesAreNotFound() {
        assertThrows(FileNotFoundException.class, () -> new SingleTexture2D(true).setData("texture/missing.png", 0));
        String[] faces = {"texture/skybox1/right.jpg", "texture/missing.jpg"};
        // One nonexistent face among real ones is enough for the cube map to fail.
        assertThrows(FileNotFoundException.class, () -> new CubeMapTexture(true).setData(faces, 0));
    }
}
