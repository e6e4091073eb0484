// Real ice surface: attrib0 position (screen), tex0 normals; colour lit by ambient and sun, fogged.
uniform mat4 uMVMatrix;
attribute vec2 attrib0;
varying vec2 vUv;
uniform vec4 resolution;
uniform vec2 uv_ratio;
uniform vec4 offset;
void main() {
    vUv = attrib0 / max(resolution.xy, vec2(1.0)) * uv_ratio + offset.xy;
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
uniform vec4 color;
uniform vec4 ambient;
uniform vec4 sun_color;
uniform vec4 sun_params;
uniform vec4 fog_params;
uniform vec4 fog_params2;
uniform vec4 params;
uniform vec4 params2;
uniform vec4 params3;
uniform vec4 params4;
uniform vec4 params5;
uniform vec4 touch;
uniform vec2 time;
uniform mat2 rotation;
varying vec2 vUv;
void main() {
    vec3 n = texture(tex0, rotation * vUv + time * 0.01).rgb * 2.0 - 1.0;
    float sun = pow(max(dot(normalize(n + vec3(0.0, 0.0, 1.0)), normalize(sun_params.xyz + vec3(0.0, 0.0, 1.0))), 0.0), 8.0);
    vec3 rgb = color.rgb * ambient.rgb + sun_color.rgb * sun * sun_color.a;
    rgb = mix(rgb, fog_params.rgb, clamp(fog_params.a, 0.0, 1.0));
    gl_FragColor = vec4(rgb, color.a);
}
