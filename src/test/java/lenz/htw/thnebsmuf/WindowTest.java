package lenz.htw.thnebsmuf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lwjgl.opengl.GL30.*;

import org.junit.jupiter.api.Test;

import unnamed.GameState;
import unnamed.MapRenderer;
import unnamed.Matrix;
import unnamed.PlayerRenderer;
import unnamed.ShaderProgram;
import unnamed.TextRenderer;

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
            glBufferData(GL_ARRAY_BUFFER, new short[] {-1, -1, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1}, GL_STATIC_DRAW);
            glVertexAttribPointer(0, 2, GL_SHORT, false, 0, 0L);
            glEnableVertexAttribArray(0);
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

            assertEquals(GL_NO_ERROR, glGetError());
            window.update();
        } finally {
            window.destroy();
        }
    }
}
