/*
 * Shows a fixed list of five named web links and opens the tapped one in a SieogWebFragment.
 * onCreateView fills the links table from string resources and sets the click listener. onResume
 * then binds an adapter over that same table, so a list position is also a row index into links. A
 * click passes the row's name and URL as the "titolo" and "url" arguments, which SieogWebFragment
 * reads back.
 */
package com.norleria.iobstetrics;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Array;

public class SieogFragment extends BaseFragment {

    /**
     * Each row is {display name, URL}. The table is rebuilt on every onCreateView and shared by
     * the click listener and the adapter.
     */
    private String[][] links;
    private ListView listView = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sieog, container, false);

        Resources resources= getResources();
        // inizializzo la matrice dei link (nome, url)
        links = (String[][]) Array.newInstance(String.class, 5, 2);
        // The row order here is both the order shown in the list and the index the click listener
        // reads.
        links[0] = new String[]{resources.getString(R.string.url_home_name), resources.getString(R.string.url_home) };
        links[1] = new String[]{resources.getString(R.string.url_articoli_scientifici_name), resources.getString(R.string.url_articoli_scientifici) };
        links[2] = new String[]{resources.getString(R.string.url_approfondimenti_name), resources.getString(R.string.url_approfondimenti) };
        links[3] = new String[]{resources.getString(R.string.url_educational_name), resources.getString(R.string.url_educational) };
        links[4] = new String[]{resources.getString(R.string.url_rivista_name), resources.getString(R.string.url_rivista) };
        listView = (ListView) rootView.findViewById(R.id.sieog_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int poz, long arg) {
                Bundle args = new Bundle();
                // poz is the list position, and because the adapter wraps links itself it points
                // at the same row: tapping the third entry sends links[2].
                args.putString("titolo", links[poz][0]);
                args.putString("url", links[poz][1]);
                // The keys "titolo" and "url" must match the ones SieogWebFragment.getTitle and
                // getHomeUrl read back; 0 is the request code passed along.
                startSecondaryFragmenForResult(SieogWebFragment.class,0,args);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // creo l'adapter per la lista dei link
        ArrayAdapter<String[]> linksAdapter = new ArrayAdapter<String[]>(getActivity(), R.layout.row_sieog, links) {
            @Override
            public View getView(int poz, View convertView, ViewGroup parent) {
                // Rows are recycled, so a new row is inflated only when no old view is offered.
                // The label below is rewritten every time, because a reused view still shows its
                // previous text.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.row_sieog, null);
                }
                // Only the name column is displayed; the URL stays in links for the click
                // listener.
                TextView nome = (TextView) convertView.findViewById(R.id.sieog_row_nome);
                nome.setText(links[poz][0]);
                return convertView;
            }
        };
        // A new adapter is set on every resume; listView and links already exist because
        // onCreateView runs before onResume.
        listView.setAdapter(linksAdapter);
    }

    @Override
    protected String getBannerNameSpace(){
        return "sieog";
    }

}
