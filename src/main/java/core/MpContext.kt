package core

import android.content.Context

/**
 * The platform context handed to the shared (multiplatform) code: the Android context.
 */
class MpContext(val context: Context)
