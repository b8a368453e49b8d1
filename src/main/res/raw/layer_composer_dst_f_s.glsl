#version 300 es
// Packs the composed W x H frame as I420 (Y plane, then U, then V; rows top first) into a
// (W/4) x (3H/2) RGBA target: each pixel holds four bytes in a row. uOffset is 1/W.
precision highp float;
uniform sampler2D uTexture;
uniform float uOffset;
in vec2 vTexCoord;
out vec4 fragColor;

vec3 rgbAt(float x, float y, float h) {
    return texture(uTexture, vec2((x + 0.5) * uOffset, 1.0 - (y + 0.5) / h)).rgb;
}

void main() {
    float w = floor(1.0 / uOffset + 0.5);
    float h = float(textureSize(uTexture, 0).y);
    float row = floor(gl_FragCoord.y);
    float firstByte = floor(gl_FragCoord.x) * 4.0;
    vec4 result;
    if (row < h) {
        for (int k = 0; k < 4; k++) {
            vec3 c = rgbAt(firstByte + float(k), row, h);
            result[k] = 0.257 * c.r + 0.504 * c.g + 0.098 * c.b + 0.0625;
        }
    } else {
        // each target row holds two rows of the half-size chroma plane
        bool isV = row >= h + h / 4.0;
        float planeRow = row - h - (isV ? h / 4.0 : 0.0);
        float halfW = w / 2.0;
        for (int k = 0; k < 4; k++) {
            float b = firstByte + float(k);
            float cy = planeRow * 2.0 + floor(b / halfW);
            float cx = mod(b, halfW);
            vec3 c = rgbAt(cx * 2.0, cy * 2.0, h);
            result[k] = isV ? 0.439 * c.r - 0.368 * c.g - 0.071 * c.b + 0.5
                            : -0.148 * c.r - 0.291 * c.g + 0.439 * c.b + 0.5;
        }
    }
    fragColor = result;
}
