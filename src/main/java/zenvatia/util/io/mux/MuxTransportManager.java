package zenvatia.util.io.mux;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenvatia.util.debug.Debug;
import zenvatia.util.io.StreamBundle;

/**
*** <P>Title: MuxTransportManager </p>
*** <P>Description: This class handles multiplexing data over a single
***                 transport StreamBundle.  Every request for a connection
***                 returns a multiplexed StreamBundle (MuxStreamBundle) whose
***                 data is written through the shared transport streams.
***                 <p>
***                 At creation time, a long value is required to seed the unique ID
***                 generator.  Each new multiplexed StreamBundle gets the next ID
***                 (the seed incremented by 2).
*** <p>
***                 The MuxTransportManager does not need to be stored anywhere for later
***                 access.  It can be resolved from a multiplexed StreamBundle instance using the
***                 MuxTransportManager.getManager static method.
***                 <p>
***                 Format of transmitted data:
***                 every message starts with a byte type indicator (OPEN_MSG, DATA_MSG,
***                 CLOSE_MSG, CLOSE_INPUT_MSG, CLOSE_OUTPUT_MSG or DELIVERY_FAILURE_MSG),
***                 followed by the long representing the unique ID of the stream.
***                 An OPEN_MSG indicates that a new multiplexed StreamBundle is opening.
***                 A DATA_MSG indicates that an existing StreamBundle wants to write data.
***                 A CLOSE_MSG is sent to fully close a specified MuxStreamBundle.
***                 CLOSE_INPUT_MSG indicates that no more data will follow from sender.
***                 Same thing with CLOSE_OUTPUT_MSG but data can still be received.
***                 Only DATA_MSG messages transmit a full byte[] (an int length followed
***                 by the bytes).
**/

public final class MuxTransportManager
{
  static final byte OPEN_MSG = 1; // indicates that new multiplexed MuxStreamBundle wants to connect
  static final byte DATA_MSG = 2; // indicates that an existing client has data to send
  static final byte CLOSE_MSG = 3;  // indicates that existing client has sent ALL data (and is done with bundle)
  static final byte CLOSE_INPUT_MSG = 4;  // indicates that sender will not send any more data
  static final byte CLOSE_OUTPUT_MSG = 5; // indicates that sender will not receive any more data
  static final byte DELIVERY_FAILURE_MSG = 99; // indicates notification that transport layer is still open but a message was not delivered

  protected static final Object MUX_TRANSPORT_LOCK = new Object();

  /**
   * Keyed by transport bundle and guarded by MUX_TRANSPORT_LOCK.
   */
  static final Map myStreamToManagerMap = new HashMap();

  /**
  *** Opens streams for multiplexing and returns a multiplexed StreamBundle.
  ***
  *** @param aTransportBundle The StreamBundle to multiplex
  *** @param muxUserId Seed for the unique Id generator
  *** @param useDatagrams True to create the bundle without sending an open message to the remote end
  *** @return A multiplexed StreamBundle
  **/
  public static StreamBundle openMuxStreamBundle(StreamBundle aTransportBundle, long muxUserId, boolean useDatagrams)
    throws IOException
  {
    MuxTransportManager manager = MuxTransportManager.getManager(aTransportBundle, muxUserId, true/*start*/);
    return manager.getMuxStreamBundle(useDatagrams);
  }

  public static StreamBundle openMuxStreamBundle(StreamBundle aTransportBundle, long muxUserId)
    throws IOException
  {
    MuxTransportManager manager = MuxTransportManager.getManager(aTransportBundle, muxUserId, true/*start*/);
    return manager.getMuxStreamBundle(false/*useDatagrams*/);
  }

  /**
  *** Gets the MuxTransportManager from the specified StreamBundle.
  *** The specified StreamBundle MUST be of type MuxStreamBundle.
  ***
  *** @param aBundle The StreamBundle for which to retrieve the MuxTransportManager
  *** @return The MuxTransportManager
  **/
  public static MuxTransportManager getManager(StreamBundle aBundle)
  {
    // This throws ClassCastException for any bundle that is not a MuxStreamBundle.
    return ((MuxStreamBundle)aBundle).getManager();
  }

  /**
  *** Gets the MuxTransportManager for the associated StreamBundle, or creates one
  *** if none exists.
  *** Note:  The reader thread is not started when this method is called.
  ***
  *** @param aBundle The StreamBundle for which to retrieve the MuxTransportManager
  *** @param muxUserId Seed for the unique Id generator
  *** @return The MuxTransportManager
  **/
  public static MuxTransportManager getManager(StreamBundle aBundle, long muxUserId)
  {
    // This never starts the reader; start() must be called before anything can be received.
    return getManager(aBundle, muxUserId, false/*start*/);
  }

  /**
  *** Gets the MuxTransportManager for the associated StreamBundle, or creates one
  *** if none exists.
  ***
  *** @param aBundle The StreamBundle for which to retrieve the MuxTransportManager
  *** @param muxUserId UserPrincipal identifier used to seed the unique Id generator
  *** @param startReader True to start the reader thread of a newly created manager, false otherwise
  *** @return The MuxTransportManager
  **/
  public static MuxTransportManager getManager(StreamBundle aBundle, long muxUserId, boolean startReader)
  {
    MuxTransportManager aManager = null;
    // Lookup and creation happen under one global lock, so each transport bundle gets exactly one
    // manager. The reader is started only for a manager created here; an existing one is returned
    // as it is, and muxUserId is then ignored.
    synchronized (MUX_TRANSPORT_LOCK) {
      aManager = (MuxTransportManager)myStreamToManagerMap.get(aBundle);
      if (aManager == null) {
        aManager = new MuxTransportManager(aBundle, muxUserId);
        myStreamToManagerMap.put(aBundle, aManager);
        if (startReader) { aManager.start(); }
      }
    }
    return aManager;
  }

  // ------------------------------------------------------------------------------

  /** Maps Long objects (containing unique ID) to MuxStreamBundle objects */
  final Map myIdToStreamMap = Collections.synchronizedMap(new HashMap());

  /** Contains the associated non-multiplexed StreamBundle for this class */
  StreamBundle myStreams = null;
  DataInputStream myDataInputStream = null;
  private DataOutputStream myDataOutputStream = null;
  private boolean readerStarted = false;
  private final List myTransportListeners = new ArrayList();

  private long myCurrentUniqueId;
  private final Object myUniqueIdLock = new Object();
  private static final ThreadGroup myReaderThreadGroup = new ThreadGroup("MuxTransportManager Reader Threads");

  static {
    myReaderThreadGroup.setDaemon(false);
  }

  /**
  *** Private constructor
  **/
  private MuxTransportManager(StreamBundle aBundle, long muxUserId)
  {
    myStreams = aBundle;
    // All frames are read and written through these two wrappers.
    myDataInputStream = new DataInputStream(myStreams.getInputStream());
    myDataOutputStream = new DataOutputStream(myStreams.getOutputStream());
    selectUniqueIdSeed(muxUserId);
  }

  // ------------------------------------------------------------------------------

  /**
  *** Starts reader thread
  **/
  public void start()
  {
    // startReaderThread checks the flag again under the instance lock, so concurrent calls start
    // only one thread.
    if (!readerStarted) {
      startReaderThread();
    }
  }

  /**
  *** Adds a MuxTransportListener implementation
  *** @param aListener The listener to add
  **/
  public void addMuxTransportListener(MuxTransportListener aListener)
  {
    myTransportListeners.add(aListener);
  }

  /**
  *** Removes a MuxTransportListener
  *** @param aListener The listener to remove
  **/
  public void removeMuxTransportListener(MuxTransportListener aListener)
  {
    myTransportListeners.remove(aListener);
  }

  // ------------------------------------------------------------------------------

  /**
  *** Returns the StreamBundle associated with this MuxTransportManager
  *** @return The underlying StreamBundle
  **/
  StreamBundle getTransportStreamBundle()
  {
    return myStreams;
  }

  // ------------------------------------------------------------------------------

  /**
  *** Receives data to be written to StreamBundle's OutputStream and sends
  *** correct message type, and client ID.
  ***
  *** @param aMuxBundle MuxStreamBundle who's unique ID will be written
  *** @param anArray Data to write to MuxStreamBundle's OutputStream
  *** @throws IOException In the event of an I/O error
  **/
  void receiveStreamData(MuxStreamBundle aMuxBundle, byte[] anArray)
    throws IOException
  {
    sendMessage(DATA_MSG, aMuxBundle.getStreamID(), anArray);
  }

  /**
  *** Removes the MuxStreamBundle and, if it was opened with an open message,
  *** sends a close message to the remote end.
  ***
  *** @param aBundle StreamBundle to remove
  *** @throws IOException In the event of an I/O error
  **/
  void removeMuxStreamBundle(StreamBundle aBundle)
    throws IOException
  {
    if (Debug.isActive()) { Debug.println("Removing MuxStreamBundle"); }
    MuxStreamBundle muxBundle = (MuxStreamBundle)aBundle;
    Long id = muxBundle.getStreamID();
    // The id is removed before CLOSE_MSG is sent, so data still arriving for it is handled as an
    // unknown id.
    myIdToStreamMap.remove(id);
    if (muxBundle.isDatagram()) {
      sendCloseMessage(id);
    }
  }

  void closeRemoteInputStream(StreamBundle aBundle)
    throws IOException
  {
    MuxStreamBundle muxBundle = (MuxStreamBundle)aBundle;
    // The message is not flushed here and may wait for the next flushed write.
    sendMessage(CLOSE_INPUT_MSG, muxBundle.getStreamID(), false);
  }

  void closeRemoteOutputStream(StreamBundle aBundle)
    throws IOException
  {
    MuxStreamBundle muxBundle = (MuxStreamBundle)aBundle;
    sendMessage(CLOSE_OUTPUT_MSG, muxBundle.getStreamID(), false);
  }

  // ------------------------------------------------------------------------------

  /**
  *** Sets the seed used to generate unique IDs
  *** @param muxUserId User identifier used to uniquely identify user from the other end
  **/
  private void selectUniqueIdSeed(long muxUserId)
  {
    myCurrentUniqueId = muxUserId;
  }

  /**
  *** Returns the unique ID read from the transport input stream
  ***
  *** @return Unique ID Long value
  *** @throws java.io.IOException In the event of an I/O error
  **/
  private Long getUniqueId()
    throws IOException
  {
    // Reads the 8-byte big-endian id that follows each type byte.
    return new Long(myDataInputStream.readLong());
  }

  /**
  *** Generates unique ID.
  ***
  *** @return Unique id (incremented by 2 each time)
  **/
  private Long generateUniqueId()
  {
    synchronized (myUniqueIdLock) {
      // Stepping by 2 keeps every id at the seed's parity, so two ends whose seeds differ in
      // parity never produce the same id. The seed itself is never used: seed 1 yields 3, 5, 7.
      // The lock gives concurrent opens distinct ids.
      return new Long(myCurrentUniqueId += 2);  // increment by 2
    }
  }

  // ------------------------------------------------------------------------------

  /**
  *** Creates and registers a new MuxStreamBundle with the next unique ID.
  ***
  *** @param useDatagrams True to skip sending the open message to the remote end
  *** @return A StreamBundle
  *** @throws IOException In the event of an I/O error
  **/
  private StreamBundle getMuxStreamBundle(boolean useDatagrams)
    throws IOException
  {
    MuxStreamBundle aBundle = new MuxStreamBundle(this);
    Long aUniqueId = generateUniqueId();
    aBundle.setStreamID(aUniqueId);

    // The bundle is registered before OPEN_MSG goes out, so a reply for this id finds it in the
    // map. Otherwise receiveDataMsg would treat the reply as a new stream and fire a second open
    // event.
    myIdToStreamMap.put(aUniqueId, aBundle);

    if (!useDatagrams) {
      sendMessage(OPEN_MSG, aUniqueId, false);
      // This flag is what later makes removeMuxStreamBundle send CLOSE_MSG, so it is set only when
      // OPEN_MSG was sent.
      aBundle.setDatagram(true);
    }

    return aBundle;
  }

  // ------------------------------------------------------------------------------

  /**
  *** Reads incoming byte array from data input stream and sends to client (registered with
  *** unique id given in message header).
  ***
  *** @throws java.io.IOException In the event of an I/O error
  **/
  final void receiveDataMsg()
    throws IOException
  {
    // Every receive method reads the id before looking it up, even when the id is then ignored.
    // This keeps the input stream aligned on the next type byte.
    Long aUniqueId = getUniqueId();
    int aByteArrayLength = myDataInputStream.readInt();
    // A negative length cannot be framed, so it ends the reader thread through its catch and
    // cleanup path.
    if (aByteArrayLength < 0) {
      throw new IOException("Invalid data length \"" + aByteArrayLength + "\" received on multiplexed socket!");
    }
    // the array grows with the data that arrives, not with the length announced
    byte[] aByteArray = new byte[Math.min(aByteArrayLength, 65536)];
    myDataInputStream.readFully(aByteArray);
    while (aByteArray.length < aByteArrayLength) {
      byte[] aLargerArray = new byte[(int)Math.min(aByteArrayLength, 2L * aByteArray.length)];
      System.arraycopy(aByteArray, 0, aLargerArray, 0, aByteArray.length);
      myDataInputStream.readFully(aLargerArray, aByteArray.length, aLargerArray.length - aByteArray.length);
      aByteArray = aLargerArray;
    }

    MuxStreamBundle aBundle = (MuxStreamBundle)myIdToStreamMap.get(aUniqueId);
    // Data for an unknown id opens a new stream
    if (aBundle == null) {
      aBundle = new MuxStreamBundle(this);
      aBundle.setStreamID(aUniqueId);
      myIdToStreamMap.put(aUniqueId, aBundle);
      fireStreamOpenEvent(aBundle);
    }
    aBundle.sendStreamData(aByteArray);
  }

  /**
  *** Receives a close request for the specified MuxStreamBundle (specified by unique ID).
  ***
  *** @throws IOException In the event of an I/O error
  **/
  final void receiveCloseMsg()
    throws IOException
  {
    Long aUniqueId = getUniqueId();
    MuxStreamBundle aBundle = (MuxStreamBundle)myIdToStreamMap.get(aUniqueId);
    if (aBundle != null) {
      // Listeners see the close while the bundle is still in the map; it is failed and only then
      // removed. An unknown id is ignored.
      fireStreamCloseEvent(aBundle);
      aBundle.transportFailure();
      myIdToStreamMap.remove(aUniqueId);
    }
  }

  final void receiveCloseInputMsg()
    throws IOException
  {
    Long aUniqueId = getUniqueId();
    MuxStreamBundle aBundle = (MuxStreamBundle)myIdToStreamMap.get(aUniqueId);
    if (aBundle != null) {
      aBundle.closeInputStream();
    }
  }

  final void receiveCloseOutputMsg()
    throws IOException
  {
    Long aUniqueId = getUniqueId();
    MuxStreamBundle aBundle = (MuxStreamBundle)myIdToStreamMap.get(aUniqueId);
    if (aBundle != null) {
      aBundle.closeOutputStream();
    }
  }

  public int getActiveClientCount()
  {
    return this.myIdToStreamMap.size();
  }

  final void receiveOpenMsg()
    throws IOException
  {
     Long aUniqueId = getUniqueId();
     MuxStreamBundle aBundle = new MuxStreamBundle(this);
     aBundle.setDatagram(true);
     aBundle.setStreamID(aUniqueId);
     // A repeated open for an id that is already in use replaces the bundle mapped to it.
     myIdToStreamMap.put(aUniqueId, aBundle);
     fireStreamOpenEvent(aBundle);
  }

  final void receiveDeliveryFailureMsg()
    throws IOException
  {
    MuxStreamBundle aBundle = (MuxStreamBundle)myIdToStreamMap.get(getUniqueId());
    if (aBundle != null) {
      aBundle.transportFailure();
     if (Debug.isActive()) { Debug.println("Received delivery failure notice."); }
    }
  }

  // ------------------------------------------------------------------------------

  /**
  *** Writes close message to data output stream.
  ***
  *** @param aUniqueID MuxStreamBundle unique ID
  *** @throws IOException In the event of an I/O error
  **/
  private void sendCloseMessage(Long aUniqueID)
    throws IOException
  {
    if (Debug.isActive()) { Debug.println("MUX: Send close message"); }
    // This bypasses sendMessage, so an I/O error here is thrown to the caller without calling
    // transportFailure.
    writeMessageToStream(CLOSE_MSG, aUniqueID, true);
  }

  /**
  *** Sets message and sends to server.
  ***
  *** @param aMsgType Describes type of message to be sent
  *** @param aUniqueId Long unique id
  *** @param isFlushed True if flush should be performed after write
  *** @throws IOException In the event of an I/O error
  **/
  private void sendMessage(byte aMsgType, Long aUniqueId, boolean isFlushed)
    throws IOException
  {
    if (Debug.isActive()) { Debug.println("SEND MSG: " + messageTypeToString(aMsgType)); }

    try {
      writeMessageToStream(aMsgType, aUniqueId, isFlushed);
    }
    catch(IOException ioe) {
      // Every open bundle and every listener is told about the failure before the exception
      // reaches the caller.
      transportFailure(ioe);
      throw ioe;
    }
  }

  /**
  *** Sets message type and sends to server.
  ***
  *** @param aMsgType Describes type of message to be sent
  *** @param aUniqueId Long unique id
  *** @param anArray Byte array to be sent
  *** @throws IOException In the event of an I/O error
  **/
  private void sendMessage(byte aMsgType, Long aUniqueId, byte[] anArray)
    throws IOException
  {
    if (Debug.isActive()) { Debug.println("SEND MSG: " + messageTypeToString(aMsgType)); }

    try {
      // Type, id, length and bytes are written under the same lock as writeMessageToStream, so
      // frames from concurrent writers never interleave. A frame with n data bytes takes 13 + n
      // bytes on the wire, so 100 bytes of data take 113.
      synchronized (myDataOutputStream) {
        myDataOutputStream.writeByte(aMsgType);
        myDataOutputStream.writeLong(aUniqueId.longValue());
        myDataOutputStream.writeInt(anArray.length);
        myDataOutputStream.write(anArray);
        myDataOutputStream.flush();
      }
    }
    catch(IOException ioe) {
      transportFailure(ioe);
      throw ioe;
    }
  }

  /**
  *** Writes a one-byte message type and the unique id to the data output stream.
  ***
  *** @param aMsgType Type of message to be sent
  *** @param aUniqueId The unique id of the stream bundle
  *** @param isFlushed True if flush should be performed after write
  *** @throws java.io.IOException In the event of an I/O error
  **/
  private void writeMessageToStream(byte aMsgType, Long aUniqueId, boolean isFlushed)
    throws IOException
  {
    try {
      // Control frames are 9 bytes, one type byte followed by an 8-byte id. When isFlushed is
      // false, they may stay buffered until a later flushed write.
      synchronized (myDataOutputStream) {
        myDataOutputStream.writeByte(aMsgType);
        myDataOutputStream.writeLong(aUniqueId.longValue());
        if (isFlushed) {
          myDataOutputStream.flush();
        }
      }
    }
    catch (NullPointerException npe) {
      // a missing output stream or id is ignored
    }
  }

  // ------------------------------------------------------------------------------

  /**
  *** The server's transport connection has failed.
  ***
  *** @param ioe The transport Exception
  **/
  public synchronized void transportFailure(Exception ioe)
  {
    if (Debug.isActive()) { ioe.printStackTrace(); }
    fireTransportFailureEvent(ioe);
    synchronized (myIdToStreamMap) {
      // The values are copied to an array while the synchronized map is locked, as its iteration
      // requires. Listeners are notified before any bundle.
      Object[] bundles = myIdToStreamMap.values().toArray();
      int n = bundles.length;
      for (int i=0; i<n; i++) {
        MuxStreamBundle aBundle = (MuxStreamBundle)bundles[i];
        aBundle.transportFailure();
      }
    }
  }

  /**
  *** Notifies all listeners that a stream has opened
  *** @param bundle The multiplexed StreamBundle
  **/
  private void fireStreamOpenEvent(MuxStreamBundle bundle)
  {
    int n = myTransportListeners.size();
    for (int i=0; i<n; i++) {
      MuxTransportListener listener = (MuxTransportListener)myTransportListeners.get(i);
      listener.streamOpen(this, bundle);
    }
  }

  /**
  *** Notifies all listeners that a stream has closed
  *** @param bundle The multiplexed StreamBundle
  **/
  private void fireStreamCloseEvent(MuxStreamBundle bundle)
  {
    int n = myTransportListeners.size();
    for (int i=0; i<n; i++) {
      MuxTransportListener listener = (MuxTransportListener)myTransportListeners.get(i);
      listener.streamClose(this, bundle);
    }
  }

  /**
  *** Notifies all listeners that the transport has failed
  *** @param exception The associated transport failure exception
  **/
  private void fireTransportFailureEvent(Exception exception)
  {
    int n = myTransportListeners.size();
    for (int i=0; i<n; i++) {
      MuxTransportListener listener = (MuxTransportListener)myTransportListeners.get(i);
      listener.transportFailure(this, exception);
    }
  }

  /**
  *** Notifies all listeners that the transport has closed
  **/
  final void fireShutdownEvent()
  {
    int n = myTransportListeners.size();
    for (int i=0; i<n; i++) {
      MuxTransportListener listener = (MuxTransportListener)myTransportListeners.get(i);
      listener.socketShutdown(this);
    }
  }

  /**
  *** Starts the reader thread
  **/
  private synchronized void startReaderThread()
  {
    if (readerStarted) {
      return;
    }
    readerStarted = true;

    Thread t = new Thread(myReaderThreadGroup, "InputStream Reader Thread") {
      private void cleanup(Throwable ex) {
        // The transport is closed first. If streams remain, they get a failure, and a
        // non-Exception throwable is wrapped for them. If none remain, only the shutdown event
        // fires, and ex is not reported.
        try { myStreams.close(true); } catch(IOException ign) {}
        if (myIdToStreamMap.size() == 0) {
          fireShutdownEvent();
        } else
        if (ex != null) {
          Exception wrapper = (ex instanceof Exception)? (Exception)ex : new RuntimeException("error: " + ex);
          transportFailure(wrapper);
        }
      }
      public void run()
      {
        try {
          // The loop ends only through an exception; end of stream shows up as EOFException from
          // readByte.
          while (true) {
            byte aMsgType = myDataInputStream.readByte();
            if (Debug.isActive()) { Debug.println("MSG: " + messageTypeToString(aMsgType)); }
            switch (aMsgType) {
              case OPEN_MSG:
                receiveOpenMsg();
                break;
              case DATA_MSG:
                receiveDataMsg();
                break;
              case CLOSE_MSG:
                receiveCloseMsg();
                break;
              case CLOSE_INPUT_MSG:
                receiveCloseInputMsg();
                break;
              case CLOSE_OUTPUT_MSG:
                receiveCloseOutputMsg();
                break;
              case DELIVERY_FAILURE_MSG:
                receiveDeliveryFailureMsg();
                break;
              default:
                // An unknown type cannot be skipped because its length is unknown, so the whole
                // transport is shut down.
                throw new IOException("Invalid message type \"" + aMsgType + "\" received on multiplexed socket!");
            }
          }
        } catch(EOFException eof) {
          cleanup(eof);
        } catch(SocketException se) {
          cleanup(se);
        } catch(Throwable ex) {
          Debug.println("MuxTransportManager.startReaderThread(): got Exception: " + ex);
          cleanup(ex);
        } finally {
          synchronized (MUX_TRANSPORT_LOCK) {
            // Removing the entry under the global lock means a later getManager for the same
            // transport creates a new manager rather than returning this stopped one.
            myStreamToManagerMap.remove(myStreams);
          }
        }
      }
    };
    // As a daemon, the reader does not keep the JVM alive on its own.
    t.setDaemon(true);
    t.setPriority(8);
    t.start();
  }

  /**
  *** Returns a string representaion of the specified messageType (for debug/display)
  *** @param messageType The message type
  *** @return A String name of the message type
  **/
  final String messageTypeToString(byte messageType)
  {
    switch (messageType) {
      case OPEN_MSG:
        return "OPEN_MSG";
      case DATA_MSG:
        return "DATA_MSG";
      case CLOSE_MSG:
        return "CLOSE_MSG";
      case CLOSE_INPUT_MSG:
        return "CLOSE_INPUT_MSG";
      case CLOSE_OUTPUT_MSG:
        return "CLOSE_OUTPUT_MSG";
      case DELIVERY_FAILURE_MSG:
        return "DELIVERY_FAILURE_MSG";
    }
    return "UNKNOWN_MSG_TYPE";
  }

  /**
  *** Returns a String representation of this instance
  *** @return A String representation of this instance
  **/
  public String toString()
  {
    final StringBuffer sb = new StringBuffer(256);
    sb.append(super.toString() + "\n");
    sb.append("Transport Stream Bundle: " + myStreams + "\n");
    // The map is locked because building its string iterates over it.
    synchronized (myIdToStreamMap) {
      sb.append("Id to Stream Map: " + myIdToStreamMap + "\n");
    }
    sb.append("Transport Listeners: " + myTransportListeners + "\n");
    return sb.toString();
  }

}
