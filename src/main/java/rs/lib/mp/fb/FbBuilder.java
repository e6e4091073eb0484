package rs.lib.mp.fb;

/**
 * Implementations decide which data type they accept; the registered ones cast to ByteBuffer.
 */
public interface FbBuilder<T> {
    /**
     * @param data data
     * @return object wrapping the data
     */
    public T create(Object data);
}
