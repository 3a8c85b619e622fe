package zenvatia.util.io;

import java.io.IOException;

/**
 * Interface specification for an object which which accepts byte streams in
 * arrays.
 */
public interface IByteStreamArrayReceiver {

    /**
     * Pass data to the receiving stream of this stream bundle.
     */
    public void receiveStreamData(byte[] anArray) throws IOException;

}
