/*
 * A started service that plays one track at a time from a list. onStartCommand takes the list, the
 * Messenger and the start position and calls play. play resets the player and prepares the url
 * asynchronously, and the prepared listener starts playback. After that, the receiver registered
 * in onCreate drives the player, and every state change goes out through send.
 */
package com.ixrilia.bipaopao.task.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.util.List;

/**
 * Plays the "music_list" track at "music_current_position" and obeys the play, pause, stop and
 * listitem broadcasts. It tells the "messenger" what=3 with obj whether it plays, and what=4 when a
 * track ends.
 */
public class MusicService extends Service {
    /**
     * One player serves the service's whole life: play reuses it through reset, and onDestroy
     * releases it.
     */
    private MediaPlayer mPlayer;
    private List<Mp3Info> mMusicList;
    private Messenger mMessenger;

    /**
     * Runs on the main thread; the listitem broadcast plays the track at its "position" extra.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.example.musicplayer.play":
                    mPlayer.start();
                    send(3, true);
                    break;
                case "com.example.musicplayer.pause":
                    mPlayer.pause();
                    send(3, false);
                    break;
                case "com.example.musicplayer.stop":
                    mPlayer.stop();
                    send(3, false);
                    // A stopped player needs preparing again, which only play does. stopSelf ends
                    // the service, and onDestroy then unregisters the receiver and releases the
                    // player.
                    stopSelf();
                    break;
                default:
                    // Any action not named above lands here; with only four actions registered,
                    // that action is listitem.
                    play(intent.getIntExtra("position", 0));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        // prepareAsync returns at once, so playback starts here once the source is ready, and only
        // then is playing reported.
        mPlayer.setOnPreparedListener(mp -> {
            mp.start();
            send(3, true);
        });
        // obj is null for what=4.
        mPlayer.setOnCompletionListener(mp -> send(4, null));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"play", "pause", "stop", "listitem"}) {
            filter.addAction("com.example.musicplayer." + action);
        }
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces the list and the messenger, so a later start switches to the
        // new list.
        mMusicList = intent.getParcelableArrayListExtra("music_list");
        mMessenger = intent.getParcelableExtra("messenger");
        play(intent.getIntExtra("music_current_position", 0));
        // The system does not restart the service after killing it, so onStartCommand never gets a
        // null intent from a restart.
        return START_NOT_STICKY;
    }

    private void play(int position) {
        try {
            // reset returns the player to idle, which allows setDataSource whatever state the
            // player was in.
            mPlayer.reset();
            mPlayer.setDataSource(mMusicList.get(position).getUrl());
            mPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void send(int what, Object obj) {
        try {
            // If the receiving side has died, send throws a RemoteException, which is only logged.
            mMessenger.send(Message.obtain(null, what, obj));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A start-only service; binding returns null.
        return null;
    }
}
