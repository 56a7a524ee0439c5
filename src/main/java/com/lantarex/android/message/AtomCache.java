/*
 * Keeps two 256-slot tables of byte strings shared with the peer, each addressed by a one-byte id.
 * Outgoing arrays go through storeAtom, which hands out slots in least-recently-used order and
 * sends a thinControlSetAtom whenever a slot gets new contents. Incoming thinControlSetAtom
 * messages fill a separate table that getAtomString and getAtomBytes read. Registering as an
 * observer of the client is how unprocessed messages reach handleMessage.
 */
package com.lantarex.android.message;

import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.serial.VarIntOutputStream;
import com.lantarex.android.util.ArrayUtils;
import com.lantarex.android.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class AtomCache extends MessageHandler
{
  private ThinClient client;

  private int atomCount = 256;
  /**
   * Arrays this side has sent, by id; storeAtom compares them by reference, not content.
   */
  private byte[][] atoms = new byte[atomCount][];
  /**
   * Ids in use, most recently used first; the tail is the next one to be evicted.
   */
  private ArrayList<Integer> recentIndexes = new ArrayList<Integer>();
  /**
   * Values received from the peer, by id, kept apart from atoms.
   */
  private byte[][] atomValues = new byte[atomCount][];

  public AtomCache(ThinClient client)
  {
    this.client = client;
    client.addObserver(this);
    for (int i = 0; i < atomCount; i++)
    {
      atoms[i] = ArrayUtils.EMPTY_BYTES;
      atomValues[i] = ArrayUtils.EMPTY_BYTES;
    }
  }

  public synchronized String getAtomString(int id)
  {
    String value;
    try
    {
      // A decoding failure is logged and yields an empty string instead of an exception.
      value = new String(atomValues[id], "UTF-8");
    }
    catch (Exception e)
    {
      Logger.logDebug(this, e);
      value = "";
    }

    return value;
  }

  public synchronized byte[] getAtomBytes(int id)
  {
    byte[] value = atomValues[id];
    return value;
  }

  // reuses the slot of an identical array, otherwise takes a free or the least
  // recently used slot and announces it to the peer
  public synchronized int storeAtom(byte[] bytes) throws IOException
  {
    int id = 0;
    boolean found = false;
    for (int i = 0; i < recentIndexes.size(); i++)
    {
      // An equal array that is a different object is not matched here, so it takes a new slot and
      // is sent again.
      if (atoms[recentIndexes.get(i)] == bytes)
      {
        id = recentIndexes.get(i);
        recentIndexes.remove(i);
        found = true;
        break;
      }
    }
    if (!found)
    {
      if (recentIndexes.size() < atomCount)
      {
        // Ids enter the list in order and leave it only to be re-added at the front, so the list
        // size is the lowest unused slot: after three distinct stores ids 0 to 2 are taken and the
        // fourth gets 3.
        id = recentIndexes.size();
      }
      else
      {
        // With all 256 ids in use, the tail id is evicted and its slot overwritten.
        id = recentIndexes.get(recentIndexes.size() - 1);
        recentIndexes.remove(recentIndexes.size() - 1);
      }
      atoms[id] = bytes;
      sendAtom(id, bytes);
    }
    recentIndexes.add(0, id);
    return id;
  }

  private void sendAtom(int id, byte[] bytes) throws IOException
  {
    VarIntOutputStream messageStream = new VarIntOutputStream();
    // Ids here are 0 to 255, so the mask only guarantees the value fits the single octet.
    int maskedId = id & 0xff;
    messageStream.writeOctet(maskedId);
    messageStream.writeByteArray(bytes);
    Message message = new Message(FileProtocol.MessageType.thinControlSetAtom, messageStream.toByteArray());
    client.sendMessage(message);
  }

  @Override
  protected void handleMessage(Message msg)
  {
    if (!msg.isProcessed() && msg.getType() == FileProtocol.MessageType.thinControlSetAtom)
    {
      msg.setProcessed(true);
      try
      {
        VarIntInputStream reader = new VarIntInputStream(msg.getPayload());
        int id = reader.readUnsignedByte();
        synchronized (this)
        {
          // readUnsignedByte keeps the id within 0 to 255, matching the table size; only the store
          // is locked, while parsing runs outside the lock.
          atomValues[id] = reader.readByteArray();
        }
      }
      catch (IOException e)
      {
        Logger.logWarning(this, e);
      }
    }
  }
}
