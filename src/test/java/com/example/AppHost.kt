package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.internal.TextListener
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/**
 * The launcher behind scripts/run-app.sh (not a test: its name keeps it out of `mvn test`). It plays the
 * host only: starts the stub backend and MainActivity, then reads one action a line from the file named by
 * -Dhost.actions or from standard input, and after each prints the screen's texts and saves target/run-app/NN.png.
 *
 *   click <text or test tag>    type <field label or tag> <value, "" for none>    back    wait <ms>    restart
 *   stub ban | stub unban | stub min-version <code> | stub credit <usd>       # the backend's own state
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ar")
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val session = AppSession(compose)
        val out = File("target/run-app").apply { deleteRecursively(); mkdirs() }
        val input = System.getProperty("host.actions")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        var n = 0
        fun show(action: String) {
            println("== ${n.toString().padStart(2, '0')} $action")
            session.texts().forEach { println("   $it") }
            runCatching { session.screenshot(File(out, "${n.toString().padStart(2, '0')}.png")) }
                .onFailure { println("   (no screenshot: $it)") }
            n++
        }
        try {
            session.start()
            show("start")
            input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val words = line.split(Regex("\\s+"))
                val rest = line.substringAfter(' ', "").trim()
                val email = session.server.signIn.signInEmail
                runCatching {
                    when (words[0]) {
                        "click" -> session.click(rest)
                        "type" -> session.type(rest.substringBeforeLast(' '), words.last().takeIf { it != "\"\"" } ?: "")
                        "back" -> session.back()
                        "wait" -> session.settle(words[1].toLong())
                        "restart" -> session.restart()
                        "stub" -> when (words[1]) {
                            "ban" -> session.server.setBanned(email, true)
                            "unban" -> session.server.setBanned(email, false)
                            "min-version" -> session.server.setMinVersion(words[2].toInt())
                            "credit" -> session.server.creditBalance(email, words[2].toDouble())
                            else -> error("unknown stub action")
                        }
                        else -> error("unknown action")
                    }
                    session.settle()
                }.onFailure { println("!! $line: ${it.message}") }
                show(line)
            }
        } finally {
            session.stop()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val junit = JUnitCore().apply { addListener(TextListener(System.out)) }
            exitProcess(if (junit.run(AppHost::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
