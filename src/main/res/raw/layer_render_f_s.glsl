#version 300 es
// A layer's 2D pass: alpha, green key and the filter page's filters.
precision mediump float;
uniform sampler2D uTexture;
uniform float uTextureAlpha;
uniform int uChromakeyType;
uniform float uChromakeyAmplitude;
uniform float uWidth;
uniform float uHeight;
uniform float uPlayTime;
// interferes: 0 wave, 1 breathe; effects: 0 magnifier, 1 tornado, 2 noise, 3 soul
uniform int uInterfereArr[8];
uniform float uInterfereAmplitude;
uniform int uEffectArr[8];
uniform float uEffectAmplitude;
in vec2 vTexCoord;
out vec4 fragColor;

float rand(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

vec4 sampleAt(vec2 uv) {
    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) return vec4(0.0);
    return texture(uTexture, uv);
}

void main() {
    vec2 uv = vTexCoord;
    vec2 center = vec2(0.5);
    float aspect = uWidth / max(uHeight, 1.0);
    // wave: rows sway sideways
    if (uInterfereArr[0] == 1) {
        uv.x += sin(uv.y * 20.0 + uPlayTime * 3.0) * 0.02 * uInterfereAmplitude;
    }
    // breathe: the picture swells and shrinks about its centre
    if (uInterfereArr[1] == 1) {
        float scale = 1.0 + 0.1 * uInterfereAmplitude * (0.5 + 0.5 * sin(uPlayTime * 2.0));
        uv = center + (uv - center) / scale;
    }
    // magnifier: a round lens in the middle
    if (uEffectArr[0] == 1) {
        vec2 d = (uv - center) * vec2(aspect, 1.0);
        float radius = 0.25;
        if (length(d) < radius) {
            uv = center + (uv - center) / (1.0 + uEffectAmplitude);
        }
    }
    // tornado: a swirl that turns most at the centre
    if (uEffectArr[1] == 1) {
        vec2 d = uv - center;
        float radius = 0.5;
        float dist = length(d);
        if (dist < radius) {
            float angle = (1.0 - dist / radius) * (1.0 - dist / radius) * 6.0 * uEffectAmplitude * sin(uPlayTime);
            float s = sin(angle);
            float c = cos(angle);
            uv = center + vec2(d.x * c - d.y * s, d.x * s + d.y * c);
        }
    }
    vec4 color = sampleAt(uv);
    // soul: a fading, growing ghost of the picture over it
    if (uEffectArr[3] == 1) {
        float progress = fract(uPlayTime / 1.5);
        vec2 ghostUv = center + (uv - center) / (1.0 + progress * 0.5);
        vec4 ghost = sampleAt(ghostUv);
        color = mix(color, ghost, (1.0 - progress) * 0.4 * uEffectAmplitude);
    }
    // noise: grain that changes each frame
    if (uEffectArr[2] == 1) {
        float n = rand(uv * vec2(uWidth, uHeight) + uPlayTime) - 0.5;
        color.rgb = clamp(color.rgb + n * 0.3 * uEffectAmplitude, 0.0, 1.0);
    }
    float alpha = color.a * uTextureAlpha;
    // green key: colours near pure green turn transparent, more of them as the amplitude grows
    if (uChromakeyType == 1 && uChromakeyAmplitude > 0.0) {
        float cb = -0.169 * color.r - 0.331 * color.g + 0.5 * color.b;
        float cr = 0.5 * color.r - 0.419 * color.g - 0.081 * color.b;
        float dist = distance(vec2(cb, cr), vec2(-0.331, -0.419));
        float threshold = uChromakeyAmplitude * 0.6;
        alpha *= smoothstep(threshold, threshold + 0.1, dist);
    }
    fragColor = vec4(color.rgb, alpha);
}
