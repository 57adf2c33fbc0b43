// A filled circle drawn on a quad around it. uData: x, y of its centre in window coordinates
// (y up), its radius in pixels; the edge is smoothed over one pixel.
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
uniform vec4 uColor;
uniform vec4 uData;

void main() {
    float d = distance(gl_FragCoord.xy, uData.xy);
    gl_FragColor = vec4(uColor.rgb, uColor.a * clamp(uData.z - d + 0.5, 0.0, 1.0));
}
