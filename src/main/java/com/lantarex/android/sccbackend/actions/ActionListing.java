package com.lantarex.android.sccbackend.actions;

import com.lantarex.android.util.Assertions;
import com.lantarex.android.util.KeyValueStore;
import com.lantarex.android.util.StringCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ActionListing {

    private List<Section> sections = new ArrayList<>();

    // Updates every section whose title matches, not just the first one. Within each section, only
    // the first action with the same name is updated. If nothing matches, nothing changes.
    public void updateAction(String sectionTitle, ActionListing.Action action) {
        String actionName = action.getName();

        List<Section> sections = getSections();
        for (ActionListing.Section section : sections) {
            if (section.title.equals(sectionTitle)) {
                // Copy the action values into the action instance reference
                // on the listing, so that we have a reference to it.
                List<ActionListing.Action> actions = section.getActions();
                for (ActionListing.Action a : actions) {
                    if (a.name.equals(actionName)) {
                        // Updates the existing instance in place, so other references to it see
                        // the new values.
                        a.copyFrom(action);
                        break;
                    }
                }
            }
        }
    }

    public void addSections(ActionListing.Section... sections) {
        this.sections.addAll(Arrays.asList(sections));
    }

    // Returns a copy of the list. Adding to or removing from it leaves the listing unchanged, but
    // the Section objects inside are shared.
    public List<Section> getSections() {
        return new ArrayList<>(sections);
    }

    // The symbol is written into the column key by getData. DEFAULT has an empty symbol, and its
    // key segment is left out entirely.
    public enum ColumnFormat {
        PERCENT("%"),
        BYTES("b"),
        NUMERIC("#"),
        TIMESTAMP("t"),
        TRANSLATABLE("!"),
        ACTIONS("a"),
        ITEMID("i"),
        DEFAULT("");

        private String symbol;

        private String getSymbol() {
            return symbol;
        }

        ColumnFormat(String symbol) {
            this.symbol = symbol;
        }
    }

    enum DataKind {
        LIST,
        TABLE;

        /**
         * Produces "list" or "table". ListingSerializer stores this as each action's kind value.
         */
        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    // actionName must contain exactly one dot, as in "procs.kill". Otherwise this throws
    // IllegalArgumentException. The first matching section and action are used. Returns "" if
    // either is not found.
    public String getData(String actionName) {
        String[] sectionAction = actionName.split("\\.");
        if (sectionAction.length != 2) {
            throw new IllegalArgumentException("Listing sent to getData is malformed.");
        }

        String sectionName = sectionAction[0];
        String actionString = sectionAction[1];

        // Find the action.
        Action action = null;
        Section section = null;

        // Probably should just store as hash of hashes - do that later.
        for (Section s : getSections()) {
            if (s.title.equals(sectionName)) {
                section = s;
                break;
            }
        }

        if (null != section) {
            for (Action a : section.getActions()) {
                if (a.name.equals(actionString)) {
                    action = a;
                    break;
                }
            }
        }

        // Operate on the action's data.
        if (action != null) {
            KeyValueStore store = new KeyValueStore();

            switch(action.kind) {
                case LIST:
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) action.data;
                    // Keys are numbered from 1, as in "1;name;". Numbers follow the map's
                    // iteration order, which a HashMap does not define. A null value is stored as
                    // "".
                    int entryCount = 1;
                    for (String key : map.keySet()) {
                        Object value = map.get(key);
                        store.put(entryCount + ";" + key + ";", value == null ? "" : value.toString());
                        entryCount++;
                    }
                    break;

                case TABLE: // This show we broken down by row or column?
                    Table table = (ActionListing.Table) action.data;

                    List<List<String>> columns = new ArrayList<>();
                    // There is one column per header. Cells in each row are placed by index; a
                    // short row leaves its missing cells empty, and cells past the headers are
                    // dropped.
                    int columnCount = table.headers.size();
                    for (int i = 0; i < columnCount; i++) {
                        columns.add(new ArrayList<>());
                    }

                    for (List<Object> row : table.rows) {
                        for (int column = 0; column < columnCount; column++) {
                            Object value = null;

                            //noinspection EmptyCatchBlock
                            try {
                                value = row.get(column);
                            } catch(IndexOutOfBoundsException ex) { }
                            columns.get(column).add(value == null ? "" : value.toString());
                        }
                    }

                    for (int col = 0; col < columns.size(); col++) {
                        // The key has the form "2;Size;" for a DEFAULT column, or "2;Size;b;" when
                        // a format symbol applies.
                        String colName = (col + 1) + ";";

                        // Add the header
                        if (table.headers.size() <= col) {
                            colName += ";";
                        } else {
                            colName += table.headers.get(col) + ";";
                        }

                        // Add the format code
                        if (table.formats.get(col) != ColumnFormat.DEFAULT) {
                            colName += table.formats.get(col).getSymbol() + ";";
                        }
                        String columnEntry = StringCodec.encodeList(columns.get(col));
                        store.put(colName, columnEntry);
                    }

                    break;

                default:
                    throw new Error(action.kind + " is not handled appropriately in getData");
            }

            return StringCodec.encode(store);
        }

        return "";
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static class Action {
        int id;
        String name;
        ActionListing.DataKind kind;
        ArrayList<ActionLabel> children = new ArrayList<>();
        private Object data;

        // Use createTable or createList, which pick the kind to match the data type that getData
        // casts to.
        private Action(int id, String name, ActionListing.DataKind kind, Object data) {
            Assertions.requireNonNull(name, kind);

            this.id = id;
            this.name = name;
            this.data = data;
            this.kind = kind;
        }

        public static Action createTable(int id, String name, Table data) {
            if (data == null) {
                // An empty table replaces null, so the TABLE branch of getData never sees null
                // data.
                data = new Table(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            }

            return new Action(id, name, ActionListing.DataKind.TABLE, data);
        }

        public static Action createList(int id, String name, Map<String, Object> data) {
            if (data == null) {
                // An empty map replaces null, so the LIST branch of getData has a map to iterate
                // over.
                data = new HashMap<>();
            }

            return new Action(id, name, ActionListing.DataKind.LIST, data);
        }

        static class ActionLabel {
            public String label = "";
            public String shortLabel = "";
            public String description = "";
            public String confirmation = "";
            public ActionIcon icon = ActionIcon.DEFAULT;
            public String typeId = "";

            public ActionLabel(String label, String shortLabel, String description,
                               String confirmation, ActionIcon icon, String typeId) {
                this.label = label;
                this.shortLabel = shortLabel;
                this.description = description;
                this.confirmation = confirmation;
                this.icon = icon;
                this.typeId = typeId;
            }

            /**
             * Encodes a fixed set of keys. A DEFAULT icon is written as an empty string.
             */
            public String serialize() {
                KeyValueStore store = new KeyValueStore();
                store.put("label", label);
                store.put("short_label", shortLabel);
                store.put("description", description);
                store.put("confirmation", confirmation);
                store.put("icon", icon.getValue());
                store.put("type_id", typeId);

                return StringCodec.encode(store);
            }
        }

        @SuppressWarnings("unused")
        enum ActionIcon {
            PROCESS_KILL("process_kill"),
            PROCESS_STOP("process_stop"),
            SERVICE_START("service_start"),
            SERVICE_STOP("service_stop"),
            SERVICE_PAUSE("service_pause"),
            SERVICE_RESTART("service_restart"),
            SERVICE_RESUME("service_resume"),
            PROGRAM_UNINSTALL("program_uninstall"),
            DEFAULT("");

            private String value;

            private String getValue() {
                return value;
            }

            ActionIcon(String value) {
                this.value = value;
            }
        }

        ArrayList<ActionLabel> getChildren() {
            return children;
        }

        // Overwrites id and name as well as the payload. children and data are assigned by
        // reference, so both actions then share the same list and data object.
        public void copyFrom(ActionListing.Action other) {
            children = other.children;
            data = other.data;
            kind = other.kind;
            name = other.name;
            id = other.id;
        }

        @SuppressWarnings("WeakerAccess")
        public String getName() {
            return name;
        }
    }

    public static class Section {
        String title;
        private List<Action> actions = new ArrayList<>();

        public Section(int id, String title) {
            Assertions.requireNonNull(title);

            this.title = title;
        }

        public void addActions(Action... actions) {
            this.actions.addAll(Arrays.asList(actions));
        }

        /**
         * Returns a copy of the list. Changing it does not add or remove actions in the section.
         */
        public List<Action> getActions() {
            return new ArrayList<>(actions);
        }
    }

    public static class Table {
        private List<String> headers;
        private List<ColumnFormat> formats;
        private List<List<Object>> rows;

        public Table(String[] headers, ColumnFormat[] formats, List<List<Object>> rows) {
            // headers must be non-null, because Arrays.asList throws on a null array.
            this(Arrays.asList(headers), formats == null ? null : Arrays.asList(formats), rows);
        }

        public Table(List<String> headers, List<ColumnFormat> formats, List<List<Object>> rows) {
            this.headers = headers;
            // The formats are copied into an ArrayList because a list from Arrays.asList has a
            // fixed size and would reject the padding below. The copy also leaves the caller's
            // list untouched.
            this.formats = formats != null ? new ArrayList<>(formats) : new ArrayList<>();
            this.rows = rows;

            // Missing or null formats become DEFAULT. For example, 3 headers with [PERCENT]
            // becomes [PERCENT, DEFAULT, DEFAULT].
            for (int i = 0; i < this.headers.size(); i++) {
                if ((this.formats.size() - 1 < i) || this.formats.get(i) == null) {
                    if (this.formats.size() - 1 < i) {
                        this.formats.add(i, ColumnFormat.DEFAULT);
                    }

                    else {
                        this.formats.set(i, ColumnFormat.DEFAULT);
                    }
                }
            }
        }
    }
}
