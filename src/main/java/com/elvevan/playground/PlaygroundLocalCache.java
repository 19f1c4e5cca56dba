/*
 * Stores analytics events, server-sent triggers and configuration values on the device. Scalar
 * state lives in SharedPreferences and is copied into fields at construction, while the rows live
 * in a four-table SQLite database opened once and used by all methods. logEvent appends events and
 * buildPlaygroundMessage turns them into a JSON payload. handlePlaygroundResponse records the user
 * and session IDs, rebuilds triggers and config when their version strings change, and prunes
 * events up to the timestamp the server acknowledges. getTriggeredEvents hands out the triggers
 * for a name once, recording their tags as spent so later trigger reloads skip them.
 */
package com.elvevan.playground;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaygroundLocalCache {

	private String lastKnownSessionID;
	private long lastKnownSessionTime;
	/**
	 * Compared with trigger_version in each response; an equal value skips rebuilding the triggers
	 * table.
	 */
	private String triggerVersion;
	private String configVersion;
	private String apiKey;
	/**
	 * Number of rows in the logs table: incremented by logEvent, reset from a COUNT query once the
	 * server acknowledges events, and persisted as CACHE_SIZE so it survives restarts.
	 */
	private int eventCacheSize;
	private SharedPreferences preferences;
	/**
	 * Writable handle opened in the constructor and shared by every method, including the private
	 * tag helpers.
	 */
	private SQLiteDatabase db;
	
	public static final int CACHE_SIZE_THRESHOLD = 1;
	
	/**
	 * Create a Playground Local Cache object
	 * 
	 * @param context Android Context
	 */
	public PlaygroundLocalCache(Context context) {
		
		// The preferences file name is derived from the package name; the keys read here must
		// match those written by handlePlaygroundResponse and logEvent.
		preferences = context.getSharedPreferences(context.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE);
		lastKnownSessionID = preferences.getString("LAST_SESSION_TOKEN", "");
		triggerVersion = preferences.getString("TRIGGER_VERSION", "");
		configVersion =  preferences.getString("CONFIG_VERSION", "");
		lastKnownSessionTime = preferences.getLong("LAST_SESSION_TIME", 0);
		apiKey =  preferences.getString("API_KEY", "");
		eventCacheSize = preferences.getInt("CACHE_SIZE", 0);
	
		// getWritableDatabase runs onCreate on first use, or onUpgrade when DATABASE_VERSION
		// differs, before it returns.
		PlaygroundCacheHelper helper = new PlaygroundCacheHelper(context);
		db = helper.getWritableDatabase();
		
	}

	/**
	 * Build message to be sent to the Playground backend
	 * 
	 * @return JSON containing log events
	 * @throws JSONException
	 */
	public JSONObject buildPlaygroundMessage() throws JSONException {
		
		JSONObject msg = new JSONObject();
		JSONArray eventArray = new JSONArray();
		JSONArray pastSessions = new JSONArray();
		
		// id is an INTEGER PRIMARY KEY, so ascending id lists events in the order logEvent
		// inserted them.
		Cursor c = db.rawQuery("SELECT * FROM " + PlaygroundCacheHelper.LOG_EVENTS_TABLE + " ORDER BY id ASC", null);
		// On an empty table the cursor is already after the last row, the loop never runs, and
		// events is sent as an empty array.
		c.moveToFirst();
		
		// Read once and stamped onto every event, so events logged under an earlier build carry
		// the current label.
		String appVersion = preferences.getString("VERSION_LABEL", "");
		
		while(!c.isAfterLast()) {
			JSONObject newEvent = new JSONObject();
			newEvent.put("type", c.getString(c.getColumnIndex("type")));			
			newEvent.put("key", c.getString(c.getColumnIndex("key")));
			newEvent.put("value", c.getString(c.getColumnIndex("value")));
			newEvent.put("timestamp", c.getLong(c.getColumnIndex("timestamp")));
			newEvent.put("application_version", appVersion);
			
			// The extras column must hold a JSON object text; otherwise JSONException propagates
			// and no message is built.
			JSONObject extras = new JSONObject(c.getString(c.getColumnIndex("extras")));
			
			Iterator<?> jsonIterator = extras.keys();
			
			while(jsonIterator.hasNext()) {
				
				String key = jsonIterator.next().toString();
				// Extras are merged flat into the event and overwrite standard fields of the same
				// name; for example, an extras key "value" replaces the column value.
				newEvent.put(key, extras.get(key));
				
			}
					
			eventArray.put(newEvent);
						
			c.moveToNext();
			
		}
		
		c.close();
		
		// Events are not removed here; they stay cached until a response carries last_event.
		msg.put("api_key", apiKey);
		msg.put("ip_address", Playground.getIPAddress());
		msg.put("vendor_identifier", Playground.getDeviceIdentifier());
		msg.put("device_unique_identifier", Playground.getDeviceIdentifier());
		msg.put("push_identifier", Playground.getPushIdentifier());
		msg.put("platform_identifier", "amazon");
		msg.put("user_id", preferences.getString("USER_ID", ""));
		msg.put("trigger_version", triggerVersion);
		msg.put("config_version", configVersion);
		msg.put("events", eventArray);
		msg.put("past_sessions",pastSessions);
		
		return msg;
		
	}
	
	/**
	 * Handle response received by server
	 * 
	 * @param responseText Response text
	 * @throws JSONException
	 */
	public void handlePlaygroundResponse(String responseText) throws JSONException {
		
		Log.e("server response", responseText);
		
		// An empty response leaves both the preferences and the database unchanged.
		if(responseText.isEmpty()) {
			
			return;
			
		}
		
		JSONObject response = new JSONObject(responseText);
		
		String responseUserID = null;
		
		if(response.has("user_id")) {
			
			responseUserID = response.getString("user_id");
			
		}
		
		String responseTriggerVersion = null;
		
		if(response.has("trigger_version")) {
			
			responseTriggerVersion = response.getString("trigger_version");
			
		}
		
		String responseConfigVersion = null;
		
		if(response.has("config_version")) {
			
			responseConfigVersion = response.getString("config_version");
			
		}
		
		// Preference writes take effect only at the final commit, so an exception before it
		// discards them, while database deletes and inserts already made remain.
		SharedPreferences.Editor e = preferences.edit();
		
		if(responseUserID != null) {
			
			e.putString("USER_ID", responseUserID);
			
		}
		
		if(response.has("session_id")) {
			
			lastKnownSessionID = response.getString("session_id");
			e.putString("LAST_SESSION_TOKEN", lastKnownSessionID);
			
		}
		
		if(responseTriggerVersion != null) {
			
			if(!responseTriggerVersion.equals(triggerVersion)) {
				
				triggerVersion = responseTriggerVersion;
				e.putString("TRIGGER_VERSION", triggerVersion);
				// All triggers are wiped before being reinserted, and the response must then
				// contain a "triggers" array or getJSONArray throws.
				db.execSQL("DELETE FROM " + PlaygroundCacheHelper.TRIGGERED_EVENTS_TABLE);
								
				JSONArray triggers = response.getJSONArray("triggers");
				
				for(int i=0; i < triggers.length(); i++) {
					
					Object o = triggers.get(i);
					
					// Two element shapes are accepted: a positional array [tag, trigger,
					// responseKey, responseParams] or an object with id, trigger, response_key and
					// response_params; any other element is skipped.
					if(JSONArray.class.isAssignableFrom(o.getClass())) { // triggers stored in arrays
						
						JSONArray t = triggers.getJSONArray(i);
						
						// Tags already handed out by getTriggeredEvents are not reinserted, so a
						// tag fires at most once on this device even across version changes.
						if(!isTagConsumed(t.getString(0))) {
							
							ContentValues cv = new ContentValues();
							cv.put("tag", t.getString(0));
							cv.put("trigger", t.getString(1));
							cv.put("responseKey", t.getString(2));
							cv.put("responseParams", t.getString(3));
														
							db.insert(PlaygroundCacheHelper.TRIGGERED_EVENTS_TABLE, null, cv);
							
						}
												
					} else if(JSONObject.class.isAssignableFrom(o.getClass())) { // triggers stored in objects
						
						JSONObject t = triggers.getJSONObject(i);
						
						// The numeric id becomes a string tag so that it matches rows in
						// spent_tags; for example, id 42 is stored and checked as "42".
						if(!isTagConsumed(t.getInt("id") + "")) {
								
							ContentValues cv = new ContentValues();
							cv.put("tag", t.getInt("id") + "");
							cv.put("trigger", t.getString("trigger"));
							cv.put("responseKey", t.getString("response_key"));
							cv.put("responseParams", t.getString("response_params"));
								
							db.insert(PlaygroundCacheHelper.TRIGGERED_EVENTS_TABLE, null, cv);
							
						}
						
					}
					
				}
				
			}
			
		}
		
		if(responseConfigVersion != null) {
			
			if(!responseConfigVersion.equals(configVersion)) {
				
				configVersion = responseConfigVersion;
				e.putString("CONFIG_VERSION", configVersion);
				// configKey is UNIQUE, so if one response repeats a key, insert fails for the
				// later row and returns -1, which keeps the first value.
				db.execSQL("DELETE FROM " + PlaygroundCacheHelper.CONFIGURATION_TABLE);
				
				Object o = response.get("config");
				
				// config may be an array of [key, value] pairs or a key/value object; any other
				// type leaves the table empty.
				if(JSONArray.class.isAssignableFrom(o.getClass())) {
					
					JSONArray configVars = response.getJSONArray("config");
					
					for(int i=0; i < configVars.length(); i++) {
						
						JSONArray kv = configVars.getJSONArray(i);
						
						ContentValues cv = new ContentValues();
						cv.put("configKey", kv.getString(0));
						cv.put("configValue", kv.getString(1));
						
						db.insert(PlaygroundCacheHelper.CONFIGURATION_TABLE, null, cv);
												
					}
					
				}
				
				if(JSONObject.class.isAssignableFrom(o.getClass())) {
					
					JSONObject configJson = response.getJSONObject("config");
					
					Iterator<?> configIterator = configJson.keys();
					
					while(configIterator.hasNext()) {
						
						String key = configIterator.next().toString();
						
						ContentValues cv = new ContentValues();
						cv.put("configKey", key);
						cv.put("configValue", configJson.getString(key));
						
						db.insert(PlaygroundCacheHelper.CONFIGURATION_TABLE, null, cv);
						
					}
					
				}
				
			}
			
		}
		
		if(response.has("last_event")) {
			
			long lastEvent = response.getLong("last_event");
			// Only rows newer than last_event are counted and only rows at or before it are
			// deleted, so the count equals the rows left. For example, timestamps 100, 200 and 300
			// with last_event 200 delete two rows and give a count of 1.
			Cursor c = db.rawQuery("SELECT COUNT(id) FROM " + PlaygroundCacheHelper.LOG_EVENTS_TABLE + " WHERE timestamp > " + lastEvent, null);
			db.execSQL("DELETE FROM " + PlaygroundCacheHelper.LOG_EVENTS_TABLE + " WHERE timestamp <= " + lastEvent);
			
			// COUNT yields exactly one row, so the cache size becomes the number of events still
			// waiting.
			if(c.moveToFirst()) {
				
				eventCacheSize = c.getInt(0);
				
			} else {
			
				eventCacheSize = 0; 
			
			}
			
			c.close();
			e.putInt("CACHE_SIZE", eventCacheSize);
			
		}
		
		if(response.has("new_install")) {
			
			// A true new_install resets the stored NEW_INSTALL flag to false; if the key is absent
			// or false, the flag is left unchanged.
			if(response.getBoolean("new_install")) {
				
				e.putBoolean("NEW_INSTALL", false);
				
			}
			
		}
		
		e.commit();
			
	}
	
	/**
	 * Get configuration variable
	 * 
	 * @param config Key
	 * @return Configuration value
	 */
	public String getConfigVariable(String config) {
		
		// The key is bound as a parameter; the method returns an empty string when the key has no
		// row.
		Cursor c = db.rawQuery("SELECT configValue FROM " + PlaygroundCacheHelper.CONFIGURATION_TABLE + " WHERE configKey=?", new String[] { String.valueOf(config) });
		c.moveToFirst();
		String result = "";
		
		if(!c.isAfterLast()) {
			
			result = c.getString(c.getColumnIndex("configValue"));
			
		} 
		
		c.close();
		
		return result;
		
	}
	
	/**
	 * Get triggered events
	 * 
	 * @param trigger Key
	 * @return ArrayList of trigger events
	 */
	public ArrayList<String[]> getTriggeredEvents(String trigger) {
	
		Cursor c = db.rawQuery("SELECT responseKey, responseParams, tag FROM " + PlaygroundCacheHelper.TRIGGERED_EVENTS_TABLE + " WHERE trigger=?", new String[] { String.valueOf(trigger) });
		c.moveToFirst();
		
		ArrayList<String[]> results = new ArrayList<String[]>();
		
		while(!c.isAfterLast()) {
			
			// Each element is a two-item array {responseKey, responseParams}; the tag is used only
			// to mark the trigger spent.
			String[] result = new String[] { c.getString(c.getColumnIndex("responseKey")), c.getString(c.getColumnIndex("responseParams"))};
			// Marking the tag spent here lets isTagConsumed block this trigger when a later
			// response reloads the triggers.
			consumeTag(c.getString(c.getColumnIndex("tag")));
			results.add(result);
						
			c.moveToNext();
			
		}
		
		c.close();
		// The matching rows are deleted after reading, so a second call with the same trigger
		// returns an empty list until new triggers arrive.
		db.delete(PlaygroundCacheHelper.TRIGGERED_EVENTS_TABLE, "trigger=?", new String[] { String.valueOf(trigger) });
		
		return results;
		
	}
	
	/**
	 * Add event to cache
	 * 
	 * @param type
	 * @param key
	 * @param value
	 * @param extras
	 */
	public void logEvent(String type, String key, String value, String extras) {
	
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("key", key);
		cv.put("value", value);
		cv.put("extras", extras);
		// Timestamps are in whole seconds since the epoch, the same unit the last_event value from
		// the server is compared against.
		cv.put("timestamp", System.currentTimeMillis()/1000);
		
		db.insert(PlaygroundCacheHelper.LOG_EVENTS_TABLE, null, cv);
		// The counter is incremented and committed to preferences on every insert.
		preferences.edit().putInt("CACHE_SIZE", ++eventCacheSize).commit();
		
	}
	
	/**
	 * Get current event cache size
	 * 
	 * @return Cache size
	 */
	public int getEventCacheSize() {
		
		return eventCacheSize;
		
	}
	
	/**
	 * Get session id
	 * 
	 * @return Session ID
	 */
	public String getSessionID() {
		
		return lastKnownSessionID;
		
	}
	
	/**
	 * Records a tag as spent together with the time in seconds; duplicates are not checked.
	 */
	private void consumeTag(String tag) {
		
		ContentValues cv = new ContentValues();
		cv.put("tag", tag);
		cv.put("timestamp", System.currentTimeMillis()/1000);
		
		db.insert(PlaygroundCacheHelper.SPENT_TAGS_TABLE, null, cv);
		
	}
	
	/**
	 * Returns true when at least one spent_tags row has this exact tag.
	 */
	private boolean isTagConsumed(String tag) {
		
		Cursor c = db.rawQuery("SELECT id FROM " + PlaygroundCacheHelper.SPENT_TAGS_TABLE + " WHERE tag=?", new String[] { String.valueOf(tag) });
		c.moveToFirst();
		
		boolean consumed = !c.isAfterLast();
		c.close();
		
		return consumed;
		
	}
	
	/**
	 * Owns the database schema: one table each for events, triggers, config pairs and spent tags.
	 */
	private class PlaygroundCacheHelper extends SQLiteOpenHelper {

		public static final String DATABASE_NAME_SUFFIX = "_playgroundCache.db";
		public static final int DATABASE_VERSION = 1;
		public static final String LOG_EVENTS_TABLE = "logs";
		public static final String TRIGGERED_EVENTS_TABLE = "triggers";
		public static final String CONFIGURATION_TABLE = "configs";
		public static final String SPENT_TAGS_TABLE = "spent_tags";
		
		public PlaygroundCacheHelper(Context context) {
			super(context, context.getPackageName() + DATABASE_NAME_SUFFIX, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + LOG_EVENTS_TABLE + " (id INTEGER PRIMARY KEY," +
					"type TEXT, " +
					"key TEXT, " +
					"value TEXT, " +
					"extras TEXT, " +
					"timestamp INT)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TRIGGERED_EVENTS_TABLE + " (id INTEGER PRIMARY KEY, " +
					"tag TEXT, " +
					"trigger TEXT, " +
					"responseKey TEXT, " +
					"responseParams TEXT)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + CONFIGURATION_TABLE + " (id INTEGER PRIMARY KEY, " +
					"configKey TEXT UNIQUE, " +
					"configValue TEXT)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + SPENT_TAGS_TABLE + " (id INTEGER PRIMARY KEY, " +
					"tag TEXT, " +
					"timestamp INT)");
			
		}

		/**
		 * Any version change drops every table, discarding cached events, triggers, config and
		 * spent tags, then recreates them empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL("DROP TABLE IF EXISTS " + LOG_EVENTS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + TRIGGERED_EVENTS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CONFIGURATION_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SPENT_TAGS_TABLE);
			onCreate(db);
			
		}
		
	}
		
}
