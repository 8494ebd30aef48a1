package hudson.util;

import java.util.ArrayList;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public class ListBoxModel extends ArrayList<ListBoxModel.Option> {
    public void add(String name, String value) {
        add(new Option(name, value));
    }

    public record Option(String name, String value) {}
}
