/*
 * Stand-in for the store's in-app billing service interface (normally generated from the store's
 * AIDL), with only the calls the billing helper makes. The service runs in this process, so the
 * bound IBinder is the service object itself.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder binder) {
			// A binder from another process gives null here; AIDL stubs wrap it in a proxy.
			return (binder instanceof IInAppBillingService) ? (IInAppBillingService) binder : null;
		}
	}
}
