/*
 * Registry from classes of T to their banner. A class has a banner only if registered, a second
 * registration replaces the first, lookups match the exact class only, and unregistered classes
 * get null.
 */
package com.norleria.iobstetrics.banner;

import java.util.HashMap;
import java.util.Map;

public class BannerManager<T> {

    private Map<Class<? extends T>, BannerInfo> bannerLinks = new HashMap<Class<? extends T>, BannerInfo>();

    public void addBanner(Class<? extends T> clazz, BannerInfo bannerInfo) {
        bannerLinks.put(clazz, bannerInfo);
    }

    public boolean isBannerEnabled(Class<? extends T> clazz) {
        return bannerLinks.containsKey(clazz);
    }

    public BannerInfo getBannerInfo(Class<? extends T> clazz) {
        return bannerLinks.get(clazz);
    }
}
