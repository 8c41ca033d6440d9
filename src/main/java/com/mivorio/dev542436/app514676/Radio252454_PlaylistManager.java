/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. The static currentPlaylist is shared state:
 * a successful load or expand replaces it, and expand and save read it, so they only have input
 * after a load or a setCurrentPlaylist call. Every status change goes through setStatus, which
 * stores it both in a field and in SharedPreferences, so the static getStatus and is... helpers
 * can read progress from any Context. Cancel requests are acted on in onStartCommand on the main
 * thread, so they can reach a load or expand already running.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252454_PlaylistManager extends IntentService
{

   /**
    * Static, so it outlives each service instance and is read by the static accessors. It is
    * written from the worker thread in onHandleIntent and by callers of setCurrentPlaylist.
    */
   private static Playlist	currentPlaylist=null;
   
   /**
    * Broadcast builders read this field for the status extra, so every path calls setStatus before
    * it sends an error or not-loaded broadcast.
    */
   private volatile PlaylistStatus		status=PlaylistStatus.UNKNOWN;
   /**
    * Set by a cancel intent and not cleared anywhere in this class, so a later load or expand
    * handled by the same instance is also reported as cancelled.
    */
   private volatile boolean 			cancelled;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can cancel
    * the work the worker thread is doing; volatile makes the latest object visible across those
    * threads.
    */
   private volatile Playlist.PlaylistExpander	playlistExpander;
   private volatile Playlist.PlaylistLoader		playlistLoader;
   
   public Radio252454_PlaylistManager()
   {
      super("Radio252454_PlaylistManager");
   }

   /**
    * Max age 0 turns off the staleness check in loadPlaylist; an intent without this extra gets a
    * one-day limit instead (see onHandleIntent).
    */
   static Intent createLoadIntent(Context context, String playlistFilename)
   {
      Intent intent = new Intent(ACTION_LOAD,null, context, Radio252454_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME,playlistFilename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS,(long)0);
      
      return intent;
   }
   
   /**
    * Returns the loaded playlist, or null on cancellation, loader failure, staleness, missing file
    * or I/O error. Example: with maxAgeMillis 86,400,000 and a stored timestamp 90,000,000 ms in
    * the past, the age exceeds the limit and the status becomes STALE. A timestamp in the future
    * gives a negative age, which also counts as stale.
    */
   private Playlist loadPlaylist(String playlistFilename,long maxAgeMillis)
   {
      playlistLoader = new Playlist.PlaylistLoader();
      if(playlistLoader==null)
         return null;
      
      try
      {
         // The time is taken before loading, so the time spent loading does not count toward the
         // age.
         long timeMillis=System.currentTimeMillis();
         
         playlistLoader.load(this,playlistFilename);
         
         // Stop if loading was cancelled or failed
         if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
            return null;
         
         long ageMillis=timeMillis-playlistLoader.timestamp;
         
         if(maxAgeMillis>0 && (ageMillis<0 || ageMillis>maxAgeMillis))
         {
            setStatus(PlaylistStatus.STALE);
            return null;
         }
         
         Playlist loadedPlaylist=playlistLoader.getPlaylist(this);
         
         setStatus(PlaylistStatus.FRESH);
         
         // AudioService is told about the playlist before onHandleIntent sends the loaded
         // broadcast.
         AudioService.onPlaylistLoaded(loadedPlaylist);
         
         return loadedPlaylist;
      }
      catch(FileNotFoundException e)
      {
         // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
         // NOT_FOUND instead of ERROR_LOADING.
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      
      return null;
   }

   /**
    * Reads the value persistStatus writes, from the same preferences file and key, and returns
    * UNKNOWN when none is stored. Enum.valueOf throws IllegalArgumentException if the stored name
    * matches no constant.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus statusThis=PlaylistStatus.UNKNOWN;
      SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager",
                                                          Context.MODE_PRIVATE);
      if(sp!=null && sp.contains("STATUS"))
      {
         String statusName=sp.getString("STATUS",statusThis.name());
         statusThis=PlaylistStatus.valueOf(statusName);
      }
      
      return statusThis;
   }

   public static String getPrefix()
   {
      return "com.mivorio.dev542436.app514676.Radio252454.PlaylistManager.";
   }

   /**
    * Supplies the playlist that later expand and save intents work on.
    */
   static void setCurrentPlaylist(Playlist playlistIn)
   {
      currentPlaylist=playlistIn;
   }
   
   /**
    * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast, and
    * nothing is written. Otherwise the status goes SAVING, then SAVED with a saved broadcast, or
    * ERROR_SAVING with an error broadcast if save throws.
    */
   private void savePlaylist(Playlist playlistThis,String playlistFilename)
   {
      if(playlistThis==null || playlistFilename==null || "".equals(playlistFilename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendErrorBroadcast(playlistFilename,null);
         return;         
      }
      
      setStatus(PlaylistStatus.SAVING);
         
      playlistLoader = new Playlist.PlaylistLoader(playlistThis);
      if(playlistLoader==null)
         return;
      try
      {
         playlistLoader.save(this,playlistFilename);
         setStatus(PlaylistStatus.SAVED);
         sendSavedBroadcast(playlistFilename);
      }
      catch(IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendErrorBroadcast(playlistFilename,null);
      }
   }
   
   /**
    * The field and the stored copy are updated together. Static readers see only the stored copy.
    */
   private void setStatus(PlaylistStatus statusIn)
   {
      status=statusIn;
      persistStatus("STATUS",status);
   }
   
   private void sendSavedBroadcast(String playlistFilename)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME,playlistFilename);
      this.localBroadcastManager.sendBroadcast(intent);
   }
   
   /**
    * commit() writes synchronously, so a getStatus call made after this returns sees the new
    * value.
    */
   private void persistStatus(String key,PlaylistStatus value)
   {
      SharedPreferences sp = getSharedPreferences("com.mivorio.dev542436.app514676.Radio252454.PlaylistManager",
                                                  Context.MODE_PRIVATE);
      
      if(sp!=null)
      {
         SharedPreferences.Editor editor=sp.edit();
         if(editor!=null)
         {
            editor.putString(key,value.name());
            editor.commit();
         }
      }
   }
   
   /**
    * The status extra comes from the status field. Filename and playlist id are added only when
    * they are non-null.
    */
   private void sendErrorBroadcast(String playlistFilename,String playlistID)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS,status.name());
      if(playlistFilename!=null)
         intent.putExtra(EXTRA_FILENAME,playlistFilename);
      if(playlistID!=null)
         intent.putExtra(EXTRA_PLAYLIST_ID,playlistID);
      
      this.localBroadcastManager.sendBroadcast(intent);
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   /**
    * These helpers read the stored status, not an instance field, so they need only a Context and
    * not a running service instance.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status=getStatus(context);
      return (status==PlaylistStatus.EXPANDING);
   }
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status=getStatus(context);
      return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
   }
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status=getStatus(context);
      return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // Every broadcast goes through this manager, so it must be set here, before any intent is
      // handled.
      localBroadcastManager=LocalBroadcastManager.getInstance(Radio252454_PlaylistManager.this);
   }
   @Override
   public void onDestroy()
   {
      // A running load is stopped by setting its state directly, but not while status is SAVING,
      // so a save that is underway is not cut short. A pending or running expander is cancelled in
      // all cases.
      if(status!=PlaylistStatus.SAVING &&
         playlistLoader!=null &&
         (playlistLoader.isPending() || playlistLoader.isRunning()))
      {
         playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(playlistExpander!=null &&
         (playlistExpander.isPending()
          || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Runs on the IntentService worker thread, one intent at a time, and ignores a null intent.
      if(intent!=null)
      {
         final String action=intent.getAction();
         if(ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            
            final String playlistFilename=intent.getStringExtra(EXTRA_FILENAME);
            // The default of one day applies only when the extra is missing; createLoadIntent
            // always sets it to 0.
            final long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
            
            if(playlistFilename==null || "".equals(playlistFilename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendErrorBroadcast(playlistFilename,null);
               return;
            }
            
            final Playlist playlistThis=loadPlaylist(playlistFilename,maxAgeMillis);
            // Cancellation is checked before the null result. A cancelled load therefore sends an
            // error broadcast with CANCELLED_LOADING instead of the not-loaded broadcast.
            if(cancelled || (playlistLoader!=null &&  playlistLoader.isCancelled())
               || (playlistExpander!=null && playlistExpander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               sendErrorBroadcast(playlistFilename,null);
               return;
            }
            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING, or still LOADING when the loader reported failure without throwing.
            if(playlistThis==null)
            {
               final Intent intentBroadcastNotLoaded=new Intent();
               intentBroadcastNotLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
               intentBroadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
               intentBroadcastNotLoaded.putExtra(EXTRA_STATUS,status.name());
               intentBroadcastNotLoaded.putExtra(EXTRA_FILENAME,playlistFilename);
               localBroadcastManager.sendBroadcast(intentBroadcastNotLoaded);
               return;
            }
            
            
            if(playlistThis!=null)
            {
               final Intent intentBroadcastLoaded=new Intent();
               intentBroadcastLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
               intentBroadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
               
               // Persist the playlist for later retrieval.
               currentPlaylist=playlistThis;
               
               intentBroadcastLoaded.putExtra(EXTRA_FILENAME,playlistFilename);
               // The id lets receivers match this broadcast to a playlist, and getCurrentPlaylist
               // returns the same object.
               intentBroadcastLoaded.putExtra(EXTRA_PLAYLIST_ID,playlistThis.id);
               localBroadcastManager.sendBroadcast(intentBroadcastLoaded);
            }
            
            return;
         }
         else if(ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            
            // The static playlist is copied once, so the rest of this branch works on one playlist
            // even if another thread replaces it.
            final Playlist playlistOriginal=currentPlaylist;
            if(null==playlistOriginal)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null,null);
               return;
            }
            
            Playlist playlistExpanded=null;
               
            // Each of the four resource extras defaults to 0 and is passed straight to
            // getStringArray below, so the sender must supply valid array resource IDs.
            int filesResourceID=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            int titlesResourceID=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            int descriptionsResourceID=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            int trackTypesResourceID=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            String requestedFilename=intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding=false;
            // A null filename passes this test. If saving was requested, savePlaylist then sets
            // ERROR_SAVING and sends an error broadcast.
            if(!"".equals(requestedFilename) &&
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false))
            {
               saveAfterExpanding=true;
            }

            // A cancel that arrived before expansion starts skips the work and is reported as
            // CANCELLED_EXPANDING.
            if(!cancelled)
            {
               if(null==playlistOriginal)
               {
                  // no playlist to expand
               }
               else if(null==getResources())
               {
                  // no resources to expand from
               }
               else
               {
                  playlistExpander=new Playlist.PlaylistExpander(playlistOriginal.id,playlistOriginal.title);
                  if(playlistExpander!=null)
                  {
                     String[] files=getResources().getStringArray(filesResourceID);
                     String[] titles=getResources().getStringArray(titlesResourceID);
                     String[] descriptions=getResources().getStringArray(descriptionsResourceID);
                     String[] trackTypes=getResources().getStringArray(trackTypesResourceID);
                     
                     // The expanded playlist keeps the original's id, title, description, image
                     // URL, author and link. Only the tracks come from the four resource arrays.
                     playlistExpander.description = playlistOriginal.description;
                     playlistExpander.imageUrl = playlistOriginal.imageUrl;
                     playlistExpander.author = playlistOriginal.author;
                     playlistExpander.link = playlistOriginal.link;
                     
                     playlistExpanded=playlistExpander.expand(files,titles,descriptions,trackTypes).build();
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null,playlistOriginal.id);
               return;
            }
            
            // Catches a cancel that arrived while expand() was running.
            if(null!=playlistExpander &&
               playlistExpander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null,playlistOriginal.id);
               return;
            }
            
            if(playlistExpanded!=null)
            {
               // The status moves to EXPANDED before AudioService is notified and before the
               // broadcast is sent.
               setStatus(PlaylistStatus.EXPANDED);
               
               // AudioService gets the expanded playlist. currentPlaylist is replaced only
               // below.
               AudioService.onPlaylistExpanded(playlistExpanded);

               Intent intentBroadcastExpanded=new Intent();
               if(playlistExpanded!=null)
               {
                  intentBroadcastExpanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                  intentBroadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                  
                  currentPlaylist=playlistExpanded;
                  
                  intentBroadcastExpanded.putExtra(EXTRA_PLAYLIST_ID,playlistExpanded.id);
                  localBroadcastManager.sendBroadcast(intentBroadcastExpanded);
               }
               
               // The save runs after the expanded broadcast, so the status goes on to SAVING and
               // then SAVED or ERROR_SAVING.
               if(saveAfterExpanding)
               {
                  savePlaylist(playlistExpanded,requestedFilename);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null,playlistOriginal.id);
            }
            
            return;
         }
         else if(ACTION_SAVE.equals(action))
         {
            // Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            final Playlist playlistThis=currentPlaylist;
            
            final String requestedFilename=intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlistThis,requestedFilename);
            
            return;
         }
         else if(ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
            return;
         }
      }
   }
   
   /**
    * Runs on the main thread even while the worker is busy, so a cancel takes effect during a load
    * or expand. super still queues the cancel intent, and onHandleIntent ignores it. stopSelf()
    * without a start id stops the service whatever is still queued, which leads to onDestroy.
    */
   @Override
   public int onStartCommand(Intent intent,int flags,int startId)
   {
      if(intent!=null)
      {
         final String action=intent.getAction();
         if(ACTION_CANCEL.equals(action))
         {
            cancelled=true;
            if(null!=playlistLoader)
               playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(null!=playlistExpander)
               playlistExpander.cancel();
            this.stopSelf();
            return super.onStartCommand(intent,flags,startId);
         }
      }
      
      return super.onStartCommand(intent,flags,startId);
   }

   private static final String	ACTION_PREFIX="com.mivorio.dev542436.app514676."+"Radio252454.PlaylistManager."+"action.";
   private static final String	BROADCAST_PREFIX="com.mivorio.dev542436.app514676."+"Radio252454.PlaylistManager."+"broadcast.";
   /**
    * Unlike the action and broadcast prefixes, this one has no Radio252454 segment, so senders and
    * receivers must use these constants rather than build the keys themselves.
    */
   private static final String	EXTRA_PREFIX="com.mivorio.dev542436.app514676."+"PlaylistManager.extra.";
   
   private static final String	ACTION_LOAD=ACTION_PREFIX+"LOAD";
   private static final String	ACTION_EXPAND=ACTION_PREFIX+"EXPAND";
   private static final String	ACTION_SAVE=ACTION_PREFIX+"SAVE";
   private static final String	ACTION_CANCEL=ACTION_PREFIX+"CANCEL";
   
   private static final String	EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
   private static final String	EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
   private static final String   EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
   private static final String   EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
   private static final String   EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
   private static final String   EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
   private static final String	EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
   private static final String   EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
   private static final String	EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
   
   /**
    * Receivers register for these actions with CATEGORY_DEFAULT. Loaded and expanded broadcasts
    * carry the playlist id, while error and not-loaded broadcasts carry the status name.
    */
   public static final String ACTION_BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX+"PLAYLIST_LOADED";
   public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
   public static final String ACTION_BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX+"PLAYLIST_SAVED";
   public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
   public static final String ACTION_BROADCAST_ERROR=BROADCAST_PREFIX+"ERROR";
}
