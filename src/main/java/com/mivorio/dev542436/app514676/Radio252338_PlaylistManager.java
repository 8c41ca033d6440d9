/*
 * Loads, expands and saves one shared Playlist in the background and reports each outcome as a
 * local broadcast. LOAD reads a file into the static playlist. EXPAND builds a larger playlist
 * from four string-array resources and can chain a save. SAVE writes the static playlist to a
 * file. Every step goes through setStatus, which stores the status in private preferences before
 * any broadcast goes out, so a receiver that calls getStatus sees the outcome it was told about.
 * The running loader and expander sit in fields, so a CANCEL handled on the main thread, and
 * onDestroy, can stop them.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL also acts at
 * once in onStartCommand. Each status change is stored in shared preferences, so other components
 * can read it through the static helpers below.
 */
public class Radio252338_PlaylistManager extends IntentService {
   /**
    * This is static, so it outlives the service instance. A successful LOAD or EXPAND replaces it,
    * and so does setPlaylist.
    */
   private static Playlist sharedPlaylist = null;
   /**
    * Set in onCreate. Every broadcast goes through it, so none may be sent before onCreate.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * These fields are volatile because onStartCommand writes them on the main thread while
    * onHandleIntent reads them on the worker thread.
    */
   private volatile boolean cancelled = false;
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Radio252338_PlaylistManager() {
      // Names the worker thread that runs onHandleIntent.
      super("Radio252338_PlaylistManager");
   }

   /**
    * Builds a LOAD intent aimed at this class; the caller still has to pass it to startService.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.action.LOAD", null, context, Radio252338_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
      // A max age of 0 turns off the age check in loadPlaylist. An intent without this extra gets
      // 86400000 ms, which is 24 hours.
      intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the load is cancelled, failed, stale or throws an IOException. A cancelled
    * or failed open returns without a status change, so the status stays LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      // Each load gets a fresh loader. It is kept in the field so onStartCommand and onDestroy can
      // cancel this load while it runs.
      this.loader = new Playlist.PlaylistLoader();
      Playlist result = null;
      if(this.loader != null) {
         // Set only by the two catch blocks; every other path through the try block returns.
         PlaylistStatus failure;
         try {
            // The time is taken before open, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // For example, with a max age of 86400000 and a timestamp 90000000 ms old, the
               // status is STALE and the result is null.
               long age = now - this.loader.timestamp;
               // a positive max age rejects playlists older than it or dated in the future
               if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                  // FRESH is stored and AudioService is told before onHandleIntent publishes the
                  // playlist as sharedPlaylist and broadcasts it.
                  result = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(result);
                  return result;
               }

               this.setStatus(PlaylistStatus.STALE);
               return result;
            }

            return result;
         } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must stay before the
            // general one or the compiler rejects the pair.
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failure);
      }

      return result;
   }

   /**
    * Returns UNKNOWN when there are no preferences or no stored status. A stored name that matches
    * no constant makes valueOf throw.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      // Reads the stored status rather than the service field, so it works from any component even
      // when no service instance exists.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         if(preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }

         return result;
      } else {
         return result;
      }
   }

   /**
    * The common start of the action and broadcast names of this service; the extra keys use a
    * different start.
    */
   public static String getPrefix() {
      return "com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.";
   }

   /**
    * Lets other components supply the playlist that later EXPAND and SAVE intents work on. It is
    * held only in the static field, so it lasts only while the process lives.
    */
   static void setPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name skips the write and reports ERROR_SAVING. An
    * IOException ends the same way.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The field is replaced so onDestroy sees a loader, but the SAVING status set above keeps
         // onDestroy from cancelling it.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached on bad input and on an IOException. The error broadcast leaves out the file name
      // when it is null.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * The field and the stored value are kept in step. commit writes synchronously, so other
    * components see the new status once this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String fileName) {
      // Only the file name travels with this broadcast; receivers fetch the saved playlist itself
      // through getPlaylist.
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      // Uses the same preferences name and mode as getStatus, so the two must agree on the name.
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra carries the current status, so callers set the status before calling this.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      // Sent through the local manager, so only receivers registered in this process get it.
      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getPlaylist() {
      return sharedPlaylist;
   }

   /**
    * These helpers read the stored status, so they reflect the last step any instance stored, even
    * after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // stop work that is still in progress, but let a running save finish
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      // The expander is cancelled whenever it is pending or running, even during a save.
      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A null intent carries no action and is ignored.
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86400000 ms. createLoadIntent always passes 0, so its
            // loads accept a playlist of any age.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty file name skips the load and reports ERROR_LOADING.
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Any cancel flag takes priority over the result. The load is then reported as
               // CANCELLED_LOADING even if a playlist was read.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The shared playlist is set before the broadcast, so receivers calling
                     // getPlaylist get the new one.
                     sharedPlaylist = loaded;
                     loadedIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
                     // Receivers get the playlist's ID here and the playlist itself through
                     // getPlaylist.
                     loadedIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The status tells receivers why nothing was loaded, for example STALE or
                     // NOT_FOUND.
                     notLoadedIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }

               } else {
                  // The status is overwritten even when loadPlaylist already stored FRESH, so the
                  // stored value matches the cancel broadcast.
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else {
            if("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // The static field is copied once, so a setPlaylist call during the expansion
               // cannot change which playlist is expanded or whose ID is reported.
               Playlist source = sharedPlaylist;
               if(source != null) {
                  // Kept so the error broadcasts below report the source ID, not an ID of the
                  // result.
                  String sourceId = source.id;
                  // Resource IDs default to 0 when the extra is missing.
                  int filesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  // The same file name is used for the optional save after expanding.
                  String fileName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME");
                  boolean saveAfterExpanding = false;
                  // The save flag is read only when the file name is not the empty string.
                  if(!"".equals(fileName)) {
                     saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  }

                  Playlist expanded;
                  // A cancel that arrived before this intent ran stops the expansion before any
                  // resources are read.
                  if(this.cancelled) {
                     expanded = null;
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     // The cancel report carries the source ID, so receivers know which playlist
                     // was not expanded.
                     this.broadcastError(null, source.id);
                  } else if(source != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        // Stored in the field before the work starts, so a CANCEL that arrives
                        // during expand can reach it.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           // The volatile field is read once, so the setup and expand all act on
                           // one expander.
                           Playlist.PlaylistExpander currentExpander = this.expander;
                           currentExpander.description = source.description;
                           currentExpander.link = source.link;
                           currentExpander.imageUrl = source.imageUrl;
                           currentExpander.category = source.category;
                           expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }

                  // Expander cancellation is checked before the result, so a cancelled expansion
                  // never reports success.
                  if(this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, sourceId);
                  } else if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // AudioService is told of the expanded playlist before it replaces
                     // sharedPlaylist and is broadcast.
                     AudioService.onPlaylistExpanded(expanded);
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     sharedPlaylist = expanded;
                     expandedIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                     // Saving starts only after the EXPANDED broadcast, so the status then moves
                     // on to SAVING and then SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        // The save uses the expanded playlist, which is also sharedPlaylist at
                        // this point.
                        this.savePlaylist(expanded, fileName);
                     }
                  } else if(!this.cancelled) {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, sourceId);
                  }
               } else {
                  // With no shared playlist to expand, the error broadcast carries no playlist ID.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else {
               if("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.action.SAVE".equals(action)) {
                  // SAVING is stored here and again inside savePlaylist; a null sharedPlaylist
                  // ends in ERROR_SAVING there.
                  this.setStatus(PlaylistStatus.SAVING);
                  this.savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME"));
                  return;
               }

               if("com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.action.CANCEL".equals(action)) {
                  // The cancel was already carried out in onStartCommand when this intent arrived,
                  // so nothing is left to do here.
                  ;
               }
            }

         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // cancel requests act at once instead of waiting in the work queue
      if(intent != null && "com.mivorio.dev542436.app514676.Radio252338.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         // The flag stays set for this instance, so any LOAD or EXPAND it still handles reports a
         // cancellation.
         this.cancelled = true;
         if(this.loader != null) {
            // Unlike onDestroy, this marks the loader cancelled even while a save is running.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Stopping the service triggers onDestroy.
         this.stopSelf();
      }

      // The CANCEL intent is still passed on, so it is also queued for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
