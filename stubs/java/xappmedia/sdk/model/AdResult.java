// Stand-in for the XappMedia SDK's AdResult: the outcome of a played ad.
package xappmedia.sdk.model;

public class AdResult {
}
