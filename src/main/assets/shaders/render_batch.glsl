// Sprite batch: attrib0 position, attrib1 uv, attrib2 light (rgba multiplier), attrib3 cover (rgb, a = amount).
uniform mat4 uMVMatrix;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec4 attrib2;
attribute vec4 attrib3;
varying vec2 vUv;
varying vec4 vLight;
varying vec4 vCover;
void main() {
    vUv = attrib1;
    vLight = attrib2;
    vCover = attrib3;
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
varying vec4 vLight;
varying vec4 vCover;
void main() {
    vec4 c = texture(tex0, vUv) * vLight;
    // Quads carry no light: their colour is the cover alone.
    float isQuad = 1.0 - step(0.0001, dot(vLight, vLight));
    vec3 rgb = mix(c.rgb, vCover.rgb, vCover.a);
    float a = mix(c.a, vCover.a, isQuad);
#ifdef WITH_DISCARD
    if (a < 0.01) discard;
#endif
    gl_FragColor = vec4(rgb, a);
}
