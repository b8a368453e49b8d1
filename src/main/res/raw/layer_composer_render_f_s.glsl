#version 300 es
// Blends the four layers "over" one another in order (background, video, camera, image), each at
// its bounds: x, bottom, width, height as fractions of the stage.
precision mediump float;
uniform sampler2D uBgTexture;
uniform float uBgBounds[4];
uniform sampler2D uVideoTexture;
uniform float uVideoBounds[4];
uniform sampler2D uCameraTexture;
uniform float uCameraBounds[4];
uniform sampler2D uImageTexture;
uniform float uImageBounds[4];
in vec2 vStageCoord;
out vec4 fragColor;

vec4 layerAt(sampler2D tex, float bounds[4], vec2 p) {
    if (bounds[2] <= 0.0 || bounds[3] <= 0.0) return vec4(0.0);
    vec2 uv = (p - vec2(bounds[0], bounds[1])) / vec2(bounds[2], bounds[3]);
    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) return vec4(0.0);
    return texture(tex, uv);
}

vec4 over(vec4 dst, vec4 src) {
    float a = src.a + dst.a * (1.0 - src.a);
    vec3 rgb = a > 0.0 ? (src.rgb * src.a + dst.rgb * dst.a * (1.0 - src.a)) / a : vec3(0.0);
    return vec4(rgb, a);
}

void main() {
    vec4 color = vec4(0.0, 0.0, 0.0, 1.0);
    color = over(color, layerAt(uBgTexture, uBgBounds, vStageCoord));
    color = over(color, layerAt(uVideoTexture, uVideoBounds, vStageCoord));
    color = over(color, layerAt(uCameraTexture, uCameraBounds, vStageCoord));
    color = over(color, layerAt(uImageTexture, uImageBounds, vStageCoord));
    fragColor = color;
}
