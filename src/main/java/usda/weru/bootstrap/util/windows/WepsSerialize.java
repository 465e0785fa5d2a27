package usda.weru.bootstrap.util.windows;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes itself, in its binary file form, to a stream.
 */
public interface WepsSerialize {

    /**
     * Appends this object's binary form at the stream's current position. The caller decides the
     * order of the pieces.
     */
    void writeObject(DataOutputStream out) throws IOException;
}
