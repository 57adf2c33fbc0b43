// A quad that covers an edge of the screen with a colour fading smoothly over its height.
// uData: x, y of its top left in window coordinates (y up), its height. DIRECTION 4 is opaque at
// the top and clear at the bottom; DIRECTION 3 the other way round.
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
    float t = clamp((uData.y - gl_FragCoord.y) / uData.z, 0.0, 1.0);
#if DIRECTION == 3
    t = 1.0 - t;
#endif
    gl_FragColor = vec4(uColor.rgb, uColor.a * (1.0 - smoothstep(0.0, 1.0, t)));
}
