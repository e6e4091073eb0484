// Cloud sheet: attrib0 position (xyz), attrib1/attrib2 uv of the two layers, attrib3 colour.
uniform mat4 uMVMatrix;
attribute vec3 attrib0;
attribute vec2 attrib1;
attribute vec2 attrib2;
attribute vec4 attrib3;
varying vec2 vUv0;
varying vec2 vUv1;
varying vec4 vColor;
void main() {
    vUv0 = attrib1;
    vUv1 = attrib2;
    vColor = attrib3;
    gl_Position = uMVMatrix * vec4(attrib0, 1.0);
}
[FS]
#ifdef GL_ES
precision mediump float;
#endif
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform sampler2D tex1;
uniform vec4 uLayer0;
uniform vec4 uLayer1;
uniform vec4 uBackground;
uniform vec4 uData;
varying vec2 vUv0;
varying vec2 vUv1;
varying vec4 vColor;
void main() {
    float a0 = texture(tex0, vUv0).a * uLayer0.a;
    float a1 = texture(tex1, vUv1).a * uLayer1.a;
    vec3 rgb = mix(mix(uBackground.rgb, uLayer0.rgb, a0), uLayer1.rgb, a1);
    float a = max(max(a0, a1), uBackground.a) * uData.x;
#ifdef COVER
    a = max(a, uBackground.a);
#endif
    gl_FragColor = vec4(rgb, a) * vColor;
}
