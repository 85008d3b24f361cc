/*
 * Runs playlist jobs (load from a file, expand with tracks from string array resources, save to a
 * file) one intent at a time on the service's worker thread, and reports each outcome by
 * broadcast. Every step records a PlaylistStatus through setStatus, which keeps it in the status
 * field and persists it in shared preferences so the static helpers can read it without a service
 * instance. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE then read, so EXPAND needs a prior LOAD or setCurrentPlaylist. A CANCEL intent is acted
 * on in onStartCommand on the main thread, where it flags and cancels the store or expander the
 * worker is using.
 */
package com.sylalor.sahih16;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63233_PlaylistManager extends IntentService {


    // The current playlist - shared statically, so be careful
    private static Playlist currentPlaylist;

    /**
     * No lock guards this field: LOAD and EXPAND replace it on the worker thread on success, and
     * any thread may read it here.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Creates the service with a named worker thread.
     */
    public Audio63233_PlaylistManager() {
        // The name is given to the worker thread; IntentService hands that thread queued intents
        // one at a time, so a LOAD, EXPAND and SAVE sent together run in order.
        super("Audio63233_PlaylistManager");
    }



    /*  HELPER METHODS  */
    
    private volatile PlaylistStore playlistStore;
    /**
     * Holds the expander of the latest EXPAND so that onDestroy and a CANCEL, both on the main
     * thread, can cancel it while the worker thread is building; volatile for that cross-thread
     * access.
     */
    private volatile PlaylistExpander playlistExpander;
    
    /**
     * Only onStartCommand sets this, on the main thread; the worker thread checks it after a load
     * and before an expansion.
     */
    private volatile boolean cancelled;

    
    
    /**
     * The last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Load playlist, unless it is older than maxAgeMillis (a value of 0 or less means no limit)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist tempPlaylist = null;

        // A new store per load, kept in the field, so onDestroy and a CANCEL mark the store doing
        // this load as cancelled.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the load so the time spent reading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A load cancelled midway sets no status here; it stays LOADING, and
                // onHandleIntent then records CANCELLED_LOADING.
                if (!playlistStore.isCancelled()) {    // just don't get playlist if cancelled during load
                    
                    if (!playlistStore.hasFailed()) {        // a failure is reported below

                        // Age of the stored playlist in milliseconds, from the store's timestamp
                        // to the start of this load.
                        long age = now - playlistStore.timestamp;
                        
                        // With maxAgeMillis of one day (86400000) and a playlist saved two days
                        // ago, age is 172800000, above the limit, so the status is STALE and null
                        // is returned; a timestamp later than now gives a negative age, also
                        // STALE, unless maxAgeMillis is 0 or less.
                        if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
                            {
                            tempPlaylist = playlistStore.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            }
                        else 
                            {
                            setStatus(PlaylistStatus.STALE);
                            // important not to load stale playlist
                            }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for every outcome but FRESH, and also when the load was cancelled.
        return tempPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, with UNKNOWN when none has been written yet; a
     * context is enough, so activities can call it while the service is not running.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;
        
        // Preferences name and the STATUS key must match those setStatus writes, or readers always
        // see UNKNOWN.
        prefs = context.getSharedPreferences("com.sylalor.sahih16.Audio63233.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                         );
            }
        }
        
        return status;
    }
    
    /**
     * Lets other code install a playlist before sending EXPAND or SAVE, which act on whatever is
     * here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio63233_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        // if ok .. save playlist and tell listeners
        // else report the error
        if (playlist != null && filename != null && !"".equals(filename)) {
            
            // SAVING is persisted before writing so isSavingOrExpanding reports true during the
            // save, and onDestroy, which checks this status, leaves the store running.
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces any store left from a load, so onDestroy and CANCEL now see the saving
            // store.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // Status is set before the broadcast so a receiver calling readStatus sees
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // broadcastError copies the status field, so setStatus must run first for the
                    // extra to say ERROR_SAVING.
                    broadcastError(filename, null);

                }
            }
        } else {
            // Reached for a null playlist or a null or empty filename; nothing is written.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling worker thread, so the stored status is up to date
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus st) {

        this.status = st;

        SharedPreferences prefs = getSharedPreferences("com.sylalor.sahih16.Audio63233.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", st.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS comes from the field, not a parameter, so callers set the status before calling
        // this.
        broadcastIntent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    
    
    /* STATUS HELPERS -- read the persisted status */
    
    static boolean isExpanding(ContextWrapper context) {
        
        // Like the two helpers below, this answers from the persisted status, which reflects the
        // last setStatus of any service instance.
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }


    /*
        Lifecycle  Methods
     */

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // savePlaylist also stores its store in playlistStore, so the SAVING check keeps a running
        // save from being marked cancelled; a load's store is marked directly through its state
        // field.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isQueued() || playlistStore.isRunning())) {  // avoid interrupting a save
            playlistStore.state = PlaylistStoreState.CANCELLED;
        }
        
        // An expansion is cancelled whatever the status, so an EXPAND with a deferred save can be
        // stopped before it saves.
        if (playlistExpander != null && (playlistExpander.isQueued() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }        
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored without broadcasting anything.
        if (intent != null) {
            
            final String action = intent.getAction();

            if ("com.sylalor.sahih16.Audio63233.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
    
                // A null or empty filename takes the error branch below with ERROR_LOADING.
                String filename =
                        intent.getStringExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME");
    
                // Defaults to one day (24 × 60 × 60 × 1000 ms); a sender passing 0 or less accepts
                // a playlist of any age.
                long maxAge =
                        intent.getLongExtra("com.sylalor.sahih16.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    
                // if ok .. load playlist and tell listeners whether it was loaded
                // else report the error
                Playlist loadedPlaylist;
                
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as CANCEL arrived is discarded and currentPlaylist is left as
                    // it was; a cancelled expander still held from an earlier EXPAND also counts
                    // here.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || 
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
    
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist get the new one.
                            Audio63233_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                    
                } else {
                    // A missing filename is reported as ERROR_LOADING with no FILENAME extra when
                    // it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
                
                
            } else if ("com.sylalor.sahih16.Audio63233.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
    
                // Taken once so a setCurrentPlaylist during the expansion does not change which
                // playlist is expanded.
                final Playlist toExpand = Audio63233_PlaylistManager.currentPlaylist;
    
                String playlistId = null;
                Playlist expandedPlaylist = null;
    
                if (toExpand != null) {
                    
                    // Kept so every error broadcast below can carry the playlist's id; it stays
                    // null when there is no current playlist.
                    playlistId = toExpand.getId();
    
                    // Each of the four ids defaults to 0 when absent.
                    int filesResId =
                            intent.getIntExtra("com.sylalor.sahih16.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.sylalor.sahih16.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.sylalor.sahih16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.sylalor.sahih16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename =
                            intent.getStringExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so a null filename with
                    // SAVE_AFTER_EXPANDING true still sets deferredSave, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean deferredSave =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra("com.sylalor.sahih16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Returning here reports the cancellation once and skips the build and any
                    // deferred save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.getId());
                        // reported once: the checks below would report it again, or as an error
                        return;
                    }

                    else if (toExpand != null) {
                        
                        Resources res = getResources();
                        
                        if (res != null) {
                            // Stored in the field before building so a CANCEL or onDestroy on the
                            // main thread can cancel it mid-build.
                            playlistExpander =
                                    new PlaylistExpander(toExpand.getId(), toExpand.getName());
                            if (playlistExpander != null) {
                                // Each id must name a string array resource;
                                // Resources.getStringArray throws Resources.NotFoundException
                                // otherwise, including for the default 0.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies description, artwork, category and language from the
                                // current playlist and adds tracks from the four arrays; a null
                                // result leads to ERROR_EXPANDING below.
                                expandedPlaylist = playlistExpander.withDescription(toExpand.getDescription())
                                        .withArtwork(toExpand.getArtwork())
                                        .withCategory(toExpand.getCategory())
                                        .withLanguage(toExpand.getLanguage())
                                        .withTracks(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes
                                        )
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over a built result, which is then dropped and
                    // currentPlaylist left unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.sylalor.sahih16.Audio63233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as for LOAD, so the save below and
                            // any receiver see the expanded playlist.
                            Audio63233_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.sylalor.sahih16.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs in the same intent after the EXPANDED broadcast, so the
                        // status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (deferredSave)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist: playlistId is still null, so the error broadcast has no
                    // PLAYLIST_ID extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

    
            } else if ("com.sylalor.sahih16.Audio63233.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds now; a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                String filename =
                        intent.getStringExtra("com.sylalor.sahih16.PlaylistManager.extra.FILENAME");
    
                savePlaylist(Audio63233_PlaylistManager.currentPlaylist, filename);

    
            } else if ("com.sylalor.sahih16.Audio63233.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing - cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if ("com.sylalor.sahih16.Audio63233.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                // cancel any active playlist load or expansion

                cancelled = true;

                // Both objects are cancelled directly because the worker thread is inside their
                // load or build, not checking the cancelled flag.
                if (playlistStore != null) playlistStore.state = PlaylistStoreState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();

                stopSelf();
            }

        }

        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
