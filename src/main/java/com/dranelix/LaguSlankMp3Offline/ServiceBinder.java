package com.dranelix.LaguSlankMp3Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a service's onBind returns. It holds only a weak reference to the service, so a
 * client that keeps the binder does not keep the service alive; get() can return null.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
