package io.source;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamSource {
    public abstract InputStream openStream() throws IOException;
}
