// Spine skeleton triangles as the native runtime sends them: position, texture coordinate,
// colour multiplier (with alpha) and colour offset, as the batch shader takes them.
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec4 attrib2;
attribute vec4 attrib3;
uniform mat4 uMVMatrix;
varying vec2 vTexCoord;
varying vec4 vMul;
varying vec4 vAdd;

void main() {
    vTexCoord = attrib1;
    vMul = attrib2;
    vAdd = attrib3;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
varying vec2 vTexCoord;
varying vec4 vMul;
varying vec4 vAdd;

void main() {
    vec4 c = texture(tex0, vTexCoord);
    // the offset colours only what the texture covers
    gl_FragColor = vec4(c.rgb * vMul.rgb + vAdd.rgb * c.a, c.a * vMul.a);
}
