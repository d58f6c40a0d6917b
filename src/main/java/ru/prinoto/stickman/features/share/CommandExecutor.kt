package ru.prinoto.stickman.features.share

import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader

class CommandExecutor {
    companion object {
        private const val TAG = "CommandExecutor"
        private const val CMD_START = "---start---"
        private const val CMD_END = "---end---"

        private fun hasExited(process: Process): Boolean =
            try {
                process.exitValue()
                true
            } catch (e: IllegalThreadStateException) {
                false
            }

        /**
         * Execute shell command synchronously
         *
         * @param[command] shell command line
         *
         * @param[progressCallback] callback for information about process executing
         * progressCallback.onProgress must return true to continue the process and false to terminate it
         *
         * @param[mainCommand] '/system/bin/sh' or other
         *
         * @param[redirectErrorStream] redirect error messages into standard output
         *
         * @return full output of command execution or null in a case of fatal error
         */
        @JvmStatic
        @JvmOverloads
        fun execute(
            command: String,
            progressCallback: ProgressCallback,
            mainCommand: String = "sh",
            redirectErrorStream: Boolean = true
        ): ArrayList<String>? {
            val commands = ArrayList<String>(1)
            commands.add(command)
            return execute(commands, progressCallback, mainCommand, redirectErrorStream)
        }

        /**
         * Execute shell commands synchronously one by one
         *
         * @param[commands] shell script
         *
         * @param[progressCallback] callback for information about process executing
         * progressCallback.onProgress must return true to continue the process and false to terminate it
         *
         * @param[mainCommand] '/system/bin/sh' or other
         *
         * @param[redirectErrorStream] redirect error messages into standard output
         *
         * @return full output of command execution, or null in a case of fatal error
         * or when terminated before any line was read
         */
        @JvmStatic
        fun execute(
            commands: ArrayList<String>,
            progressCallback: ProgressCallback,
            mainCommand: String = "sh",
            redirectErrorStream: Boolean = true
        ): ArrayList<String>? {

            // Blocking the main looper would freeze the UI, since the read loop below polls until
            // the end marker appears or the callback stops it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw RuntimeException("Application attempted to execute a shell command from the main thread")
            }

            val fullOutput = ArrayList<String>()

            var initialized = false
            var started: Process? = null

            try {

                val process =
                    ProcessBuilder()
                        .command(mainCommand)
                        .redirectErrorStream(redirectErrorStream)
                        .start()
                started = process
                if (!redirectErrorStream) {
                    // Error output is read and dropped so the shell never blocks on a full pipe.
                    Thread {
                        try {
                            val buf = ByteArray(4096)
                            while (process.errorStream.read(buf) != -1) {
                            }
                        } catch (e: IOException) {
                        }
                    }.start()
                }

                val out = DataOutputStream(process.outputStream)
                val input = BufferedReader(InputStreamReader(process.inputStream))

                // The start marker counts as a read line, so a forced stop after only this marker
                // returns an empty list, not null.
                out.writeBytes("echo '$CMD_START'\n")
                out.flush()
                for (s in commands) {
                    // Each command is one line of shell input. A command containing newlines is
                    // sent to the shell as several lines.
                    out.writeBytes("$s\n")
                    out.flush()
                }
                // The exit after the end marker makes the shell terminate, so waitFor below
                // returns once the marker has been read.
                out.writeBytes("echo '$CMD_END'\n")
                out.writeBytes("exit\n")
                out.flush()

                // Reaching here means the whole script was written. An IOException before this
                // point returns null from the catch block.
                initialized = true

                // Elapsed time passed to onProgress is measured from after the script was written.
                val t1 = System.currentTimeMillis()

                var stoppedWithForce = false
                var stop = false
                var cmd: String?
                var anyLineRead = false
                while (!stop) {
                    // ready() keeps the poll non-blocking, so onProgress still runs (with a null
                    // line) while the shell prints nothing. That lets the caller cancel a silent
                    // command.
                    val ready = input.ready()
                    val exited = !ready && hasExited(process)
                    cmd = if (ready || exited)
                        input.readLine()
                    else
                        null
                    if (exited && cmd == null) break

                    // Marker lines and "nothing ready yet" both reach the callback as a null line.
                    if (!progressCallback.onProgress(
                            System.currentTimeMillis() - t1,
                            if (cmd != CMD_START && cmd != CMD_END) cmd else null
                        )
                    ) {
                        // a forced stop before any line was read counts as a failure
                        initialized = anyLineRead
                        stoppedWithForce = true
                        break
                    }

                    if (cmd == null) continue

                    // Only exact marker lines are dropped from the output.
                    if (cmd != CMD_START && cmd != CMD_END) {
                        fullOutput.add(cmd)
                    }

                    // This uses contains, not equals. If the last command's output has no trailing
                    // newline, the marker is glued to it, e.g. "foo---end---". That line still
                    // ends the loop but is kept in fullOutput as is. Without the end marker, the
                    // loop ends only on a false from the callback or when the shell's output ends.
                    if (cmd.contains(CMD_END)) {
                        stop = true
                    }

                    anyLineRead = true
                }

                // A forced stop kills the shell. Otherwise the sent exit lets waitFor finish
                // normally.
                if (stoppedWithForce) {
                    process.destroy()
                } else {
                    process.waitFor()
                }

                // onFinish runs after both a normal end and a forced stop, but not when an
                // IOException is thrown.
                progressCallback.onFinish()

                Log.d(
                    TAG,
                    "stoppedWithForce = $stoppedWithForce, finished for ${System.currentTimeMillis() - t1} ms"
                )

            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } finally {
                started?.destroy()
            }

            if (!initialized) return null

            return fullOutput
        }

        /**
         * Execute shell command in background thread
         *
         * @param[command] shell command line
         *
         * @param[progressCallback] callback for information about process executing
         * progressCallback.onProgress must return true to continue the process and false to terminate it
         *
         * @param[resultCallback] callback with result output from the command executing
         *
         * @param[mainCommand] '/system/bin/sh' or other
         *
         * @param[redirectErrorStream] redirect error messages into standard output
         */
        @JvmStatic
        @JvmOverloads
        fun executeInBackground(
            command: String,
            progressCallback: ProgressCallback,
            resultCallback: ResultCallback? = null,
            mainCommand: String = "sh",
            redirectErrorStream: Boolean = true
        ) {
            executeInBackground(
                arrayListOf(command), progressCallback, resultCallback, mainCommand, redirectErrorStream
            )
        }

        /**
         * Execute shell commands in background thread one by one
         *
         * @param[commands] shell script
         *
         * @param[progressCallback] callback for information about process executing
         * progressCallback.onProgress must return true to continue the process and false to terminate it
         *
         * @param[resultCallback] callback with result output from the command executing
         *
         * @param[mainCommand] '/system/bin/sh' or other
         *
         * @param[redirectErrorStream] redirect error messages into standard output
         */
        @JvmStatic
        fun executeInBackground(
            commands: ArrayList<String>,
            progressCallback: ProgressCallback,
            resultCallback: ResultCallback? = null,
            mainCommand: String = "sh",
            redirectErrorStream: Boolean = true
        ) {
            // A new thread is started per call, and resultCallback is invoked on that thread, not
            // the main thread.
            var thread = Thread {
                val output = execute(
                    commands, progressCallback, mainCommand, redirectErrorStream
                )
                resultCallback?.onResult(output)
            }
            thread.start()
        }

        /**
         * Execute shell command synchronously
         *
         * @param[command] shell command line
         *
         * @param[mainCommand] '/system/bin/sh' or other
         *
         * @param[redirectErrorStream] redirect error messages into standard output
         *
         * @return full output of command execution or null in a case of fatal error
         */
        @JvmStatic
        @JvmOverloads
        fun executeSimple(
            command: String,
            mainCommand: String = "sh",
            redirectErrorStream: Boolean = true
        ): ArrayList<String>? {
            val commands = ArrayList<String>(1)
            commands.add(command)
            // This callback never cancels, so the call returns only once the end marker is read
            // or the shell's output ends.
            return execute(commands, object : ProgressCallback {
                override fun onProgress(timeSinceStarted: Long, line: String?): Boolean = true

                override fun onFinish() {}
            }, mainCommand, redirectErrorStream)
        }

        /**
         * Execute shell command in background thread
         * @param[command] shell command line
         *
         * @param[resultCallback] callback with result output from the command executing
         *
         * @param[mainCommand] '/system/bin/sh' or other
         *
         * @param[redirectErrorStream] redirect error messages into standard output
         */
        @JvmStatic
        @JvmOverloads
        fun executeSimpleInBackground(
            command: String,
            resultCallback: ResultCallback? = null,
            mainCommand: String = "sh",
            redirectErrorStream: Boolean = true
        ) {
            var thread = Thread {
                val output = executeSimple(
                    command, mainCommand, redirectErrorStream
                )
                resultCallback?.onResult(output)
            }
            thread.start()
        }
    }

    /**
     * onProgress is called repeatedly on the executing thread. Returning false destroys the
     * process.
     */
    interface ProgressCallback {
        fun onProgress(timeSinceStarted: Long, line: String?): Boolean
        fun onFinish()

    }

    interface ResultCallback {
        fun onResult(result: ArrayList<String>?)
    }

}
