package androidx.core.app;

/**
 * A JobIntentService that survives the SecurityException JobScheduler may throw on Android O when
 * the work is dequeued after the job has been cancelled; that work is dropped. It lives in this
 * package because dequeueWork() is package-private.
 */
public abstract class FixedJobIntentService extends JobIntentService {
    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
    }
}
