/*
 * Serializable pair of a URL and a version string, both set once in the constructor and then only
 * read through getters.
 */
package com.norleria.iobstetrics.data;

import java.io.Serializable;
import java.net.URL;

public class PopupInfo implements Serializable {

    private URL url;
    private String version;

    public PopupInfo(URL url, String version) {
        this.url = url;
        this.version = version;
    }

    public URL getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

}
