// Flat-coloured geometry: position only, one colour (with alpha) for all of it.
attribute vec2 attrib0;
uniform mat4 uMVMatrix;

void main() {
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform vec4 col;

void main() {
    gl_FragColor = col;
}
