package com.evromex.utils;

import android.content.Context;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Mirrors the account values kept in local storage into one remote blob, and writes them back into
 * local storage once at startup for any account that is stored remotely but missing locally.
 *
 * <p>The store is behind an interface; the default implementation talks to the Google Play
 * Services block store.
 */
public final class AccountBackup {

    private static final String TAG = "AccountBackup";

    /** How long the worker thread may stay idle before it stops. */
    static final long IDLE_THREAD_SECONDS = 10;

    /** Prefixes of the values that make up one account. */
    private static final String[] PARTS = {"Pass", "High", "Low"};

    /** First line of the remote blob. */
    private static final String HEADER = "v1";

    private static final String STORE_CLASS = "com.evromex.utils.BlockStoreAccountStore";

    /** Largest blob that is written to the store. */
    private static final int MAX_BLOB_BYTES = 4000;

    /**
     * Longest wait in awaitRestore for the first read result when called off the main thread.
     */
    private static final long RESTORE_WAIT_MS = 3000;
    /**
     * Shorter wait used when awaitRestore runs on the main thread, so that thread is blocked only
     * briefly.
     */
    private static final long RESTORE_WAIT_MAIN_THREAD_MS = 500;
    /**
     * Delay before a queued sync runs; changes reported during it are folded into one write.
     */
    private static final long SYNC_DELAY_MS = 500;

    /** Reads and writes values in local storage. */
    public interface Local {
        String get(String key);

        void put(String key, String value);
    }

    /** The remote blob, read and written as bytes; writing null deletes it. */
    public interface Store {
        void read(ReadCallback callback);

        void write(byte[] bytesOrNullToDelete, WriteCallback callback);
    }

    public interface ReadCallback {
        /** {@code bytes} is null when nothing is stored or the read failed. */
        void onRead(boolean succeeded, byte[] bytes);
    }

    public interface WriteCallback {
        void onWritten(boolean succeeded);
    }

    // lock guards the mutable state below; restoreLock makes the restore decision happen once.
    private final Object lock = new Object();
    private final Object restoreLock = new Object();
    /**
     * Released once, by the first read result or by a failed read; awaitRestore waits on it.
     */
    private final CountDownLatch readDone = new CountDownLatch(1);
    private final ScheduledThreadPoolExecutor worker;
    private final Map<String, String> current = new HashMap<>();
    private final Store store;
    private final Local local;
    private final long restoreWaitMs;
    private final long restoreWaitMainThreadMs;
    private final long syncDelayMs;

    private Map<String, String> stored; // null until a read succeeds
    private boolean restoreDecided;
    private boolean currentKnown; // true once a local value has been reported
    private boolean writing;
    private boolean syncQueued;

    AccountBackup(Store store, Local local, long restoreWaitMs, long restoreWaitMainThreadMs, long syncDelayMs) {
        this.store = store;
        this.local = local;
        this.restoreWaitMs = restoreWaitMs;
        this.restoreWaitMainThreadMs = restoreWaitMainThreadMs;
        this.syncDelayMs = syncDelayMs;
        // One daemon thread runs the syncs in turn and does not hold the process open.
        worker = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            }
        });
        worker.setKeepAliveTime(IDLE_THREAD_SECONDS, TimeUnit.SECONDS);
        // Lets the only thread stop after IDLE_THREAD_SECONDS idle; the next schedule starts a new
        // one.
        worker.allowCoreThreadTimeOut(true);
    }

    /** Creates the backup over the Google Play Services store, or null if that store cannot be used. */
    public static AccountBackup create(Context context, Local local) {
        Store s;
        try {
            // Touching the field loads the store class, so a missing dependency fails here.
            int loaded = BlockStoreAccountStore.VALUE;
            s = (Store) BlockStoreAccountStore.class.getConstructor(Context.class).newInstance(context);
        } catch (Throwable e) {
            // Throwable, not Exception: a missing class surfaces as an Error.
            return null;
        }
        AccountBackup backup = new AccountBackup(s, local, RESTORE_WAIT_MS, RESTORE_WAIT_MAIN_THREAD_MS, SYNC_DELAY_MS);
        // Starts the read now, so the wait in awaitRestore overlaps it.
        backup.start();
        return backup;
    }

    /** blob -> name -> value; a malformed blob decodes to an empty map. */
    private static Map<String, String> decode(byte[] bytes) {
        Map<String, String> out = new HashMap<>();
        if (bytes == null) {
            return out;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        // split drops trailing empty strings, so "v1\n" gives just ["v1"], and an empty blob gives
        // [""], which fails the header check.
        String[] lines = text.split("\n");
        if (lines.length == 0 || !HEADER.equals(lines[0])) {
            return out;
        }
        for (int i = 1; i < lines.length; i++) {
            int cut = lines[i].indexOf('=');
            // Skips lines with no '=' or an empty key (cut <= 0), and lines with an empty value.
            // The first '=' splits, so "Pass_x=a=b" keeps the value "a=b".
            if (cut <= 0 || cut == lines[i].length() - 1) {
                continue;
            }
            String key = lines[i].substring(0, cut);
            // Only allow-listed keys are kept; any other line in the blob is dropped.
            if (isAccountKey(key)) {
                out.put(key, lines[i].substring(cut + 1));
            }
        }
        return out;
    }

    /** The header line, then one key=value line per entry, sorted by key. */
    private static byte[] encode(Map<String, String> values) {
        StringBuilder out = new StringBuilder(HEADER).append('\n');
        // Sorted, so equal maps always encode to the same bytes; for example, {Pass_x=a} gives
        // "v1\nPass_x=a\n".
        for (Map.Entry<String, String> e : new TreeMap<>(values).entrySet()) {
            out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * name includes the leading underscore: "_x" checks Pass_x, High_x and Low_x.
     */
    private static boolean hasAllParts(Map<String, String> map, String name) {
        for (String part : PARTS) {
            if (!map.containsKey(part + name)) {
                return false;
            }
        }
        return true;
    }

    /** The allow-list: would this key be backed up. */
    public static boolean isAccountKey(String key) {
        if (key == null) {
            return false;
        }
        for (String part : PARTS) {
            // Needs the prefix, an underscore and at least one more character: "Pass_x" passes,
            // "Pass_" and "Password" do not.
            if (key.length() > part.length() + 1 && key.startsWith(part) && key.charAt(part.length()) == '_') {
                return true;
            }
        }
        return false;
    }

    private void onRead(boolean succeeded, byte[] bytes) {
        synchronized (lock) {
            if (readDone.getCount() == 0) {
                return; // a result was already delivered
            }
            if (succeeded) {
                // An absent blob decodes to an empty map and still counts as a successful read.
                stored = decode(bytes);
            }
            // A failed read leaves stored null, so nothing is written over a blob that could not be read.
        }
        // Released only after stored is set, so awaitRestore sees the result when its wait ends.
        readDone.countDown();
        // Values reported before the read arrived could not be synced yet; this picks them up.
        queueSync();
    }

    private void queueSync() {
        synchronized (lock) {
            // At most one sync is scheduled; calls during the delay share it.
            if (syncQueued) {
                return;
            }
            syncQueued = true;
        }
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        }, syncDelayMs, TimeUnit.MILLISECONDS);
    }

    private void sync() {
        final Map<String, String> snapshot;
        byte[] bytes;
        synchronized (lock) {
            // Cleared first, so a change after this point queues a fresh sync.
            syncQueued = false;
            Map<String, String> s = stored;
            if (s == null || !currentKnown || writing || current.equals(s)) {
                return; // no successful read yet, no local value yet, a write is out, or no change
            }
            // Only write a complete set: a partly-written account must not be uploaded as if whole.
            for (String key : current.keySet()) {
                // The name is the key from its underscore on; for example, "High_x" gives "_x".
                if (!hasAllParts(current, key.substring(key.indexOf('_')))) {
                    return;
                }
            }
            snapshot = new HashMap<>(current);
            // With no account values left, null asks the store to delete the blob.
            bytes = snapshot.isEmpty() ? null : encode(snapshot);
            // An oversized set is not written and stored stays as it was, so the next change tries
            // again.
            if (bytes != null && bytes.length > MAX_BLOB_BYTES) {
                return; // too large for the store
            }
            // Only one write is out at a time; syncs during it return early, and a successful
            // write queues another.
            writing = true;
        }
        WriteCallback callback = new WriteCallback() {
            @Override
            public void onWritten(boolean succeeded) {
                synchronized (lock) {
                    writing = false;
                    if (succeeded) {
                        // stored now matches the store, so the equality check above skips
                        // unchanged data.
                        stored = snapshot;
                    }
                }
                if (succeeded) {
                    queueSync(); // pick up anything that changed mid-write
                }
            }
        };
        try {
            store.write(bytes, callback);
        } catch (Throwable e) {
            // Treat an unusable store as a failed write so the pending flag is cleared.
            callback.onWritten(false);
        }
    }

    /**
     * Waits for the blob and applies it once: restores any complete account in the store whose
     * first value is empty in local storage. Blocks main briefly at most (see RESTORE_WAIT_MAIN_THREAD_MS).
     */
    public void awaitRestore() {
        synchronized (restoreLock) {
            if (restoreDecided) {
                // Only the first call decides; later calls do nothing.
                return;
            }
            // Threads without a Looper get null here and count as off the main thread.
            boolean mainThread = Looper.myLooper() != null
                    && Looper.myLooper() == Looper.getMainLooper();
            boolean got;
            try {
                got = readDone.await(mainThread ? restoreWaitMainThreadMs : restoreWaitMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                got = false;
            }
            // Set even on timeout or interrupt, so a read arriving later never restores.
            restoreDecided = true;

            final Map<String, String> map;
            synchronized (lock) {
                map = stored == null ? null : new HashMap<>(stored);
            }
            if (!got) {
                return; // the read did not arrive in time; no restore this session
            }
            if (map == null || map.isEmpty()) {
                return; // nothing to restore
            }
            for (String key : map.keySet()) {
                // Each account is found by its first part; name keeps the underscore, so "Pass_x"
                // gives "_x".
                if (!key.startsWith(PARTS[0] + "_")) {
                    continue;
                }
                String name = key.substring(PARTS[0].length());
                if (!hasAllParts(map, name)) {
                    continue;
                }
                // Expects local.get to return "" rather than null for an absent key; an empty
                // first value marks the account as missing.
                if (!local.get(key).isEmpty()) {
                    continue; // already present locally, do not overwrite
                }
                // Writes Low, High, then Pass last. The first value is what the check above tests,
                // so an account stopped midway still reads as missing and is restored again next
                // time.
                for (int i = PARTS.length - 1; i >= 0; i--) {
                    local.put(PARTS[i] + name, map.get(PARTS[i] + name));
                }
                new StringBuilder().append("Restored the account from the backup: ").append(name);
            }
        }
    }

    /**
     * Called after a value is stored in local storage; {@code value} is null when it was removed.
     * Records the value and queues a sync.
     */
    public void onLocalValue(String key, String value) {
        synchronized (lock) {
            // Until the first report, sync does nothing, so an empty current cannot delete the
            // blob before local values are known.
            currentKnown = true;
            // An empty value counts as removed, matching decode, which drops empty values, and
            // restore, which treats an empty first value as missing.
            if (value == null || value.isEmpty()) {
                current.remove(key);
            } else {
                current.put(key, value);
            }
        }
        queueSync();
    }

    void start() {
        try {
            store.read(new ReadCallback() {
                @Override
                public void onRead(boolean succeeded, byte[] bytes) {
                    AccountBackup.this.onRead(succeeded, bytes);
                }
            });
        } catch (Throwable e) {
            new StringBuilder().append("The account backup could not be read: ").append(e.getClass().getSimpleName());
            // Reports a failed read so readDone is released and awaitRestore does not wait out its
            // timeout.
            onRead(false, null);
        }
    }
}
