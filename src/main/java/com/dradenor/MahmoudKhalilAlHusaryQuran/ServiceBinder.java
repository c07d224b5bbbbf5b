package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. A client casts the IBinder it is handed and
 * takes the service from serviceReference. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
