package unnamed;

import java.io.InputStream;
import java.util.Scanner;

import static org.lwjgl.opengl.GL32.*;

/** Shader program object.
 *
 */
public final class ShaderProgram {
    private int programId;


    /** Constructor
     * @param name Shader program name
     * @throws RuntimeException On GL errors
     */
    public ShaderProgram(String name) {
        // create shader program
        programId = glCreateProgram();

        InputStream is = getClass().getResourceAsStream("/res/shaders/" + name + ".glsl");
        if(is == null) {
            throw new RuntimeException("Shader source file " + name + " not found!");
        }

        // read whole file into a string
        String source;
        try(Scanner s = new Scanner(is)) {
            // \Z matches only at end of input, so the whole file is one token. An empty file
            // throws NoSuchElementException.
            source = s.useDelimiter("\\Z").next();
        }

        // split into parts and compile
        String[] parts = source.split("(?m)^----- ");
        StringBuilder lineBreaks = new StringBuilder();

        compileShader(name, parts[0], GL_VERTEX_SHADER);

        for(int i = 1; i < parts.length; ++i) {
            // At least two characters must follow the marker. Only the first letter is checked for
            // f and g, so "----- frag" also works.
            String type = parts[i].substring(0, 2).toLowerCase();
            int glType = 0;

            if(type.startsWith("f")) {
                glType = GL_FRAGMENT_SHADER;

            } else if(type.startsWith("g")) {
                glType = GL_GEOMETRY_SHADER;

            } else if(type.equals("tc")) {
                throw new RuntimeException("Tesselation shader not supported right now!");

            } else if(type.equals("te")) {
                throw new RuntimeException("Tesselation shader not supported right now!");
            }

            if(glType == 0) {
                throw new RuntimeException("No shader type id (----- f/g) in shader file " + name);
            }

            // copy line breaks from old part to get correct line numbers in error messages
            String previousPart = parts[i - 1];
            // lineBreaks is never reset, so it gathers the line breaks of all earlier parts and keeps
            // each part at its file line numbers. Text after the type letters on a marker line is
            // dropped, and a marker with no following line break fails.
            for(int j = 0; j < previousPart.length(); ++j) {
                if(previousPart.charAt(j) == '\n') {
                    lineBreaks.append('\n');
                }
            }

            // compile
            compileShader(name, lineBreaks + parts[i].substring(parts[i].indexOf('\n')), glType);
        }

        glLinkProgram(programId);

        if(glGetProgrami(programId, GL_LINK_STATUS) == GL_FALSE) {
            // The exception message is the program info log.
            throw new RuntimeException(glGetProgramInfoLog(programId, glGetProgrami(programId, GL_INFO_LOG_LENGTH)));
        }
    }


    /** Returns the program id.
     * @return Program id
     */
    public final int getProgramId() {
        return programId;
    }


    /** Use shader.
     *
     */
    public final void use() {
        glUseProgram(programId);
    }


    /** Compile a shader.
     * @param programFileName Program file name (for error reporting)
     * @param source Shader source code
     * @param type Shader type
     * @throws RuntimeException On errors
     */
    private void compileShader(String programFileName, String source, int type) {
        int shaderId = glCreateShader(type);
        glShaderSource(shaderId, source);
        glCompileShader(shaderId);

        // The log is read before the status check, so warnings from a successful compile are still
        // printed.
        String log = glGetShaderInfoLog(shaderId, glGetShaderi(shaderId, GL_INFO_LOG_LENGTH)); // might contain warnings?

        if(glGetShaderi(shaderId, GL_COMPILE_STATUS) == GL_FALSE) {
            throw new RuntimeException("Shader " + programFileName + " not compiled: " + log);

        } else if(!log.isEmpty()) {
            System.err.println(programFileName + ": " + log);
        }

        glAttachShader(programId, shaderId);
    }
}
