package org.pjsip.pjsua2;

/** Stand-in for pjsua2's ContainerNode (pjsip is not served here): a tree of named values and arrays, kept in memory, for objects' readObject and writeObject. */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContainerNode {
    private final Map<String, Object> fields;
    private final List<Object> items;
    private int cursor;

    public ContainerNode() {
        this(new LinkedHashMap<>(), null);
    }

    private ContainerNode(Map<String, Object> fields, List<Object> items) {
        this.fields = fields;
        this.items = items;
    }

    public ContainerNode writeNewContainer(String name) {
        return put(name, new ContainerNode());
    }

    public ContainerNode writeNewArray(String name) {
        return put(name, new ContainerNode(null, new ArrayList<>()));
    }

    public void writeString(String name, String value) {
        put(name, value);
    }

    public ContainerNode readContainer(String name) throws Exception {
        return (ContainerNode) take(name);
    }

    public ContainerNode readArray(String name) throws Exception {
        return (ContainerNode) take(name);
    }

    public String readString(String name) throws Exception {
        return (String) take(name);
    }

    /** In an array: whether items remain to be read; in a container: whether it holds anything. */
    public boolean hasUnread() {
        // Container reads here consume nothing, so this stays true once anything is written,
        // unlike pjsua2.
        return items != null ? cursor < items.size() : !fields.isEmpty();
    }

    private <T> T put(String name, T value) {
        if (items != null)
            items.add(value);
        else
            fields.put(name, value);
        return value;
    }

    /** Containers read by name; arrays read their next item, whatever the name. */
    private Object take(String name) throws Exception {
        Object value = items != null ? (cursor < items.size() ? items.get(cursor++) : null) : fields.get(name);
        if (value == null)
            throw new Exception("Missing " + name);
        return value;
    }
}
