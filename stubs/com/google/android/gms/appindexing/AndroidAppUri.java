// Stands in for Play services App Indexing's AndroidAppUri, which can't be had here:
// parses android-app://<package>[/<scheme>/<host>...] referrer URIs.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {
    private final Uri uri;

    private AndroidAppUri(Uri uri) { this.uri = uri; }

    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("android-app scheme is required: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() { return uri.getHost(); }

    public Uri toUri() { return uri; }
}
