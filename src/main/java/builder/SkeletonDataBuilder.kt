/*
 * Converts an MpFbArmature source into SkeletonData by walking each armature table in index order
 * and mapping its bones, slots and animation tracks, with their timelines and frames, into data
 * objects. Required names fail fast through checkNotNull, while optional slot fields fall back to
 * defaults.
 */
package builder

import animation.AnimationTrack
import animation.BoneTimeline
import app.armature.fb.ArmatureTable
import dragonbones.MpFbArmature
import skeleton.ArmatureData
import skeleton.BoneData
import skeleton.BoneTransform
import skeleton.SkeletonData
import skeleton.SlotData

/**
 * Reads an armature file's tables into skeleton data: armatures with their bones, slots and
 * animation tracks.
 */
object SkeletonDataBuilder {

    fun build(source: MpFbArmature): SkeletonData {
        val armatures = ArrayList<ArmatureData>()
        for (i in 0 until source.getArmatureCount()) {
            armatures.add(buildArmature(source.getArmature(i)))
        }
        // Armatures keep the source's index order; the first SkeletonData argument is always
        // passed as null.
        return SkeletonData(null, armatures)
    }

    private fun buildArmature(t: ArmatureTable): ArmatureData {
        // Missing names of armatures, bones and animations, and a missing bone on a slot or
        // timeline, throw IllegalStateException with the message shown.
        val name = checkNotNull(t.name()) { "SkeletonDataBuilder, armature without name" }
        val bones = (0 until t.bonesLength()).map {
            val b = t.bones(it)
            BoneData(
                checkNotNull(b.name()) { "SkeletonDataBuilder, bone without name, armature=$name" },
                b.parent(),
                b.length(),
                b.rotation(),
                BoneTransform(b.x(), b.y(), b.scaleX(), b.scaleY())
            )
        }
        val slots = (0 until t.slotsLength()).map {
            val s = t.slots(it)
            // A nameless slot gets an empty name; its display falls back to the slot name and to
            // the type "image".
            val slotName = s.name() ?: ""
            SlotData(
                slotName,
                checkNotNull(s.bone()) { "SkeletonDataBuilder, slot without bone, slot=$slotName" },
                SlotData.Display(s.displayName() ?: slotName, s.displayType() ?: "image")
            )
        }
        val tracks = (0 until t.animationsLength()).map {
            val a = t.animations(it)
            val timelines = (0 until a.timelinesLength()).map { j ->
                val tl = a.timelines(j)
                val frames = (0 until tl.framesLength()).map { k ->
                    val f = tl.frames(k)
                    // Frames keep their table order; nothing here sorts them by time.
                    BoneTimeline.Frame(f.time(), f.x(), f.y(), f.rotation(), f.scaleX(), f.scaleY())
                }
                BoneTimeline(checkNotNull(tl.bone()) { "SkeletonDataBuilder, timeline without bone" }, frames)
            }
            AnimationTrack(checkNotNull(a.name()) { "SkeletonDataBuilder, animation without name" }, a.duration(), a.loop(), timelines)
        }
        return ArmatureData(name, bones, slots, tracks)
    }
}
