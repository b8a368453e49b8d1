#version 300 es
// The composer's YUV pass draws the whole target; the fragment shader works from gl_FragCoord.
layout(location = 0) in vec4 aPosition;
layout(location = 1) in vec2 aTexCoord;
out vec2 vTexCoord;

void main() {
    gl_Position = aPosition;
    vTexCoord = aTexCoord;
}
