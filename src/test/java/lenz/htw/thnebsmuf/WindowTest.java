/*
 * Needs a real GLFW window and OpenGL context: each test builds a Window first, since its
 * constructor makes the context current and loads the GL capabilities, and destroys it in finally
 * so the next test can initialise GLFW again. The tests check that a whole frame of background,
 * map, players, overlay and text draws without a GL error, that the map's top and bottom rows
 * match, and that a texture from an odd-width RGB image loads without rows shifting.
 */
package lenz.htw.thnebsmuf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.opengl.GL30.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;

import unnamed.GameState;
import unnamed.MapRenderer;
import unnamed.Matrix;
import unnamed.PlayerRenderer;
import unnamed.ShaderProgram;
import unnamed.TextRenderer;
import unnamed.Texture;

/** Needs a display: run it under xvfb-run where there is none. */
class WindowTest {

    @Test
    void drawsAFrameThroughTheRenderersShadersAndResources() {
        Window window = new Window("test", 360, 200);
        try {
            GameState world = new GameState(8);
            ShaderProgram background = new ShaderProgram("bg");
            ShaderProgram overlay = new ShaderProgram("simple");
            MapRenderer map = new MapRenderer(world, new Matrix());
            PlayerRenderer players = new PlayerRenderer(world, 1.8f, new Matrix());
            TextRenderer text = new TextRenderer("font");

            int quad = glGenVertexArrays();
            glBindVertexArray(quad);
            glBindBuffer(GL_ARRAY_BUFFER, glGenBuffers());
            // Two triangles with short corners at -1 and 1 cover the whole viewport; attribute 0
            // takes two shorts per vertex.
            glBufferData(GL_ARRAY_BUFFER, new short[] {-1, -1, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1}, GL_STATIC_DRAW);
            glVertexAttribPointer(0, 2, GL_SHORT, false, 0, 0L);
            glEnableVertexAttribArray(0);
            // The blend function is set once, while blending itself is switched on only for the
            // players and the overlay.
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

            glClear(GL_COLOR_BUFFER_BIT);
            glUseProgram(background.getProgramId());
            glBindVertexArray(quad);
            glDrawArrays(GL_TRIANGLES, 0, 6);
            map.draw();
            glEnable(GL_BLEND);
            players.draw(0, 1, 0, 0);
            glUseProgram(overlay.getProgramId());
            glBindVertexArray(quad);
            glDrawArrays(GL_TRIANGLES, 0, 6);
            glDisable(GL_BLEND);
            text.drawText(-0.9f, 0.6f, 0, 0.2f, "ANN: 42");
            text.drawCentered(0, -0.3f, -1, 0.3f, "Wins!");
            // characters past the font's last glyph, also in upper case
            text.drawText(-0.9f, 0.3f, 0, 0.2f, "`{~\u00C9");
            text.drawCentered(0, 0, -1, 0.2f, "`{~\u00C9");

            // glGetError reports an error flag raised by a GL call since the last check, so a
            // failing call above shows up here.
            assertEquals(GL_NO_ERROR, glGetError());
            window.update();
        } finally {
            window.destroy();
        }
    }

    @Test
    void mapShowsTheSameColumnsAtItsTopAndBottom() {
        Window window = new Window("test", 512, 512);
        try {
            GameState world = new GameState(8);
            for (int x = 0; x < 256; x++) {
                // stripes eight cells wide: obstacles and player 1's trail
                Arrays.fill(world.displayGrid[x], (short) (x / 8 % 2));
            }
            new MapRenderer(world, new Matrix()).draw();
            ByteBuffer top = BufferUtils.createByteBuffer(512 * 4);
            ByteBuffer bottom = BufferUtils.createByteBuffer(512 * 4);
            // Row 508 lies near the top of the framebuffer and row 3 near the bottom, since OpenGL
            // counts rows from the bottom.
            glReadPixels(0, 508, 512, 1, GL_RGBA, GL_UNSIGNED_BYTE, top);
            glReadPixels(0, 3, 512, 1, GL_RGBA, GL_UNSIGNED_BYTE, bottom);
            int differing = 0;
            for (int i = 0; i < 512 * 4; i += 4) {
                // Only the red byte of each RGBA pixel is compared.
                differing += top.get(i) != bottom.get(i) ? 1 : 0;
            }
            assertTrue(differing < 4, differing + " pixels differ");
        } finally {
            window.destroy();
        }
    }

    @Test
    void rgbImageRowsThatAreNoMultipleOfFourBytesLoadUnshifted() throws Exception {
        Window window = new Window("test", 64, 64);
        try {
            BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, 0x0000FF);
            // A 3-pixel RGB row is 9 bytes, not a multiple of OpenGL's default 4-byte row
            // alignment, which is the case the test exercises.
            image.setRGB(0, 1, 0xFF0000);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            glBindTexture(GL_TEXTURE_2D, new Texture(new ByteArrayInputStream(png.toByteArray())).getTextureId());
            ByteBuffer texels = BufferUtils.createByteBuffer(6 * 3);
            // Pack alignment 1 keeps the read-back rows 9 bytes apart, so the second texture row
            // starts at byte 9.
            glPixelStorei(GL_PACK_ALIGNMENT, 1);
            glGetTexImage(GL_TEXTURE_2D, 0, GL_RGB, GL_UNSIGNED_BYTE, texels);
            // bottom row first: its first texel is red, the top row's blue
            assertEquals(new Color(255, 0, 0), new Color(texels.get(0) & 0xFF, texels.get(1) & 0xFF, texels.get(2) & 0xFF));
            // Byte 9 starts the second texture row, which holds the image's top row, so it must be
            // blue.
            assertEquals(new Color(0, 0, 255), new Color(texels.get(9) & 0xFF, texels.get(10) & 0xFF, texels.get(11) & 0xFF));
        } finally {
            window.destroy();
        }
    }
}
