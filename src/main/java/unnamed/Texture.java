/*
 * Decodes an image with ImageIO into an OpenGL 2D texture and keeps its id. Both public
 * constructors go through load, which repacks the pixels bottom row first as RGB or RGBA bytes,
 * uploads them and caps the mipmap level. The stream constructor also has GL generate mipmaps. A
 * current GL context is needed, and the texture is left bound.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import static org.lwjgl.opengl.GL30.*;

/** Texture object.
 *
 */
public final class Texture {
    static {
        // Turns off ImageIO's disk cache, so streams are decoded in memory.
        ImageIO.setUseCache(false);
    }


    private int textureId;


    public Texture(String fileName) {
        this(fileName, false);
    }


    private Texture(String fileName, boolean separateFile) {
        // load from resource
        String path = fileName;
        // A name starting with a slash is used as a full resource path, while any other name is
        // looked up under /res/textures.
        if(!fileName.startsWith("/")) {
            path = "/res/textures/" + fileName;
        }

        try (InputStream inputStream = getClass().getResourceAsStream(path)) {
            // One level gives a max level of 0, so only the base image is sampled.
            load(fileName, inputStream, 1, false);
        } catch(IOException e) {
            throw new RuntimeException("Unable to read texture from stream: " + fileName, e);
        }
    }

    public Texture(InputStream inputStream) {
        // Six levels give a max level of 5, for which the mipmaps are generated below.
        load("input stream", inputStream, 6, true);
    }


    private void load(String textureFileName, InputStream inputStream, int mipmapLevels, boolean genMipmaps) {
        try {
            upload(ImageIO.read(inputStream));

            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, mipmapLevels - 1);

            if(genMipmaps) {
                try {
                    glEnable(GL_TEXTURE_2D);
                    glGenerateMipmap(GL_TEXTURE_2D);

                } catch(IllegalStateException e) {
                    // If mipmap generation throws, sampling falls back to the base level.
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, 0);
                }
            }

        } catch(IOException | NullPointerException e) {
            // ImageIO.read returns null for a format it cannot decode, and upload then fails on
            // that null.
            throw new RuntimeException("Unable to read texture from stream: " + textureFileName, e);
        }
    }


    private void upload(BufferedImage image) {
        final int width = image.getWidth(), height = image.getHeight();
        final boolean hasAlpha = image.getColorModel().hasAlpha();
        // Three or four bytes per pixel: a 10 by 10 RGB image takes 300 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect((hasAlpha ? 4 : 3) * width * height);

        // Rows go bottom first, because GL treats the first row it is given as the lowest.
        for(int y = height - 1; y >= 0; --y) {
            for(int x = 0; x < width; ++x) {
                int pixel = image.getRGB(x, y);
                // getRGB packs ARGB into an int. These shifts take red, green and blue, and alpha
                // comes from the top byte.
                buffer.put((byte)(pixel >> 16));
                buffer.put((byte)(pixel >> 8));
                buffer.put((byte)pixel);

                if(hasAlpha) {
                    buffer.put((byte)(pixel >>> 24));
                }
            }
        }

        buffer.flip();

        textureId = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, textureId);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);

        // Rows are packed without padding, which RGB rows need when width * 3 is no multiple of 4.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        glTexImage2D(GL_TEXTURE_2D, 0, hasAlpha ? GL_RGBA : GL_RGB, width, height, 0, hasAlpha ? GL_RGBA : GL_RGB, GL_UNSIGNED_BYTE, buffer);
    }


    public final int getTextureId() {
        return textureId;
    }
}
