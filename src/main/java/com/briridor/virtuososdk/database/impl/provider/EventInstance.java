/*
 * Stores and reads back events through a content provider. addEvent drops non-custom events that
 * are not on the enabled list, replaces empty fields with defaults, broadcasts an Intent whose
 * action is this.action plus the event name, and then inserts a row into the event table.
 * getEvents reads every row in _id order and rebuilds each one through InternalEventFactory. The
 * delete methods prune rows by id, by timestamp or all at once. The single action string is both
 * the broadcast prefix and the argument to Event.EventColumns.CONTENT_URI, so all operations on
 * one instance hit the same table.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.InternalEventFactory;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @exclude
 * Handles access to backplane events
 *
 */
public final class EventInstance
{
	private static final String logTag=EventInstance.class.getName(); 

	/**
	 * Set once in the constructor; every broadcast and every provider call made by this instance
	 * is built from it.
	 */
	private String action;
	
	private ContentResolver contentResolver;

	public EventInstance(ContentResolver resolver, String action)
	{
		contentResolver = resolver;
		this.action = action;
	}

	/**
	 * Returns the inserted row's URI, or null when the event is null, when it is discarded, or
	 * when the insert throws.
	 */
	public Uri addEvent(IVirtuosoEvent event)
	{
		Uri retval = null;
		if (event != null)
		{
			// is the event enabled or is this a custom event
			if (!event.custom() && !Common.Events.isEventEnabled(null, event.name()))
			{
				// Custom events skip this check, so only built-in events can be dropped here.
				if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(logTag, "Discarding Event: " + event.name() + " - Event is not in enabled event list.");
			}
			else{
				// Only read at the provider step below, as the fallback when the event names no
				// provider.
				RegistryInstance reg = new RegistryInstance(contentResolver, action);
				// Null or empty strings become "", so the text columns get an empty string rather
				// than null.
				String assetId = TextUtils.isEmpty(event.assetId()) ? "" : event.assetId();
				String stringData = TextUtils.isEmpty(event.stringData()) ? "" : event.stringData();
				long numericalData = event.numericData();
				int hasNumericalData = event.hasNumericData() ? 1 : 0;// SQLLite does not support boolean so coercing to integers
				String bearer = TextUtils.isEmpty(event.bearer()) ? "" : event.bearer();
				int custom = event.custom() ? 1 : 0;
				// A timestamp of zero or below is replaced by the current time in milliseconds.
				long timeStamp = event.timestamp() > 0 ? event.timestamp() : new Date().getTime();
				// Wrap the event in the toolkit Event so it can be sent as a broadcast extra.
				com.briridor.virtuososdk.interfaces.toolkit.Event eventItem = new com.briridor.virtuososdk.interfaces.toolkit.Event(event);
				if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(logTag, "Adding Event: " + eventItem.name() + " action(" + this.action + eventItem.name()+") assetId(" + assetId+ ") string data("+ stringData + ") data(" + numericalData + ")");
				/*
				 * Broadcast the event through Android so that any registered listeners can respond
				 */
				final Intent intent = new Intent(this.action + eventItem.name());
				// The broadcast goes out before the insert, so listeners are notified even if the
				// database write later fails.
				intent.putExtra("notification_event", eventItem);
				CommonUtil.getApplicationContext().sendBroadcast(intent);			
				// insert into db
				ContentValues cv = new ContentValues();
				cv.put("eventName", event.name());
				cv.put("assetId", assetId);
				cv.put("stringData", stringData);
				cv.put("numericData",	numericalData);
				cv.put("hasNumericData", hasNumericalData);
				cv.put("bearer", bearer);
				cv.put("custom", custom);
				cv.put("timeStamp", timeStamp);
                String prov = event.provider();
                // The event's own provider wins; an empty one falls back to the registry's
                // "provider" value.
                cv.put("provider", TextUtils.isEmpty(prov) ? reg.get("provider") : prov);
				try
				{
					// Any exception is logged and swallowed, leaving retval null.
					retval = this.contentResolver.insert(Event.EventColumns.CONTENT_URI(this.action), cv);
				}
				catch (Exception e)
				{
					if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "Failed to insert event in to db.", e);
				}
			}
		}
		return retval;
	}

	public void deleteEventsTo(int id) {
		// Inclusive on _id: id 42 removes rows 1 through 42; the id is concatenated into the
		// selection rather than bound as an argument.
		int deleted = this.contentResolver.delete(Event.EventColumns.CONTENT_URI(this.action), "_id<=" + id, null);
		if (CommonUtil.Log.iLogLevel > 1) CommonUtil.Log.i(logTag, "Deleted: " + deleted);
	}
	
	public void deleteEventsToTimeStamp(long ts) {
		// Inclusive on timeStamp, in the same milliseconds stored by addEvent.
		int deleted = this.contentResolver.delete(Event.EventColumns.CONTENT_URI(this.action), "timeStamp<=" + ts, null);
		if (CommonUtil.Log.iLogLevel > 1) CommonUtil.Log.i(logTag, "Deleted: " + deleted);
	}
	
	public void deleteAllEvents() {
		// A null selection deletes every row in the table.
		int deleted = this.contentResolver.delete(Event.EventColumns.CONTENT_URI(this.action), null, null);
		if (CommonUtil.Log.iLogLevel > 1) CommonUtil.Log.i(logTag, "Deleted: " + deleted);
	}
	
	/**
	 * Returns events oldest-first by _id, or an empty list when the query returns no cursor.
	 */
	public List<IVirtuosoEvent> getEvents()
	{
		List<IVirtuosoEvent> events = new ArrayList<IVirtuosoEvent>();
		Cursor cursor = null;
		try
		{
			cursor = this.contentResolver.query(Event.EventColumns.CONTENT_URI(this.action), null, null, null, "_id ASC");
			if (cursor != null)
			{
				int _idIndex = cursor.getColumnIndex("_id");
				int timeStampIndex = cursor.getColumnIndex("timeStamp");
				int eventNameIndex = cursor.getColumnIndex("eventName");
				int assetIdIndex = cursor.getColumnIndex("assetId");
				int stringDataIndex = cursor.getColumnIndex("stringData");
				int numericDataIndex = cursor.getColumnIndex("numericData");
				int hasNumericDataIndex = cursor.getColumnIndex("hasNumericData");
				int bearerIndex = cursor.getColumnIndex("bearer");
				int customIndex = cursor.getColumnIndex("custom");
                int providerIndex = cursor.getColumnIndex("provider");

				while (cursor.moveToNext())
				{
					// Flags are stored as integers, so any nonzero value reads as true.
					boolean bCustom = cursor.getInt(customIndex) != 0;
					int evtId = cursor.getInt(_idIndex);
					IVirtuosoEvent event;
					boolean bHasNumber = cursor.getInt(hasNumericDataIndex) != 0;
					try {
						// Two factory overloads are used: with numeric data the number is passed
						// in and stringData is attached afterwards through setData only when
						// non-empty; without it, stringData is passed directly and the stored
						// number is not restored.
						if (bHasNumber) {
							event = InternalEventFactory.virtuosoEvent(String.valueOf(evtId),
									cursor.getLong(timeStampIndex),
									cursor.getString(eventNameIndex),
									cursor.getString(assetIdIndex),
									cursor.getLong(numericDataIndex),
									cursor.getString(bearerIndex),
									bCustom,
									cursor.getString(providerIndex));
							String data = cursor.getString(stringDataIndex);
							if(data != null && data.length() > 0){
								((IEngVEvent)event).setData(data);
							}
						}else{
							event = InternalEventFactory.virtuosoEvent(String.valueOf(evtId),
									cursor.getLong(timeStampIndex),
									cursor.getString(eventNameIndex),
									cursor.getString(assetIdIndex),
									cursor.getString(stringDataIndex),
									cursor.getString(bearerIndex),
									bCustom,
									cursor.getString(providerIndex));
						}
					} catch (UnsupportedException e) {
						// Turns the checked exception into an unchecked one, which aborts the
						// whole listing instead of skipping the row.
						throw new RuntimeException("Backplane Events are not supported should not be any need to get a listing of them");
					}
					events.add(event);
				}
			}
		}
		finally
		{
			// Runs even when the factory throws, so the cursor is always released.
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return events;
	}
}
