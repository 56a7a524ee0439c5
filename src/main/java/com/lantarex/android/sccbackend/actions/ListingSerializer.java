package com.lantarex.android.sccbackend.actions;

import com.lantarex.android.util.KeyValueStore;
import com.lantarex.android.util.StringCodec;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Helper class for serializing an ActionListing into a byte array.
 *
 * You can use it like this:
 * ActionListing listing = ...;
 * byte[] serializedListing = ListingSerializer.serialize(listing);
 */
public class ListingSerializer {

    /**
     * Section keys are numbered from 1 in listing order, as in "1;Processes;". Each action's key
     * is an encoded vector of id, name, then one serialized label per child. Its value is the
     * kind, either "list" or "table".
     */
    public static byte[] serialize(ActionListing actionListing) {
        KeyValueStore store = new KeyValueStore();

        int sectionCount = 1;
        for (ActionListing.Section section : actionListing.getSections()) {
            KeyValueStore sectionStore = new KeyValueStore();
            for (ActionListing.Action action : section.getActions()) {
                Vector<String> values = new Vector<>();
                values.add(String.valueOf(action.id));
                values.add(action.name);
                if (!action.getChildren().isEmpty()) {
                    // Add all children information, too.
                    for (ActionListing.Action.ActionLabel label : action.getChildren()) {
                        values.add(label.serialize());
                    }
                }

                @SuppressWarnings("unchecked")
                String key = StringCodec.encodeVector(values);

                sectionStore.put(key, action.kind.toString());
            }

            String sectionKey = sectionCount + ";" + section.title + ";";
            store.put(sectionKey, StringCodec.encode(sectionStore));
            sectionCount++;
        }

        try {
            // Every Java platform is required to support UTF-8, so the catch below is not expected
            // to run.
            return StringCodec.encode(store).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
