package standin;

/** Test code only: makes the billing stand-in answer PAID, or UNPAID again. */
public final class BillingSwitch {
	private BillingSwitch() {
	}

	public static void paid(boolean on) {
		Billing.paid = on;
	}
}
