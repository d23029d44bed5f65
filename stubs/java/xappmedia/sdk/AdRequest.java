// Stand-in for the XappMedia SDK's AdRequest: one request for an ad of an ad unit.
package xappmedia.sdk;

public class AdRequest {
    private final String _adUnit;

    public AdRequest(String adUnit) {
        _adUnit = adUnit;
    }

    @Override
    public String toString() {
        return _adUnit;
    }
}
