/*
 * Stand-in for the payment service the VIP and coin screens (PayActivity, BuyIBActivity) pay
 * through: the Alipay and UnionPay mobile-payment SDKs and the payment provider's notice to the
 * app's server. Not any real SDK. It takes no money: every payment answers UNPAID, so nothing is
 * granted. Only test code (in package standin, under src/test) can switch it to PAID. A PAID
 * payment leaves a receipt, which the server checks with redeem() before it grants anything; a
 * receipt is good once.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Billing {

	public static final int PAID = 0, UNPAID = 1;

	/** The outcome of a payment, on the main thread; receipt is null unless PAID. */
	public interface Callback {
		void onResult(int result, String receipt);
	}

	/** Set by tests alone (same package, under src/test). */
	static boolean paid;

	/** receipt → "product:fen" of the payments made and not yet redeemed. */
	private static final Map<String, String> receipts = new HashMap<String, String>();

	private Billing() {
	}

	/**
	 * Pays priceFen (1/100 yuan) for product through channel ("alipay" or "upmp") and tells the
	 * callback the outcome.
	 */
	public static void pay(String channel, final String product, final int priceFen, final Callback cb) {
		final String receipt;
		synchronized (receipts) {
			receipt = paid ? UUID.randomUUID().toString() : null;
			if (receipt != null) {
				receipts.put(receipt, product + ":" + priceFen);
			}
		}
		StandIn.post(new Runnable() {
			public void run() {
				cb.onResult(receipt == null ? UNPAID : PAID, receipt);
			}
		});
	}

	/**
	 * For the server: true when receipt stands for a payment of priceFen for product that was not
	 * redeemed yet; it is then used up.
	 */
	public static boolean redeem(String receipt, String product, int priceFen) {
		synchronized (receipts) {
			if (receipt == null || !(product + ":" + priceFen).equals(receipts.get(receipt))) {
				return false;
			}
			receipts.remove(receipt);
			return true;
		}
	}
}
