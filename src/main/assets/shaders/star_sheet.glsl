// Stars, one textured quad each: position, texture coordinate, blink phase and period (ms),
// brightness. Once in its period a star dims for uBlinkPeriod ms; uTime is in ms.
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
attribute float attrib3;
attribute float attrib4;
uniform mat4 uMVMatrix;
uniform float uTime;
uniform float uBlinkPeriod;
uniform float uAlpha;
varying vec2 vTexCoord;
varying float vAlpha;

void main() {
    vTexCoord = attrib1;
    float t = mod(uTime + attrib2, attrib3);
    float blink = t < uBlinkPeriod ? sin(t / uBlinkPeriod * 3.14159265) : 0.0;
    vAlpha = attrib4 * (1.0 - 0.7 * blink) * uAlpha;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
varying vec2 vTexCoord;
varying float vAlpha;

void main() {
    vec4 c = texture(tex0, vTexCoord);
    gl_FragColor = vec4(c.rgb, c.a * vAlpha);
}
