// Plain cover: attrib0 position; uColor fill, uData (gradient parameters) fades alpha along y.
uniform mat4 uMVMatrix;
uniform vec4 uData;
attribute vec2 attrib0;
varying float vT;
void main() {
    vT = clamp((attrib0.y - uData.x) / max(uData.y, 0.0001), 0.0, 1.0);
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
#ifdef GL_ES
precision mediump float;
#endif
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform vec4 uColor;
varying float vT;
void main() {
    gl_FragColor = vec4(uColor.rgb, uColor.a * (1.0 - vT));
}
