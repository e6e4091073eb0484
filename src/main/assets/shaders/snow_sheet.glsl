// Snow flakes: attrib0 position, attrib1 uv, attrib2 (offset xy, alpha).
uniform mat4 uMVMatrix;
uniform float uConstant;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec3 attrib2;
varying vec2 vUv;
varying float vAlpha;
void main() {
    vUv = attrib1;
    vAlpha = attrib2.z;
    gl_Position = uMVMatrix * vec4(attrib0 + attrib2.xy * uConstant, 0.0, 1.0);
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
varying float vAlpha;
void main() {
    vec4 c = texture(tex0, vUv) * uColor;
    gl_FragColor = vec4(c.rgb, c.a * vAlpha);
}
