package com.norleria.iobstetrics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Starts the app's screens as the app joins them, and waits for their background work. */
final class TestSupport {

    private TestSupport() {
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Opens a menu section by its MainActivity id and returns the fragment on top. */
    static <T extends Fragment> T open(MainActivity activity, int item) {
        activity.startBaseFragment(item);
        idle();
        return top(activity);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T top(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof BaseFragment) {
                return (T) fragments.get(i);
            }
        }
        return null;
    }

    /** Runs each test on a device west of UTC, where the app's UTC-midnight dates are the day before. */
    static TestRule westOfUtc() {
        return new ExternalResource() {
            private final TimeZone zone = TimeZone.getDefault();

            @Override
            protected void before() {
                TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            }

            @Override
            protected void after() {
                TimeZone.setDefault(zone);
            }
        };
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for background work such as AsyncTasks. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A stand-in server of stubs/ run as its own program on a free loopback port; every line it
     * prints after "listening" goes to log.
     */
    static final class StandIn {
        final String port;
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        private final Process process;

        StandIn(String program, String... args) throws IOException {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = String.valueOf(socket.getLocalPort());
            }
            List<String> command = new ArrayList<String>(Arrays.asList(
                    System.getProperty("java.home") + "/bin/java", "stubs/" + program, port));
            command.addAll(Arrays.asList(args));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.equals("listening " + port)) {
                System.out.println(line);
            }
            if (line == null) {
                fail(program + " did not start");
            }
            Thread drain = new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; ) {
                        log.add(l);
                    }
                } catch (IOException e) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        }

        void stop() {
            process.destroy();
        }
    }
}
