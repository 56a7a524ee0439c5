/*
 * Keeps a per-environment cache of variables for a thin client connection and batches local
 * changes into set-environment messages. Local writes go into a pending map and are sent when
 * flushed. The received map changes only when a set-environment message arrives, which then fires
 * changeNotifier with the changed variables and the environment key. Both maps are keyed by
 * environment bytes and hold one enum map per environment.
 */
package com.lantarex.android.message;

import com.lantarex.android.observer.PairSignal;
import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.serial.VarIntOutputStream;
import com.lantarex.android.util.ArrayUtils;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util.Logger;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

public class EnvironmentStore extends MessageHandler {
    private ThinClient connection;
    /**
     * Values last received from the connection, per environment; setVariable reads it to skip
     * unchanged writes but never writes it.
     */
    private Map<ByteArray, Map<FileProtocol.EnvVariable, String>> variables;
    /**
     * Values queued by setVariable and not yet sent, per environment; cleared after a successful
     * send.
     */
    private Map<ByteArray, Map<FileProtocol.EnvVariable, String>> pendingChanges;

    // This signal fires whenever this store changes
    public PairSignal<EnumSet<FileProtocol.EnvVariable>, ByteArray> changeNotifier = new PairSignal<EnumSet<FileProtocol.EnvVariable>, ByteArray>();

    /**
     * Registers as an observer of the connection so handleMessage sees incoming messages, then
     * creates empty maps through reset.
     */
    public EnvironmentStore(ThinClient con) {
        con.addObserver(this);
        connection = con;
        reset();
    }

    /**
     * Replaces both maps, dropping received values and unsent changes for every environment, and
     * fires no notification.
     */
    public final void reset() {
        variables = new TreeMap<ByteArray, Map<FileProtocol.EnvVariable, String>>();
        pendingChanges = new TreeMap<ByteArray, Map<FileProtocol.EnvVariable, String>>();
    }

    /**
     * The overloads without an environment key use the empty byte array as the key; this one also
     * sends at once.
     */
    public void setVariable(FileProtocol.EnvVariable variable, String value) {
        setVariable(variable, value, ArrayUtils.EMPTY_BYTE_ARRAY, true, false);
    }

    public void setVariable(FileProtocol.EnvVariable variable, String value, boolean flush) {
        setVariable(variable, value, ArrayUtils.EMPTY_BYTE_ARRAY, flush, false);
    }

    public void setVariable(FileProtocol.EnvVariable variable, String value, ByteArray environment, boolean flush) {
        setVariable(variable, value, environment, flush, false);
    }

    /**
     * Queues a change only when the variable has no received value, the value differs from the
     * received one, or forceSet is true; a write equal to the received value is dropped even if a
     * different value is still pending. Example: received A=1 and pending A=2, then setVariable(A,
     * "1") leaves A=2 pending.
     */
    public void setVariable(FileProtocol.EnvVariable variable, String value, ByteArray environment, boolean flush, boolean forceSet) {
        Map<FileProtocol.EnvVariable, String> current = variables.get(environment);
        Map<FileProtocol.EnvVariable, String> pending = pendingChanges.get(environment);
        // Creating both inner maps on first use lets later calls and getVariable find the
        // environment.
        if (current == null) {
            variables.put(environment, new EnumMap<FileProtocol.EnvVariable, String>(FileProtocol.EnvVariable.class));
            current = variables.get(environment);
        }
        if (pending == null) {
            pendingChanges.put(environment, new EnumMap<FileProtocol.EnvVariable, String>(FileProtocol.EnvVariable.class));
            pending = pendingChanges.get(environment);
        }
        // ENV_RESERVED is never queued, so flush can pass it just to trigger the send below.
        if (variable != FileProtocol.EnvVariable.ENV_RESERVED) {
            if (!current.containsKey(variable) || !current.get(variable).equals(value) || forceSet) {
                pending.put(variable, value);
            }
        }
        // Wire layout: entry count, then each variable id and string value, then the environment
        // bytes; handleMessage parses the same layout.
        if (flush && !pending.isEmpty()) {
            try {
                VarIntOutputStream output = new VarIntOutputStream();
                output.writeVarInt(pending.size());
                for (Map.Entry<FileProtocol.EnvVariable, String> var : pending.entrySet()) {
                    output.writeVarInt(var.getKey().getId());
                    output.writeString(var.getValue());
                }
                output.writeByteArray(environment.getBytes());
                connection.sendMessage(new Message(FileProtocol.MessageType.thinControlSetEnvironment, output.toByteArray()));
                // Pending entries are cleared only after sendMessage returns; on an IOException
                // they stay queued for the next flush.
                pending.clear();
            } catch (IOException e) {
                Logger.logWarning(this, e);
            }
        }
    }

    public void flush() {
        setVariable(FileProtocol.EnvVariable.ENV_RESERVED, "", true);
    }

    /**
     * Reads only received values; queued but unsent changes are not visible here.
     */
    public String getVariable(FileProtocol.EnvVariable variable, String defaultValue, ByteArray environment) {
        Map<FileProtocol.EnvVariable, String> current = variables.get(environment);
        if (current == null || !current.containsKey(variable)) {
            return defaultValue;
        }
        return current.get(variable);
    }

    @Override
    protected void handleMessage(Message message) {
        if (!message.isProcessed()) {
            try {
                switch (message.getType()) {
                    // Marking the message processed first stops later observers from handling it;
                    // the default branch resets the flag for other types.
                    case thinControlSetEnvironment: {
                        message.setProcessed(true);
                        VarIntInputStream input = new VarIntInputStream(message.getPayload());
                        EnumMap<FileProtocol.EnvVariable, String> envMap = new EnumMap<FileProtocol.EnvVariable, String>(FileProtocol.EnvVariable.class);
                        int messageCount = input.readVarInt();
                        for (int i = 0; i < messageCount; i++) {
                            int envVarId = input.readVarInt();
                            String value = input.readString();
                            // Unknown ids are logged and skipped, but still count toward
                            // messageCount.
                            FileProtocol.EnvVariable envVar = FileProtocol.EnvVariable.fromId(envVarId);
                            if (envVar != null) {
                                envMap.put(envVar, value);
                            } else {
                                Logger.logDebug(EnvironmentStore.class, "Unrecognized Environment variable received: " + envVarId + " (0x" + Integer.toHexString(envVarId) + ")");
                            }
                        }
                        ByteArray environment = new ByteArray(input.readByteArray());
                        Map<FileProtocol.EnvVariable, String> current = variables.get(environment);
                        if (current == null) {
                            variables.put(environment, new EnumMap<FileProtocol.EnvVariable, String>(FileProtocol.EnvVariable.class));
                            current = variables.get(environment);
                        }
                        EnumSet<FileProtocol.EnvVariable> changedValues = EnumSet.noneOf(FileProtocol.EnvVariable.class);
                        // A zero count clears the environment and notifies with an empty set; a
                        // non-zero count whose ids are all unknown changes nothing and notifies
                        // nothing.
                        if (messageCount == 0) {
                            current.clear();
                            changeNotifier.emitPair(changedValues, environment);
                        } else {
                            for (Map.Entry<FileProtocol.EnvVariable, String> entry : envMap.entrySet()) {
                                // A key absent from current compares against null and counts as
                                // changed, so a first value for A always lands in changedValues;
                                // only changed keys are stored and notified.
                                if (!entry.getValue().equals(current.get(entry.getKey()))) {
                                    current.put(entry.getKey(), entry.getValue());
                                    changedValues.add(entry.getKey());
                                }
                            }
                            if (!changedValues.isEmpty()) {
                                changeNotifier.emitPair(changedValues, environment);
                            }
                        }
                    }
                    break;
                    default: {
                        message.setProcessed(false);
                    }
                    break;
                }
            } catch (IOException e) {
                Logger.logDebug(this, e);
            }
        }
    }
}
