// Stands in for Firebase Dynamic Links, which can't be had here: no link server is asked; the
// "short" link is the long dynamic link (domain prefix + ?link=... + app parameters).
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()
        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}

class DynamicLink private constructor(val uri: Uri) {
    class Builder {
        private var link: Uri? = null
        private var prefix: String? = null
        private var android: AndroidParameters? = null
        private var ios: IosParameters? = null

        fun setLink(link: Uri): Builder = apply { this.link = link }
        fun setDomainUriPrefix(prefix: String): Builder = apply { this.prefix = prefix }
        fun setAndroidParameters(p: AndroidParameters): Builder = apply { android = p }
        fun setIosParameters(p: IosParameters): Builder = apply { ios = p }

        fun buildDynamicLink(): DynamicLink {
            val b = Uri.parse(checkNotNull(prefix) { "domain prefix missing" }).buildUpon()
                .appendQueryParameter("link", checkNotNull(link) { "link missing" }.toString())
            android?.let { b.appendQueryParameter("amv", it.minimumVersion.toString()) }
            ios?.let { b.appendQueryParameter("ibi", it.bundleId) }
            return DynamicLink(b.build())
        }

        /**
         * suffix is ignored, whereas Firebase uses it to choose between a short path and an
         * unguessable one.
         */
        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> {
            val long = buildDynamicLink().uri
            return Tasks.forResult(ShortDynamicLink(long, long.buildUpon().appendQueryParameter("d", "1").build()))
        }
    }

    class AndroidParameters(val minimumVersion: Int) {
        class Builder {
            private var minimumVersion = 0
            fun setMinimumVersion(v: Int): Builder = apply { minimumVersion = v }
            fun build() = AndroidParameters(minimumVersion)
        }
    }

    class IosParameters(val bundleId: String) {
        class Builder(private val bundleId: String) {
            fun build() = IosParameters(bundleId)
        }
    }
}

class ShortDynamicLink(val shortLink: Uri?, val previewLink: Uri?) {
    object Suffix {
        const val UNGUESSABLE = 1
        const val SHORT = 2
    }
}
