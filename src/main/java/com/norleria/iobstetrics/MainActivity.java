/*
 * Runs the app's main screen: it builds the list of sections, shows it either in a sliding side
 * menu on phones or in a fixed pane on tablets, and swaps the chosen section's fragment into the
 * viewer container. Fragments register themselves in a separate tracking stack through
 * addFragmentInStack and removeFragmentFromStack. The top of that stack gets onHide and onShow as
 * the menu opens and closes, gets the first chance to handle the back button, and blocks
 * background sync while it is a DatiPazienteFragment. A Handler started in onCreate repeats the
 * sync every ten seconds until onDestroy. Helpers open the keyboard, the calendar, links and
 * bundled PDFs.
 */
package com.norleria.iobstetrics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends FragmentActivity {

    /**
     * Section ids are stored in MenuItem.id and matched by startBaseFragment and the switch in
     * internalStartBaseFragment. They are not list positions, because some items are added only in
     * the Italian version and that shifts every later position.
     */
    public static final int REGOLO = 1;
    public static final int PAZIENTI = 2;
    public static final int AGENDA = 3;
    public static final int ESAMI = 4;
    public static final int BIOMETRIA = 5;
    public static final int DOPPLER = 6;
    public static final int PESO_FETALE = 7;
    public static final int STATISTICHE = 8;
    public static final int SIEOG = 9;
    public static final int LINEE_GUIDA = 10;
    public static final int NEWS = 11;
    public static final int CORSI_CONGRESSI = 12;
    public static final int IMPOSTAZIONI = 13;
    public static final int IOBSTETRICSPRO = 14;
    public static final int BIOMETRIA_CUSTOM = 15;

    /**
     * Value of selectedItem before any section has been shown; the checks below compare against
     * it.
     */
    private static final int NO_ITEM_SELECTED = -1;

    /**
     * Stays null on tablets, so every use of the sliding menu checks for null first.
     */
    private SlidingMenu menu = null;
    private ListView menuListView = null;
    /**
     * The order of insertion fixes each item's list position, and selectedItem and the list's
     * checked row both refer to that position.
     */
    private List<MenuItem> menuItems = new ArrayList<MenuItem>();
    /**
     * Holds a position in menuItems, not a section id.
     */
    private int selectedItem = NO_ITEM_SELECTED;

    /**
     * The root fragment of the selected section, or null when no fragment is shown. onBackPressed
     * compares it with the top of fragmentStack to decide whether back should offer to exit the
     * app.
     */
    private BaseFragment currentFragment = null;
    /**
     * Kept apart from the FragmentManager back stack and filled only by fragments calling
     * addFragmentInStack. Its last element is the fragment that receives the show, hide and back
     * events.
     */
    private List<BaseFragment> fragmentStack = new ArrayList<BaseFragment>();


    /**
     * Set to null in onDestroy so the sync runnable stops scheduling itself.
     */
    private Handler syncHandler;
    private Runnable syncRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // isTablet looks up a view in the inflated layout, so it only gives a correct answer after
        // setContentView.
        if( isTablet() )
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // In the non-Italian version, ESAMI, SIEOG, LINEE_GUIDA, NEWS and CORSI_CONGRESSI are left
        // out of the list.
        boolean italianVersion = ((OBApp)getApplication()).isItalianLanguage();

        Resources res = getResources();
        menuItems = new ArrayList<MenuItem>();
        menuItems.add(new MenuItem(REGOLO, res.getString(R.string.menu_item_regolo), R.drawable.ico_regolo,
                R.drawable.ico_regolo_sel));
        menuItems.add(new MenuItem(PAZIENTI, res.getString(R.string.menu_item_pazienti), R.drawable.ico_dati,
                R.drawable.ico_dati_sel));
        menuItems.add(new MenuItem(AGENDA, res.getString(R.string.menu_item_agenda), R.drawable.ico_agenda,
                R.drawable.ico_agenda_sel));
        if( italianVersion ) {
            menuItems.add(new MenuItem(ESAMI, res.getString(R.string.menu_item_esami), R.drawable.ico_esami,
                    R.drawable.ico_esami_sel));
        }
        menuItems.add( new MenuItem(BIOMETRIA_CUSTOM, res.getString(R.string.menu_item_biometria_custom), R.drawable.ico_biometria_custom,
                R.drawable.ico_biometria_custom_sel ));
        menuItems.add( new MenuItem(BIOMETRIA, res.getString(R.string.menu_item_biometria), R.drawable.ico_biometria,
                R.drawable.ico_biometria_sel ));

        menuItems.add(new MenuItem(DOPPLER, res.getString(R.string.menu_item_doppler), R.drawable.ico_doppler,
                R.drawable.ico_doppler_sel));
        menuItems.add(new MenuItem(PESO_FETALE, res.getString(R.string.menu_item_pesofetale), R.drawable.ico_peso_fetale,
                R.drawable.ico_peso_fetale_sel));
        menuItems.add(new MenuItem(STATISTICHE, res.getString(R.string.menu_item_statistiche), R.drawable.ico_statistiche,
                R.drawable.ico_statistiche_sel));
        if( italianVersion )
        {
            menuItems.add(new MenuItem(SIEOG, res.getString(R.string.menu_item_sieog), R.drawable.ico_sieog,
                    R.drawable.ico_sieog_sel));
            menuItems.add(new MenuItem(LINEE_GUIDA, res.getString(R.string.menu_item_linee_guida), R.drawable.ico_guida,
                    R.drawable.ico_guida_sel));
            menuItems.add(new MenuItem(NEWS, res.getString(R.string.menu_item_news), R.drawable.ico_news,
                    R.drawable.ico_news_sel));
            menuItems.add(new MenuItem(CORSI_CONGRESSI, res.getString(R.string.menu_item_corsicongressi), R.drawable.ico_corsi_concorsi,
                    R.drawable.ico_corsi_concorsi_sel));
        }
        menuItems.add(new MenuItem(IMPOSTAZIONI, res.getString(R.string.menu_item_impostazioni), R.drawable.ico_impostazioni,
                R.drawable.ico_impostazioni_sel));

        // On tablets the menu pane is always visible, so the toggle button is hidden instead of
        // wiring up a sliding menu.
        if (isTablet()) {
            View buttonMenu = findViewById(R.id.buttonMenu);
            if (buttonMenu != null) {
                buttonMenu.setVisibility(View.INVISIBLE);
            }
        } else {
            menu = new SlidingMenu(this);
            menu.setMode(SlidingMenu.LEFT);
            // With TOUCHMODE_NONE the menu cannot be swiped open. It opens only through toggle(),
            // which is called by the menu button or the hardware menu key.
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            menu.setShadowWidthRes(R.dimen.shadow_width);
            menu.setShadowDrawable(R.drawable.shadow);
            menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            menu.setFadeDegree(0.35f);
            menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            menu.setMenu(R.layout.menu);

            // The top fragment gets onHide and the keyboard is closed as the menu starts to open.
            // The closed listener sends the matching onShow, so the two calls always come in pairs
            // around a menu session.
            menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
                @Override
                public void onOpen() {
                    performOnHideFragment();
                    closeSoftKeyboard();
                }
            });
            menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
                @Override
                public void onOpened() {
                    onMenuStatuChanged(true);
                }
            });
            menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                @Override
                public void onClosed() {
                    onMenuStatuChanged(false);
                    performOnShowFragment();
                }
            });
        }


        menuListView = (ListView) findViewById(R.id.menu);

        // Single choice mode keeps one highlighted row, which internalStartBaseFragment moves with
        // setItemChecked.
        menuListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        menuListView.setAdapter(new ArrayAdapter<MenuItem>(this,
                R.layout.menu_item, R.id.text, menuItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                MenuItem item = getItem(position);

                // StateListDrawable uses the first state that matches, so the selected icon is
                // added before the empty state set, which matches everything and acts as the
                // fallback.
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(item.iconSelectedRes));
                drawable.addState(new int[]{}, getResources().getDrawable(item.iconRes));

                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(drawable);

                return view;
            }
        });
        // Clicks reach internalStartBaseFragment with fromMenuClick true, so the keyboard is not
        // closed a second time.
        menuListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onMenuItemClick(view, position, id);
            }
        });

        // Show the first item as the activated item
        menuListView.performItemClick(menuListView, 0, 0);

        ((OBApp)getApplication()).getPopupManager().handlePopupShowing(this, "popup");

        // Called on every creation of the activity.
        AppRater.notifyAppLauched(this);


        // The first sync is posted at once and then repeats every 10 * 1000 = 10000 ms. When the
        // top tracked fragment is a DatiPazienteFragment that round is skipped, but the next one
        // is still scheduled.
        syncHandler = new Handler();
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                // Start a synch task
                OBApp app = (OBApp)getApplication();
                if( app != null )
                {
                    // prevent the sync if editing patients data (to avoid conflicts)
                    if( !(getTopFragment() instanceof DatiPazienteFragment) )
                    {
                        app.startSync(MainActivity.this);
                    }
                }
                // reschedule the task
                if( syncHandler != null )
                {
                    // The null check stops the loop once onDestroy has cleared syncHandler.
                    syncHandler.postDelayed( syncRunnable, 10 * 1000 );
                }
            }
        };
        syncHandler.post( syncRunnable );
    }


    @Override
    protected void onDestroy() {

        // Pending runs are removed before the field is cleared. The runnable runs on the main
        // thread, so it cannot reschedule itself between these two lines.
        syncHandler.removeCallbacks( syncRunnable );
        syncHandler = null;

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Toggles the sliding menu on phones and still passes the key on to the default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            if( menu != null )
            {
                menu.toggle();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back first closes an open sliding menu. Otherwise the top tracked fragment may consume it.
     * If it is unhandled and the top equals currentFragment, an exit confirmation is shown; this
     * also happens when both are null. In every other case the default handling pops the back
     * stack entries added by openSecondaryFragment.
     */
    @Override
    public void onBackPressed() {
        if( menu != null && menu.isMenuShowing() )
        {
            menu.showContent();
        }
        else
        {
            boolean handled = false;

            // Check active fragments: if one of them want to consume the event btn we don't process it
            BaseFragment fragment = getTopFragment();
            if( fragment != null ) {
                handled = fragment.onBackPressed();
            }

            if( !handled )
            {
                // We should catch the event when the top stack equal to the current fragment
                if( fragment == currentFragment )
                {
                    // Ask to user if he want exit from app
                    (new AlertDialog.Builder( this )
                        .setMessage(R.string.exit_message)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }))
                        .show();

                }
                else
                {
                    // Apply the standard behavior for back button
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Tablet mode is detected by the inflated layout containing the menuPane view, so it follows
     * whichever activity_main resource variant was chosen.
     */
    public boolean isTablet() {
        return findViewById(R.id.menuPane) != null;
    }

    public void onMenuButtonClick(View view) {
        if (menu != null) {
            menu.toggle();
        }
    }

    /**
     * The menu button shows a selected state while the sliding menu is open.
     */
    private void onMenuStatuChanged(boolean open) {
        View buttonMenu = findViewById(R.id.buttonMenu);
        if (buttonMenu != null) {
            buttonMenu.setSelected(open);
        }
    }

    private void onMenuItemClick(View view, int position, long id) {
        internalStartBaseFragment(position,null,true);
    }

    private void closeMenu() {
        if (menu != null) {
            menu.showContent();
        }
    }


    /**
     * Waits 800 ms on a background thread and then closes the menu on the main thread, so the new
     * section starts its transition while the menu is still visible. It does nothing on tablets or
     * when the menu is already closed.
     */
    private void closeMenuAfterAnimation() {

        if (menu != null && menu.isMenuShowing()) {
            new AsyncTask<Void, Void, Object>() {

                @Override
                protected Object doInBackground(Void... params) {
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // Runs on the main thread. Whether the menu is showing was checked only before
                    // the wait.
                    menu.showContent();
                }

            }.execute();
        }
    }


    public void startBaseFragment(int item) {
        startBaseFragment( item,null );
    }

    /**
     * Finds the list position for a section id. Example: with the Italian items missing, asking
     * for NEWS finds no match and shows a toast with id=11.
     */
    public void startBaseFragment(int item, Bundle args) {
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem menuItem = menuItems.get(i);
            if (menuItem.id == item) {
                internalStartBaseFragment(i,args,false);
                return;
            }
        }
        Toast.makeText(this, "Voce di menu non trovata! [id="+item+"]", Toast.LENGTH_LONG).show();
    }

    /**
     * menuPosition is an index into menuItems. fromMenuClick is true only for clicks coming from
     * the menu list; programmatic starts close the soft keyboard here.
     */
    private void internalStartBaseFragment(int menuPosition,Bundle args,boolean fromMenuClick)
    {
        // Callers pass a valid position; an out-of-range index makes this get throw.
        final int id = menuItems.get(menuPosition).id;

        // Menu clicks skip this step because the menu's open listener has already closed the
        // keyboard.
        if( !fromMenuClick )
        {
            // always close input method
            closeSoftKeyboard();
        }

        BaseFragment newFragment = null;
        switch (id) {
            case REGOLO:
                newFragment = new RegoloFragment();
                break;
            case PAZIENTI:
                newFragment = new PazientiFragment();
                break;
            case AGENDA:
                newFragment = new AgendaFragment();
                break;
            case ESAMI:
                newFragment = new EsamiFragment();
                break;
            case BIOMETRIA:
                newFragment = new BiometriaFragment();
                break;
            case DOPPLER:
                newFragment = new DopplerFragment();
                break;
            case STATISTICHE:
                newFragment = new StatisticheFragment();
                break;
            case PESO_FETALE:
                newFragment = new PesoFetaleFragment();
                break;
            case SIEOG:
                newFragment = new SieogFragment();
                break;
            case LINEE_GUIDA:
                // Guidelines and the web link open outside this screen. Setting menuPosition back
                // to selectedItem makes the check below see no change, so the menu simply closes
                // and the previous row stays checked. Example: with position 2 selected, a tap on
                // the guidelines row leaves position 2 checked.
                openPdf( "LineeGuida2015.pdf" );
                menuPosition = selectedItem;
                break;
            case NEWS:
                newFragment = new NewsFragment();
                break;
            case CORSI_CONGRESSI:
                newFragment = new CorsiCongressiFragment();
                break;
            case IMPOSTAZIONI:
                newFragment = new ImpostazioniFragment();
                break;
            case BIOMETRIA_CUSTOM:
                newFragment = new DatiBiometriaCustomFragment();
                break;
            case IOBSTETRICSPRO:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://" + getString(R.string.web_url))));
                menuPosition = selectedItem;
                break;
        }

        // Choosing the section that is already selected only closes the menu. A different section
        // resets the tracking stack, since its fragments belong to the old section.
        if (selectedItem != menuPosition) {

            // Clean fragment stack
            resetFragmentStack();

            if ( newFragment != null) {
                newFragment.setArguments(args);

                // Remove all previous fragments
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Drops every secondary fragment that openSecondaryFragment put on the back stack,
                // so the replace below starts from the section root alone.
                while( fragmentManager.getBackStackEntryCount() > 0 ) {
                    fragmentManager.popBackStackImmediate();
                }

                // animate only when replacing a previously selected section
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();

                // The first section shown, selected at startup through performItemClick, appears
                // without a slide animation.
                if( selectedItem != NO_ITEM_SELECTED )
                {
                    fragmentTransaction.setCustomAnimations( R.anim.slide_in_right, R.anim.slide_out_right );
                }

                fragmentTransaction.replace(R.id.viewer, newFragment);
                fragmentTransaction.commit();
                closeMenuAfterAnimation();
                // Both fields are updated only after the transaction is committed.
                selectedItem = menuPosition;
                currentFragment = newFragment;
            } else {
                // When no fragment exists for the id, the viewer is cleared with an EmptyFragment
                // if something was shown. The selection still moves to that row and a toast names
                // the section.
                if( currentFragment != null )
                {
                    // Remove all previous fragments, leave empty the viewer
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    while( fragmentManager.getBackStackEntryCount() > 0 ) {
                        fragmentManager.popBackStackImmediate();
                    }

                    // animate only when replacing a previously selected section
                    FragmentTransaction t = fragmentManager.beginTransaction();
                    if( selectedItem != NO_ITEM_SELECTED )
                    {
                        t.setCustomAnimations( R.anim.slide_in_right, R.anim.slide_out_right );
                    }
                    t.replace( R.id.viewer, new EmptyFragment() );
                    t.commit();
                    closeMenuAfterAnimation();
                }
                else
                {
                    closeMenu();
                }
                currentFragment = null;
                selectedItem = menuPosition;

                // Not yet implemented
                Toast.makeText(this, "La sezione " + menuItems.get(menuPosition).content + " non è ancora disponibile!", Toast.LENGTH_LONG).show();
            }
        } else {
            closeMenu();
        }

        // Change the list selection
        if (menuPosition != menuListView.getCheckedItemPosition()) {
            menuListView.setItemChecked(menuPosition, true);
        }
    }


    /**
     * Does nothing when no view has focus. SHOW_IMPLICIT asks for the keyboard as a non-explicit
     * request.
     */
    public void openSoftKeyboard() {

        View view = getCurrentFocus();
        if( view != null ) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Uses the focused view's window token to hide the keyboard, and does nothing when nothing has
     * focus.
     */
    public void closeSoftKeyboard()
    {
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Opens the calendar app at the current instant through a /time/<millis> content URI. Before
     * Froyo (API 8) a different provider authority is used.
     */
    public void showAgenda()
    {
        long now = System.currentTimeMillis();
        String agendaUri;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
            agendaUri = "content://com.android.calendar";
        }
        else {
            agendaUri = "content://calendar";
        }

        startActivity( new Intent( Intent.ACTION_VIEW )
                            .setData( Uri.parse( agendaUri + "/time/" + now) ));
    }

    /**
     * Works out a MIME type from the URL's extension. If an installed activity handles that type,
     * the typed intent is launched. Otherwise, or when there is no known extension, a plain
     * ACTION_VIEW with only the URL is sent. Example: ".../a.pdf" gives application/pdf, and with
     * no PDF viewer installed it falls back to the untyped intent.
     */
    public void openExternalLink( String url )
    {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( MimeTypeMap.getFileExtensionFromUrl(url) );

        Intent intent = null;
        boolean doDefaultOpen = false;

        if( mimeType != null ) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);

            PackageManager pm = getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities( intent, 0 );
            if( infos.size() > 0 ) {
                // open the link in external app
                startActivity( intent );
            }
            else {
                doDefaultOpen = true;
            }
        } else {
            doDefaultOpen = true;
        }

        if( doDefaultOpen ) {
            // open the link in external browser app
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * The PDF comes from the app's preloaded asset files and is opened through a file URI. A toast
     * is shown if the file is missing or no installed app handles application/pdf.
     */
    public void openPdf( String filename )
    {
        File file = ((OBApp)getApplication()).getPreloadedAssetsFile(filename);
        if( file != null ) {
            Intent intent = new Intent (Intent.ACTION_VIEW)
                    .setDataAndType( Uri.fromFile(file), "application/pdf" );

            // Query for available viewers
            PackageManager pm = getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities( intent, 0 );
            if( infos.size() > 0 ) {
                startActivity( intent );
            }
            else
            {
                Toast.makeText(this, getString(R.string.pdf_viewer_not_found), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText( this, getString(R.string.pdf_file_not_found), Toast.LENGTH_LONG ).show();
        }
    }


    /* package */ BaseFragment getCurrentFragment() {
        // Null before any section is shown and after a section with no fragment.
        return currentFragment;
    }


    /**
     * One row of the menu. ArrayAdapter shows toString(), which is the label, in the R.id.text
     * view. The shorter constructors use the system help icon, or one icon for both the selected
     * and normal states.
     */
    public static class MenuItem {
        public int id;
        public String content;
        public int iconRes;
        public int iconSelectedRes;

        public MenuItem(int id, String content) {
            this(id, content, android.R.drawable.ic_menu_help);
        }

        public MenuItem(int id, String content, int iconRes) {
            this(id, content, iconRes, iconRes);
        }

        public MenuItem(int id, String content, int iconRes, int iconSelectedRes) {
            this.id = id;
            this.content = content;
            this.iconRes = iconRes;
            this.iconSelectedRes = iconSelectedRes;
        }

        @Override
        public String toString() {
            return content;
        }
    }


    /**
     * Adds the fragment on top of the section rather than replacing it, tags it with its class
     * name and records a back stack entry so back removes it. Returns false and does nothing until
     * a section has been selected; these entries are popped when a new section starts.
     */
    final boolean openSecondaryFragment( SecondaryFragment newFragment ) {

        // open a secondary fragment only when a menu section is selected
        if( selectedItem != NO_ITEM_SELECTED ) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
            fragmentTransaction
                    .add(R.id.viewer, newFragment, newFragment.getClass().getName());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            return true;
        }

        return false;
    }


    /**
     * Only empties the tracking list. The removed fragments get no onHide call.
     */
    private final void resetFragmentStack() {
        fragmentStack.clear();
    }

    /**
     * Returns the last element of fragmentStack, or null when it is empty.
     */
    private final BaseFragment getTopFragment() {
        BaseFragment fragment = null;
        if( fragmentStack.size() > 0 ) {
            fragment = fragmentStack.get(fragmentStack.size()-1);
        }
        return fragment;
    }

    /**
     * The old top gets onHide before the push, and the new top gets onShow after it.
     */
    final void addFragmentInStack( BaseFragment fragment ) {
        performOnHideFragment();

        fragmentStack.add( fragment );

        performOnShowFragment();
    }

    /**
     * If the removed fragment was not on top, or was not in the list at all, the same top fragment
     * gets onHide followed by onShow.
     */
    final void removeFragmentFromStack( BaseFragment fragment ) {
        performOnHideFragment();

        fragmentStack.remove( fragment );

        performOnShowFragment();
    }

    /**
     * Only the top tracked fragment is told. An empty stack makes this a no-op, and so does
     * performOnHideFragment below.
     */
    final void performOnShowFragment() {
        BaseFragment fragment = getTopFragment();
        if( fragment != null ) {
            fragment.onShow();
        }
    }

    final void performOnHideFragment() {
        BaseFragment fragment = getTopFragment();
        if( fragment != null ) {
            fragment.onHide();
        }
    }


    /**
     * Both calendar helpers delegate to CalendarSupport, passing this activity as the context.
     */
    public void showCalendarEvent( CalendarSupport.EventInfo eventInfo ) {
        CalendarSupport.showEvent( this, eventInfo );
    }

    public void insertCalendarEvent( Calendar date ) {
        CalendarSupport.insertEvent( this, date );
    }
}
