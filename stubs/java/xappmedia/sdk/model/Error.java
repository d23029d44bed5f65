// Stand-in for the XappMedia SDK's Error: why an ad or the ad service failed.
package xappmedia.sdk.model;

public class Error extends Exception {
    public Error(String failureReason) {
        super(failureReason);
    }

    public String getFailureReason() {
        return getMessage();
    }
}
