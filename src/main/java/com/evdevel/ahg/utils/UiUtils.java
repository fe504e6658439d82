package com.evdevel.ahg.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Helpers shared by the screens: the request helper of their Handler pattern, toasts, dp
 * conversion, dates, exact money arithmetic and the promotion tags of the goods grids.
 */
public class UiUtils {

	/**
	 * Runs the request on a new thread, reads the whole body (UTF-8) into response and then
	 * posts a message with what = num and the body as obj to handler. Nothing is appended to the
	 * address (callers put their own parameters in it). On any exception the message is still
	 * posted, with no whole body, so the handler's parse-error path runs.
	 */
	public static void sendHttpRequest(final String address, final int num, final String way,
			final StringBuilder response, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(address);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(way);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.connect();
					InputStream in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.what = num;
					message.obj = response.toString();
					handler.sendMessage(message);
				} catch (Exception e) {
					Message message = new Message();
					message.what = num;
					message.obj = response.toString();
					handler.sendMessage(message);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static int dipToPx(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/** "yyyy-MM-dd HH:mm:ss" in the device's time zone → milliseconds since the epoch. */
	public static long dateToStamp(String date) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
	}

	public static double addDouble(double a, double b) {
		return new BigDecimal(Double.toString(a)).add(new BigDecimal(Double.toString(b))).doubleValue();
	}

	public static double subDouble(double a, double b) {
		return new BigDecimal(Double.toString(a)).subtract(new BigDecimal(Double.toString(b))).doubleValue();
	}

	/** Splits a price into its integer part and its two decimals: 12.5 → {"12", "50"}. */
	public static String[] divide(double price) {
		String text = new BigDecimal(Double.toString(price)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
		int dot = text.indexOf('.');
		return new String[] { text.substring(0, dot), text.substring(dot + 1) };
	}

	/** Adds one small bordered label per promotion tag (its "name") to the tag row. */
	public static void addTag(Context context, TagLayout layout, JSONArray tags) throws JSONException {
		for (int i = 0; i < tags.length(); i++) {
			JSONObject tag = tags.getJSONObject(i);
			TextView tv = new TextView(context);
			tv.setText(tag.optString("name"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			tv.setTextColor(0xffe31436);
			int pad = dipToPx(context, 3);
			tv.setPadding(pad, 0, pad, 0);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(0xffffffff);
			bg.setStroke(dipToPx(context, 1), 0xffe31436);
			bg.setCornerRadius(pad);
			tv.setBackground(bg);
			layout.addView(tv);
		}
	}

	/**
	 * Downloads an image and decodes it. The download runs on its own thread (callers are on the
	 * UI thread); a failed download gives an empty 100x100 bitmap.
	 */
	public static Bitmap netPicToBmp(final String src) {
		final Bitmap[] result = new Bitmap[1];
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(src).openConnection();
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					result[0] = BitmapFactory.decodeStream(connection.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result[0] != null ? result[0] : Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	}
}
