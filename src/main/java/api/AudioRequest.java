package api;

/** A recording or playback request from Dart: a name for a new recording, or the file or URL to play. */
public class AudioRequest {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
