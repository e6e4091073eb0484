// Rain drops: attrib0 position, attrib1 uv, attrib2..attrib5 per-drop scalars (alpha is attrib2).
uniform mat4 uMVMatrix;
uniform float uAlpha;
uniform float uData;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
attribute float attrib3;
attribute float attrib4;
attribute float attrib5;
varying vec2 vUv;
varying float vAlpha;
void main() {
    vUv = attrib1;
    vAlpha = uAlpha * attrib2;
    gl_Position = uMVMatrix * vec4(attrib0 + vec2(0.0, attrib3 * uData), 0.0, 1.0);
}
[FS]
#ifdef GL_ES
precision mediump float;
#endif
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
varying vec2 vUv;
varying float vAlpha;
void main() {
    vec4 c = texture(tex0, vUv);
    gl_FragColor = vec4(c.rgb, c.a * vAlpha);
}
