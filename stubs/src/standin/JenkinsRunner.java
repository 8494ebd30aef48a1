package standin;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Result;
import hudson.model.Run;
import hudson.util.Secret;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import jenkins.tasks.SimpleBuildStep;

import org.apache.commons.lang.StringUtils;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.json.JSONObject;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * Stand-in for Jenkins (which can't run here), doing its part and no more: it binds a job's step configuration,
 * loads Secret text credentials and runs one build, with the console on standard output. Ctrl-C aborts the build.
 * Usage: {@code java -cp ... standin.JenkinsRunner JOB.json CREDENTIALS.properties WORKSPACE BUILD_DIR}.
 */
public final class JenkinsRunner {

    public static void main(String[] args) throws Exception {
        var jobFile = new File(args[0]);
        var credentials = new Properties();
        try (var in = new FileReader(args[1])) {
            credentials.load(in);
        }
        credentials.forEach((id, secret) -> CredentialsProvider.STORE.put((String) id,
                (StringCredentials) () -> Secret.fromString((String) secret)));
        var step = (SimpleBuildStep) bind(new JSONObject(Files.readString(jobFile.toPath())));
        var workspace = new File(args[2]).getAbsoluteFile();
        var env = new EnvVars(System.getenv());
        env.put("JOB_NAME", StringUtils.substringBeforeLast(jobFile.getName(), "."));
        env.put("BUILD_NUMBER", "1");
        env.put("WORKSPACE", workspace.getPath());
        var result = new Result[1];
        var build = new Thread(() -> result[0] = build(step, workspace, new File(args[3]), env, System.out));
        // Ctrl-C aborts the build as Jenkins's abort does: interrupt it, then wait for it to end.
        var abort = new Thread(() -> {
            build.interrupt();
            try {
                build.join();
            } catch (InterruptedException ignored) {
                // The JVM is ending anyway.
            }
        });
        Runtime.getRuntime().addShutdownHook(abort);
        build.start();
        build.join();
        System.exit(result[0] == Result.SUCCESS ? 0 : 1);
    }

    /** Runs one build of the step and prints its result as Jenkins's last console line. */
    public static Result build(SimpleBuildStep step, File workspace, File buildDir, EnvVars env, PrintStream console) {
        var run = new Run<>(buildDir);
        try {
            step.perform(run, new FilePath(workspace), env, new Launcher(), () -> console);
            run.setResult(Result.SUCCESS);
        } catch (AbortException e) {
            console.println("ERROR: " + e.getMessage());
            run.setResult(Result.FAILURE);
        } catch (InterruptedException e) {
            console.println("Build was aborted: " + e.getMessage());
            run.setResult(Result.ABORTED);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace(console);
            run.setResult(Result.FAILURE);
        }
        console.println("Finished: " + run.getResult());
        return run.getResult();
    }

    /**
     * Creates the object that "$class" names, as Jenkins binds a form submission: the @DataBoundConstructor with
     * the parameter names that Stapler's annotation processor recorded in Class.stapler, then each
     * @DataBoundSetter whose property is given.
     */
    public static Object bind(JSONObject json) throws Exception {
        return bind(Class.forName(json.getString("$class")), json);
    }

    private static Object bind(Class<?> type, JSONObject json) throws Exception {
        var names = new Properties();
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".stapler")) {
            names.load(in);
        }
        String[] parameters = names.getProperty("constructor").split(",");
        Constructor<?> constructor = Arrays.stream(type.getConstructors())
                .filter(c -> c.isAnnotationPresent(DataBoundConstructor.class)).findFirst().orElseThrow();
        var arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            arguments[i] = convert(json.opt(parameters[i]), constructor.getParameterTypes()[i]);
        }
        Object bound = constructor.newInstance(arguments);
        for (Method setter : type.getMethods()) {
            String property = StringUtils.uncapitalize(StringUtils.removeStart(setter.getName(), "set"));
            if (setter.isAnnotationPresent(DataBoundSetter.class) && json.has(property)) {
                setter.invoke(bound, convert(json.get(property), setter.getParameterTypes()[0]));
            }
        }
        return bound;
    }

    private static Object convert(Object value, Class<?> type) throws Exception {
        boolean blank = value == null || value == JSONObject.NULL || StringUtils.isBlank(value.toString());
        if (type == int.class || type == Integer.class) {
            return blank ? (type == int.class ? 0 : null) : Integer.valueOf(value.toString().trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return blank ? (type == boolean.class ? false : null) : Boolean.valueOf(value.toString().trim());
        }
        if (value instanceof JSONObject object) {
            return bind(type, object);
        }
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }
}
