/*
 * Carries a boxed Boolean, null until set, saying whether recording began.
 */
package api;

/** Whether recording started. */
public class AudioRecordResult {
    private Boolean success;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
