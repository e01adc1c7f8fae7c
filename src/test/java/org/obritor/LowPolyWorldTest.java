/*
 * Renders LowPolyWorld into the shared hidden GLFW window and reads the framebuffer back. The sky,
 * ground and model pixels are compared with texture colours and with hand-computed lighting. Key
 * and cursor events are fed to the world, and the camera's view matrix, read through reflection,
 * shows whether it moved or turned. Each test builds a new world and sets its view size, while
 * HiddenContext.open returns early after its first call, so all tests share one window and GL
 * context.
 */
package org.obritor;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL11.*;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.stb.STBImage;
import org.main.HiddenContext;

class LowPolyWorldTest {

    private LowPolyWorld world;
    private VirtualCamera camera;

    @BeforeEach
    void build() throws Exception {
        HiddenContext.open();
        world = new LowPolyWorld();
        world.onViewSizeChange(HiddenContext.WIDTH, HiddenContext.HEIGHT);
        // The camera field is private, so it is read through reflection to observe the view matrix
        // directly.
        Field field = LowPolyWorld.class.getDeclaredField("camera");
        field.setAccessible(true);
        camera = (VirtualCamera) field.get(world);
    }

    /** The first pixel of an image file, as 0..255 RGB. */
    private static int[] fileColor(String path) {
        int[] w = new int[1], h = new int[1], ch = new int[1];
        // Asking for 3 channels yields packed RGB whatever the image holds, and & 0xFF turns
        // Java's signed bytes into 0 to 255.
        ByteBuffer img = STBImage.stbi_load(path, w, h, ch, 3);
        int[] rgb = {img.get(0) & 0xFF, img.get(1) & 0xFF, img.get(2) & 0xFF};
        STBImage.stbi_image_free(img);
        return rgb;
    }

    private static int[] screenColor(ByteBuffer pixels, int x, int y) {
        // glReadPixels wrote RGBA with four bytes per pixel and rows starting at the bottom, so y
        // = 170 lies near the top of the 180-pixel view.
        int i = (y * HiddenContext.WIDTH + x) * 4;
        return new int[] {pixels.get(i) & 0xFF, pixels.get(i + 1) & 0xFF, pixels.get(i + 2) & 0xFF};
    }

    private static void assertColor(int[] expected, int[] actual) {
        // A tolerance of 8 per channel absorbs rounding and sampling differences between the
        // texture file and the rendered pixel.
        for(int i = 0; i < 3; ++i)
            assertEquals(expected[i], actual[i], 8, () -> "colour " + java.util.Arrays.toString(actual));
    }

    @Test
    void drawsSkyTerrainAndModel() {
        // The state that GLFWContext sets around each frame.
        glViewport(0, 0, HiddenContext.WIDTH, HiddenContext.HEIGHT);
        glEnable(GL_DEPTH_TEST);
        glEnable(GL_CULL_FACE);
        glDepthFunc(GL_LEQUAL);
        glCullFace(GL_BACK);
        glClearColor(0, 0, 0, 1);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        world.work();
        ByteBuffer pixels = BufferUtils.createByteBuffer(HiddenContext.WIDTH * HiddenContext.HEIGHT * 4);
        glReadPixels(0, 0, HiddenContext.WIDTH, HiddenContext.HEIGHT, GL_RGBA, GL_UNSIGNED_BYTE, pixels);

        // The top centre of the screen shows the sky box's top face.
        assertColor(fileColor("texture/skybox1/top.jpg"), screenColor(pixels, 160, 170));
        // Ambient 0.2 plus the ground normal (0,1,0) against the light toward (2,1,0).
        float lit = 0.2f + new Vector3f(2, 1, 0).normalize().y;
        int[] ground = fileColor("texture/hmap/tex.png");
        // The bottom-left corner of the screen shows terrain.
        assertColor(new int[] {(int) (ground[0] * lit), (int) (ground[1] * lit), (int) (ground[2] * lit)},
            screenColor(pixels, 20, 10));
        // The model's +x face: ambient plus diffuse times n.l, with nam.fbx's colours.
        float diffuse = new Vector3f(2, 1, 0).normalize().x;
        assertColor(new int[] {(int) (255 * (0.25f + 0.8f * diffuse)), (int) (255 * (0.1f + 0.35f * diffuse)),
            (int) (255 * (0.05f + 0.15f * diffuse))}, screenColor(pixels, 150, 90));
    }

    private Vector3f position() {
        // origin() gives the point that the view matrix maps to the origin, which is the camera
        // position.
        return camera.getLookAt().origin(new Vector3f());
    }

    /** Presses a key, lets 100 ms pass and runs a frame's work; returns how far the camera went. */
    private Vector3f travel(int key, int action) throws InterruptedException {
        Vector3f before = position();
        world.onKeyChange(key, 0, action, 0);
        // At 10 units a second, sleeping at least 100 ms moves the camera at least 1 unit on the
        // next work call.
        Thread.sleep(100);
        world.work();
        return position().sub(before);
    }

    @Test
    void wasdMoveTheCamera() throws InterruptedException {
        // The negated +Z and the +X of the view matrix are the camera's world forward and right
        // directions before any movement.
        Vector3f forward = camera.getLookAt().positiveZ(new Vector3f()).negate();
        Vector3f right = camera.getLookAt().positiveX(new Vector3f());
        // 10 units a second for at least 100 ms.
        assertTrue(travel(GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS).dot(forward) >= 0.99f);
        assertTrue(travel(GLFW.GLFW_KEY_S, GLFW.GLFW_PRESS).dot(forward) <= -0.99f);
        assertTrue(travel(GLFW.GLFW_KEY_D, GLFW.GLFW_PRESS).dot(right) >= 0.99f);
        assertTrue(travel(GLFW.GLFW_KEY_A, GLFW.GLFW_PRESS).dot(right) <= -0.99f);
    }

    @Test
    void onlyTheReleaseOfTheMovingKeyStops() throws InterruptedException {
        travel(GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS);
        // Releasing a key other than the moving one must not stop the motion, and a repeat event
        // must not interrupt it.
        assertTrue(travel(GLFW.GLFW_KEY_A, GLFW.GLFW_RELEASE).length() >= 0.99f);
        assertTrue(travel(GLFW.GLFW_KEY_W, GLFW.GLFW_REPEAT).length() >= 0.99f);
        // Only releasing W brings the travel to zero.
        assertEquals(0, travel(GLFW.GLFW_KEY_W, GLFW.GLFW_RELEASE).length(), 1e-6);
    }

    @Test
    void cursorTravelTurnsTheView() {
        Vector3f forward = camera.getLookAt().positiveZ(new Vector3f()).negate();
        Vector3f right = camera.getLookAt().positiveX(new Vector3f());
        Matrix4f start = new Matrix4f(camera.getLookAt());
        world.onCursorChange(640, 360);
        // With no earlier cursor position there is no delta yet.
        assertTrue(start.equals(camera.getLookAt(), 1e-6f), "the first event only records the cursor");
        // 100 pixels to the right shift the look target 1 unit at depth 1: 45 degrees.
        world.onCursorChange(740, 360);
        Vector3f turned = camera.getLookAt().positiveZ(new Vector3f()).negate();
        assertEquals(Math.toRadians(45), turned.angle(forward), 0.01);
        assertTrue(turned.dot(right) > 0);
        // A turn changes the orientation only, so the camera position must stay within 1e-3.
        assertTrue(start.origin(new Vector3f()).equals(position(), 1e-3f), "a turn does not move");
    }

    @Test
    void viewSizeSetsTheAspect() {
        world.onViewSizeChange(1920, 1080);
        Matrix4f perspective = camera.getPerspective();
        // m00 is m11 divided by the aspect, so m11 / m00 recovers 1920 / 1080.
        assertEquals(1920f / 1080f, perspective.m11() / perspective.m00(), 1e-5);
        // A zero width is refused with an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> world.onViewSizeChange(0, 1080));
    }
}
