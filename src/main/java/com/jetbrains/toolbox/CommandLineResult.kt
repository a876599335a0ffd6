/*
 * Holds a process's exit code, standard output and standard error. message packs them into one
 * NUL-separated string, and parse turns that string back into an instance; equality and hashing
 * compare all three fields.
 */
package com.jetbrains.toolbox

class CommandLineResult(
    val result: Int,
    val output: String,
    val error: String,
) {
    companion object {
        fun parse(message: String): CommandLineResult? {
            val split = message.split('\u0000')
            // Null comes back when the first part is not an integer or fewer than three parts
            // exist, and parts after the third are dropped; exit code 0, output ok and an empty
            // error round-trip as three parts.
            val exitCode = split.getOrNull(0)?.toIntOrNull() ?: return null
            val stdout = split.getOrNull(1) ?: return null
            val stderr = split.getOrNull(2) ?: return null
            return CommandLineResult(exitCode, stdout, stderr)
        }
    }

    val message
        get(): String {
            // A NUL inside output or error would shift the fields when parse splits the message.
            assert('\u0000' !in output && '\u0000' !in error)
            return "$result\u0000$output\u0000$error"
        }

    override fun toString() =
        "CommandLineResult(result=$result, output=$output, error=$error)"

    override fun hashCode(): Int {
        var result = this.result.hashCode()
        result = 31 * result + output.hashCode()
        result = 31 * result + error.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommandLineResult) return false

        if (result != other.result) return false
        if (output != other.output) return false
        if (error != other.error) return false

        return true
    }
}
