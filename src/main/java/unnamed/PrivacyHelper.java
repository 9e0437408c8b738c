/*
 * Process-wide switches read through the static config instance; isIdCached is true once IdFetcher
 * holds a sid, even an empty one.
 */
package unnamed;

/**
 * Privacy-related switches. preJudgeEnabled is set by the host to allow pre-judge before launch.
 */
public class PrivacyHelper {

    public static final PrivacyHelper config = new PrivacyHelper();

    public volatile boolean preJudgeEnabled;

    public boolean isIdCached() {
        return IdFetcher.getInstance().sid != null;
    }

    public boolean isPreJudgeEnabled() {
        return preJudgeEnabled;
    }
}
