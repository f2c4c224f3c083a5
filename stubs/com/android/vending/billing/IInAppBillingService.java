// Stand-in for Google Play's in-app billing service (API version 3), which no
// registry serves: the calls IabHelper makes, answered as by a store where
// nothing is paid. Billing is supported, nothing is owned, a buy ends unpaid
// (cancelled) and consuming an unowned item fails. It runs in the caller's
// process: the host hands a Stub to bindService in place of Google Play.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken)
			throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder obj) {
			return obj instanceof IInAppBillingService ? (IInAppBillingService) obj
					: null;
		}

		public int isBillingSupported(int apiVersion, String packageName,
				String type) throws RemoteException {
			return apiVersion == 3 ? 0 : 3;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName,
				String sku, String type, String developerPayload)
				throws RemoteException {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 1);
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName,
				String type, String continuationToken) throws RemoteException {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
					new ArrayList<String>());
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
					new ArrayList<String>());
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName,
				String purchaseToken) throws RemoteException {
			return 8;
		}
	}
}
