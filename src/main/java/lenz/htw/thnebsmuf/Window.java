package lenz.htw.thnebsmuf;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.system.MemoryUtil.NULL;

import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

/**
 * The game window: a GLFW window with a current OpenGL 3.3 context. The compatibility profile
 * is asked for because the renderers still enable GL_TEXTURE_2D.
 */
public final class Window {
    private final long handle;

    public Window(String title, int width, int height) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) {
            throw new IllegalStateException("Unable to initialize GLFW");
        }
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_COMPAT_PROFILE);
        handle = glfwCreateWindow(width, height, title, NULL, NULL);
        if (handle == NULL) {
            throw new IllegalStateException("Unable to create the window");
        }
        glfwMakeContextCurrent(handle);
        glfwSwapInterval(1);
        GL.createCapabilities();
    }

    /**
     * True until the user closes the window.
     */
    public boolean isRunning() {
        return !glfwWindowShouldClose(handle);
    }

    /**
     * True while the space key is down.
     */
    public boolean isSpacePressed() {
        return glfwGetKey(handle, GLFW_KEY_SPACE) == GLFW_PRESS;
    }

    /**
     * Shows the frame just drawn and handles the window's events.
     */
    public void update() {
        glfwSwapBuffers(handle);
        glfwPollEvents();
    }

    public void destroy() {
        glfwDestroyWindow(handle);
        glfwTerminate();
    }
}
