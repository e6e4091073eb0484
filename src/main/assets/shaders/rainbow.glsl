// Rainbow arc: attrib0 = (x, y, u, v) into the rainbow gradient.
uniform mat4 uMVMatrix;
attribute vec4 attrib0;
varying vec2 vUv;
void main() {
    vUv = attrib0.zw;
    gl_Position = uMVMatrix * vec4(attrib0.xy, 0.0, 1.0);
}
[FS]
#ifdef GL_ES
precision mediump float;
#endif
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 uColor;
varying vec2 vUv;
void main() {
    gl_FragColor = texture(tex0, vUv) * uColor;
}
