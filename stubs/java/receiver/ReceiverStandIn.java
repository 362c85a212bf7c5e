// Stand-in for the room display receiver that the app connects to (the maker's display device,
// which can't be had). A WebSocket server on loopback speaking the plain text protocol of the
// engine stand-in (stubs/native/NativeSenderManager.c): one line "verb arg1|arg2|..." per message,
// '%', '|', CR and LF in an argument written as %25, %7C, %0D, %0A. It asks for its login code
// when one is set, answers config sync with its feature config, opens, starts and stops streams
// (one sender streams at a time; none while locked), echoes stream controls as state
// notifications, reads the files it is sent, fetches a video URL over HTTP from the sender, gives
// its screen size for remote view, and takes operator commands (see command). Every thing it
// shows or receives is printed as one line, and kept for waitFor.
package receiver;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ReceiverStandIn {
    /** The open-failure code the app reads as "the receiver is locked". */
    public static final String REJECT_LOCK = "RejectMethodInLockMode";
    /** The open-failure code for "another sender is streaming". */
    public static final String REJECT_BUSY = "RejectOtherSenderStreaming";
    /** The screen this receiver shows, as remote view reports it. */
    public static final int SCREEN_WIDTH = 1920;
    public static final int SCREEN_HEIGHT = 1080;
    /**
     * Each HTTP Range request asks for 256 KiB, so the first request of a video fetch is
     * "bytes=0-262143" and the next starts where the bytes actually read left off.
     */
    private static final int VIDEO_CHUNK = 256 * 1024;
    /**
     * Applies only while no byte of the video has arrived: connection refusals are retried for up
     * to 5 s after the fetch starts, and then the fetch fails.
     */
    private static final long VIDEO_CONNECT_WAIT_MS = 5000;

    private final int mPort;
    private final String mName;
    private final String mLoginCode;
    private final String mFeatureConfig;
    /**
     * Holds every printed line and is never cleared, so waitFor also matches lines printed before
     * it was called. It is guarded by its own monitor rather than by the receiver, so print works
     * from any thread without taking the receiver's lock.
     */
    private final List<String> mLines = new ArrayList<>();
    private Server mServer;
    private Thread mFlusher;
    /**
     * Set only by the lock and unlock commands, and read when a sender says hello, when a stream
     * starts and when config is synced.
     */
    private boolean mLocked = false;
    /**
     * The one sender whose stream is open, or null. It is cleared by that sender's stream_stop or
     * by its connection closing; stop and the broadcast stop command leave it set.
     */
    private Sender mStreaming;
    /**
     * One counter hands out client ids, stream sessions and remote view ids, so no two ids of any
     * kind repeat. For example, the first connection gets client 1 and its first stream gets
     * session 2.
     */
    private int mNextId = 1;

    /** One connected sender. */
    private static class Sender {
        final WebSocket conn;
        final int clientId;
        /**
         * Stays "?" until the sender's hello names it.
         */
        String name = "?";
        String id = "";
        /**
         * True between the password request and a correct login; a wrong code leaves it set, so
         * the sender may try again.
         */
        boolean waitsForCode;
        /**
         * Until this is set, only hello, login and bye are handled and every other verb is
         * ignored.
         */
        boolean accepted;
        /**
         * Zero until the first stream. The video fetch thread compares it with the session it
         * started for, so that a stream restarted since then gets no late states.
         */
        int session;
        int streamType;
        /**
         * Zero means no remote view is open; remote_view_stop reports "0" in that case.
         */
        int remoteViewId;
        /**
         * Must arrive before a stream of type 9 starts, because startStream reads it once at that
         * moment.
         */
        String videoUrl;
        Thread videoFetch;

        Sender(WebSocket conn, int clientId) {
            this.conn = conn;
            this.clientId = clientId;
        }
    }

    public ReceiverStandIn(int port, String name, String loginCode, String featureConfigJson) {
        mPort = port;
        mName = name;
        // An empty code counts as no code, so a hello is then accepted at once, without a password
        // request.
        mLoginCode = (loginCode == null || loginCode.isEmpty()) ? null : loginCode;
        mFeatureConfig = featureConfigJson == null ? "{}" : featureConfigJson;
    }

    /** Starts listening on the loopback address; returns once it listens. */
    public void start() throws IOException {
        mServer = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
        // Lets a new receiver bind the same port straight after an earlier one stopped, while the
        // old socket may still linger.
        mServer.setReuseAddr(true);
        mServer.start();
        try {
            // The latch is released either by onStart or by onError for the server itself, which
            // also records the error. A timeout of 10 s or a recorded error both end start with an
            // IOException.
            if (!mServer.started.await(10, TimeUnit.SECONDS) || mServer.startError != null) {
                throw new IOException("receiver could not listen on port " + mPort, mServer.startError);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        print("receiver '" + mName + "' listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mPort
                + (mLoginCode != null ? ", code required" : ""));
        // A daemon thread, so it doesn't keep the JVM running after main returns.
        mFlusher = new Thread(this::flushStuckFrames, "receiver-flush");
        mFlusher.setDaemon(true);
        mFlusher.start();
    }

    /**
     * Java-WebSocket's server can lose a frame's write demand: when a worker thread queues a frame
     * just as the selector thread has emptied the queue, the selector sets the key back to read
     * only, and the frame waits for the next event on that connection. Every 100 ms this pings each
     * connection that still holds unsent data, and the ping asks for a write again.
     */
    private void flushStuckFrames() {
        // The loop ends only when an interrupt arrives during the sleep, which is what stop sends.
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            for (WebSocket c : mServer.getConnections()) {
                if (c.hasBufferedData()) {
                    try {
                        c.sendPing();
                    } catch (WebsocketNotConnectedException ignored) {
                        // closing: nothing is sent any more
                    }
                }
            }
        }
    }

    public void stop() {
        synchronized (this) {
            // Only the fetch thread is ended here; mStreaming stays as it is, because the server
            // is about to close every connection.
            if (mStreaming != null) {
                stopVideoFetch(mStreaming);
            }
        }
        if (mFlusher != null) {
            mFlusher.interrupt();
        }
        try {
            if (mServer != null) {
                // Waits up to 1 s for the connections to close before giving up.
                mServer.stop(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        print("receiver stopped");
    }

    /**
     * One operator command, as one line of standard input: "lock", "unlock", "role ROLE",
     * "moderation ACTION PERMISSION" (a moderator's request control), "stop" (broadcast stop of the
     * current stream, state 6).
     */
    public synchronized void command(String line) {
        // The line is split on runs of whitespace, so "moderation  2 1" gives three words. A blank
        // line gives the single word "", which falls to the usage line.
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "lock":
                case "unlock":
                    mLocked = w[0].equals("lock");
                    print("server " + (mLocked ? "locked" : "unlocked"));
                    // Only accepted senders hear of the change; a sender that says hello later
                    // learns of a lock from its connect result.
                    for (Sender s : accepted()) {
                        send(s, "server_state", mLocked ? "Lock" : "UnLock");
                    }
                    return;
                case "role":
                    // The number is parsed only to reject a bad argument through the usage line;
                    // the argument goes on to senders as the text that was typed.
                    print("moderation role " + Integer.parseInt(w[1]));
                    for (Sender s : accepted()) {
                        send(s, "moderation_role", w[1]);
                    }
                    return;
                case "moderation":
                    print("moderation control action " + Integer.parseInt(w[1]) + " permission " + Integer.parseInt(w[2]));
                    for (Sender s : accepted()) {
                        send(s, "moderation_control", w[1], w[2]);
                    }
                    return;
                case "stop":
                    if (mStreaming == null) {
                        print("broadcast stop: nothing is streaming");
                    } else {
                        print("broadcast stop to '" + mStreaming.name + "'");
                        // The arguments are the session, state 6, "2" and an empty value.
                        // mStreaming is not cleared here; it stays set until the sender sends
                        // stream_stop or closes.
                        send(mStreaming, "stream_state", "" + mStreaming.session, "6", "2", "");
                    }
                    return;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // a missing or non-numeric argument falls through to the usage line
        }
        // Reached by an unknown command and by a command whose argument is missing or not a
        // number.
        print("commands: lock | unlock | role ROLE | moderation ACTION PERMISSION | stop");
    }

    /** True once a printed line contains fragment (any line since start), false after timeoutMs. */
    public boolean waitFor(String fragment, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mLines) {
            while (true) {
                // Every wake-up scans all lines again from the start, so a line that was printed
                // before the call matches at once, and a spurious wake-up only costs another scan.
                for (String l : mLines) {
                    if (l.contains(fragment)) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    // Waiting releases mLines, so print can add a line, and its notifyAll wakes
                    // this wait early.
                    mLines.wait(left);
                } catch (InterruptedException e) {
                    // Keeps the interrupt visible to the caller, which gets false as on a timeout.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    private void print(String line) {
        System.out.println("[receiver] " + line);
        synchronized (mLines) {
            // The line is added and waiters are woken under the same monitor, so a waiter can't
            // miss a line between its scan and its wait.
            mLines.add(line);
            mLines.notifyAll();
        }
    }

    private List<Sender> accepted() {
        // Senders are found through the connection's attachment set in onOpen; any connection
        // without one, and every sender not yet accepted, is skipped.
        List<Sender> list = new ArrayList<>();
        for (WebSocket c : mServer.getConnections()) {
            Sender s = c.getAttachment();
            if (s != null && s.accepted) {
                list.add(s);
            }
        }
        return list;
    }

    // ---- protocol ----

    private static String escape(String s) {
        // The percent sign is replaced first, so the percent signs that the later replacements
        // bring in are not escaped a second time. For example, "a|b%" becomes "a%7Cb%25".
        return s.replace("%", "%25").replace("|", "%7C").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An escape needs two characters after the percent sign. A percent sign near the end,
            // or one followed by non-hex characters, is copied as it stands. For example, "%7C"
            // becomes '|'.
            if (c == '%' && i + 2 < s.length()) {
                try {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                    // not an escape: kept as it is
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    private void send(Sender s, String verb, String... args) {
        StringBuilder b = new StringBuilder(verb);
        for (int i = 0; i < args.length; i++) {
            // The first argument follows a space and each later one follows '|'. For example,
            // send(s, "stream_stop_result", "3", "1") writes "stream_stop_result 3|1", and a call
            // with no arguments writes just the verb.
            b.append(i == 0 ? ' ' : '|').append(escape(args[i]));
        }
        try {
            // This may run on a thread other than the selector's, which is the case whose lost
            // write demand flushStuckFrames covers.
            s.conn.send(b.toString());
        } catch (WebsocketNotConnectedException e) {
            print("could not send '" + verb + "' to '" + s.name + "': not connected");
        }
    }

    private synchronized void onMessage(Sender s, String message) {
        int sp = message.indexOf(' ');
        String verb = sp < 0 ? message : message.substring(0, sp);
        // The limit -1 keeps trailing empty arguments, so "control 1|2|" gives three arguments,
        // the last of them "". A message without a space has none.
        String[] a = sp < 0 ? new String[0] : message.substring(sp + 1).split("\\|", -1);
        for (int i = 0; i < a.length; i++) {
            // Arguments are unescaped only after the split, so an escaped '|' inside an argument
            // doesn't split it.
            a[i] = unescape(a[i]);
        }
        if (!s.accepted && !verb.equals("hello") && !verb.equals("login") && !verb.equals("bye")) {
            print("ignored '" + verb + "' from '" + s.name + "': not accepted");
            return;
        }
        switch (verb) {
            case "hello":
                s.name = arg(a, 0);
                s.id = arg(a, 1);
                print("sender '" + s.name + "' (id " + s.id + ") says hello");
                // The lock is checked before the login code. A locked hello gets a failed connect
                // result but is not accepted, and its connection stays open.
                if (mLocked) {
                    print("rejected '" + s.name + "': server is locked");
                    send(s, "connect_result", "0", REJECT_LOCK);
                } else if (mLoginCode != null) {
                    s.waitsForCode = true;
                    print("asks '" + s.name + "' for the login code");
                    // Only the code's length is sent, never the code itself.
                    send(s, "password_require", "" + mLoginCode.length());
                } else {
                    accept(s);
                }
                break;
            case "login":
                if (!s.waitsForCode) {
                    print("login code from '" + s.name + "' not asked for");
                } else if (mLoginCode.equals(arg(a, 0))) {
                    s.waitsForCode = false;
                    accept(s);
                } else {
                    print("wrong login code from '" + s.name + "'");
                    send(s, "auth_result", "1");
                }
                break;
            case "sync_config":
                print("config sent to '" + s.name + "': " + mFeatureConfig);
                send(s, "config", mFeatureConfig);
                // The lock state follows the config, so a sender learns of it even if it connected
                // before the lock was set.
                send(s, "server_state", mLocked ? "Lock" : "UnLock");
                break;
            case "update_info":
                // Info type "0" renames the sender; any other type is only printed.
                if (arg(a, 0).equals("0")) {
                    print("sender '" + s.name + "' renamed to '" + arg(a, 1) + "'");
                    s.name = arg(a, 1);
                } else {
                    print("sender info " + arg(a, 0) + " of '" + s.name + "': " + arg(a, 1));
                }
                break;
            case "stream_start":
                startStream(s, num(a, 0));
                break;
            case "stream_stop":
                // Only the sender that owns the open stream may stop it; any other sender gets
                // "0","0" back, and the stream goes on.
                if (mStreaming == s) {
                    stopVideoFetch(s);
                    mStreaming = null;
                    print("stream " + typeName(s.streamType) + " stopped by '" + s.name + "'");
                    send(s, "stream_stop_result", "" + s.session, "1");
                } else {
                    print("stream stop from '" + s.name + "': no stream of its own");
                    send(s, "stream_stop_result", "0", "0");
                }
                break;
            case "control":
                control(s, num(a, 0), num(a, 1), arg(a, 2));
                break;
            case "files":
            case "install_file":
                // For "files" the first argument is dropped and the rest are paths; Math.min keeps
                // a message with no arguments from failing. For example, "files 2|/a|/b" reads /a
                // and /b, while install_file takes every argument as a path.
                readFiles(s, verb.equals("files") ? Arrays.copyOfRange(a, Math.min(1, a.length), a.length) : a);
                break;
            case "video_url":
                s.videoUrl = arg(a, 0);
                print("video url from '" + s.name + "': " + s.videoUrl);
                break;
            case "remote_view_start":
                s.remoteViewId = mNextId++;
                // Remote view is offered at the local address this sender's connection reached, on
                // the receiver's own port.
                String host = s.conn.getLocalSocketAddress().getAddress().getHostAddress();
                String url = "http://" + host + ":" + mPort + "/remoteview";
                print("remote view " + s.remoteViewId + " started for '" + s.name + "': " + url + " " + SCREEN_WIDTH + "x" + SCREEN_HEIGHT);
                send(s, "remote_view_start_result", "" + s.remoteViewId, url, "1", "" + SCREEN_WIDTH, "" + SCREEN_HEIGHT);
                break;
            case "remote_view_surface":
                print("remote view surface of '" + s.name + "' set, " + arg(a, 0) + "x" + arg(a, 1));
                break;
            case "remote_view_stop":
                print("remote view " + s.remoteViewId + " stopped for '" + s.name + "'");
                // The id is sent first and reset only afterwards, so the result names the view
                // that was open, or reports "0" if none was.
                send(s, "remote_view_stop_result", "" + s.remoteViewId, s.remoteViewId != 0 ? "1" : "0");
                s.remoteViewId = 0;
                break;
            case "remote_control_start":
                print("remote control started for '" + s.name + "'");
                // Fixed setup values, followed by this receiver's screen size.
                send(s, "remote_control_setup", "0", "0", "1", "1", "1", "1", "1", "1", "1", "1", "1",
                        "" + SCREEN_WIDTH, "" + SCREEN_HEIGHT);
                break;
            case "capture_started":
                print("capture " + (arg(a, 0).equals("1") ? "started" : "failed to start") + " at '" + s.name + "'");
                break;
            case "capture_stopped":
                print("capture stopped at '" + s.name + "'");
                break;
            case "bye":
                print("sender '" + s.name + "' disconnects");
                break;
            default:
                // remote_control_stop, touch, mouse, keyboard, remote_command, remote_text
                print(verb + " from '" + s.name + "': " + String.join(" ", a));
                break;
        }
    }

    private static String arg(String[] a, int i) {
        // A missing argument reads as "", and num turns it, like any text that isn't a number,
        // into 0.
        return i < a.length ? a[i] : "";
    }

    private static int num(String[] a, int i) {
        try {
            return Integer.parseInt(arg(a, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Gives names for the stream types that the log lines show; any other type prints as "type N".
     */
    private static String typeName(int type) {
        switch (type) {
            case 1: return "screen";
            case 4: return "files";
            case 6: return "camera";
            case 7: return "binary";
            case 9: return "video";
            default: return "type " + type;
        }
    }

    private void accept(Sender s) {
        s.accepted = true;
        print("accepted '" + s.name + "'");
        send(s, "connect_result", "1", mName);
    }

    private void startStream(Sender s, int type) {
        // Lock is checked first, then whether another sender is busy. The streaming sender itself
        // passes the busy check, so a second stream_start from it restarts the stream with a new
        // session and ends its old fetch.
        if (mLocked) {
            print("stream " + typeName(type) + " of '" + s.name + "' refused: server is locked");
            send(s, "stream_open_fail", "" + s.clientId, REJECT_LOCK);
            return;
        }
        if (mStreaming != null && mStreaming != s) {
            print("stream " + typeName(type) + " of '" + s.name + "' refused: '" + mStreaming.name + "' is streaming");
            send(s, "stream_open_fail", "" + s.clientId, REJECT_BUSY);
            return;
        }
        stopVideoFetch(s);
        mStreaming = s;
        s.streamType = type;
        s.session = mNextId++;
        send(s, "stream_open_ok", "" + s.clientId, "1", "4", "jpg", "png", "pdf", "mp4");
        print("stream " + typeName(type) + " started by '" + s.name + "' (session " + s.session + ")");
        send(s, "stream_start_result", "" + s.session, "1");
        // The URL and session are captured now, so a later video_url or a new session doesn't
        // change this fetch, and the fetch checks the session before it reports anything.
        if (type == 9) {
            String url = s.videoUrl;
            int session = s.session;
            s.videoFetch = new Thread(() -> fetchVideo(s, session, url), "receiver-video-fetch");
            s.videoFetch.setDaemon(true);
            s.videoFetch.start();
        }
    }

    private void control(Sender s, int action, int index, String value) {
        // Action -1 carries a page index and is accepted even without an open stream; a negative
        // index is dropped without a line.
        if (action == -1) {
            if (index >= 0) {
                print("page index " + index + " from '" + s.name + "'");
            }
            return;
        }
        if (mStreaming != s) {
            print("control " + action + " from '" + s.name + "' ignored: no stream of its own");
            return;
        }
        // The index in this array is the action number, and entries 6 and 7 are empty so that
        // those actions are ignored. For example, action 8 with value "30" prints "seek 30" and
        // sends session|8|2|30.
        String[] names = {"pause", "resume", "mute", "unmute", "full screen", "split screen", "", "", "seek", "volume"};
        if (action < 0 || action >= names.length || names[action].isEmpty()) {
            print("control " + action + " from '" + s.name + "' ignored");
            return;
        }
        print(names[action] + (value.isEmpty() ? "" : " " + value) + " from '" + s.name + "'");
        send(s, "stream_state", "" + s.session, "" + action, "2", value);
    }

    /** Reads each file; progress (percent of all bytes read) after each, done once all were read. */
    private void readFiles(Sender s, String[] paths) {
        // The total comes from File.length, which counts a missing file as 0, so percentages rest
        // on the files that exist at the start.
        long total = 0;
        for (String p : paths) {
            total += new File(p).length();
        }
        long read = 0;
        int failed = 0;
        byte[] buf = new byte[64 * 1024];
        for (int i = 0; i < paths.length; i++) {
            long n = 0;
            try (InputStream in = new FileInputStream(paths[i])) {
                for (int r; (r = in.read(buf)) > 0; ) {
                    n += r;
                }
            } catch (IOException e) {
                failed++;
                print("file " + (i + 1) + "/" + paths.length + " unreadable: " + paths[i] + " (" + e.getMessage() + ")");
                continue;
            }
            read += n;
            // For two files of 100 and 300 bytes this gives 25, then 100. A total of zero gives
            // 100, and Math.min caps the value if a file grew after it was measured.
            int percent = total > 0 ? (int) Math.min(100, read * 100 / total) : 100;
            print("file " + (i + 1) + "/" + paths.length + " read: " + paths[i] + " (" + n + " bytes)");
            send(s, "files_progress", "" + percent);
        }
        // files_done is sent only when at least one path came and all of them were read; an empty
        // list counts as incomplete.
        if (paths.length == 0 || failed > 0) {
            print("files from '" + s.name + "' incomplete: " + failed + " of " + paths.length + " unreadable");
        } else {
            print("files done: " + paths.length + " files, " + read + " bytes");
            send(s, "files_done");
        }
    }

    private void stopVideoFetch(Sender s) {
        if (s.videoFetch != null) {
            // The fetch thread sees the interrupt at its loop check or during its sleep, and it
            // returns quietly. Its session check stops stale states in any case.
            s.videoFetch.interrupt();
            s.videoFetch = null;
        }
    }

    /**
     * Plays the video URL by fetching it in byte ranges: position 0 (state 8) once the first bytes
     * arrive, -1 when the fetch fails. It fetches from the address the sender's WebSocket comes
     * from, at the URL's port and path, so the stand-in only reaches the machine the sender is on.
     */
    private void fetchVideo(Sender s, int session, String url) {
        // True until a chunk with bytes arrives. Until then, connection refusals are retried and a
        // failure is reported as position -1.
        boolean first = true;
        try {
            if (url == null || url.isEmpty()) {
                throw new IOException("no video url");
            }
            URI u = new URI(url);
            InetAddress peer = s.conn.getRemoteSocketAddress().getAddress();
            // An IPv6 literal needs brackets in a URL: "::1" becomes "[::1]", so it compares with
            // URI.getHost, which keeps the brackets.
            String host = peer.getHostAddress().contains(":") ? "[" + peer.getHostAddress() + "]" : peer.getHostAddress();
            if (!host.equals(u.getHost())) {
                print("video url host " + u.getHost() + " is not the sender's address; fetching from " + host);
            }
            // The URL's port is kept, or 80 if it has none, and so is its raw path. Its query is
            // not carried over.
            URL target = new URL("http", host, u.getPort() < 0 ? 80 : u.getPort(), u.getRawPath());
            long pos = 0;
            long deadline = System.currentTimeMillis() + VIDEO_CONNECT_WAIT_MS;
            byte[] buf = new byte[64 * 1024];
            while (!Thread.currentThread().isInterrupted()) {
                HttpURLConnection c = (HttpURLConnection) target.openConnection();
                c.setConnectTimeout(2000);
                c.setReadTimeout(5000);
                String range = "bytes=" + pos + "-" + (pos + VIDEO_CHUNK - 1);
                c.setRequestProperty("Range", range);
                int code;
                try {
                    // The getResponseCode call is where a refused connection shows up; it is
                    // retried every 200 ms, only before any data has come and within the deadline.
                    code = c.getResponseCode();
                } catch (java.net.ConnectException e) {
                    // The sender starts its HTTP server once the stream is open; wait for it a while.
                    if (first && System.currentTimeMillis() < deadline) {
                        Thread.sleep(200);
                        continue;
                    }
                    throw e;
                }
                // 416 means the range starts past the end of the file, so the fetch ends without
                // reporting a failure.
                if (code == 416) {
                    print("video " + range + ": 416 " + c.getHeaderField("Content-Range"));
                    break;
                }
                if (code != 206 && code != 200) {
                    c.disconnect();
                    throw new IOException("HTTP " + code);
                }
                long n = 0;
                // The body is only counted, never kept.
                try (InputStream in = c.getInputStream()) {
                    for (int r; (r = in.read(buf)) > 0; ) {
                        n += r;
                    }
                }
                String contentRange = c.getHeaderField("Content-Range");
                print("video " + range + ": " + code + " " + (contentRange == null ? "" : contentRange + " ") + n + " bytes");
                if (n > 0 && first) {
                    first = false;
                    synchronized (this) {
                        // Under the receiver's lock, this checks that the stream is still this
                        // sender's and in the same session, so a fetch that outlives a stopped or
                        // restarted stream sends nothing.
                        if (mStreaming == s && s.session == session) {
                            send(s, "stream_state", "" + session, "8", "2", "0");
                        }
                    }
                }
                pos += n;
                // The total is the number after '/' in Content-Range: "bytes 0-262143/1000000"
                // gives 1000000. Without that header the total is pos, which ends the loop after
                // this chunk.
                long total = contentRange != null && contentRange.contains("/")
                        ? Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1).trim()) : pos;
                // A 200 answer sends the whole file at once, so no further ranges are needed; an
                // empty chunk also ends the fetch.
                if (code == 200 || n == 0 || pos >= total) {
                    print("video fetched: " + pos + " bytes");
                    break;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt means the stream was stopped or replaced, so nothing is reported.
            return;
        } catch (Exception e) {
            print("video fetch failed: " + e);
            // Only a failure before the first bytes is sent as position -1; later failures are
            // just printed.
            if (first) {
                synchronized (this) {
                    if (mStreaming == s && s.session == session) {
                        send(s, "stream_state", "" + session, "8", "2", "-1");
                    }
                }
            }
        }
    }

    private synchronized void onClose(Sender s) {
        print("connection of '" + s.name + "' closed");
        // A closing connection frees the stream slot, so another sender may start a stream at
        // once.
        if (mStreaming == s) {
            stopVideoFetch(s);
            mStreaming = null;
            print("stream " + typeName(s.streamType) + " of '" + s.name + "' ended");
        }
    }

    private synchronized Sender onOpen(WebSocket conn) {
        Sender s = new Sender(conn, mNextId++);
        // The attachment is how every later server callback finds this sender.
        conn.setAttachment(s);
        print("connection from " + conn.getRemoteSocketAddress());
        return s;
    }

    private class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Written on the server's thread and read by the thread in start, hence volatile; the
         * latch orders the two.
         */
        volatile Exception startError;

        Server(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            ReceiverStandIn.this.onOpen(conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Sender s = conn.getAttachment();
            if (s != null) {
                ReceiverStandIn.this.onClose(s);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Sender s = conn.getAttachment();
            if (s != null) {
                ReceiverStandIn.this.onMessage(s, message);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            // A null connection means the error belongs to the server itself, for example a failed
            // bind, so start is woken to report it.
            if (conn == null) {
                startError = ex;
                started.countDown();
            }
            print("error: " + ex);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /**
     * Starts a receiver and reads operator commands from standard input until "quit" or its end.
     * Arguments: [--port N] [--name NAME] [--code CODE] [--config JSON]; defaults 9020,
     * "Room Display", no code, {"241":"1"}.
     */
    public static void main(String[] args) throws IOException {
        int port = 9020;
        String name = "Room Display";
        String code = null;
        String config = "{\"241\":\"1\"}";
        // Options are read in pairs; an odd last argument without a value is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--name": name = args[i + 1]; break;
                case "--code": code = args[i + 1]; break;
                case "--config": config = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ReceiverStandIn receiver = new ReceiverStandIn(port, name, code, config);
        receiver.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Input ends at "quit", which may have surrounding spaces, or at end of input; either way
        // the receiver is stopped.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.trim().isEmpty()) {
                receiver.command(line);
            }
        }
        receiver.stop();
    }
}
