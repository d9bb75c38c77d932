precision mediump float;
uniform sampler2D sampler;
uniform float intensity;
varying vec2 vTexCoord;
void main() { gl_FragColor = texture2D(sampler, vTexCoord) * intensity; }
