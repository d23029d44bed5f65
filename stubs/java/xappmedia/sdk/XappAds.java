// Stand-in for the XappMedia SDK's XappAds: no ad is ever served here, so none is ever playing.
package xappmedia.sdk;

public class XappAds {
    private static final XappAds INSTANCE = new XappAds();

    public static XappAds getInstance() {
        return INSTANCE;
    }

    public boolean isAdPlaying() {
        return false;
    }
}
