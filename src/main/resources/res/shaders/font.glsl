#version 330 core
layout(location = 0) in vec2 position;
layout(location = 1) in vec2 texCoord;
uniform float z;
out vec2 uv;
void main() {
    uv = texCoord;
    gl_Position = vec4(position, z, 1.0);
}
----- f
#version 330 core
// Text is drawn with blending off, so transparent glyph pixels are dropped.
uniform sampler2D glyphs;
uniform vec3 color;
in vec2 uv;
out vec4 fragColor;
void main() {
    vec4 texel = texture(glyphs, uv);
    if (texel.a < 0.5) {
        discard;
    }
    fragColor = vec4(color * texel.rgb, 1.0);
}
