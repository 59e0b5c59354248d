package api;

/** The audio recording and playback API that Dart calls (Pigeon style). */
public interface AudioApi {
    AudioRecordResult startRecord(AudioRequest request);

    AudioRequest stopRecord();

    AudioPlayResult playAudio(AudioRequest request);

    void pauseAudio();

    void release();
}
