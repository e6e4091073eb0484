// Stars: attrib0 position, attrib1 uv, attrib2 phase, attrib3 brightness, attrib4 size.
uniform mat4 uMVMatrix;
uniform float uAlpha;
uniform float uTime;
uniform float uBlinkPeriod;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
attribute float attrib3;
attribute float attrib4;
varying vec2 vUv;
varying float vAlpha;
void main() {
    vUv = attrib1;
    float blink = 0.75 + 0.25 * sin(6.2831853 * (uTime / max(uBlinkPeriod, 1.0) + attrib2));
    vAlpha = uAlpha * attrib3 * blink;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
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
