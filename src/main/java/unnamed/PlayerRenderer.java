/*
 * Draws each player's three bots as quads cut from a 4 by 4 sprite sheet, tinted with the player's
 * colour or animated while blocked. draw rebuilds the vertex buffer for every visible bot.
 */
package unnamed;

import static org.lwjgl.opengl.GL30.*;

public final class PlayerRenderer {

	private int vbo;
	private int vao;
	private float aspect;

	private int uMask;

	private Texture texture;

	private final ShaderProgram shader;
	private final GameState world;

	public PlayerRenderer(GameState world, float aspect, Matrix matrix) {
		this.world = world;
		this.aspect = aspect;

		shader = new ShaderProgram("player");

		glUseProgram(shader.getProgramId());
		glUniformMatrix4fv(glGetUniformLocation(shader.getProgramId(), "matrix"), false, matrix.toFloatArray());
		uMask = glGetUniformLocation(shader.getProgramId(), "mask");

		texture = new Texture("char.png");

		vao = glGenVertexArrays();
		glBindVertexArray(vao);

		vbo = glGenBuffers();
		glBindBuffer(GL_ARRAY_BUFFER, vbo);
		// Each vertex takes 16 bytes: texture coordinates at offset 0, then position at offset 8.
		glVertexAttribPointer(0, 2, GL_FLOAT, false, 16, 8);
		glEnableVertexAttribArray(0);
		glVertexAttribPointer(1, 2, GL_FLOAT, false, 16, 0);
		glEnableVertexAttribArray(1);
	}

	public final void draw(int player, float r, float g, float b) {
		int t;

		glBindTexture(GL_TEXTURE_2D, texture.getTextureId());
		glUseProgram(shader.getProgramId());
		glBindVertexArray(vao);

		for (int i = 0; i < 3; i++) {
			// A timer of 1 hides the bot; 0 draws it with the tint.
			if ((t = world.blockedTimers[player][i]) == 0 || t > 1) {

				int sy = 0;
				int sx = i;

				if (t > 1) {
					glUniform4f(uMask, 1, 1, 1, 1);
					// Steps through sprite cells as the timer falls, e.g. t = 9 gives cell (0, 3)
					// and t = 2 gives cell (1, 1).
					sy = 3 - ((10 - t - 1) / 3);
					sx = (10 - t - 1) % 3;
				} else {
					glUniform4f(uMask, r, g, b, 0.8f);
				}

				// Maps grid 0 to 255 onto -1 to 1 with y flipped, shifting by half the quad size
				// so the sprite centres on the bot before the 0.98 scale.
				float x = 2 * world.botPositions[player][i][0] / 255f - 1f - 0.1f / aspect;
				float y = 1f - 2 * world.botPositions[player][i][1] / 255f - 0.1f;

				x *= 0.98f;

				glBindBuffer(GL_ARRAY_BUFFER, vbo);
				glBufferData(GL_ARRAY_BUFFER, new float[] {
						sx * 0.25f, sy * 0.25f, x, y,
						(sx + 1) * 0.25f, sy * 0.25f, x + 0.2f / aspect, y,
						(sx + 1) * 0.25f, (sy + 1) * 0.25f, x + 0.2f / aspect, y + 0.2f,
						sx * 0.25f, sy * 0.25f, x, y,
						(sx + 1) * 0.25f, (sy + 1) * 0.25f, x + 0.2f / aspect, y + 0.2f,
						sx * 0.25f, (sy + 1) * 0.25f, x, y + 0.2f
						}, GL_DYNAMIC_DRAW);

				glDrawArrays(GL_TRIANGLES, 0, 6);
			}
		}
	}
}
