// Stand-in for the TavCut render SDK's player: it plays what its session hands it. See TavCutPlayer.
package com.tencent.tavcut.core.render.player;

public interface IPlayer {
    void play();

    void pause();

    boolean isPlaying();

    void release();

    boolean getLoopPlay();

    void setLoopPlay(boolean loopPlay);

    boolean getAutoPlay();

    void setAutoPlay(boolean autoPlay);

    int getBgColor();

    void setBgColor(int bgColor);

    void addPlayerListener(PlayerListener listener);

    interface PlayerListener {
        void onPlayerSourceReady(IPlayer player);

        void onStatusChanged(PlayerStatus status, IPlayer player);

        void onPositionChanged(long positionUs, long durationUs);
    }

    enum PlayerStatus { PLAYING, PAUSED, REPLAY }
}
