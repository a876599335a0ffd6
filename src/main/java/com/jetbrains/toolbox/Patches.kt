/*
 * Finds the patch chain from one build to another with the smallest total download size, using
 * Dijkstra's algorithm with patches as edges weighted by downloadSize. Returns null when no chain
 * reaches the target.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ToolPatch

fun findPatchSequence(from: BuildNumber, to: BuildNumber, patchesGroupedByFrom: Map<BuildNumber, List<ToolPatch>>): List<ToolPatch>? {
    val visited = mutableSetOf<BuildNumber>()

    // Each build reached so far maps to its best known total size and the patches that achieve it.
    // The start build costs 0 and needs no patches.
    val distanceAndParent = mutableMapOf<BuildNumber, Pair<Long, List<ToolPatch>>>(from to Pair(0, emptyList()))

    while (!visited.contains(to)) {
        val toVisit = distanceAndParent.filter { !visited.contains(it.key) }.entries
        // Picks the unvisited build with the smallest total. Null means every reachable build has
        // been settled.
        val newVisit = toVisit.minByOrNull { it.value.first }

        if (newVisit == null) {
            break
        }

        if (newVisit.key == to) {
            break
        }

        val (node, distanceTo) = newVisit
        val entriesToCompute =
            (patchesGroupedByFrom.getOrDefault(node, emptyList())).filter { !visited.contains(it.buildNumberTo) }

        entriesToCompute.forEach { patch ->
            val newDistance = distanceTo.first + patch.downloadSize
            val currentDistance = distanceAndParent.getOrDefault(patch.buildNumberTo, Pair(Long.MAX_VALUE, emptyList())).first

            if (newDistance < currentDistance) {
                val parent = distanceTo.second + patch
                distanceAndParent[patch.buildNumberTo] = Pair(newDistance, parent)
            }
        }

        visited.add(node)
    }

    // Is null if `to` was never reached. If `from` equals `to`, the loop stops at once and this
    // returns an empty list.
    return distanceAndParent[to]?.second
}
