/*
 * Tallies objects by kind into a caller-owned map; an absent kind starts at 1.
 */
package app.character

import village.VillageObject

internal class FrequencyCounter(private val counts: MutableMap<Int, Int>) : Function1<VillageObject, Unit> {
    override fun invoke(item: VillageObject) {
        this.counts[item.kind] = 1 + (this.counts[item.kind] ?: 0)
    }
}
