package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Buffer creation helper.
 *
 */
public final class Buffers {
    /** Returns a native FloatBuffer of given size.
     * @param size Number of floats
     * @return FloatBuffer of size {@code size}
     */
    public static FloatBuffer allocate(int size) {
        // Each float takes four bytes in native order, so 16 floats take 64 bytes.
        return ByteBuffer.allocateDirect(size << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
