/*
 * Rounds to a whole number by formatting with no decimals, which rounds halves away from zero (2.5
 * gives 3.0), then parses the text back as a float.
 */
package app.common;

public class MathUtils {

    public static double roundToWhole(double amount) {

        return Float.parseFloat(String.format("%.0f", amount));
    }
}
