// Stand-in for the legacy AdMob AdRequest: an ad request with nothing in it.
package com.google.ads;

public class AdRequest {
}
