package io.source;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamSource {
    public abstract InputStream openStream() throws IOException;

    /** The stream of a content or file uri; null when it cannot be opened. */
    public static InputStream open(android.content.Context context, android.net.Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
