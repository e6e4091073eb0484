// Interactive ripple pass (interactive_normals): reads the previous state (tex0), adds touches, writes the next state.
attribute vec2 attrib0;
varying vec2 vUv;
void main() {
    vUv = attrib0 * 0.5 + 0.5;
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
uniform vec2 resolution;
uniform vec4 dt;
uniform vec4 params0;
uniform vec4 touch0;
uniform vec4 touch1;
uniform int is_init;
varying vec2 vUv;
void main() {
    if (is_init == 1) { gl_FragColor = vec4(0.5, 0.5, 0.0, 1.0); return; }
    vec2 p = vUv * resolution;
    float d0 = length(p - touch0.xy);
    float d1 = length(p - touch1.xy);
    float push = (d0 < touch0.z ? params0.x : 0.0) + (d1 < touch1.z ? params0.x : 0.0);
    vec4 s = texture(tex0, vUv);
    gl_FragColor = vec4(s.rg * (1.0 - dt.x * params0.y) + push, s.ba);
}
