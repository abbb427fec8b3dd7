// Stand-in for the unavailable Facebook Audience Network SDK: no ad is served, every load reports "no fill".
package com.facebook.ads;

public interface Ad {
    void destroy();
}
