package jenkins.model;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.BuildListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public class ArtifactManager {
    private final File archiveDir;

    public ArtifactManager(File archiveDir) {
        this.archiveDir = archiveDir;
    }

    /** Copies each workspace file (the map's value) into the archive under its key. */
    public void archive(FilePath workspace, Launcher launcher, BuildListener listener, Map<String, String> artifacts)
            throws IOException {
        for (var artifact : artifacts.entrySet()) {
            var target = new File(archiveDir, artifact.getKey()).toPath();
            Files.createDirectories(target.getParent());
            Files.copy(new File(workspace.getRemote(), artifact.getValue()).toPath(), target,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
