package unnamed;

import basic.BeginMidlet;

/**
 * Stand-in for the third-party SMS billing SDK that GameData's "sendSms" and "updatePaidMoney"
 * events call. No billing service exists here, so every request answers unpaid. Only a test sets
 * {@code paid}, to see the paid branch.
 */
public class Payment {
    static boolean paid;

    public static boolean request(BeginMidlet midlet, GameCanvas canvas, String code, String a, String b, String account, String c, int amount) {
        return paid;
    }

    public static void updatePaidMoney(String account, int amount) {
    }
}
