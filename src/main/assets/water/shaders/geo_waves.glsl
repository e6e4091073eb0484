// Geometric waves data pass: blends two wave frames (tex0, tex1) by geo_frame_time.
attribute vec2 attrib0;
varying vec2 vUv;
uniform vec4 offset;
void main() {
    vUv = attrib0 * 0.5 + 0.5 + offset.xy;
    gl_Position = vec4(attrib0, 0.0, 1.0);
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
uniform float geo_frame_time;
uniform vec4 params3;
varying vec2 vUv;
void main() {
    gl_FragColor = mix(texture(tex0, vUv), texture(tex1, vUv), geo_frame_time);
}
