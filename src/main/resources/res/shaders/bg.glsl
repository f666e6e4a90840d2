#version 330 core
// Full-screen quad; the background runs from the first to the second value of r, g and b,
// bottom to top, scaled by the third.
layout(location = 0) in vec2 position;
out float height;
void main() {
    height = position.y * 0.5 + 0.5;
    gl_Position = vec4(position, 0.0, 1.0);
}
----- f
#version 330 core
uniform vec3 r, g, b;
in float height;
out vec4 fragColor;
void main() {
    fragColor = vec4(mix(r.x, r.y, height) * r.z, mix(g.x, g.y, height) * g.z, mix(b.x, b.y, height) * b.z, 1.0);
}
