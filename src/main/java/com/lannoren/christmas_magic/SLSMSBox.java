/*
 * Shows the most recent incoming SMS as text in a box, scrolling it up and down when it is taller
 * than the box. A broadcast receiver, registered in initDone, stores each new message's sender and
 * body and redraws the text into the text component's bitmap. initBox creates that bitmap from the
 * component bounds and runs again on resize. Nothing draws while no message is held, except in
 * edit mode, which shows a sample text. A single tap checks the newest inbox message and, if it
 * came from the same sender, clears the box and opens that conversation.
 */
package com.lannoren.christmas_magic;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.xmlpull.v1.XmlPullParser;

public class SLSMSBox extends Screenlet {
	private static final int CID_DIAL = 0;
	private static final int CID_COVER = 1;
	private static final int CID_TEXT = 2;

	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	public static final Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(
			SMS_CONTENT_URI, "inbox");

	/**
	 * Number of the last message's sender; fromName holds the matching contact name, or the number
	 * itself when none is found.
	 */
	private String from = "";
	private String fromName = "";
	private String smsBody = "";
	private String[] cname = { "dial", "cover", "text" };
	private Layout.Alignment txtAlign = Layout.Alignment.ALIGN_NORMAL;
	private Typeface typeface = Typeface.create((String) null, Typeface.NORMAL);
	private int fontColor = Color.LTGRAY;
	private int fontSize = 24;
	/**
	 * Scroll direction and offset persist across draws; the offset stays at or below zero and
	 * moves scrollSpeed pixels per draw.
	 */
	private boolean scrollDown = true;
	private int scrollOffsetY = 0;
	private int scrollSpeed = 3;
	private Paint paint;
	private StaticLayout layout;
	private BroadcastReceiver smsreceiver;
	private long smsThreadId;

	public SLSMSBox(String name) {
		super(name);
	}

	public boolean initComponent(String nodeName, XmlPullParser parser) {
		try {
			if ("font".equalsIgnoreCase(nodeName)) {
				String type = parser.getAttributeValue(null, "type");
				typeface = engine.getFontStore().getFont(type);
				return true;
			} else if ("align".equalsIgnoreCase(nodeName)) {
				String value = parser.getAttributeValue(null, "value");
				if ("center".equalsIgnoreCase(value)) {
					txtAlign = Layout.Alignment.ALIGN_CENTER;
				} else if ("normal".equalsIgnoreCase(value)) {
					txtAlign = Layout.Alignment.ALIGN_NORMAL;
				} else if ("opposite".equalsIgnoreCase(value)) {
					txtAlign = Layout.Alignment.ALIGN_OPPOSITE;
				}
				return true;
			} else if ("speed".equalsIgnoreCase(nodeName)) {
				// An unparseable value keeps the default of 3 and makes this node return false
				// through the catch below.
				scrollSpeed = Integer
						.parseInt(parser.getAttributeValue(null, "value"));
				return true;
			} else {
				int cid = OSLWUtil.findMatchItem(nodeName, cname);
				if (cid >= 0) {
					addComponent(new ScreenletComponent(this, cid, parser));
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void draw(Canvas canvas, boolean isGlobalRegionLocked) {
		// With no message the whole box, dial and cover included, is hidden unless the engine is
		// in edit mode.
		if (!status || (smsBody.length()<=0 && !engine.getEditMode()))
			return;

		int csize = getComponentSize();
		ScreenletComponent c;
		for (int i = 0; i < csize; i++) {
			c = getComponentIdx(i);
			switch (c.getComponentID()) {
			case CID_DIAL:
			case CID_COVER:
				drawComponent(c, canvas, isGlobalRegionLocked);
				break;
			case CID_TEXT:
				drawContent(c, canvas, isGlobalRegionLocked);
				break;
			}
		}
	}

	public void initDone() {
		// The paint must exist before initBox lays out text with it, and initBox runs before the
		// receiver so a received message finds a bitmap to draw into.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(fontColor);
		paint.setTypeface(typeface);
		paint.setTextSize(fontSize);
		initBox();
		registerReceiver();
	}

	public boolean resize(float scale) {
		boolean ok = super.resize(scale);
		if (ok) {
			// The bitmap size follows the component bounds, so it is rebuilt at the new scale.
			initBox();
		}
		return ok;
	}

	private String formatContent() {
		if (engine.getEditMode())
			return engine.getContext().getString(R.string.samplesms);
		else if (smsBody.length() == 0)
			return "";
		else
			return engine.getContext().getString(R.string.from) + " "
					+ fromName + "\n" + smsBody;
	}

	private void initBox() {
		ScreenletComponent c = getComponent(CID_TEXT);
		Rect r = c.getBounds();
		// A transparent bitmap the size of the text bounds; the text is drawn into it, and the
		// component then draws it like any image.
		Bitmap bmp = Bitmap.createBitmap(r.width(), r.height(),
				Bitmap.Config.ARGB_8888);
		Canvas txtcanvas = new Canvas(bmp);
		layout = new StaticLayout(formatContent(), new TextPaint(paint),
				bmp.getWidth(), txtAlign, 1.0f, 1.0f, true);
		int textTop = 0;
		// Text shorter than the box is centred vertically. For example, a box of 100 and text of
		// 40 give textTop=30.
		if (r.height() > layout.getHeight()) {
			textTop = (r.height() - layout.getHeight()) / 2;
		}
		txtcanvas.save();
		txtcanvas.translate(0, textTop);
		layout.draw(txtcanvas);
		txtcanvas.restore();
		// The old drawable is read before being replaced, so its bitmap is recycled only after the
		// component stops holding it.
		BitmapDrawable olddrawable = (BitmapDrawable) c.getBitmap();
		BitmapDrawable drawable = new BitmapDrawable(engine.getContext().getResources(),bmp);
		c.setBitmap(drawable);
		if (olddrawable != null){
			Bitmap oldbmp = olddrawable.getBitmap();
			if(oldbmp!=null)
				oldbmp.recycle();
		}
	}

	/**
	 * Redraws into the existing bitmap instead of allocating a new one, so the size is kept and
	 * only the text changes; the receiver calls this for each new message.
	 */
	private void updateContent() {
		ScreenletComponent c = getComponent(CID_TEXT);
		Rect r = c.getBounds();
		BitmapDrawable drawable = (BitmapDrawable) c.getBitmap();
		if (drawable != null) {
			Bitmap bmp = drawable.getBitmap();
			if (bmp != null && !bmp.isRecycled()) {
				bmp.eraseColor(Color.TRANSPARENT);
				Canvas txtcanvas = new Canvas(bmp);
				layout = new StaticLayout(formatContent(), new TextPaint(
						paint), bmp.getWidth(), txtAlign, 1.0f, 1.0f, true);
				int textTop = 0;
				if (r.height() > layout.getHeight()) {
					textTop = (r.height() - layout.getHeight()) / 2;
				}
				txtcanvas.save();
				txtcanvas.translate(0, textTop);
				layout.draw(txtcanvas);
				txtcanvas.restore();
			}
		}
	}

	private void drawContent(ScreenletComponent c, Canvas canvas,
			boolean isGlobalRegionLocked) {
		Rect r = c.getBounds();
		// Only text taller than the box scrolls; shorter text stays as initBox or updateContent
		// drew it, centred.
		if (layout.getHeight() > r.height()) {
			BitmapDrawable drawable = (BitmapDrawable) c.getBitmap();
			if (drawable != null) {
				Bitmap bmp = drawable.getBitmap();
				if (bmp != null && !bmp.isRecycled()) {
					bmp.eraseColor(Color.TRANSPARENT);
					Canvas txtcanvas = new Canvas(bmp);
					// The layout is rebuilt each frame from formatContent, so edit mode and the
					// newest message are reflected.
					layout = new StaticLayout(formatContent(), new TextPaint(
							paint), bmp.getWidth(), txtAlign, 1.0f, 1.0f, true);
					txtcanvas.save();
					if (scrollDown) {
						// For a box 100 high, text 160 high and speed 3, the offset falls 0, -3,
						// and so on until 160 + offset <= 100 at -60. It then rises back to 0 and
						// turns again.
						scrollOffsetY -= scrollSpeed;
						if (layout.getHeight() + scrollOffsetY <= r.height())
							scrollDown = false;
					} else {
						scrollOffsetY += scrollSpeed;
						if (scrollOffsetY >= 0)
							scrollDown = true;
					}
					txtcanvas.translate(0, scrollOffsetY);
					layout.draw(txtcanvas);
					txtcanvas.restore();
				}
			}
		}
		drawComponent(c, canvas, isGlobalRegionLocked);
	}

	private void registerReceiver() {
		smsreceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The pdus extra holds the message's raw PDUs, each a byte array.
				Object[] messages = (Object[]) intent.getExtras().get("pdus");
				// only the first PDU is shown
				if (messages.length > 0) {
					SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) messages[0]);
					from = smsMessage.getOriginatingAddress();
					fromName = OSLWUtil.getNameFromPhone(engine.getContext(), from);
					if(fromName==null || fromName.length()==0) fromName=from;
					smsBody = smsMessage.getMessageBody();
					updateContent();
				}

			}
		};
		// The permission argument limits delivery to broadcasters holding BROADCAST_SMS.
		engine.getContext().registerReceiver(smsreceiver,
				new IntentFilter("android.provider.Telephony.SMS_RECEIVED"),
				Manifest.permission.BROADCAST_SMS, null);
	}

	public void close() {
		super.close();
		if (smsreceiver != null) {
			try {
				// Unregistering a receiver that is not registered throws, so the exception is
				// ignored.
				engine.getContext().unregisterReceiver(smsreceiver);
			} catch (Exception e) {
			}
		}
	}

	public boolean onSingleTapConfirmed(int x, int y) {
		if (engine.getEditMode())
			return false;
		if(smsBody.length()>0){
			// The conversation opens only when the newest inbox message is from the shown sender.
			// The body is cleared so the box hides on the next draw.
			if (getSmsDetails(engine.getContext(), 0, false)) {
				smsBody = "";
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				// smsThreadId was set by the getSmsDetails call just above.
				viewIntent.setData(Uri.parse("content://mms-sms/conversations/"
						+ smsThreadId));
				viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				engine.getContext().startActivity(viewIntent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Queries the SMS inbox newest first, optionally only unread messages and excluding one
	 * thread. It records the newest row's thread id and returns true when that row's address
	 * equals the stored sender.
	 */
	public boolean getSmsDetails(Context context, long ignoreThreadId,
			boolean unreadOnly) {
		boolean fromSender = false;
		String[] projection = new String[] { "_id", "thread_id", "address",
				"date", "body" };

		String selection = unreadOnly ? "read = 0" : null;
		String[] selectionArgs = null;

		// Ignore the sms from specific thread
		if (ignoreThreadId > 0) {
			// With unreadOnly set and an ignored thread of 42, the selection becomes "read = 0 and
			// thread_id != ?" with the argument "42".
			selection = selection == null ? "" : selection + " and ";
			selection += "thread_id != ?";
			selectionArgs = new String[] { String.valueOf(ignoreThreadId) };
		}

		Cursor cursor = context.getContentResolver().query(
				SMS_INBOX_CONTENT_URI, projection, selection, selectionArgs,
				"date DESC");

		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					smsThreadId = cursor.getLong(1);
					String address = cursor.getString(2);
					// An empty result or a null cursor leaves smsThreadId unchanged and returns
					// false.
					if(from.equals(address))
						fromSender = true;
					
				}
			} finally {
				cursor.close();
			}
		}

		return fromSender;
	}

}
