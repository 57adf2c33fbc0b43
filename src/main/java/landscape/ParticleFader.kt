/*
 * Keeps no more than a set number of particles fully shown, fading out the oldest, and tints the
 * containers that hold them by depth. addParticle records each particle and its parent container;
 * once the count passes maxParticles, the oldest particle moves to a fading list and a ticker
 * listener is subscribed. That listener lowers alpha each tick, detaches finished particles and
 * any emptied particle container, and unsubscribes once the list is empty. Context changes that
 * touch the light re-tint every tracked container.
 */
package landscape

import app.thunder.TimeDelta
import color.ColorTransforms
import core.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

class ParticleFader(private val landscapeView: LandscapeView3) {
    /**
     * Re-tints containers only when the change covers everything or the lighting, so other context
     * changes cost nothing here.
     */
    private val deltaListener = object : EventListener<DeltaEvent?> {
        override fun onEvent(value: DeltaEvent?) {
            val delta = (value as DeltaEvent).delta as TimeDelta
            if (delta.all || delta.light) {
                applyColorTransformToContainers()
            }
        }
    }
    /**
     * One transform object is recomputed and assigned for each container in turn.
     */
    private val colorTransform = ColorTransforms.create()
    private var containers = ArrayList<DisplayContainer>()
    private var particles = ArrayList<DisplayObject>()
    private var removedParticles = ArrayList<DisplayObject>()
    private var subscribed = false
    private val fadeListener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            val dt = landscapeView.context.engine.ticker.deltaMs
            var size = removedParticles.size
            var i = 0
            while (i < size) {
                val p = removedParticles[i]
                // Alpha falls by fadeSpeed per millisecond: at 0.001 and a 16 ms tick that is
                // 0.016 per tick, so a particle at alpha 1 is gone after about 1000 ms.
                var alpha = p.alpha - fadeSpeed * dt
                if (alpha <= 0f) {
                    removedParticles.removeAt(i)
                    val parent = p.parent
                    if (parent != null) {
                        parent.removeChild(p)
                        // an emptied particle container is detached as well
                        if (parent.children.size == 0 && parent.name === "particleContainer") {
                            val container = parent
                            val index = containers.indexOf(container)
                            if (index == -1) {
                                Logger.log("container not found")
                            }
                            val containerParent = checkNotNull(container.parent)
                            containerParent.removeChild(container)
                            containers.removeAt(index)
                        }
                    }
                    // Stepping i and size back keeps the index on the element that slid into the
                    // removed slot, because i++ follows.
                    i--
                    size--
                    alpha = 0f
                }
                p.alpha = alpha
                i++
            }
            // Resetting the flag lets addParticle subscribe again when the next particle
            // overflows.
            if (removedParticles.size == 0) {
                landscapeView.context.engine.ticker.onTick.remove(this)
                subscribed = false
            }
        }
    }
    var fadeSpeed: Float = .001f
        private set
    private var maxParticles = 50

    init {
        landscapeView.context.onChange.add(deltaListener)
    }

    fun addParticle(dob: DisplayObject) {
        particles.add(dob)
        // The particle must already have a parent; its container is tinted once, when first seen.
        val parent = checkNotNull(dob.parent)
        if (containers.indexOf(parent) == -1) {
            containers.add(parent)
            applyColorTransform(parent)
        }
        // With maxParticles at 50, the 51st call moves the oldest particle to the fading list,
        // keeping 50 fully shown.
        if (particles.size > maxParticles) {
            val newlyRemoved = particles.removeAt(0)
            removedParticles.add(newlyRemoved)
            if (!subscribed) {
                landscapeView.context.engine.ticker.onTick.add(fadeListener)
                subscribed = true
            }
        }
    }

    /**
     * Detaches every live and fading particle and empties both lists; containers stay tracked, and
     * a subscribed fade listener unsubscribes itself on its next tick because the fading list is
     * then empty.
     */
    fun clear() {
        for (p in particles ) {
            val parent = p.parent
            if (parent != null) {
                parent.removeChild(p)
                Logger.log("particle, removed, p=" + p.name)
            }
            else {
                Logger.log("particle, no parent, p=" + p.name)
            }
        }
        particles.clear()
        for (p in removedParticles ) {
            val parent = p.parent
            if (parent != null) {
                parent.removeChild(p)
            }
        }
        removedParticles.clear()
    }

    fun dispose() {
        landscapeView.context.onChange.remove(deltaListener)
        if (subscribed) {
            landscapeView.context.engine.ticker.onTick.remove(fadeListener)
            subscribed = false
        }
        clear()
    }

    private fun applyColorTransform(dob: DisplayObject) {
        // Depth ratio drives the tint: pseudoZ 250 with maxZ 1000 gives a factor of 0.25.
        val factor = dob.pseudoZ / landscapeView.projector.maxZ
        landscapeView.context.computeColorTransform(colorTransform, factor)
        dob.colorTransform = colorTransform;
    }

    private fun applyColorTransformToContainers() {
        for (container in containers) {
            applyColorTransform(container)
        }
    }

    companion object {
    }
}
