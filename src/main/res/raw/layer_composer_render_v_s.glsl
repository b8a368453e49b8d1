#version 300 es
// The composer's blend pass: uTexMatrix turns output coordinates into stage coordinates.
layout(location = 0) in vec4 aPosition;
layout(location = 1) in vec2 aTexCoord;
uniform mat4 uTexMatrix;
out vec2 vStageCoord;

void main() {
    gl_Position = aPosition;
    vStageCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;
}
