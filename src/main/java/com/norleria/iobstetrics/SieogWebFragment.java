/*
 * A web page fragment whose title and start URL come from the "titolo" and "url" arguments set by
 * the caller; the close option is switched on before the parent's onCreate runs.
 */
package com.norleria.iobstetrics;

import android.os.Bundle;

public class SieogWebFragment extends WebFragment {

    public void onCreate(Bundle savedInstanceState){
        setCloseable(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle() {
        return  getArguments().getString("titolo");
    }

    @Override
    public String getHomeUrl(){
        return getArguments().getString("url");
    }

    @Override
    protected String getBannerNameSpace(){
        return "sieogweb";
    }
}
