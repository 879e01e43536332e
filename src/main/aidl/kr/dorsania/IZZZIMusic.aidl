package kr.dorsania;

import kr.dorsania.model.MusicInfo;

/**
 * The alarm screen's handle on ZZZIMusicService.
 */
interface IZZZIMusic {
    void pauseMusic();
    void resumeMusic();
    void playMusic();
    void stopMusic();
    MusicInfo getMusicInfo();
    void stopMusicService();
    void cancelVolumnTimer();
    int getCurrentVolume();
}
