package az.mvsofts.besttube.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import az.alisofts.videodownloader.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    // ISO 8601 durations as YouTube gives them, e.g. PT1H2M3S or P1DT2H
    private static final Pattern PATTERN_DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    /**
     * Built on first use by getRequestQueue and kept for the rest of the process.
     */
    private static RequestQueue requestQueue;

    public static String getCopyrightText(Context context) {
        return context.getString(R.string.copyright_text, Calendar.getInstance().get(Calendar.YEAR));
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // A mailto URI with ACTION_SENDTO is offered only to apps that handle mailto. The chooser
        // makes the user pick one each time.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, "Send email"));
    }

    public static boolean isConnected2Network(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, which counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String encodeStr(String str) {
        try {
            // Encodes for a query string, where spaces become plus signs: "a b&c" gives "a+b%26c".
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    public static Date changeTime(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // field is a Calendar constant and a negative amount moves back; (date,
        // Calendar.DAY_OF_MONTH, -7) gives the same time a week earlier, in the default time zone.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * One queue serves the whole app, so it is built on the application context.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context keeps the static queue from holding on to an activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Turns an ISO 8601 duration into a clock: "PT1H2M3S" gives "1:02:03", "PT4M5S" gives "4:05".
     * Anything else is returned as it is.
     */
    public static String getFormattedDuration(String isoDuration) {
        Matcher matcher = PATTERN_DURATION.matcher(isoDuration);
        // matches requires the whole string to fit the pattern, so "live" is returned unchanged.
        // Since every part is optional, a bare "P" matches and gives "0:00".
        if (!matcher.matches()) {
            return isoDuration;
        }
        // Days fold into hours: P1DT2H gives 1*24+2 = 26 hours. Minutes and seconds are printed as
        // matched, with no carry, so PT90S gives "0:90". A digit run too long for an int makes
        // parseInt throw NumberFormatException.
        int hours = toInt(matcher.group(1)) * 24 + toInt(matcher.group(2));
        int minutes = toInt(matcher.group(3));
        int seconds = toInt(matcher.group(4));
        // Hours appear only when nonzero: PT4M5S gives "4:05" and PT45S gives "0:45", while
        // PT1H2M3S pads to "1:02:03".
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%d:%02d", minutes, seconds);
    }

    private static int toInt(String number) {
        return number == null ? 0 : Integer.parseInt(number);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Turns markup into styled text, so "It is <b>faster</b>" reads as "It is faster".
        return Html.fromHtml(html);
    }

    public static void logVerbose(String msg) {
        Log.v("--BestTube--", msg);
    }

    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            // Signum 1 makes the digest a non-negative number, and %032x pads with leading zeros
            // so the hex is always 32 characters, even when the first bytes are zero.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Replaces the characters that file systems refuse in a name.
     */
    public static String cleanForFileName(String fileName) {
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and bar
        // each become one underscore: AC/DC: live "1".mp4 gives AC_DC_ live _1_.mp4.
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
