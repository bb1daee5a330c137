/*
 * Binds to the identifier service, waits on a latch for its binder, makes two raw Binder
 * transactions on it and unbinds on every path once the bind has succeeded.
 */
package ir.tapsell.sdk.network.requestmodels;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks Google Play services for the advertising id through its identifier service. Blocks, so it
 * is called off the main thread.
 */
public class AdvertisingInfoProvider {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Null when the service is missing or does not answer within ten seconds.
     */
    public static AdInfo fetchAdInfo(Context context) throws Exception {
        // One-element array so the anonymous connection can hand the binder back; countDown before
        // await makes the write visible to this thread.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A failed bind leaves nothing to unbind, so it returns before the try whose finally
        // unbinds.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return null;
        try {
            // await is false on timeout; a null binder is treated the same as no answer.
            if (!connected.await(10, TimeUnit.SECONDS) || binder[0] == null) return null;
            Parcel id = transact(binder[0], 1, false);
            Parcel limit = transact(binder[0], 2, true);
            try {
                // The first reply is read as the id string, the second as an int where non-zero
                // gives true; both replies are recycled even if a read throws.
                return new AdInfo(id.readString(), limit.readInt() != 0);
            } finally {
                id.recycle();
                limit.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }

    private static Parcel transact(IBinder binder, int code, boolean withFlag) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The service checks this interface token first, so it must lead the data.
            data.writeInterfaceToken(DESCRIPTOR);
            if (withFlag) data.writeInt(1);
            binder.transact(code, data, reply, 0);
            // Rethrows any exception the service wrote into the reply before its result is read.
            reply.readException();
            return reply;
        } catch (Exception e) {
            // The caller never receives the reply on failure, so it is recycled here; on success
            // the caller owns it.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
