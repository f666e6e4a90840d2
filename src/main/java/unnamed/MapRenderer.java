/*
 * Shows a GameState's displayGrid as a 256 by 256 RGB texture stretched over one quad.
 * refreshPixels turns each cell into three bytes and binds the texture. The constructor allocates
 * the texture from that first fill, and each draw refills it and uploads it with glTexSubImage2D.
 */
package unnamed;

import static org.lwjgl.opengl.GL30.*;

import java.nio.ByteBuffer;

public final class MapRenderer {

	private int vao;
	private int texture;

	private final GameState state;
	private final ByteBuffer pixels = ByteBuffer.allocateDirect(256 * 256 * 3);
	private final ShaderProgram shader;

	private static final int R = 0;
	private static final int G = 1;
	private static final int B = 2;

	/**
	 * Six colour sets chosen by area number; the static block overwrites every channel with a
	 * random value from 180 to 255 on each run.
	 */
	private static final int[][] COLORS = new int[][] {
			{ 215, 242, 229 },
			{ 208, 222, 237 },
			{ 210, 200, 234 },
			{ 255, 228, 236 },
			{ 255, 204, 217 },
			{ 234, 206, 223 }
	};

	static {
		for (int i = 0; i < COLORS.length; i++) {
			for (int c = 0; c < 3; c++) {
				COLORS[i][c] = 180 + (int) (Math.random() * 76);
			}
		}
	}

	public MapRenderer(GameState state, Matrix matrix) {
		this.state = state;
		
		//create shader
		shader = new ShaderProgram("world");

		glUseProgram(shader.getProgramId());

		glUniformMatrix4fv(glGetUniformLocation(shader.getProgramId(), "matrix"), false, matrix.toFloatArray());

		//create vertex array object
		vao = glGenVertexArrays();
		glBindVertexArray(vao);

		int vbo = glGenBuffers();

		glBindBuffer(GL_ARRAY_BUFFER, vbo);
		glBufferData(GL_ARRAY_BUFFER, new short[] { -1, -1, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1 }, GL_STATIC_DRAW);

		glVertexAttribPointer(0, 2, GL_SHORT, false, 0, 0);
		glEnableVertexAttribArray(0);

		vbo = glGenBuffers();

		glBindBuffer(GL_ARRAY_BUFFER, vbo);
		// Texture coordinates run top to bottom against the positions, so grid row 0 appears at
		// the top of the quad.
		glBufferData(GL_ARRAY_BUFFER, new float[] { -0.02f, 1f, 1.01f, 1f, 1.01f, -0.02f,
				-0.02f, 1f, 1.01f, -0.02f, -0.02f, -0.02f }, GL_STATIC_DRAW);

		glVertexAttribPointer(1, 2, GL_FLOAT, false, 0, 0);
		glEnableVertexAttribArray(1);

		texture = glGenTextures();
		
		// Must precede glTexImage2D, since refreshPixels fills the buffer and binds the new
		// texture that the upload targets.
		refreshPixels();
		
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, 256, 256, 0, GL_RGB, GL_UNSIGNED_BYTE, pixels);
		
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);	
	}

	
	
	public final void draw() {
		refreshPixels();
		
		glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, 256, 256, GL_RGB, GL_UNSIGNED_BYTE, pixels);
		
		glUseProgram(shader.getProgramId());
		glBindVertexArray(vao);
		
		glDrawArrays(GL_TRIANGLES, 0, 6);
	}
	
	private void refreshPixels() {
		for (int i = 0; i < 256; i++) {
			
			for (int j = 0; j < 256; j++) {
				int c;
				
				// Values below 4 are obstacles, drawn black, or trails, with players 1, 2 and 3
				// drawn as half red, green and blue.
				if ((c = state.displayGrid[j][i]) < 4) {
					pixels.put((byte) (c == 1 ? 0x7F : 0x0));
					pixels.put((byte) (c == 2 ? 0x7F : 0x0));
					pixels.put((byte) (c == 3 ? 0x7F : 0x0));
				} else {
					int[] areaColor = COLORS[(c >> 2) % COLORS.length];
					int owner = c & 0x3;
					
					// Darkens by up to 20 percent with area number, e.g. c >> 2 = 50 with
					// seedCount 200 gives 1 - 0.2 * 50 / 200 = 0.95.
					float scale = 1f - 0.2f * (c >> 2) / state.seedCount;
					
					// The owner's channel is set to 500, which the halving below turns into 250,
					// while the other channels are halved.
					int r = owner == 1 ? 500 : (int) (areaColor[R] * scale);
					int g = owner == 2 ? 500 : (int) (areaColor[G] * scale);
					int b = owner == 3 ? 500 : (int) (areaColor[B] * scale);
					
					if (owner > 0) {
						r /= 2;
						g /= 2;
						b /= 2;
					}
					
					pixels.put((byte) r);
					pixels.put((byte) g);
					pixels.put((byte) b);
				}
			}
		}
		// Sets position back to 0 for the upload and the next refill; the limit stays at the full
		// 196608 bytes.
		pixels.flip();
		glBindTexture(GL_TEXTURE_2D, texture);
	}
}
