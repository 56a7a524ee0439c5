package com.lantarex.android.command;

import com.lantarex.android.message.MessageDispatcher;
import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ThinScreenCommands.CacheDelete;
import com.lantarex.android.message.handler.ThinScreenCommands.CopyRect;
import com.lantarex.android.message.handler.ThinScreenCommands.GetUpdates;
import com.lantarex.android.message.handler.ThinScreenCommands.KeyboardEvent;
import com.lantarex.android.message.handler.ThinScreenCommands.OverlayChanged;
import com.lantarex.android.message.handler.ThinScreenCommands.PointerEvent;
import com.lantarex.android.message.handler.ThinScreenCommands.PointerImageChanged;
import com.lantarex.android.message.handler.ThinScreenCommands.PointerMoved;
import com.lantarex.android.message.handler.ThinScreenCommands.PointerWheelEvent;
import com.lantarex.android.message.handler.ThinScreenCommands.Reboot;
import com.lantarex.android.message.handler.ThinScreenCommands.RequestFormat;
import com.lantarex.android.message.handler.ThinScreenCommands.ScreenUpdate;
import com.lantarex.android.message.handler.ThinScreenCommands.ScreenUpdateCache;
import com.lantarex.android.message.handler.ThinScreenCommands.SelectMonitor;
import com.lantarex.android.message.handler.ThinScreenCommands.SetMonitors;
import com.lantarex.android.message.handler.ThinScreenCommands.SetSize;
import com.lantarex.android.message.handler.ThinScreenCommands.SetSpecialActions;
import com.lantarex.android.message.handler.ThinScreenCommands.SharingStarted;
import com.lantarex.android.message.handler.ThinScreenCommands.SpecialAction;
import com.lantarex.android.message.handler.ThinScreenCommands.StartSharing;
import com.lantarex.android.message.handler.ThinScreenCommands.UpdateFlush;
import com.lantarex.android.message.FileProtocol.ScreenFormat;
import com.lantarex.android.message.protocol.TimeoutMode;
import com.lantarex.android.util.ByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Creates the device command senders. The nine public ones are registered with a dispatcher
 * observing the client. The private ones are driven only by the send methods of this class, and
 * the screen update sender also gets this instance.
 */
public class DeviceCommandSender
{
    public final StartSharing startSharing;
    public final GetUpdates getUpdates;
    public final RequestFormat requestFormat;
    public final SelectMonitor selectMonitor;
    public final SpecialAction specialAction;
    public final KeyboardEvent keyboardEvent;
    public final PointerEvent pointerEvent;
    public final PointerWheelEvent pointerWheelEvent;
    public final Reboot reboot;

    private final SharingStarted sharingStarted;
    private final CopyRect copyRect;
    private final OverlayChanged overlayChanged;
    private final UpdateFlush updateFlush;
    private final SetSize setSize;
    private final SetMonitors setMonitors;
    private final SetSpecialActions setSpecialActions;
    private final PointerImageChanged pointerImageChanged;
    private final PointerMoved pointerMoved;
    private final CacheDelete cacheDelete;
    private final ScreenUpdateCache screenUpdateCache;
    private final ScreenUpdate screenUpdate;

    public DeviceCommandSender(ThinClient m)
    {
        MessageDispatcher sender = new MessageDispatcher();
        m.addObserver(sender);

        startSharing = new StartSharing(m);
        getUpdates = new GetUpdates(m);
        requestFormat = new RequestFormat(m);
        selectMonitor = new SelectMonitor(m);
        specialAction = new SpecialAction(m);
        keyboardEvent = new KeyboardEvent(m);
        pointerEvent = new PointerEvent(m);
        pointerWheelEvent = new PointerWheelEvent(m);
        reboot = new Reboot(m);

        sender.addHandler(startSharing);
        sender.addHandler(getUpdates);
        sender.addHandler(requestFormat);
        sender.addHandler(selectMonitor);
        sender.addHandler(specialAction);
        sender.addHandler(keyboardEvent);
        sender.addHandler(pointerEvent);
        sender.addHandler(pointerWheelEvent);
        sender.addHandler(reboot);

        sharingStarted = new SharingStarted(m);
        copyRect = new CopyRect(m);
        overlayChanged = new OverlayChanged(m);
        updateFlush = new UpdateFlush(m);
        setSize = new SetSize(m);
        setMonitors = new SetMonitors(m);
        setSpecialActions = new SetSpecialActions(m);
        pointerImageChanged = new PointerImageChanged(m);
        pointerMoved = new PointerMoved(m);
        cacheDelete = new CacheDelete(m);
        screenUpdateCache = new ScreenUpdateCache(m);
        screenUpdate = new ScreenUpdate(m, this);
    }

    private void sendCacheDelete(ByteArray id, ByteArray data)
    {
        cacheDelete.send(id, data, 0, TimeoutMode.RESPONSE_TIMEOUT);
    }

    public void sendCachedUpdate(Integer x, Integer y, String cacheId, ByteArray id)
    {
        screenUpdateCache.send(x, y, cacheId, id, 0, TimeoutMode.RESPONSE_TIMEOUT);
    }

    public void sendUpdateFlush(ByteArray id)
    {
        updateFlush.send(id, 0, TimeoutMode.RESPONSE_TIMEOUT);
    }

    public void sendScreenSize(Integer width, Integer height, ByteArray id)
    {
        setSize.send(width, height, id, 0, TimeoutMode.RESPONSE_TIMEOUT);
    }

    public void sendScreenBytes(ByteArray id, Integer offsetX, Integer offsetY,
                                Integer rectWidth, Integer rectHeight, ScreenFormat pixelFormat,
                                byte[] data, Integer dataLength, Long timestamp)
    {
        screenUpdate.writeBytes(id, offsetX, offsetY, rectWidth, rectHeight, pixelFormat, data, dataLength, timestamp,0,TimeoutMode.RESPONSE_TIMEOUT);
    }

    public void sendScreenBuffer(ByteArray id, Integer offsetX, Integer offsetY,
                                 Integer rectWidth, Integer rectHeight, ScreenFormat pixelFormat,
                                 ByteBuffer data, Long timestamp)
    {
        screenUpdate.writeBuffer(id, offsetX, offsetY, rectWidth, rectHeight, pixelFormat, data, timestamp,0,TimeoutMode.RESPONSE_TIMEOUT);
    }

    public void sendSpecialActions(ByteArray id, List<DeviceInfo> data)
    {
        setSpecialActions.send(id, data, 0, TimeoutMode.RESPONSE_TIMEOUT);
    }

    public void clearDevice(ByteArray deviceId)
    {
        // A device with no cache gets an empty one created here.
        getDeviceCache(deviceId).clear();
    }

    /**
     * One cache per device, created on first lookup. Keys match by ByteArray's equals and
     * hashCode.
     */
    private final HashMap<ByteArray, RecentIdCache> recentCaches = new HashMap<ByteArray, RecentIdCache>();
    private RecentIdCache createDeviceCache(ByteArray deviceId)
    {
        RecentIdCache idCache = new RecentIdCache(deviceId);
        recentCaches.put(deviceId, idCache);
        return idCache;
    }

    public RecentIdCache getDeviceCache(ByteArray deviceId)
    {
        RecentIdCache idCache = recentCaches.get(deviceId);
        return idCache == null ? createDeviceCache(deviceId) : idCache;
    }

    // Keeps the 128 most recently used ids; an evicted id is reported through sendCacheDelete
    public class RecentIdCache
    {
        private HashSet<Long> recentIds = new HashSet<Long>(128);
        private ArrayList<Long> recentList = new ArrayList<Long>(128);
        private ByteArray deviceId;

        RecentIdCache(ByteArray deviceId)
        {
            this.deviceId = deviceId;
        }

        public void clear()
        {
            // Ids dropped here are not acknowledged.
            recentList.clear();
            recentIds.clear();
        }

        public boolean containsId(long id)
        {
            return recentIds.contains(id);
        }

        public boolean addRecentId(long id)
        {
            // Long.valueOf selects remove(Object), so the id is removed by value and is never
            // taken as an index. Removing a present id first moves it to the front without growing
            // the list.
            boolean contained = recentList.remove(Long.valueOf(id));

            // Index 0 holds the newest id, so index 127 is the oldest. Re-adding a present id
            // never evicts, because with 128 ids the removal above leaves 127.
            if(recentList.size() == 128)
            {
                long longRemoved = recentList.remove(127);
                // The evicted id is sent as its decimal text, so 42 becomes "42".
                sendCacheDelete(deviceId, new ByteArray(Long.toString(longRemoved)));
                recentIds.remove(longRemoved);
            }

            recentList.add(0, id);
            recentIds.add(id);

            // True when the id was already present, false for a new id.
            return contained;
        }
    }

    public static class DeviceInfo
    {
        private String id;
        private String name;
        private String prompt;

        public DeviceInfo(String id, String name, String prompt)
        {
            this.id = id;
            this.name = name;
            this.prompt = prompt;
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getPrompt()
        {
            return prompt;
        }

        @Override
        public String toString()
        {
            return "id: " + id +
                    "; name: " + name +
                    "; prompt: " + prompt + ";";
        }

    }
}
