/*
 * Exercises GameAct's purchase messages against Store, an in-process billing service that records
 * the SKU, payload, query count and consumed tokens it receives. Each test launches the activity
 * with a store and sends UI messages through its handler. It then runs the main looper while
 * billing threads work, and finally checks alerts, toasts and what the store saw. The @Before
 * resets GameAct's static query flags, so a test never starts with a purchase marked as under way.
 */
package cn.galtatro.cos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/** The billing stand-in, noting what it is asked; paid only where a test says so. */
	static class Store extends IInAppBillingService.Stub {
		boolean paid;
		/**
		 * Copy-on-write lists, because billing worker threads change them while the test thread
		 * reads them.
		 */
		final List<String> owned = new CopyOnWriteArrayList<String>();
		final List<String> consumed = new CopyOnWriteArrayList<String>();
		/**
		 * Volatile, so the test thread's polling sees writes made on billing threads.
		 */
		volatile int queries;
		volatile String payload;
		volatile String sku;

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName,
				String sku, String type, String developerPayload)
				throws RemoteException {
			payload = developerPayload;
			this.sku = sku;
			// An unpaid store defers to the Stub's own answer, which
			// unpaidPurchaseIsReportedAsFailed expects to end in an error alert.
			if (!paid)
				return super.getBuyIntent(apiVersion, packageName, sku, type,
						developerPayload);
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			// A PendingIntent for an empty intent is enough for Robolectric to record the
			// intent-sender request and its request code.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
					RuntimeEnvironment.getApplication(), 0, new Intent(),
					PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName,
				String type, String continuationToken) throws RemoteException {
			queries++;
			// Reuses the Stub's bundle and replaces only the purchase list, with a snapshot of
			// owned.
			Bundle answer = super.getPurchases(apiVersion, packageName, type,
					continuationToken);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
					new ArrayList<String>(owned));
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName,
				String purchaseToken) throws RemoteException {
			for (String json : owned)
				if (json.contains(purchaseToken) && owned.remove(json)) {
					consumed.add(purchaseToken);
					return 0;
				}
			return super.consumePurchase(apiVersion, packageName, purchaseToken);
		}
	}

	/**
	 * Builds the minimal JSON that Purchase reads: productId and purchaseToken.
	 */
	static String purchase(String sku, String token) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
				+ "\"}";
	}

	GameAct act;

	@Before
	public void noPurchaseUnderWay() {
		GameAct.bIsQueryCompleted = true;
		GameAct.bIsQueryConsuming = false;
	}

	GameAct buy(Store store) {
		act = Start.launch(store).get();
		act.setProduceID("gold_100");
		act.setOrderID("order-7");
		return act;
	}

	void send(int what) {
		act.mHandler.sendEmptyMessage(what);
		shadowOf(act.getMainLooper()).idle();
	}

	/** Runs the UI thread while the billing threads work, until done. */
	void runUntil(BooleanSupplier done) throws InterruptedException {
		// Tries at most 500 rounds of a 10 ms sleep plus 100 ms of looper time; the final assert
		// fails the test if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(act.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
				.toString();
	}

	@Test
	public void setupSucceedsAndFailsWhereBillingIsUnsupported() {
		act = Start.launch(new Store()).get();
		shadowOf(act.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// An isBillingSupported answer of 3 makes setup fail. The test expects this as an error
		// alert, and as a "not found" toast for a later purchase message.
		act = Start.launch(new Store() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName,
					String type) {
				return 3;
			}
		}).get();
		shadowOf(act.getMainLooper()).idle();
		assertTrue(alert().startsWith("Error: Ошибка оплаты:"));
		send(GameAct.UI_RUSGGPAY1);
		assertEquals("Не найдено!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpaidPurchaseIsReportedAsFailed() throws Exception {
		Store store = new Store();
		buy(store);
		send(GameAct.UI_RUSGGPAY1);
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("gold_100", store.sku);
		assertEquals("order-7", store.payload);
		assertTrue(alert().startsWith("Error: Покупка не удалась:IabResult"));
		assertTrue(GameAct.bIsQueryCompleted);
	}

	@Test
	public void busyQueryWaitsAndResendOnlyOutsidePurchase() throws Exception {
		Store store = new Store();
		store.paid = true;
		buy(store);
		// Two purchase messages are queued back to back, and the test expects the wait toast for
		// the second.
		act.mHandler.sendEmptyMessage(GameAct.UI_RUSGGPAY1);
		send(GameAct.UI_RUSGGPAY1);
		assertEquals("Поиск, подождите…", ShadowToast.getTextOfLatestToast());
		runUntil(() -> store.sku != null);

		int toasts = ShadowToast.shownToastCount();
		// A resend while the purchase is open only shows a toast and makes no new query. Once the
		// cancelled result closes the purchase, a resend queries again.
		send(GameAct.UI_RUSGGRESEND);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(1, store.queries);
		act.onActivityResult(GameAct.RC_REQUEST, Activity.RESULT_CANCELED,
				new Intent());
		send(GameAct.UI_RUSGGRESEND);
		runUntil(() -> store.queries == 2);
	}

	@Test
	public void paidPurchaseConsumesOwnedItemsThenTheBoughtOne()
			throws Exception {
		Store store = new Store();
		store.paid = true;
		// Items already owned must be consumed before the buy intent is requested, in the order
		// the store lists them.
		store.owned.add(purchase("gold_100", "old-1"));
		store.owned.add(purchase("gem_5", "old-2"));
		buy(store);
		send(GameAct.UI_RUSGGPAY1);
		runUntil(() -> store.sku != null);
		assertEquals(Arrays.asList("old-1", "old-2"), store.consumed);
		assertEquals(GameAct.RC_REQUEST,
				shadowOf(act).getLastIntentSenderRequest().requestCode);

		store.owned.add(purchase("gold_100", "new-1"));
		act.onActivityResult(GameAct.RC_REQUEST, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra(
						"INAPP_PURCHASE_DATA", purchase("gold_100", "new-1")));
		// The end of consumption is detected from the activity's last log line for its tag.
		runUntil(() -> {
			List<LogItem> logs = ShadowLog.getLogsForTag(GameAct.TAG);
			return logs.get(logs.size() - 1).msg.equals("End consumption flow.");
		});
		assertTrue(store.consumed.contains("new-1"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
