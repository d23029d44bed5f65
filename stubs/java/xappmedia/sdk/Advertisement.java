// Stand-in for the XappMedia SDK's Advertisement: an ad ready to play.
package xappmedia.sdk;

public class Advertisement {
    private final String _adName;

    public Advertisement(String adName) {
        _adName = adName;
    }

    public String getAdName() {
        return _adName;
    }
}
