package hudson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public class EnvVars extends TreeMap<String, String> {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");

    public EnvVars(Map<String, String> values) {
        super(String.CASE_INSENSITIVE_ORDER);
        putAll(values);
    }

    public String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /** Replaces ${VAR} and $VAR with their values; an unknown variable stays as written. */
    public String expand(String text) {
        Matcher m = VARIABLE.matcher(text);
        var sb = new StringBuilder();
        while (m.find()) {
            String value = get(m.group(1) != null ? m.group(1) : m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        return m.appendTail(sb).toString();
    }
}
