package net.mivorio.dev341420.app413745;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the track it is started with: the intent's data is the track's uri, played from the file
 * cached for it in the cache file EXTRA_CACHE_FILE names when there is one, else from the uri.
 * While it plays, a notification shows "track title — playlist title".
 */
public class AudioService extends Service {

    static final String EXTRA_TITLE = "net.mivorio.dev341420.app413745.AudioService.extra.TITLE";
    static final String EXTRA_CACHE_FILE = "net.mivorio.dev341420.app413745.AudioService.extra.CACHE_FILE";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist the tracks are played from; the playlist managers hand it over from their
     * worker threads.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getDataString();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.now_playing, intent.getStringExtra(EXTRA_TITLE), playlist.title))
                .setOngoing(true)
                .build());

        // A new track replaces the one playing.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(MediaPlayer::start);
        // Also called after an error, so a track that cannot play ends the service too.
        player.setOnCompletionListener(mp -> stopSelf());
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(intent.getStringExtra(EXTRA_CACHE_FILE));
        try {
            player.setDataSource(cacheMap != null && cacheMap.isCached(uri) ? cacheMap.getPath(uri) : uri);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
