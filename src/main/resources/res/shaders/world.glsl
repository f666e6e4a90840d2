#version 330 core
layout(location = 0) in vec2 position;
layout(location = 1) in vec2 texCoord;
uniform mat4 matrix;
out vec2 uv;
void main() {
    uv = texCoord;
    gl_Position = matrix * vec4(position, 0.0, 1.0);
}
----- f
#version 330 core
uniform sampler2D map;
in vec2 uv;
out vec4 fragColor;
void main() {
    fragColor = texture(map, uv);
}
