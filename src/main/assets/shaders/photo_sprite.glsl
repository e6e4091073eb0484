// Photo landscape: attrib0 position, attrib1 uv, attrib2 light; tex0 photo, tex1 depth; air fog by depth.
uniform mat4 uMVMatrix;
uniform vec2 offset;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec4 attrib2;
varying vec2 vUv;
varying vec4 vLight;
void main() {
    vUv = attrib1 + offset;
    vLight = attrib2;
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
uniform sampler2D tex1;
uniform vec3 airColor;
uniform float nearMeters;
uniform float farMeters;
uniform float horizonMeters;
uniform float horizonStartDepth;
uniform float visibilityK;
uniform float focus;
varying vec2 vUv;
varying vec4 vLight;
void main() {
    vec4 c = texture(tex0, vUv) * vLight;
    float depth = texture(tex1, vUv).r;
    float meters = depth >= horizonStartDepth ? horizonMeters : mix(nearMeters, farMeters, depth);
    float fog = clamp(1.0 - exp(-meters * visibilityK), 0.0, 1.0);
    gl_FragColor = vec4(mix(c.rgb, airColor, fog), c.a);
}
