// A cloud deck: the texture sampled twice, each layer moved by its own offset (uOffset0/1, in
// pixels) and hazed by its colour (uHaze0/1: colour, share), the two averaged, then tinted from
// uTint[0] at the top to uTint[1] at the bottom (colour, opacity). Frames lie side by side, one
// texture width apart (u counts texture widths); uFrame picks one.
attribute vec2 attrib0;
attribute vec2 attrib1;
uniform mat4 uMVMatrix;
varying vec2 vTexCoord;
varying vec2 vPos;

void main() {
    vTexCoord = attrib1;
    vPos = attrib0;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 uTint[2];
uniform vec2 uOffset0;
uniform vec2 uOffset1;
uniform vec4 uHaze0;
uniform vec4 uHaze1;
uniform float uFrame;
uniform float uAlpha;
varying vec2 vTexCoord;
varying vec2 vPos;

void main() {
    // the texture coordinate grows in proportion to the position from the quad's corner at 0, 0
    vec2 perPixel = vTexCoord / max(vPos, vec2(0.5));
    vec2 uv = vTexCoord + vec2(uFrame, 0.0);
    vec4 a = texture(tex0, uv + fract(uOffset0 * perPixel));
    vec4 b = texture(tex0, uv + fract(uOffset1 * perPixel));
    vec3 rgb = 0.5 * (mix(a.rgb, uHaze0.rgb, uHaze0.a) + mix(b.rgb, uHaze1.rgb, uHaze1.a));
    vec4 tint = mix(uTint[0], uTint[1], vTexCoord.y);
    gl_FragColor = vec4(rgb * tint.rgb, 0.5 * (a.a + b.a) * tint.a * uAlpha);
}
