package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

import static org.lwjgl.opengl.GL30.*;

/** Text renderer.
 *
 */
public final class TextRenderer {
    /**
     * Glyph index 0 is character code 32, so cells start at the space character.
     */
    private final int charOffset = 32;


    private final int columns, rows;
    /**
     * One row per texture row. Entry 0 is 0 and entries 1..columns are cell right edges, so cell j
     * spans entries j and j+1.
     */
    private final float [][] charMetrics;

    private final Texture texture;
    private final ShaderProgram shader;
    private final int zLocation, colorLocation;

    private final int vao, vbo;
    private float red = 1, green = 1, blue = 1;


    /** Constructor.
     * @param fontName Font fileName name.
     * @throws RuntimeException On fileName load errors (invalid font, etc.)
     */
    public TextRenderer(String fontName) {
        // load font data
        float charWidthMax = 0;

        try (InputStream inputStream = getClass().getResourceAsStream("/res/fonts/" + fontName + ".font")) {
            DataInputStream in = new DataInputStream(inputStream);

            // read metrics
            columns = in.readByte();
            // Both counts are signed bytes, so they must stay at most 127.
            rows = in.readByte();

            charMetrics = new float [rows] [columns + 1];

            for(int i = 0; i < rows; ++i) {
                charMetrics[i][0] = 0;

                for(int j = 1; j <= columns; ++j) {
                    // The shorts are big-endian, and the font image must follow the last one
                    // directly on the same stream.
                    charMetrics[i][j] = in.readShort();
                }

                // The last entry is a row's full width. The widest row becomes the divisor, so its
                // right edge maps to u = 1.
                charWidthMax = Math.max(charWidthMax, charMetrics[i][columns]);
            }

            // load font image
            texture = new Texture(inputStream);

        } catch(IOException e) {
            throw new RuntimeException("Unable to load font: " + fontName, e);
        }

        // convert character widths to relative values
        for(int i = 0; i < rows; ++i) {
            for(int j = 1; j <= columns; ++j) {
                charMetrics[i][j] /= charWidthMax;
            }
        }


        // load shader
        shader = new ShaderProgram(fontName);

        zLocation = glGetUniformLocation(shader.getProgramId(), "z");
        colorLocation = glGetUniformLocation(shader.getProgramId(), "color");


        // create vao for rendering text
        vao = glGenVertexArrays();
        glBindVertexArray(vao);

        vbo = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vbo);

        // Each vertex is x, y, u, v as floats, 16 bytes. The vbo is bound first so both attributes
        // read from it.
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 16, 0);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, 16, 8);
        glEnableVertexAttribArray(1);
    }


    /** Sets global text color.
     * @param red Red component.
     * @param green Green component.
     * @param blue Blue component.
     */
    public final void setColor(float red, float green, float blue) {
        this.red = red; this.green = green; this.blue = blue;
    }


    /** Draw text centered horizontally at given point.
     * @param x Text center x coordinate.
     * @param y Text bottom y coordinate.
     * @param z Text z coordinate.
     * @param lineHeight Text line height.
     * @param text Text to draw.
     */
    public final void drawCentered(float x, float y, float z, float lineHeight, String text) {
        float width = 0;

        for(int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            float scale = Character.isLowerCase(c) ? 0.8f : 1;
            int index = Character.toUpperCase(c) - charOffset;
            if(index >= rows * columns) {
                index = '?' - charOffset;
            }

            // This is the same advance as drawText, with lowercase letters counted at 0.8 size.
            width += (charMetrics[index / columns][index % columns + 1] - charMetrics[index / columns][index % columns]) * columns * scale * lineHeight / 2;
        }

        drawText(x - width / 2, y, z, lineHeight, text);
    }


    /** Draw text.
     * @param x Text left x coordinate.
     * @param y Text bottom y coordinate.
     * @param z Text z coordinate.
     * @param lineHeight Text line height.
     * @param text Text to draw.
     */
    public final void drawText(float x, float y, float z, float lineHeight, String text) {
        // Each character gets six vertices of four floats, so an empty string draws nothing.
        FloatBuffer buffer = Buffers.allocate(24 * text.length());

        for(int i = 0; i < text.length(); ++i) {
            int c = text.charAt(i);
            float scale = 1;

            // characters beyond the font's glyphs are drawn as smaller upper case letters
            if(c >= charOffset + rows * columns) {
                c = Character.toUpperCase(c);
                scale = 0.8f;
                // characters the font lacks even in upper case are drawn as question marks
                if(c >= charOffset + rows * columns) {
                    c = '?';
                }
            }

            c -= charOffset;

            float x0, x1, y0, y1;
            x0 = charMetrics[c / columns][c % columns];
            x1 = charMetrics[c / columns][c % columns + 1];
            float widthRel = (x1 - x0) * scale;
            // Rows count from the image top. The texture is uploaded bottom row first, so row 0
            // starts at v = 1.
            y0 = 1 - (float) (c / columns) / rows;
            y1 = y0 - 1f / rows;
            // With 16 columns, a glyph spanning 1/16 of the width advances lineHeight / 2.
            float xNext = x + widthRel * columns * lineHeight / 2;

            // Each glyph is two triangles: top-left, bottom-left, bottom-right, then top-left,
            // bottom-right, top-right.
            buffer.put(x).put(y + lineHeight * scale).put(x0).put(y0);
            buffer.put(x).put(y).put(x0).put(y1);
            buffer.put(xNext).put(y).put(x1).put(y1);

            buffer.put(x).put(y + lineHeight * scale).put(x0).put(y0);
            buffer.put(xNext).put(y).put(x1).put(y1);
            buffer.put(xNext).put(y + lineHeight * scale).put(x1).put(y0);

            x = xNext;
        }

        buffer.flip();


        // Culling stays disabled after this call.
        glDisable(GL_CULL_FACE);

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, buffer, GL_DYNAMIC_DRAW);

        glBindTexture(GL_TEXTURE_2D, texture.getTextureId());
        shader.use();

        glUniform1f(zLocation, z);
        glUniform3f(colorLocation, red, green, blue);

        glDrawArrays(GL_TRIANGLES, 0, text.length() * 6);
    }
}
