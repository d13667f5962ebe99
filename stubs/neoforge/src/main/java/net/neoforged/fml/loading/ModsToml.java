// Stand-in for NeoForge's mods.toml reading: a tiny TOML reader for what neoforge.mods.toml holds
// (key = "string" | number | true/false, [table] and [[array of tables]], # comments).
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModsToml {
    private ModsToml() {}

    /** Top-level keys under "", each [[name]] entry as a map in the list under name. */
    public static Map<String, List<Map<String, Object>>> parse(String text) {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        Map<String, Object> current = new LinkedHashMap<>();
        out.computeIfAbsent("", k -> new ArrayList<>()).add(current);
        for (String raw : text.split("\\R")) {
            String line = stripComment(raw).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[[") && line.endsWith("]]")) {
                current = new LinkedHashMap<>();
                // A dotted name such as a.b stays one flat key here, while TOML nests it as table
                // b inside a.
                out.computeIfAbsent(line.substring(2, line.length() - 2).trim(), k -> new ArrayList<>()).add(current);
            } else if (line.startsWith("[") && line.endsWith("]")) {
                current = new LinkedHashMap<>();
                out.put(line.substring(1, line.length() - 1).trim(), new ArrayList<>(List.of(current)));
            } else {
                int eq = line.indexOf('=');
                if (eq < 0) throw new IllegalArgumentException("Bad TOML line: " + raw);
                current.put(line.substring(0, eq).trim(), value(line.substring(eq + 1).trim()));
            }
        }
        return out;
    }

    private static Object value(String v) {
        // Triple-quoted strings are read only when they open and close on one line, while TOML
        // lets them span lines.
        if (v.startsWith("\"\"\"") || v.startsWith("'''")) return v.substring(3, v.length() - 3);
        if (v.startsWith("\"")) return v.substring(1, v.lastIndexOf('"')).replace("\\\"", "\"").replace("\\\\", "\\");
        if (v.startsWith("'")) return v.substring(1, v.lastIndexOf('\''));
        if (v.equals("true") || v.equals("false")) return Boolean.parseBoolean(v);
        try {
            return v.contains(".") ? Double.parseDouble(v) : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return v;
        }
    }

    private static String stripComment(String line) {
        boolean inString = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && (i == 0 || line.charAt(i - 1) != '\\')) inString = !inString;
            if (c == '#' && !inString) return line.substring(0, i);
        }
        return line;
    }
}
