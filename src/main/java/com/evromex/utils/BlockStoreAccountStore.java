/*
 * Implements the AccountBackup store over a Google Play Services block store client, keeping the
 * whole backup under one key. A read fetches that key and reports success with its bytes, or with
 * null bytes when the key is absent. A null write deletes the key; any other write first asks
 * whether end-to-end encryption is available and lets the bytes go to the cloud only then. Every
 * completion listener runs on one single-thread executor, so callbacks into AccountBackup arrive
 * one at a time.
 */
package com.evromex.utils;

import android.content.Context;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stores the backup in a single Google Play Services block store item. Writes are backed up to the
 * cloud only when end-to-end encryption is available.
 */
public class BlockStoreAccountStore implements AccountBackup.Store {

    /** Read by {@link AccountBackup#create} to load this class. */
    public static final int VALUE;

    /**
     * The one key of the backup; it serves both as the request key list and as the lookup key in
     * the response map.
     */
    private static final List<String> KEYS = Collections.singletonList("account");

    static {
        // Assigning in a static block keeps VALUE from being a compile-time constant, so reading
        // it in AccountBackup.create really loads this class instead of being inlined.
        VALUE = 0;
    }

    // All callbacks of this store run in order on one daemon thread, which stops when idle and is
    // started again by the executor when needed.
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 1,
            AccountBackup.IDLE_THREAD_SECONDS, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "BlockStoreAccountStore");
                    // A daemon thread does not keep the process alive while it waits for the next
                    // listener.
                    t.setDaemon(true);
                    return t;
                }
            });

    private final BlockstoreClient client;

    public BlockStoreAccountStore(Context context) {
        client = Blockstore.getClient(context.getApplicationContext());
        // Lets the only thread exit after IDLE_THREAD_SECONDS of idleness; the executor starts a
        // new one when the next listener is queued.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void read(final AccountBackup.ReadCallback callback) {
        RetrieveBytesRequest request = new RetrieveBytesRequest.Builder().setKeys(KEYS).build();
        client.retrieveBytes(request).addOnCompleteListener(executor,
                new OnCompleteListener<RetrieveBytesResponse>() {
                    @Override
                    public void onComplete(Task<RetrieveBytesResponse> task) {
                        if (!task.isSuccessful()) {
                            // Failure comes with null bytes, which leaves AccountBackup's stored
                            // map null so it never writes over this blob.
                            callback.onRead(false, null);
                            return;
                        }
                        RetrieveBytesResponse response = task.getResult();
                        // No entry for the key means nothing is stored yet: the read still
                        // succeeds, with null bytes that decode to an empty map.
                        RetrieveBytesResponse.BlockstoreData data = response.getBlockstoreDataMap().get(KEYS.get(0));
                        callback.onRead(true, data == null ? null : data.getBytes());
                    }
                });
    }

    @Override
    public void write(final byte[] blob, final AccountBackup.WriteCallback callback) {
        // Null means the local account set is empty, so the key is deleted instead of storing an
        // empty blob.
        if (blob == null) {
            DeleteBytesRequest request = new DeleteBytesRequest.Builder().setKeys(KEYS).build();
            client.deleteBytes(request).addOnCompleteListener(executor,
                    new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            callback.onWritten(task.isSuccessful());
                        }
                    });
            return;
        }
        client.isEndToEndEncryptionAvailable().addOnCompleteListener(executor,
                new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // A failed encryption check counts as unavailable; the bytes are then kept
                        // on the device without cloud backup.
                        boolean backupToCloud = task.isSuccessful()
                                && Boolean.TRUE.equals(task.getResult());
                        StoreBytesData data = new StoreBytesData.Builder()
                                .setBytes(blob)
                                .setKey(KEYS.get(0))
                                .setShouldBackupToCloud(backupToCloud)
                                .build();
                        // Chained inside the encryption listener, so each write delivers exactly
                        // one callback, once storing has finished.
                        client.storeBytes(data)
                                .addOnCompleteListener(executor, new OnCompleteListener<Integer>() {
                                    @Override
                                    public void onComplete(Task<Integer> task) {
                                        callback.onWritten(task.isSuccessful());
                                    }
                                });
                    }
                });
    }
}
