/*
 * Processes incoming protocol messages for one session: quit, environment requests, ping, pong and
 * compression notices are handled here, and each message still unprocessed afterwards goes to
 * Observable observers, which include the AtomCache built with the client. Replies and other
 * outgoing messages are encoded and emitted as bytes on outgoingMessages, leaving transport to
 * whoever listens there. The atom helpers translate between byte strings and one-byte ids through
 * the shared AtomCache, and the response helpers build thinResponse messages tagged with a request
 * id and a response kind.
 */
package com.lantarex.android.message;

import com.lantarex.android.message.FileProtocol.EnvVariable;
import com.lantarex.android.message.FileProtocol.ErrorCode;
import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.FileProtocol.ResponseCode;
import com.lantarex.android.observer.PairSignal;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.serial.VarIntOutputStream;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util2.Callback;

import java.io.IOException;
import java.util.Observable;

public abstract class ThinClient extends Observable
{
  /**
   * Built during field initialization, so it is registered as an observer before any message can
   * be dispatched.
   */
  private AtomCache      atomCache         = new AtomCache(this);

  public final SingleSignal<String>                       quitMessages          = new SingleSignal<String>();
  public final PairSignal<EnvVariable, Callback<String>>  environmentRequests   = new PairSignal<EnvVariable, Callback<String>>();
  public final SingleSignal<Integer>                      pingTimes             = new SingleSignal<Integer>();

  public SingleSignal<byte[]> outgoingMessages = new SingleSignal<byte[]>();

  ThinClient()
  {
    // The environment request case reads the callback right after emitPair, which relies on this
    // blocking mode.
    environmentRequests.setBlocking(true);
  }

  public void dispatchMessage(Message msg)
  {
    // A message already marked processed is skipped entirely, observers included.
    if (!msg.isProcessed())
    {
      try
      {
        switch (msg.getType())
        {
        case thinControlQuit:
        {
          Logger.logDebug(this, "Received thinControlQuit, and firing eventControlQuit.");
          msg.setProcessed(true);
          // read the parameters
          VarIntInputStream buffer = new VarIntInputStream(msg.getPayload());
          // The quit text is echoed back through sendControlQuit before listeners of quitMessages
          // see it.
          String quitMessage = buffer.readString();
          // echo a ControlQuit to the appliance
          sendControlQuit(quitMessage);
          // fire the corresponding event
          quitMessages.emitSingle(quitMessage);
          Logger.logDebug(this, "eventControlQuit was fired with the following parameters: message[ " + Logger.escape(quitMessage) + " ]");
          break;
        }
        case thinControlNeedEnvironment:
        {
          Logger.logDebug(this, "Received thinControlNeedEnvironment, and firing eventControlNeedEnvironment.");
          msg.setProcessed(true);
          // read the parameters
          VarIntInputStream buffer = new VarIntInputStream(msg.getPayload());
          Integer key = buffer.readVarInt();
          EnvVariable knownKey = EnvVariable.fromId(key.intValue());
          Callback<String> callback = new Callback<String>();
          // An unknown key still leaves the message marked processed, so it is neither answered
          // nor passed to observers.
          if (knownKey == null)
          {
            Logger.logDebug(this, "ThinEnvironment has no enum defined with value " + key + " (\"key\" parameter). Aborting eventControlNeedEnvironment.");
            break;
          }
          // fire the corresponding event
          environmentRequests.emitPair(knownKey, callback);
          Logger.logDebug(this, "eventControlNeedEnvironment was fired with the following parameters: key[ ThinEnvironment." + knownKey.name() + " ]");
          // the value a listener placed in the callback goes back as a thinControlSetEnvironment
          if (callback.get() != null)
          {
            VarIntOutputStream reply = new VarIntOutputStream();
            // The reply carries one entry: count 1, the variable id, the value and an empty byte
            // array; when no listener set a value, nothing is sent.
            reply.writeVarInt(1);
            reply.writeVarInt(knownKey.getId());
            reply.writeString(callback.get());
            reply.writeByteArray(new byte[0]);
            sendMessage(new Message(MessageType.thinControlSetEnvironment, reply.toByteArray()));
          }
          break;
        }
        case thinControlPing:
          // send a Pong (respond to the Ping)
          Message pongMessage = new Message(MessageType.thinControlPong, msg.getPayload());
          sendMessage(pongMessage);
          msg.setProcessed(true);
          break;
        case thinControlPong:
        {
          Logger.logDebug(this, "Received thinControlPong, and firing eventControlPong.");
          // read the parameters
          msg.setProcessed(true);
          VarIntInputStream buffer = new VarIntInputStream(msg.getPayload());
          // The pong payload holds a millisecond timestamp that readPingTime subtracts from the
          // current time.
          Integer pingTime = this.readPingTime(buffer);
          // fire the corresponding event
          pingTimes.emitSingle(pingTime);
          Logger.logDebug(this, "eventControlPong was fired with the following parameters: pingTime[ " + pingTime + " ]");
          break;
        }
        case thinCompressStream:
          // We received a notification that compression is going to be
          // enabled
          // mark the message as processed, but otherwise ignore it
          msg.setProcessed(true);
          break;
        case thinCompressReset:
          // We received a notification that the compression stream has been
          // reset
          // mark the message as processed, but otherwise ignore it
          msg.setProcessed(true);
          break;
        default:
          break;
        }
      }
      catch (IOException e)
      {
        // A read failure after setProcessed(true) still counts as processed, so observers never
        // receive that message.
        Logger.logDebug(this, e);
      }
      if (!msg.isProcessed())
      {
        // Observable notifies only after setChanged, so without it no observer, AtomCache
        // included, would see any message.
        setChanged();
        notifyObservers(msg);
      }
    }
  }

  public void sendControlQuit(String message) throws IOException
  {
    Logger.logDebug(this, "ControlQuit was called with the following parameters: message[ " + Logger.escape(message) + " ]");
    VarIntOutputStream buffer = new VarIntOutputStream();
    buffer.writeString(message);
    // write to outgoingMessages
    Message controlQuitMessage = new Message(MessageType.thinControlQuit, buffer.toByteArray());
    sendMessage(controlQuitMessage);
  }

  public void sendPreControlQuit(Integer expectedDelay) throws IOException
  {
    Logger.logDebug(this, "PreControlQuit was called with the following parameters: timeout[ " + expectedDelay + " ]");
    VarIntOutputStream buffer = new VarIntOutputStream();
    //write to outgoingMessages
    if (expectedDelay != null)
    {
      buffer.writeVarInt(expectedDelay.intValue());
    }
    else
    {
      // A null delay is sent as 0.
      buffer.writeVarInt(0);
    }
    Message preControlQuitMessage = new Message(MessageType.thinControlQuitPending, buffer.toByteArray());
    sendMessage(preControlQuitMessage);
  }

  public void sendMessage(Message msg) throws IOException
  {
    // msg.encode() produces the bytes; delivering them is up to the listeners of outgoingMessages.
    outgoingMessages.emitSingle(msg.encode());
  }

  public String readString(VarIntInputStream stream) throws IOException
  {
    // Atom references are a single unsigned byte, resolved against values the peer set with
    // thinControlSetAtom.
    int id = stream.readUnsignedByte();
    return atomCache.getAtomString(id);
  }

  public byte[] readBytes(VarIntInputStream stream) throws IOException
  {
    int id = stream.readUnsignedByte();
    return atomCache.getAtomBytes(id);
  }

  public void writeAtom(VarIntOutputStream stream, byte[] bytes) throws IOException
  {
    // storeAtom sends a thinControlSetAtom for a new atom before the id is written here, so the
    // peer receives the value ahead of any message built from this stream.
    int id = atomCache.storeAtom(bytes);
    stream.writeOctet(id);
  }

  public void sendErrorResponse(int requestID, ErrorCode errorCode) throws IOException
  {
    VarIntOutputStream codeBuffer = new VarIntOutputStream();
    codeBuffer.writeVarInt(errorCode.getCode());
    // The error code travels as a varint payload tagged RESPONSE_ERRORCODE.
    Message response = new Message(MessageType.thinResponse, requestID, codeBuffer.toByteArray(), ResponseCode.RESPONSE_ERRORCODE);
    sendMessage(response);
  }

  public void sendRawResponse(int requestID, byte[] bytes) throws IOException
  {
    Message response = new Message(MessageType.thinResponse, requestID, bytes, ResponseCode.RESPONSE_RAW);
    sendMessage(response);
  }

  public void sendIntResponse(int requestID, int intResponse) throws IOException
  {
    VarIntOutputStream intBuffer = new VarIntOutputStream();
    intBuffer.writeVarInt(intResponse);
    Message response = new Message(MessageType.thinResponse, requestID, intBuffer.toByteArray(), ResponseCode.RESPONSE_INT);
    sendMessage(response);
  }

  // half of the round trip time in milliseconds
  private Integer readPingTime(VarIntInputStream buffer) throws IOException
  {
    // For example, a payload time of 1000 and a current time of 1080 give an 80 ms round trip,
    // shifted right once to 40.
    Long msgTime = buffer.readLong();
    Long pongTime = System.currentTimeMillis();
    Long pingTime = pongTime - msgTime;
    return (int) (pingTime >> 1);
  }

}
