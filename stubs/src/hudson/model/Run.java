package hudson.model;

import java.io.File;

import jenkins.model.ArtifactManager;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public class Run<JobT, RunT> {
    private final File rootDir;
    private Result result;

    /** rootDir is the build's folder; artifacts go to its archive/ folder, as in Jenkins. */
    public Run(File rootDir) {
        this.rootDir = rootDir;
    }

    public Result getResult() {
        return result;
    }

    /** As in Jenkins, a result can only get worse. */
    public void setResult(Result r) {
        if (result == null || r.compareTo(result) > 0) {
            result = r;
        }
    }

    public ArtifactManager pickArtifactManager() {
        return new ArtifactManager(new File(rootDir, "archive"));
    }
}
