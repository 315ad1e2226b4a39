/*
 * Runs JUnit 4 test classes inside a started workbench application and reports the outcome as an
 * exit code and a summary. start parses the arguments, creates the chosen application from the
 * extension registry, registers this object as the harness on the workbench's TestableObject, and
 * then blocks in that application's start. The workbench calls runTests on its testable thread;
 * runTests runs runJUnit there or hands it to the UI thread, and then calls testingFinished, which
 * ends the application. runJUnit leaves exitCode and summary behind for start to return and print.
 */
package com.solrotor.eclipse.testrunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Runs JUnit 4 tests inside the real IDE workbench, like PDE's UITestApplication.
 * <p>
 * Arguments: -testBundle BSN (required), -testClasses a.B,c.D (default: every *Test class of the bundle),
 * -testApplication ID (default org.eclipse.ui.ide.workbench), -uiThread (run tests in the UI thread;
 * default: on the non-UI "WorkbenchTestable" thread, so tests use Display.syncExec for UI work).
 * Returns 0 when all tests pass, 1 on failures, 2 on a runner error, 3 when the workbench never ran the tests.
 */
public class UITestApplication implements IApplication, ITestHarness {
    /**
     * Set in start before the application starts, and used by runTests to bracket the run.
     */
    private TestableObject testable;
    /**
     * Stays null until runJUnit has finished, so start can tell a completed run from a workbench
     * that never called runTests; volatile because runJUnit may write it on a different thread
     * from the one that reads it in start.
     */
    private volatile Integer exitCode;
    private volatile String summary;
    private String testBundle;
    private String testClasses;
    private String testApplication = "org.eclipse.ui.ide.workbench";
    private boolean uiThread;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        // A missing APPLICATION_ARGS entry is treated as an empty argument list.
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        List<String> a = Arrays.asList(args == null ? new String[0] : args);
        for (int i = 0; i < a.size(); i++) {
            String s = a.get(i);
            // Each valued flag consumes the next argument through ++i, so "-testBundle x
            // -uiThread" sets testBundle to x and still reaches -uiThread.
            if (s.equals("-testBundle")) testBundle = a.get(++i);
            else if (s.equals("-testClasses")) testClasses = a.get(++i);
            else if (s.equals("-testApplication")) testApplication = a.get(++i);
            else if (s.equals("-uiThread")) uiThread = true;
        }
        // Without a bundle there is nothing to run, so this returns 2 before any workbench is
        // created.
        if (testBundle == null) {
            System.out.println("TESTRUNNER: missing -testBundle");
            return 2;
        }
        // Throws IllegalArgumentException when the id is unknown or has no run element.
        IApplication app = createApplication(testApplication);
        testable = PlatformUI.getTestableObject();
        // Must happen before app.start, because the workbench finds its harness through this
        // testable object while it starts.
        testable.setTestHarness(this);
        // Blocks until the workbench closes, which after a run happens through testingFinished.
        Object appResult = app.start(context);
        // Null means runJUnit never finished, for example because the application returned before
        // calling runTests; the summary line has the same form as a normal run's and counts one
        // failure.
        if (exitCode == null) {
            System.out.println("TESTRUNNER: " + testApplication + " returned " + appResult + " before any test ran");
            System.out.println("0 passed, 1 failed, 0 skipped");
            return 3;
        }
        // Printed again here, after the workbench output, even though runJUnit already printed it.
        System.out.println(summary);
        System.out.flush();
        return exitCode;
    }

    /**
     * Looks the id up under the runtime's applications extension point and instantiates the class
     * attribute of the first run child found; the nested loops return on the first match.
     */
    private static IApplication createApplication(String id) throws Exception {
        IExtension ext = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, id);
        if (ext == null) throw new IllegalArgumentException("no application " + id);
        for (IConfigurationElement app : ext.getConfigurationElements())
            for (IConfigurationElement run : app.getChildren("run"))
                return (IApplication) run.createExecutableExtension("class");
        throw new IllegalArgumentException("application " + id + " has no <run>");
    }

    /** Called by the workbench (WorkbenchTestable thread) once it is up and early startup is done. */
    @Override
    public void runTests() {
        // testingFinished sits in finally, so the workbench closes even when the run throws.
        testable.testingStarting();
        try {
            // runTest executes runJUnit on the UI thread; otherwise it runs on the calling
            // workbench testable thread.
            if (uiThread) testable.runTest(this::runJUnit);
            else runJUnit();
        } finally {
            testable.testingFinished(); // closes the workbench -> app.start() returns
        }
    }

    private void runJUnit() {
        try {
            // Returns null when no bundle has that symbolic name.
            Bundle b = Platform.getBundle(testBundle);
            if (b == null) throw new IllegalStateException("test bundle not installed/resolved: " + testBundle);
            List<Class<?>> classes = new ArrayList<>();
            if (testClasses != null) {
                // Names are split on commas and trimmed, so "a.B, c.D" loads a.B and c.D through
                // the bundle; a class that cannot be loaded ends in the catch below with exit code
                // 2.
                for (String c : testClasses.split(",")) classes.add(b.loadClass(c.trim()));
            } else {
                // START_TRANSIENT starts the bundle without recording it as started for later
                // launches.
                b.start(Bundle.START_TRANSIENT);
                // Lists only the bundle's own entries, recursively, whose file names end in
                // Test.class, giving paths such as com/x/FooTest.class.
                Collection<String> res = b.adapt(BundleWiring.class).listResources("/", "*Test.class",
                        BundleWiring.LISTRESOURCES_RECURSE | BundleWiring.LISTRESOURCES_LOCAL);
                for (String r : res) {
                    // Entries containing '$' are nested or anonymous classes and are skipped.
                    if (r.contains("$")) continue;
                    // Drops the six characters of ".class" and turns the path into a class name:
                    // "com/x/FooTest.class" becomes "com.x.FooTest".
                    Class<?> c = b.loadClass(r.substring(0, r.length() - 6).replace('/', '.'));
                    if (!java.lang.reflect.Modifier.isAbstract(c.getModifiers())) classes.add(c);
                }
            }
            System.out.println("TESTRUNNER: running " + classes.size() + " class(es) from " + testBundle
                    + (uiThread ? " in the UI thread" : " in thread " + Thread.currentThread().getName()));
            JUnitCore core = new JUnitCore();
            core.addListener(new RunListener() {
                // Reset at every testStarted, so PASSED is printed only for a test with neither a
                // failure nor an assumption failure.
                private boolean failed;

                @Override
                public void testStarted(Description d) {
                    failed = false;
                }

                @Override
                public void testFailure(Failure f) {
                    failed = true;
                    System.out.println("FAILED " + f.getDescription().getDisplayName() + ": " + f.getMessage());
                    System.out.println(f.getTrace());
                }

                @Override
                public void testAssumptionFailure(Failure f) {
                    // An assumption failure counts as SKIPPED, and setting the flag keeps
                    // testFinished from also printing PASSED.
                    failed = true;
                    System.out.println("SKIPPED " + f.getDescription().getDisplayName());
                }

                @Override
                public void testIgnored(Description d) {
                    System.out.println("IGNORED " + d.getDisplayName());
                }

                @Override
                public void testFinished(Description d) {
                    if (!failed) System.out.println("PASSED " + d.getDisplayName());
                }
            });
            Result r = core.run(classes.toArray(new Class<?>[0]));
            int failedCount = r.getFailureCount();
            // Ignored tests are not in the run count, but assumption failures are; with 10 run, 2
            // failed, 1 assumption failure and 1 ignored, skipped is 2 and passed is 10 - 2 - 1 =
            // 7.
            int skipped = r.getIgnoreCount() + r.getAssumptionFailureCount();
            int passed = r.getRunCount() - failedCount - r.getAssumptionFailureCount();
            // The first line is in a "Tests run" report format and the second in a
            // passed/failed/skipped form; Errors stays 0 because the JUnit Result counts errors as
            // failures.
            summary = String.format("Tests run: %d, Failures: %d, Errors: 0, Skipped: %d%n%d passed, %d failed, %d skipped",
                    r.getRunCount(), failedCount, skipped, passed, failedCount, skipped);
            System.out.println(summary);
            // A run of zero tests gives 1, so an empty class list does not pass.
            exitCode = failedCount == 0 && r.getRunCount() > 0 ? 0 : 1;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            summary = "TESTRUNNER ERROR: " + t + System.lineSeparator() + "0 passed, 1 failed, 0 skipped";
            exitCode = 2;
        }
    }

    /**
     * Nothing to stop; the workbench is closed through testingFinished.
     */
    @Override
    public void stop() {
    }
}
