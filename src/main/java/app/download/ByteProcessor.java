/*
 * Base for code that consumes a block of bytes passed to process.
 */
package app.download;

public abstract class ByteProcessor {

    abstract public void process(byte[] bytes);
}
