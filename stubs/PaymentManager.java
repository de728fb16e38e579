package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the carrier SMS billing SDK, which cannot be had here. It sends nothing and
 * charges nothing: every payment answers unpaid (false), and report does nothing.
 */
public class PaymentManager {
	private static boolean paid;

	public static boolean pay(MIDlet midlet, Object canvas, String description, String channelCode,
			String appCode, String productCode, String count, int price) {
		return paid;
	}

	public static void report(String productCode, int result) {
	}
}
