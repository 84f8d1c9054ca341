/*
 * Stand-in for the Beam TV: starts BeamTv from the command line (see README).
 *   --library DIR  --port 8091  --name "Beam TV"  --dashboard on|off  --ssdp on|off
 */
package beamtv

import java.io.File

fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val library = File(opts["library"] ?: error("--library DIR is needed"))
    val tv = BeamTv(library, opts["name"] ?: "Beam TV", opts["port"]?.toInt() ?: 8091)
    tv.dashboard = opts["dashboard"] != "off"
    tv.start()
    if (opts["ssdp"] != "off") runCatching { tv.startSsdp() }.onFailure { System.err.println("SSDP is not answered: $it") }
    println("${tv.name}: serving ${library.absolutePath} at ${tv.base}, Web Dashboard ${if (tv.dashboard) "on" else "off"}")
    Thread.currentThread().join()
}
