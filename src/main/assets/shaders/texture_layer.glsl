// A texture over a quad (position, texture coordinate), its alpha scaled by uAlpha; the caller's
// blend mode decides how it lays over what is below.
attribute vec2 attrib0;
attribute vec2 attrib1;
uniform mat4 uMVMatrix;
varying vec2 vTexCoord;

void main() {
    vTexCoord = attrib1;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform float uAlpha;
varying vec2 vTexCoord;

void main() {
    vec4 c = texture(tex0, vTexCoord);
    gl_FragColor = vec4(c.rgb, c.a * uAlpha);
}
