// Part of the stand-in server (see StandInServer): its state in memory, as tables of rows keyed by id. A row is a
// map with the snake_case keys the app's entities read, so it goes out as JSON as it is.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class Store {
    private final Map<String, Map<Long, Map<String, Object>>> tables = new LinkedHashMap<>();
    private final Map<String, Long> lastIds = new LinkedHashMap<>();

    public synchronized void clear() {
        tables.clear();
        lastIds.clear();
    }

    private Map<Long, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Adds the row under a new id (or the id it has), and returns it. */
    public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
        Long id = row.get("id") instanceof Number ? ((Number) row.get("id")).longValue() : null;
        if (id == null) {
            id = lastIds.getOrDefault(table, 0L) + 1;
            row.put("id", id);
        }
        lastIds.put(table, Math.max(id, lastIds.getOrDefault(table, 0L)));
        table(table).put(id, row);
        return row;
    }

    public synchronized Map<String, Object> get(String table, long id) {
        return table(table).get(id);
    }

    /** The row, or a 404 answer. */
    public Map<String, Object> find(String table, long id) throws StandInServer.HttpError {
        Map<String, Object> row = get(table, id);
        if (row == null) {
            throw new StandInServer.HttpError(404, "not_found");
        }
        return row;
    }

    public synchronized List<Map<String, Object>> all(String table) {
        return new ArrayList<>(table(table).values());
    }

    public synchronized List<Map<String, Object>> where(String table, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table(table).values()) {
            if (test.test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    public synchronized Map<String, Object> first(String table, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> rows = where(table, test);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized Map<String, Object> remove(String table, long id) {
        return table(table).remove(id);
    }

    public Map<String, Object> deviceByToken(String token) {
        return first("devices", d -> token.equals(d.get("access_token")));
    }

    /** A new row from key, value pairs. */
    public static Map<String, Object> row(Object... pairs) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }
}
