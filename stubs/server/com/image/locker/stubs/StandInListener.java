/*
 * Stand-in plumbing for the tests, not a stand-in for a service itself: a surefire RunListener that
 * starts StandInServer (the stand-in for the PIN mailer, PlayFab and Dropbox) as a child java process
 * before the tests and stops it after them. A server already answering on 127.0.0.1:443 is reused.
 * The child runs in its own JVM because a JDK TLS server in the test JVM breaks once Robolectric has
 * installed Conscrypt. Its output goes to <standin.dir>/server.log.
 */
package com.image.locker.stubs;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StandInListener extends RunListener {
    static Process sServer;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    @Override
    public void testRunFinished(Result result) {
        stop();
    }

    public static synchronized void start() throws Exception {
        if (sServer != null && sServer.isAlive()) {
            return;
        }
        if (listening(500)) {
            System.out.println("[standin] reusing the server already on 127.0.0.1:443");
            return;
        }
        File dir = new File(System.getProperty("standin.dir", "target/standin")).getAbsoluteFile();
        dir.mkdirs();
        File log = new File(dir, "server.log");
        String classes = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-Djdk.tls.server.disableExtensions=server_name",
                "-cp", classes, StandInServer.class.getName(), dir.getPath());
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        sServer = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(StandInListener::stop));

        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            if (listening(500)) {
                System.out.println("[standin] server started, log in " + log);
                return;
            }
            if (!sServer.isAlive()) {
                break;
            }
            Thread.sleep(200);
        }
        String text = log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        System.err.println("[standin] server did not come up on 127.0.0.1:443; " + log + ":\n" + text);
        stop();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.destroy();
            try {
                if (!sServer.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                    sServer.destroyForcibly();
                }
            } catch (InterruptedException e) {
                sServer.destroyForcibly();
            }
            sServer = null;
        }
    }

    static boolean listening(int timeoutMs) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
