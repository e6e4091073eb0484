/*
 * Builds a GLSL program from one asset file that holds the vertex source, an [FS] marker and the
 * fragment source. The constructor splits the text and calls compile, which prepends macro defines
 * plus version and keyword defines chosen by renderer.glVersion. It then calls recompile, which
 * frees the old program, compiles and attaches both shaders, binds attribute and sampler slots and
 * links. Failures are logged and sent to CrashReporter and leave programHandle at 0. The set
 * methods write uniforms of whatever program GL has in use, so use must come before them.
 */
package rs.lib.mp.shader

import rs.lib.mp.CrashReporter
import rs.lib.mp.Flags
import rs.lib.mp.Logger
import rs.lib.mp.display.Renderer
import rs.lib.mp.file.AssetTextReader
import rs.lib.mp.gl.GlApi.INSTANCE as GlApi
import rs.lib.mp.gl.GlApi.checkError

class ShaderProgram (val renderer: Renderer, filePath: String, macros: Set<String>) {
	private var programHandle = 0
	private var linked = false
	/**
	 * Attributes attrib0 to attrib7 are bound to locations 0 to 7, and samplers tex0 to tex7 to
	 * texture units 0 to 7.
	 */
	private val attribCount = 8
	private val textureCount = 8
	private var vertexSource = ""
	private var fragmentSource = ""
	var filePath = filePath
		private set
	var macros = macros
		private set

	init {
		val bigSource = AssetTextReader.instance.readAssetText("assets://" + filePath)
		if (bigSource == null) {
			Logger.logSevere("Can't find shader file: " + filePath)
			CrashReporter.setStringKey("fileName", filePath)
			CrashReporter.logException(IllegalStateException("Can't find shader file"))
		} else {
			// Vertex and fragment sources are separated by an [FS] marker
			val parts = bigSource.split("\\[FS]".toRegex(), 2)
			// Without the marker nothing is compiled and programHandle stays 0.
			if (parts.size == 2) {
				vertexSource = parts[0]
				fragmentSource = parts[1]
				compile(macros)
			}
		}
	}

	/**
	 * GL returns -1 for a name the linked program lacks; in debug mode that is logged, and GL
	 * ignores uniform calls at location -1.
	 */
	private fun getUniformLocation2(name: String): Int {
		val v = GlApi.getUniformLocation(programHandle, name)
		if (Flags.debug && v < 0) {
			Logger.logSevere("getUniformLocation(): Uniform \"" + name + "\" isn't valid for \"" + filePath + "\"")
		}
		return v
	}

	private fun compileShader(shaderType: Int, source: String): Boolean {
		var result = true
		val isCompiled = IntArray(1)
		val handle = GlApi.createShader(shaderType)
		GlApi.setShaderSource(handle, source)
		GlApi.compileShader(handle)
		GlApi.getShaderParameter(handle, GlApi.getCompileStatus(), isCompiled, 0)
		if (isCompiled[0] != GlApi.glTrue) {
			val log = GlApi.getShaderInfoLog(handle)
			Logger.logSevere((if (shaderType == GlApi.vertexShaderType) "Vertex" else "Fragment") + " shader \"" + filePath + "\" compilation failed:")
			Logger.logSevere(log)
			CrashReporter.setStringKey("fileName", filePath)
			CrashReporter.setStringKey("macros", macrosToString())
			CrashReporter.logException(IllegalStateException(log))
			result = false
		}
		// The shader is attached and deleted even when compilation failed; GL keeps an attached
		// shader until its program is deleted.
		GlApi.attachShader(programHandle, handle)
		GlApi.deleteShader(handle)
		return result
	}

	private fun recompile(vs: String, fs: String) {
		if (Flags.debug) {
			checkError("before Shader.recompile()")
		}

		release()

		programHandle = GlApi.createProgram()
		var retry = !compileShader(GlApi.vertexShaderType, vs)
		// Attribute locations take effect only at the next link, so they are bound before
		// linkProgram.
		if (attribCount > 0) {
			var i = 0
			do {
				val index = i++
				GlApi.bindAttribLocation(programHandle, index, "attrib" + index)
			} while (i < attribCount)
		}
		if (!compileShader(GlApi.fragmentShaderType, fs)) {
			retry = true
		}
		val status = IntArray(1)
		GlApi.linkProgram(programHandle)
		GlApi.getProgramParameter(programHandle, GlApi.getLinkStatus(), status, 0)
		if (status[0] != GlApi.glTrue) {
			// Linkage is reported only when both shaders compiled, because a compile failure was
			// already reported.
			if (!retry) {
				val log = GlApi.getProgramInfoLog(programHandle)
				Logger.logSevere("Shader " + filePath + " linkage failed:")
				Logger.logSevere(log)
				CrashReporter.setStringKey("fileName", filePath)
				CrashReporter.setStringKey("macros", macrosToString())
				CrashReporter.logException(IllegalStateException(log))
			}
			GlApi.deleteProgram(programHandle)
			programHandle = 0
			return
		}

		// Sampler uniforms can only be set on the program in use, so it is bound here and unbound
		// afterwards.
		useProgram()
		if (textureCount > 0) {
			var i = 0
			do {
				val index = i++
				val or = GlApi.getUniformLocation(programHandle, "tex" + index)
				if (or >= 0) {
					GlApi.uniform1i(or, index)
				}
			} while (i < textureCount)
		}
		GlApi.useProgram(0)
		linked = !retry
		if (Flags.debug) {
			checkError("Shader.recompile()")
		}
	}

	fun useProgram() {
		GlApi.useProgram(programHandle)
	}

	/**
	 * Each macro is followed by a space, so {A, B} gives "A B " and an empty set gives an empty
	 * string.
	 */
	fun macrosToString(): String {
		var result = ""
		for (macro in macros) {
			result += macro + " "
		}
		return result
	}

	fun compile(macros: Set<String>) {
		this.macros = macros
		Logger.logInfo("Compiling shader " + filePath + " " + macrosToString())
		val source = arrayOf(vertexSource, fragmentSource)
		var prefix = ""
		for (macro in macros) {
			prefix = prefix + "#define " + macro + "\n"
		}

		source[0] = prefix + source[0]
		source[1] = prefix + source[1]
		// The version line must come first in GLSL, so it is prepended last. With macros {FOG} on
		// version 3, the vertex source starts with #version 300 es, then the attribute and varying
		// defines, then #define FOG. On version 3, gl_FragColor is redirected to fragData_0. On
		// other versions, texture and textureLod map onto texture2D.
		if (renderer.glVersion == 3) {
			source[0] = "#define attribute in\n#define varying out\n" + source[0]
			source[1] = "#define varying in\n#define gl_FragColor fragData_0\n" + source[1]
			source[0] = "#version 300 es\n" + source[0]
			source[1] = "#version 300 es\n" + source[1]
		} else {
			source[1] = "#define texture texture2D\n#define textureLod texture2D\n" + source[1]
			source[0] = "#version 100\n" + source[0]
			source[1] = "#version 100\n" + source[1]
		}

		recompile(source[0], source[1])
	}

	/**
	 * A repeat call only resets the fields, since a zero handle is never deleted.
	 */
	fun release() {
		if (programHandle != 0) GlApi.deleteProgram(programHandle)
		programHandle = 0
		linked = false
	}

	fun setFloat(name: String, value: Float) {
		GlApi.uniform1f(getUniformLocation2(name), value)
	}

	fun setInt(name: String, value: Int) {
		GlApi.uniform1i(getUniformLocation2(name), value)
	}

	fun use() = useProgram()

	fun setUniform2(name: String, values: FloatArray, count: Int) = setVector2(name, values, count)

	fun setUniform4(name: String, values: FloatArray, count: Int) = setVector4(name, values, count)

	/**
	 * count is the number of matrices read from values starting at index 0, with no transpose.
	 */
	fun setUniformMatrix2(name: String, values: FloatArray, count: Int) {
		GlApi.uniformMatrix2fv(getUniformLocation2(name), count, false, values, 0)
	}

	fun setMatrix3(name: String, values: FloatArray, count: Int) {
		GlApi.uniformMatrix3fv(getUniformLocation2(name), count, false, values, 0)
	}

	fun setMatrix4(name: String, values: FloatArray, count: Int) {
		GlApi.uniformMatrix4fv(getUniformLocation2(name), count, false, values, 0)
	}

	fun setVector2(name: String, values: FloatArray, count: Int) {
		GlApi.uniform2fv(getUniformLocation2(name), count, values, 0)
	}

	fun setVector3(name: String, values: FloatArray, count: Int) {
		GlApi.uniform3fv(getUniformLocation2(name), count, values, 0)
	}

	fun setVector4(name: String, values: FloatArray, count: Int) {
		GlApi.uniform4fv(getUniformLocation2(name), count, values, 0)
	}
}
