package hudson;

import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.tools.ant.DirectoryScanner;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public final class FilePath implements Serializable {
    private final File file;

    public FilePath(File file) {
        this.file = file;
    }

    public interface FileCallable<T> extends Serializable {
        T invoke(File f, VirtualChannel channel) throws IOException, InterruptedException;
    }

    public FilePath child(String relative) {
        return new FilePath(new File(file, relative));
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /** The files below this folder that match the Ant include pattern (comma-separated). */
    public FilePath[] list(String includes) {
        var scanner = new DirectoryScanner();
        scanner.setBasedir(file);
        scanner.setIncludes(includes.split("\\s*,\\s*"));
        scanner.scan();
        return Arrays.stream(scanner.getIncludedFiles()).map(this::child).toArray(FilePath[]::new);
    }

    public <T> T act(FileCallable<T> callable) throws IOException, InterruptedException {
        return callable.invoke(file, getChannel());
    }

    public VirtualChannel getChannel() {
        return new VirtualChannel();
    }

    public String getRemote() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    public long length() {
        return file.length();
    }

    public void write(String content, String encoding) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.write(file.toPath(), content.getBytes(encoding));
    }
}
