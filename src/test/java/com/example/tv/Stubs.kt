/*
 * Test helper: starts the TMDB and Supabase stand-ins of stubs/ once per test JVM on free ports of
 * 127.0.0.1 and points the app's settings (system properties read by ApiConfig) at them.
 */
package com.example.tv

import java.io.File
import java.net.ServerSocket
import java.net.Socket

object Stubs {
    const val TMDB_KEY = "stub-key"
    const val SUPABASE_KEY = "stub-anon-key"
    val tmdbPort = start("stubs/TmdbStub.java", TMDB_KEY)
    /** Its posters point at the TMDB stand-in, which refuses them at once instead of leaving them on an unreachable host. */
    val supabasePort = start("stubs/SupabaseStub.java", SUPABASE_KEY, "SUPABASE_STUB_IMAGE_BASE" to "http://127.0.0.1:$tmdbPort/images")

    private fun start(source: String, key: String, vararg env: Pair<String, String>): Int {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, source, port.toString(), key).apply { environment().putAll(env) }
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(300) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return port
            Thread.sleep(100)
        }
        error("$source did not start on port $port")
    }

    /** Live settings: both stand-ins; tmdb = false leaves TMDB unreachable, supabase = false unconfigured. */
    fun use(tmdb: Boolean = true, supabase: Boolean = true) {
        System.setProperty("tmdb.baseUrl", if (tmdb) "http://127.0.0.1:$tmdbPort" else "http://127.0.0.1:1")
        System.setProperty("tmdb.apiKey", TMDB_KEY)
        System.setProperty("tmdb.imageBase", "http://127.0.0.1:$tmdbPort/images")
        System.setProperty("supabase.url", if (supabase) "http://127.0.0.1:$supabasePort" else "")
        System.setProperty("supabase.key", SUPABASE_KEY)
    }
}
