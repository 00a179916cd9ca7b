package com.calvetro.obd.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StringUtils {
    private static final Pattern INTEGER = Pattern.compile("-?\\d+");

    /**
     * A command as the ASCII bytes the dongle reads.
     */
    public static byte[] getBytes(String cmd) {
        return cmd.getBytes(StandardCharsets.US_ASCII);
    }

    public static boolean isJson(String text) {
        try {
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A shown value as a number; 0 when it is none.
     */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float parseFloat(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The first whole number in a dongle's reply, such as 800 in "800rpm"; 0 when it has none.
     */
    public static int parseIntResult(String text) {
        Matcher matcher = INTEGER.matcher(text);
        return matcher.find() ? parseInt(matcher.group()) : 0;
    }

    /**
     * At most digits decimals, without trailing zeros: 1.50 gives "1.5" and 2.0 gives "2".
     */
    public static String formatNumber(float number, int digits) {
        return new BigDecimal(String.valueOf(number)).setScale(digits, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
