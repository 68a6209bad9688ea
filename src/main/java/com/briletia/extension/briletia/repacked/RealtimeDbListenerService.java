/*
 * Runs as a foreground Android service that submits one background task per configured database
 * path and turns the JSON payloads given to handleSsePayload into system notifications.
 * Configuration comes from the start intent's extras and is saved to shared preferences. When the
 * system restarts the service with a null intent, that saved configuration is read back. Each
 * notification found in a payload goes through shouldShow, then postNotification, a package-local
 * broadcast, BrileTia.dispatchNotification and markPosted. Duplicates are held back by two
 * records: an in-memory map of last post times and a persisted set of every id shown. The
 * notification sound lives in a per-sound channel on API 26 and above, and on each builder below
 * that.
 */
package com.briletia.extension.briletia.repacked;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.briletia.extension.briletia.BrileTia;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RealtimeDbListenerService extends Service {
   /**
    * Base URL; onStartCommand adds a trailing "/" when missing, so "abc" becomes "abc/", before
    * any task is submitted.
    */
   public String dbUrl;
   /**
    * Volatile, so a write from one thread is seen by other threads without locking.
    */
   public volatile String authToken;
   /**
    * Each entry gets its own RealtimeDbStreamTask. onStartCommand rewrites every entry first:
    * trimmed, null or blank turned into "/", then one leading slash removed, so "/" becomes "" and
    * " /users " becomes "users".
    */
   public String[] listenPaths = new String[]{"/"};
   public String foregroundTitle = null;
   /**
    * The three polling values are only stored, restored and persisted in this class; the defaults
    * are five minutes and ten seconds, in milliseconds.
    */
   public boolean pollingMode = false;
   public long pollingIntervalMs = 300000L;
   public long pollingConnectWindowMs = 10000L;
   /**
    * Set true just before tasks are submitted, false in onDestroy, and briefly false while a
    * running service swaps in a new executor.
    */
   public volatile boolean listening = false;
   /**
    * Static, so it can be read without an instance; true from onCreate until onDestroy.
    */
   public static volatile boolean running = false;
   // Notification ids and request codes start from the clock modulo Integer.MAX_VALUE, which stays
   // within int range, and go up by one at each use, so posts in the same millisecond stay apart.
   public static final AtomicInteger lastNotificationId = new AtomicInteger((int)(System.currentTimeMillis() % Integer.MAX_VALUE));
   /**
    * A cached pool, so every submitted path task gets a thread without waiting; it is replaced
    * whenever it is null or shut down before submitting.
    */
   public ExecutorService executor;
   /**
    * Zero means no icon was given, and builders fall back to the platform info icon.
    */
   public int notificationIconResId = 0;
   /**
    * Maps a notification id to the millis of its last post; kept only in memory, so it is empty
    * after each process start.
    */
   public final ConcurrentHashMap<String, Long> lastPostedTimes = new ConcurrentHashMap<>();
   /**
    * One hour by default; zero or a negative value turns off the time check in shouldShow.
    */
   public long dedupWindowMs = 3600000L;
   /**
    * Null until loadShownSet runs; reads and writes happen inside synchronized(this) in shouldShow
    * and markPosted.
    */
   public HashSet<String> shownSet = null;
   public AuthTokenReceiver authReceiver;
   /**
    * "default" gives the system tone, an empty string gives silence, and anything else goes
    * through resolveSoundUri; it also selects the channel id.
    */
   public volatile String notificationSound = "default";
   /**
    * Derived from notificationSound by resolveSoundUri each time the configuration is set or
    * restored.
    */
   public Uri soundUri = null;
   public NotificationSoundReceiver soundReceiver;

   /**
    * Trims first, so " NULL " and "" are null-like while "nil" is not; it also catches the "null"
    * text that String.valueOf gives for JSONObject.NULL.
    */
   public static boolean isNullLike(String value) {
      if (value == null) {
         return true;
      } else {
         String trimmed = value.trim();
         if (trimmed.isEmpty()) {
            return true;
         } else {
            return trimmed.equalsIgnoreCase("null");
         }
      }
   }

   /**
    * Returns null for an empty URL, a non-200 status, undecodable data or any thrown error, and
    * never throws. imageUrl must not be null because isEmpty runs before the try. It blocks the
    * caller for up to 10 s to connect plus 15 s per read.
    */
   public static Bitmap downloadBitmap(String imageUrl) {
      if (imageUrl.isEmpty()) {
         return null;
      }

      HttpURLConnection connection = null;
      try {
         URL url = new URL(imageUrl);
         connection = (HttpURLConnection)url.openConnection();
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(15000);
         connection.setDoInput(true);
         connection.connect();

         int responseCode = connection.getResponseCode();
         if (responseCode != HttpURLConnection.HTTP_OK) {
            Log.w("RealtimeDbListenerSvc", "downloadBitmap: HTTP " + responseCode + " for URL: " + imageUrl);
            return null;
         }

         // decodeStream returns null when the body is not an image format it can read.
         Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
         if (bitmap == null) {
            Log.w("RealtimeDbListenerSvc", "downloadBitmap: BitmapFactory returned null for URL: " + imageUrl);
         }

         return bitmap;
      } catch (Throwable t) {
         Log.e("RealtimeDbListenerSvc", "downloadBitmap failed for URL " + imageUrl + ": " + t.getMessage());
         return null;
      } finally {
         // Runs on every path out of the try, including the early returns, so the connection is
         // always released.
         if (connection != null) {
            try {
               connection.disconnect();
            } catch (Throwable ignored) {
            }
         }
      }
   }

   /**
    * Does nothing below API 26, where channels do not exist. Both failure points lead to one error
    * log with the cause. A null manager returns without logging.
    */
   public final void createNotificationChannel() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         Throwable t = null;

      // Breaking out of the labelled block with t set skips channel creation and goes straight to
      // the shared log line.
      channelSetup: {
         NotificationManager nm;
         try {
            nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
         } catch (Throwable serviceError) {
            t = serviceError;
            break channelSetup;
         }

         if (nm == null) {
            return;
         }

         // Android keeps a channel's sound once made, even through a delete, so a changed sound
         // gets a channel of its own and the channels of earlier sounds are deleted. Android refuses
         // to delete the one that the ongoing notification still uses; a later call deletes it once
         // startForeground has moved that notification to the current channel.
         try {
            for (NotificationChannel old : nm.getNotificationChannels()) {
               if (old.getId().startsWith("realtime_listener_channel") && !old.getId().equals(this.channelId())) {
                  try {
                     nm.deleteNotificationChannel(old.getId());
                  } catch (Throwable ignored) {
                  }
               }
            }
         } catch (Throwable ignored) {
         }

         try {
            // IMPORTANCE_DEFAULT is the level at which Android plays the channel sound.
            NotificationChannel channel = new NotificationChannel(this.channelId(), "Realtime Listener", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Listening for realtime database updates");
            Uri chosen = this.soundUri;
            // Null or empty notificationSound gives a silent channel. "default", or a named sound
            // whose URI could not be resolved, gets the system default tone. Only a resolved
            // custom URI is used as is.
            if (this.notificationSound != null && !this.notificationSound.isEmpty()) {
               if (!"default".equalsIgnoreCase(this.notificationSound) && chosen != null) {
                  channel.setSound(chosen, (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
               } else {
                  channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
               }
            } else {
               channel.setSound(null, null);
            }

            nm.createNotificationChannel(channel);
            return;
         } catch (Throwable channelError) {
            t = channelError;
         }
      }

      Log.e("RealtimeDbListenerSvc", "createNotificationChannel failed: " + t.getMessage(), t);
      }
   }

   /**
    * "realtime_listener_channel" for the default sound, with a suffix for each other sound.
    */
   public final String channelId() {
      // String.valueOf turns a null sound into "null", so a null sound gets the suffix for
      // "null".hashCode() instead of throwing. Any non-default name, "chime" for instance, maps to
      // a fixed hex suffix of its hash.
      return "default".equalsIgnoreCase(this.notificationSound) ? "realtime_listener_channel"
            : "realtime_listener_channel_" + Integer.toHexString(String.valueOf(this.notificationSound).hashCode());
   }

   /**
    * Null or blank gives null, and callers treat that as silence. Strings with a content, file or
    * android.resource scheme are parsed unchanged. Unknown raw names and any error fall back to
    * the system default URI.
    */
   public final Uri resolveSoundUri(String soundName) {
      if (soundName == null) {
         return null;
      } else {
         try {
            String trimmed = soundName.trim();
            if (trimmed.isEmpty()) {
               return null;
            } else if ("default".equalsIgnoreCase(trimmed)) {
               return Settings.System.DEFAULT_NOTIFICATION_URI;
            } else if (trimmed.startsWith("content://") || trimmed.startsWith("file://") || trimmed.startsWith("android.resource://")) {
               return Uri.parse(trimmed);
            } else {
               // Plain names refer to a raw resource of the app
               int resId = this.getApplicationContext().getResources().getIdentifier(trimmed, "raw", this.getApplicationContext().getPackageName());
               if (resId != 0) {
                  return Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + resId);
               } else {
                  return Settings.System.DEFAULT_NOTIFICATION_URI;
               }
            }
         } catch (Throwable t) {
            Log.w("RealtimeDbListenerSvc", "resolveSoundUri failed for " + soundName + ": " + t.getMessage());
            return Settings.System.DEFAULT_NOTIFICATION_URI;
         }
      }
   }

   /**
    * Writes every key that the null-intent branch of onStartCommand reads back; apply writes to
    * disk in the background. listenPaths goes through a set, so order and duplicates are lost:
    * ["a","a","b"] comes back as two entries in either order.
    */
   public final void saveConfigToPrefs() {
      try {
         SharedPreferences.Editor editor = this.getSharedPreferences("RealtimeDbListenerPrefs", Context.MODE_PRIVATE).edit();
         editor.putString("dbUrl", this.dbUrl);
         editor.putString("authToken", this.authToken);
         if (this.listenPaths != null) {
            editor.putStringSet("listenPaths", new HashSet<>(Arrays.asList(this.listenPaths)));
         }

         editor.putString("foregroundTitle", this.foregroundTitle);
         editor.putBoolean("pollingMode", this.pollingMode);
         editor.putLong("pollingIntervalMs", this.pollingIntervalMs);
         editor.putLong("pollingConnectWindowMs", this.pollingConnectWindowMs);
         editor.putInt("notificationIconResId", this.notificationIconResId);
         editor.putLong("dedupWindowMs", this.dedupWindowMs);
         editor.putString("notificationSound", this.notificationSound);
         editor.apply();
      } catch (Throwable t) {
         Log.e("RealtimeDbListenerSvc", "saveConfigToPrefs failed", t);
      }
   }

   /**
    * Loads only once. It copies the stored set because Android requires that the set returned by
    * getStringSet is not modified. On any failure it starts empty, so shownSet is never null after
    * this call.
    */
   public final void loadShownSet() {
      if (this.shownSet != null) {
         return;
      } else {
         try {
            // Shown ids live in a different preferences file from the service configuration, under
            // "shown_notifications".
            SharedPreferences sp = this.getApplicationContext().getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);
            Set<String> existing = sp.getStringSet("shown_notifications", null);
            if (existing != null) {
               this.shownSet = new HashSet<>(existing);
            } else {
               this.shownSet = new HashSet<>();
            }
         } catch (Throwable t) {
            Log.e("RealtimeDbListenerSvc", "Failed to load persistent shown set: " + t.getMessage(), t);
            this.shownSet = new HashSet<>();
         }
      }
   }

   /**
    * Hands the editor a copy, so later adds to shownSet cannot change the set being written.
    * markPosted calls it while holding the lock on this.
    */
   public final void saveShownSet() {
      try {
         if (this.shownSet == null) {
            return;
         }

         SharedPreferences sp = this.getApplicationContext().getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);
         SharedPreferences.Editor edit = sp.edit();
         edit.putStringSet("shown_notifications", new HashSet<>(this.shownSet));
         edit.apply();
      } catch (Throwable t) {
         Log.e("RealtimeDbListenerSvc", "Failed to save persistent shown set: " + t.getMessage(), t);
      }
   }

   // Parses an event payload and posts a notification for every entry not shown before; returns whether any was posted.
   public final boolean handleSsePayload(String eventPayload) {
      boolean posted = false;
      // A null or empty payload returns false without any JSON parsing.
      if (eventPayload != null && !eventPayload.isEmpty()) {
         try {
            JSONObject json = new JSONObject(eventPayload);
            // Only the "data" member is read; a payload without it posts nothing.
            if (!json.has("data")) {
               return false;
            }

            Object dataObj = json.get("data");
            String textId;
            // Non-object data is a primitive or an array. JSON null is treated like a missing
            // value, and anything else is read as the message under the fixed title
            // "Notification".
            if (!(dataObj instanceof JSONObject)) {
               if (dataObj != null && dataObj != JSONObject.NULL) {
                  String message = String.valueOf(dataObj);
                  if (isNullLike(message)) {
                     Log.d("RealtimeDbListenerSvc", "Skipping primitive notification because message is null-like: " + message);
                     return false;
                  } else {
                     String title = "Notification";
                     // The id holds the full text, so {"data":"Hi"} gets "text:Notification||Hi"
                     // and the same text is not shown twice, while a new text is shown.
                     textId = "text:" + title + "||" + message;
                     if (this.shouldShow(textId)) {
                        this.postNotification(title, message);
                        // After each post, the title and message are broadcast inside this package
                        // and passed to dispatchNotification, then the id is recorded. Every
                        // branch below repeats these steps in the same order.
                        Intent pushIntent = new Intent("com.briletia.extension.BrileTia.ACTION_PUSH");
                        pushIntent.setPackage(this.getPackageName());
                        pushIntent.putExtra("title", title);
                        pushIntent.putExtra("message", message);
                        this.sendBroadcast(pushIntent);
                        BrileTia.dispatchNotification(this.getApplicationContext(), "Notification", message);
                        posted = true;
                        this.markPosted(textId);
                        return posted;
                     } else {
                        Log.d("RealtimeDbListenerSvc", "Skipped persistent primitive duplicate: " + textId);
                        return posted;
                     }
                  }
               } else {
                  Log.d("RealtimeDbListenerSvc", "Skipping primitive notification because data is null");
                  return false;
               }
            } else {
               JSONObject data = (JSONObject)dataObj;
               // A "notifications" object maps titles to messages
               if (data.has("notifications") && data.get("notifications") instanceof JSONObject) {
                  JSONObject notifications = data.getJSONObject("notifications");
                  Iterator<String> titleKeys = notifications.keys();

                  while(titleKeys.hasNext()) {
                     String key = titleKeys.next();
                     // opt gives null for a missing key and JSONObject.NULL for a JSON null, so
                     // both checks are needed.
                     Object val = notifications.opt(key);
                     if (val != null && val != JSONObject.NULL) {
                        String message = String.valueOf(val);
                        if (isNullLike(message)) {
                           Log.d("RealtimeDbListenerSvc", "Skipping notification for key " + key + " because message is null-like: " + message);
                        } else {
                           String text = key != null ? key : "Notification";
                           if (isNullLike(text)) {
                              Log.d("RealtimeDbListenerSvc", "Skipping notification for key " + key + " because title is null-like");
                           } else {
                              // The id depends on the title alone. After {"News":"A"} is shown, a
                              // later {"News":"B"} is skipped as a duplicate.
                              String id = "key:" + key;
                              if (this.shouldShow(id)) {
                                 this.postNotification(text, message);
                                 Intent pushIntent = new Intent("com.briletia.extension.BrileTia.ACTION_PUSH");
                                 pushIntent.setPackage(this.getPackageName());
                                 pushIntent.putExtra("title", text);
                                 pushIntent.putExtra("message", message);
                                 this.sendBroadcast(pushIntent);
                                 BrileTia.dispatchNotification(this.getApplicationContext(), text, message);
                                 posted = true;
                                 this.markPosted(id);
                              } else {
                                 Log.d("RealtimeDbListenerSvc", "Skipped persistent duplicate for key: " + id);
                              }
                           }
                        }
                     } else {
                        Log.d("RealtimeDbListenerSvc", "Skipping notification for key " + key + " because value is null");
                     }
                  }

                  // When a notifications object is present, no other field of data is read.
                  return posted;
               }

               // Otherwise each child of data becomes its own notification, except the four
               // reserved names; those are read as one top-level notification afterwards.
               Iterator<String> childKeys = data.keys();

               while(childKeys.hasNext()) {
                  String key = childKeys.next();
                  if (key != null && !"title".equals(key) && !"message".equals(key) && !"tagTitle".equals(key) && !"tagValue".equals(key)) {
                     Object val = data.opt(key);
                     if (val != null) {
                        if (val != JSONObject.NULL) {
                           String title;
                           String id;
                           // For an object child, tagTitle and tagValue take priority over title
                           // and message.
                           if (val instanceof JSONObject) {
                              JSONObject obj = (JSONObject)val;
                              title = null;
                              String value = null;
                              if (obj.has("tagTitle")) {
                                 title = obj.optString("tagTitle", null);
                              }

                              if (obj.has("tagValue")) {
                                 value = obj.optString("tagValue", null);
                              }

                              if (title == null && obj.has("title")) {
                                 title = obj.optString("title", null);
                              }

                              if (value == null && obj.has("message")) {
                                 value = obj.optString("message", null);
                              }

                              // A child with a single primitive field is read as title -> message
                              if (title == null || title.isEmpty()) {
                                 // Only an object with exactly one member qualifies:
                                 // {"Alert":"Door open"} gives title "Alert" and message "Door
                                 // open", but a nested object or array in that member is ignored.
                                 String[] names = obj.length() == 1 ? new String[]{obj.keys().next()} : null;
                                 if (names != null && names.length == 1) {
                                    Object inner = obj.opt(names[0]);
                                    if (!(inner instanceof JSONObject) && !(inner instanceof JSONArray)) {
                                       value = String.valueOf(inner);
                                       title = names[0];
                                    }
                                 }
                              }

                              // A child with neither a title nor a value is skipped. A missing
                              // title becomes "RealtimeDB", and a missing value becomes an empty
                              // message.
                              if (isNullLike(title) && isNullLike(value)) {
                                 continue;
                              }

                              if (isNullLike(title)) {
                                 title = "RealtimeDB";
                              }

                              if (value == null) {
                                 value = "";
                              }

                              // Deduplication uses the child's key, not its content, so changing a
                              // child that was already shown posts nothing new.
                              id = "key:" + key;
                              if (this.shouldShow(id)) {
                                 this.postNotification(title, value);
                                 Intent pushIntent = new Intent("com.briletia.extension.BrileTia.ACTION_PUSH");
                                 pushIntent.setPackage(this.getPackageName());
                                 pushIntent.putExtra("title", title);
                                 pushIntent.putExtra("message", value);
                                 this.sendBroadcast(pushIntent);
                                 BrileTia.dispatchNotification(this.getApplicationContext(), title, value);
                                 posted = true;
                                 this.markPosted(id);
                              } else {
                                 Log.d("RealtimeDbListenerSvc", "Skipped persistent duplicate for child key: " + id);
                              }
                           } else {
                              // A primitive child such as "n1":"Hello" gets title "n1" and message
                              // "Hello". Null-like values are dropped without a log.
                              String valStr = String.valueOf(val);
                              if (!isNullLike(valStr)) {
                                 title = !isNullLike(key) ? key : "Notification";
                                 id = "key:" + key;
                                 if (this.shouldShow(id)) {
                                    this.postNotification(title, valStr);
                                    Intent pushIntent = new Intent("com.briletia.extension.BrileTia.ACTION_PUSH");
                                    pushIntent.setPackage(this.getPackageName());
                                    pushIntent.putExtra("title", title);
                                    pushIntent.putExtra("message", valStr);
                                    this.sendBroadcast(pushIntent);
                                    BrileTia.dispatchNotification(this.getApplicationContext(), title, valStr);
                                    posted = true;
                                    this.markPosted(id);
                                 } else {
                                    Log.d("RealtimeDbListenerSvc", "Skipped persistent duplicate for primitive child key: " + id);
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               // The top-level fields are read even when children were posted above, so one
               // payload can post several notifications.
               String tagTitle = null;
               String tagValue = null;
               if (data.has("tagTitle")) {
                  tagTitle = data.optString("tagTitle", null);
               }

               if (data.has("tagValue")) {
                  tagValue = data.optString("tagValue", null);
               }

               if (tagTitle == null && data.has("title")) {
                  tagTitle = data.optString("title", null);
               }

               if (tagValue == null && data.has("message")) {
                  tagValue = data.optString("message", null);
               }

               // Null-like text is turned into real null, so "null" or blank values do not reach
               // the title, message or id.
               if (isNullLike(tagTitle)) {
                  tagTitle = null;
               }

               if (isNullLike(tagValue)) {
                  tagValue = null;
               }

               if (isNullLike(tagTitle) && isNullLike(tagValue)) {
                  return posted;
               }

               if (isNullLike(tagTitle)) {
                  tagTitle = "RealtimeDB";
               }

               String message = tagValue != null ? tagValue : "";
               // Keyed by content, as in the primitive case: {"title":"Hi","message":"There"}
               // gives "text:Hi||There".
               textId = "text:" + tagTitle + "||" + message;
               if (this.shouldShow(textId)) {
                  this.postNotification(tagTitle, message);
                  Intent pushIntent = new Intent("com.briletia.extension.BrileTia.ACTION_PUSH");
                  pushIntent.setPackage(this.getPackageName());
                  pushIntent.putExtra("title", tagTitle);
                  pushIntent.putExtra("message", message);
                  this.sendBroadcast(pushIntent);
                  BrileTia.dispatchNotification(this.getApplicationContext(), tagTitle, message);
                  posted = true;
                  this.markPosted(textId);
               } else {
                  Log.d("RealtimeDbListenerSvc", "Skipped persistent duplicate for top-level text id: " + textId);
               }

               return posted;
            }
         } catch (JSONException e) {
            Log.e("RealtimeDbListenerSvc", "Failed to parse SSE payload JSON: " + e.getMessage());
            return posted;
         }
      } else {
         return false;
      }
   }

   /**
    * Logs at info level and swallows any failure, so a caller's flow is never interrupted by
    * logging.
    */
   public static void logConnectionStatus(RealtimeDbListenerService service, String status) {
      try {
         Log.i("RealtimeDbListenerSvc", "ConnectionStatus: ".concat(status));
      } catch (Throwable ignored) {
      }
   }

   // False when the id was shown before or was posted within the dedup window.
   public final boolean shouldShow(String notifId) {
      // A null id always passes; markPosted records nothing for it either, so it is never
      // deduplicated.
      if (notifId == null) {
         return true;
      } else {
         // Loaded before taking the lock, so shownSet is non-null inside the synchronized block.
         this.loadShownSet();
         synchronized(this) {
            // Persisted ids block for good, across restarts, for as long as the preferences file
            // keeps them.
            if (this.shownSet.contains(notifId)) {
               return false;
            }
         }

         if (this.dedupWindowMs > 0L) {
            Long last = this.lastPostedTimes.get(notifId);
            long now = System.currentTimeMillis();
            // With the one-hour window, an id posted at time t is refused at t + 1,800,000 ms and
            // allowed from t + 3,600,000 ms.
            if (last != null && now - last < this.dedupWindowMs) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Records the time first, then adds the id to the persisted set. Preferences are written only
    * when the id is new, so repeated calls do not rewrite the file.
    */
   public final void markPosted(String notifId) {
      if (notifId == null) {
         return;
      }

      try {
         this.lastPostedTimes.put(notifId, System.currentTimeMillis());
      } catch (Throwable ignored) {
      }

      try {
         this.loadShownSet();
         synchronized(this) {
            if (!this.shownSet.contains(notifId)) {
               this.shownSet.add(notifId);
               this.saveShownSet();
            }
         }
      } catch (Throwable t) {
         Log.e("RealtimeDbListenerSvc", "Failed to markPostedPersistent: " + t.getMessage(), t);
      }
   }

   /**
    * Uses channelId(), so on API 26 and above createNotificationChannel must run first for the
    * current sound. It is ongoing and not auto-cancel, so the user cannot swipe it away while the
    * service runs.
    */
   public final Notification buildForegroundNotification(String title) {
      Notification.Builder builder = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         builder = new android.app.Notification.Builder(this, this.channelId());
      } else {
         builder = new android.app.Notification.Builder(this);
      }

      // Zero means no icon was configured; a small icon is required for a notification to be
      // posted.
      int icon = this.notificationIconResId != 0 ? this.notificationIconResId : android.R.drawable.ic_dialog_info;
      String contentTitle = title != null ? title : "Realtime DB Listener";
      builder.setContentTitle(contentTitle).setContentText("Listening to notifications").setSmallIcon(icon).setOngoing(true);
      // Below API 26 there is no channel, so sound goes on the builder. An empty notificationSound
      // sets neither sound nor defaults, which leaves the notification silent.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
         try {
            if (this.notificationSound != null && !this.notificationSound.isEmpty()) {
               if (!"default".equalsIgnoreCase(this.notificationSound)) {
                  Uri s = this.soundUri;
                  if (s != null) {
                     builder.setSound(s);
                  } else {
                     builder.setDefaults(Notification.DEFAULT_SOUND);
                  }
               } else {
                  builder.setDefaults(Notification.DEFAULT_SOUND);
               }
            }
         } catch (Throwable ignored) {
         }
      }

      return builder.build();
   }

   // A title or message that is an http(s) URL is shown as an image.
   public final void postNotification(String title, String message) {
      // Everything runs inside one try, so a failure, including a failed image download path, is
      // only logged and nothing is posted. A null message throws at trim and ends the same way.
      try {
         Notification.Builder builder = null;
         int sdk = Build.VERSION.SDK_INT;
         if (sdk >= Build.VERSION_CODES.O) {
            builder = new android.app.Notification.Builder(this, this.channelId());
         } else {
            builder = new android.app.Notification.Builder(this);
         }

         int icon = this.notificationIconResId != 0 ? this.notificationIconResId : android.R.drawable.ic_dialog_info;
         String contentTitle = title != null ? title : "Notification";
         builder.setContentTitle(contentTitle).setContentText(message).setSmallIcon(icon).setAutoCancel(true);
         String titleStr = title != null ? title.trim() : "";
         String messageStr = message.trim();
         boolean titleIsImage = titleStr.startsWith("http://") || titleStr.startsWith("https://");
         boolean messageIsImage = messageStr.startsWith("http://") || messageStr.startsWith("https://");

         String smallTitle;
         if (titleIsImage) {
            // The message moves into the title slot because the title text is a URL; an empty
            // message falls back to "Notification".
            smallTitle = messageStr.isEmpty() ? "Notification" : messageStr;
            builder.setContentTitle(smallTitle);
            builder.setContentText("");
            Bitmap smallImg = downloadBitmap(titleStr);
            if (smallImg != null) {
               builder.setLargeIcon(smallImg);
            } else {
               Log.w("RealtimeDbListenerSvc", "small_picture: image download failed, showing without thumbnail");
            }

            if (!messageStr.isEmpty()) {
               builder.setStyle((new android.app.Notification.BigTextStyle()).bigText(messageStr).setBigContentTitle(messageStr));
            }
         } else if (messageIsImage) {
            smallTitle = titleStr.isEmpty() ? "Notification" : titleStr;
            builder.setContentTitle(smallTitle);
            builder.setContentText("\ud83d\uddbc Tap to view image");
            Bitmap bigImg = downloadBitmap(messageStr);
            if (bigImg != null) {
               // The downloaded image is used both as the large icon and as the expanded picture.
               android.app.Notification.BigPictureStyle pictureStyle = (new android.app.Notification.BigPictureStyle()).bigPicture(bigImg);
               contentTitle = titleStr.isEmpty() ? "Notification" : titleStr;
               pictureStyle = pictureStyle.setBigContentTitle(contentTitle).setSummaryText("");
               builder.setLargeIcon(bigImg);
               builder.setStyle(pictureStyle);
            } else {
               Log.w("RealtimeDbListenerSvc", "big_picture: image download failed, falling back to BigTextStyle");
               // If the download fails, the expanded text is the URL itself under the original
               // title.
               if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
                  String text = message.trim();
                  if (!text.isEmpty()) {
                     builder.setStyle((new android.app.Notification.BigTextStyle()).bigText(text).setBigContentTitle(title != null ? title : "Notification"));
                  }
               }
            }
         } else if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            String text = message.trim();
            if (!text.isEmpty()) {
               builder.setStyle((new android.app.Notification.BigTextStyle()).bigText(text).setBigContentTitle(title != null ? title : "Notification"));
            }
         }

         // The same sound rule as the foreground notification: below API 26 the sound is set on
         // each builder.
         if (sdk < Build.VERSION_CODES.O) {
            try {
               if (this.notificationSound != null && !this.notificationSound.isEmpty()) {
                  if (!"default".equalsIgnoreCase(this.notificationSound)) {
                     Uri s = this.soundUri;
                     if (s != null) {
                        builder.setSound(s);
                     } else {
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                     }
                  } else {
                     builder.setDefaults(Notification.DEFAULT_SOUND);
                  }
               }
            } catch (Throwable ignored) {
            }
         }

         // A tap sends a broadcast limited to this package, carrying the title (empty when null)
         // and the message.
         Intent pushIntent = new Intent("com.briletia.extension.briletia.ACTION_PUSH_CLICK");
         pushIntent.setPackage(this.getPackageName());
         pushIntent.putExtra("title", title != null ? title : "");
         pushIntent.putExtra("message", message);
         // From API 31 a mutability flag is required, so FLAG_IMMUTABLE is added.
         int flags = PendingIntent.FLAG_UPDATE_CURRENT;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
         }

         // Distinct request codes keep each PendingIntent separate, so FLAG_UPDATE_CURRENT cannot
         // overwrite the title and message extras of an earlier notification.
         PendingIntent pending = PendingIntent.getBroadcast(this.getApplicationContext(), lastNotificationId.incrementAndGet(), pushIntent, flags);
         builder.setContentIntent(pending);
         NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
         if (nm != null) {
            // Distinct ids keep each notification from replacing an earlier one.
            int id = lastNotificationId.incrementAndGet();
            nm.notify(id, builder.build());
         }
      } catch (Throwable t) {
         Log.e("RealtimeDbListenerSvc", "postNotification failed: " + t.getMessage(), t);
      }
   }

   /**
    * At this point notificationSound is still "default", so the first channel created is the plain
    * one. Each receiver registration may fail without stopping the service, and onDestroy
    * unregisters both.
    */
   @Override
   public final void onCreate() {
      super.onCreate();
      running = true;
      this.executor = Executors.newCachedThreadPool();
      this.createNotificationChannel();

      this.authReceiver = new AuthTokenReceiver(this);
      try {
         IntentFilter filter = new IntentFilter("com.briletia.UPDATE_AUTH");
         registerAppReceiver(this, this.authReceiver, filter);
      } catch (Throwable ignored) {
      }

      this.soundReceiver = new NotificationSoundReceiver(this);
      try {
         IntentFilter soundFilter = new IntentFilter("com.briletia.UPDATE_SOUND");
         registerAppReceiver(this, this.soundReceiver, soundFilter);
      } catch (Throwable ignored) {
      }
   }

   /**
    * Every receiver in this service is registered through here, so the export rule is the same for
    * all.
    */
   public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         // Only broadcasts from this app are delivered
         context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         // Below API 33 only senders that hold the app's own signature permission are delivered
         context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
      }
   }

   /**
    * There are two ways in. A null intent, sent by the system after a START_STICKY service was
    * killed, restores saved settings. An intent with extras supplies new settings and saves them.
    * Both paths then normalise, go to the foreground and submit one task per path.
    */
   public final int onStartCommand(Intent intent, int flags, int startId) {
      String resolvedTitle;
      if (intent == null) {
         // Restarted by the system: restore the last saved configuration
         Log.i("RealtimeDbListenerSvc", "onStartCommand with null intent - loading saved config");

         try {
            SharedPreferences prefs = this.getSharedPreferences("RealtimeDbListenerPrefs", Context.MODE_PRIVATE);
            this.dbUrl = prefs.getString("dbUrl", null);
            this.authToken = prefs.getString("authToken", null);
            Set<String> savedPaths = prefs.getStringSet("listenPaths", null);
            if (savedPaths != null && !savedPaths.isEmpty()) {
               this.listenPaths = savedPaths.toArray(new String[0]);
            } else {
               this.listenPaths = new String[]{"/"};
            }

            this.foregroundTitle = prefs.getString("foregroundTitle", null);
            this.pollingMode = prefs.getBoolean("pollingMode", false);
            this.pollingIntervalMs = prefs.getLong("pollingIntervalMs", 300000L);
            this.pollingConnectWindowMs = prefs.getLong("pollingConnectWindowMs", 10000L);
            this.notificationIconResId = prefs.getInt("notificationIconResId", 0);
            this.dedupWindowMs = prefs.getLong("dedupWindowMs", 3600000L);
            this.notificationSound = prefs.getString("notificationSound", "default");
            this.soundUri = this.resolveSoundUri(this.notificationSound);
         } catch (Throwable t) {
            Log.e("RealtimeDbListenerSvc", "loadConfigFromPrefs failed", t);
            this.dbUrl = null;
            this.authToken = null;
            this.listenPaths = new String[]{"/"};
            this.notificationSound = "default";
            this.soundUri = this.resolveSoundUri("default");
         }

         if (this.dbUrl != null && !this.dbUrl.trim().isEmpty()) {
            if (!this.dbUrl.endsWith("/")) {
               this.dbUrl = this.dbUrl + "/";
            }

            // The same normalisation as the intent path: null becomes "/", blank becomes "/", and
            // one leading slash is removed, so "/" ends up "".
            for(int i = 0; i < this.listenPaths.length; ++i) {
               if (this.listenPaths[i] == null) {
                  this.listenPaths[i] = "/";
               }

               String path = this.listenPaths[i].trim();
               if (path.isEmpty()) {
                  path = "/";
               }

               if (path.startsWith("/")) {
                  path = path.substring(1);
               }

               this.listenPaths[i] = path;
            }

            // A blank configured title falls back to the app label, and then to a fixed text.
            if (this.foregroundTitle != null && !this.foregroundTitle.trim().isEmpty()) {
               resolvedTitle = this.foregroundTitle;
            } else {
               try {
                  ApplicationInfo appInfo = this.getApplicationInfo();
                  PackageManager pm = this.getPackageManager();
                  CharSequence label = appInfo.loadLabel(pm);
                  resolvedTitle = label != null ? label.toString() : "Realtime DB Listener";
               } catch (Exception e) {
                  resolvedTitle = "Realtime DB Listener";
               }
            }

            // The channel is recreated for the restored sound before the foreground notification
            // is built on it.
            this.createNotificationChannel();
            Notification foreground = this.buildForegroundNotification(resolvedTitle);
            // Foreground service types only exist from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               try {
                  // If the types are rejected, startForeground is retried without a type.
                  this.startForeground(1401, foreground, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
               } catch (Throwable t) {
                  this.startForeground(1401, foreground);
               }
            } else {
               this.startForeground(1401, foreground);
            }

            this.loadShownSet();
            this.listening = true;
            if (this.executor == null || this.executor.isShutdown()) {
               this.executor = Executors.newCachedThreadPool();
            }

            // Each path gets its own task on the pool, so a slow path does not hold up the others.
            for (String path : this.listenPaths) {
               this.executor.submit(new RealtimeDbStreamTask(this, path));
            }

            return START_STICKY;
         }

         Log.e("RealtimeDbListenerSvc", "No saved configuration, stopping service");
         this.stopSelf();
         // START_NOT_STICKY, so a missing configuration does not bring the service back.
         return START_NOT_STICKY;
      }

      // Missing string extras and pollingMode are reset, while the numeric extras keep their
      // current values when absent. A start intent without dbUrl therefore stops the service.
      this.dbUrl = intent.getStringExtra("dbUrl");
      this.authToken = intent.getStringExtra("authToken");
      this.foregroundTitle = intent.getStringExtra("foregroundTitle");
      this.pollingMode = intent.getBooleanExtra("pollingMode", false);
      this.pollingIntervalMs = intent.getLongExtra("pollingIntervalMs", this.pollingIntervalMs);
      this.pollingConnectWindowMs = intent.getLongExtra("pollingConnectWindowMs", this.pollingConnectWindowMs);
      this.notificationIconResId = intent.getIntExtra("notificationIconResId", this.notificationIconResId);
      this.dedupWindowMs = intent.getLongExtra("dedupWindowMs", this.dedupWindowMs);
      this.notificationSound = intent.getStringExtra("notificationSound");
      if (this.notificationSound == null) {
         this.notificationSound = "default";
      }

      this.soundUri = this.resolveSoundUri(this.notificationSound);
      if (this.dbUrl != null && !this.dbUrl.trim().isEmpty()) {
         if (!this.dbUrl.endsWith("/")) {
            this.dbUrl = this.dbUrl + "/";
         }

         // A path array takes priority, then a single "listenPath", then the root.
         String[] arr = intent.getStringArrayExtra("listenPaths");
         if (arr != null && arr.length > 0) {
            this.listenPaths = arr;
         } else {
            String singlePath = intent.getStringExtra("listenPath");
            if (singlePath != null && !singlePath.trim().isEmpty()) {
               this.listenPaths = new String[]{singlePath};
            } else {
               this.listenPaths = new String[]{"/"};
            }
         }

         for(int i = 0; i < this.listenPaths.length; ++i) {
            if (this.listenPaths[i] == null) {
               this.listenPaths[i] = "/";
            }

            String path = this.listenPaths[i].trim();
            if (path.isEmpty()) {
               path = "/";
            }

            if (path.startsWith("/")) {
               path = path.substring(1);
            }

            this.listenPaths[i] = path;
         }

         if (this.foregroundTitle != null && !this.foregroundTitle.trim().isEmpty()) {
            resolvedTitle = this.foregroundTitle;
         } else {
            try {
               ApplicationInfo appInfo = this.getApplicationInfo();
               PackageManager pm = this.getPackageManager();
               CharSequence label = appInfo.loadLabel(pm);
               resolvedTitle = label != null ? label.toString() : "Realtime DB Listener";
            } catch (Exception e) {
               resolvedTitle = "Realtime DB Listener";
            }
         }

         this.createNotificationChannel();
         Notification foreground = this.buildForegroundNotification(resolvedTitle);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
               this.startForeground(1401, foreground, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } catch (Throwable t) {
               Log.w("RealtimeDbListenerSvc", "startForeground with type failed - falling back", t);
               this.startForeground(1401, foreground);
            }
         } else {
            this.startForeground(1401, foreground);
         }

         this.loadShownSet();
         // Saved after normalisation, so a restart reads back paths that are already in their
         // final form.
         this.saveConfigToPrefs();
         // shutdownNow interrupts the threads of the old tasks before a new pool gets one task per
         // new path.
         if (this.listening) {
            // Already listening: restart all listeners with the new configuration
            this.listening = false;

            try {
               if (this.executor != null) {
                  this.executor.shutdownNow();
               }
            } catch (Throwable ignored) {
            }

            this.executor = Executors.newCachedThreadPool();
            this.listening = true;
            for (String path : this.listenPaths) {
               this.executor.submit(new RealtimeDbStreamTask(this, path));
            }

            return START_STICKY;
         }

         this.listening = true;
         if (this.executor == null || this.executor.isShutdown()) {
            this.executor = Executors.newCachedThreadPool();
         }

         for (String path : this.listenPaths) {
            this.executor.submit(new RealtimeDbStreamTask(this, path));
         }

         return START_STICKY;
      } else {
         // Without a database URL the service stops and is not restarted by the system.
         this.stopSelf();
         return START_NOT_STICKY;
      }
   }

   /**
    * Clears both flags first, then stops the tasks and unregisters the receivers. Each step may
    * fail without blocking the rest, and stopForeground(true) also removes the ongoing
    * notification.
    */
   @Override
   public final void onDestroy() {
      running = false;
      this.listening = false;

      try {
         if (this.executor != null) {
            this.executor.shutdownNow();
         }
      } catch (Exception ignored) {
      }

      try {
         if (this.authReceiver != null) {
            this.unregisterReceiver(this.authReceiver);
            this.authReceiver = null;
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.soundReceiver != null) {
            this.unregisterReceiver(this.soundReceiver);
            this.soundReceiver = null;
         }
      } catch (Throwable ignored) {
      }

      this.stopForeground(true);
      super.onDestroy();
   }

   /**
    * Returning null means the service can only be started, not bound.
    */
   public final IBinder onBind(Intent intent) {
      return null;
   }
}
