package api;

/** The length in milliseconds of the audio that started playing, 0 when none did. */
public class AudioPlayResult {
    private Long duration;

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }
}
