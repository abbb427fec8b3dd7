/*
 * Lists highlighted verses loaded by a CursorLoader from BibleProvider.MARKED_URI and lets each
 * row be shared, copied, favourited, annotated, coloured or cleared. onCreate opens a
 * BibleDatabase used for writes and lookups, builds the header and loading overlay, and installs a
 * BookCursorAdapter whose getView turns raw columns into display text. Each change writes through
 * the database and then restarts the loader, so the list reloads from the provider. Colouring
 * takes two steps: the context menu calls showColorPicker, which stores the verse id and position
 * in preferences, then a swatch click calls onColorMenuClick, which reads them back.
 */
package selsatec.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Displays the user's highlighted verses in a list.
 * Items can be shared, copied, added to or removed from favorites, or highlighted/unhighlighted.
 */
public class MarkedActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * initLoader and every restartLoader use this id, so they all refer to the same loader.
     */
    private static final int LOADER_ID = 112;

    /**
     * Opened in onCreate and closed in onDestroy; getView, the menus and the click handlers query
     * it only between those two calls.
     */
    private BibleDatabase verseRepository;
    /**
     * Serves both as the unmarked row background that onCreateContextMenu compares against and as
     * the start or end of every fade.
     */
    private int darkGrayColor;
    /**
     * Drawn for rows whose stored mark is 1.
     */
    private int markColor;
    public Context context;
    private float verseTextSize;
    private float bookTextSize;
    /**
     * The "BiblePreferences" file, which holds fontSize, ExtraData and the picker's pending verse
     * id and list position.
     */
    private SharedPreferences prefs;
    private String language;
    /**
     * Read once in onCreate, so a size saved elsewhere shows only after this activity is created
     * again.
     */
    private int fontSize;
    /**
     * A white overlay laid over the whole content view until the first load result arrives.
     */
    private RelativeLayout loadingLayout;

    private ListView verseList;
    private BookCursorAdapter verseAdapter;
    private TextView markView;
    private TextView verseTextView;
    private TextView idView;
    private TextView numberView;
    private TextView bookIdView;
    private TextView bookView;
    private TextView chapterView;

    /**
     * Built with the activity at field initialisation, before onCreate; the note menu item uses
     * it.
     */
    private NoteEditor noteOpener = new NoteEditor(this);
    private TextView toolbarTitle;
    /**
     * Set to this in onCreate so the anonymous listeners can reach the LoaderManager.
     */
    private AppCompatActivity loaderOwner;
    /**
     * Holds the latest picker sheet so a swatch click can close it.
     */
    private BottomSheetDialog colorSheet;

    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;

    /**
     * Each column name maps to the view id at the same index in cursorViewIds, so both arrays must
     * keep the same length and order.
     */
    String[] cursorColumns = new String[]{
            "_id",
            "texto",
            "numero",
            "capitulo",
            "libro",
            "mark"
    };

    int[] cursorViewIds = new int[]{
            R.id.ver_id,
            R.id.ver_texto,
            R.id.ver_num,
            R.id.ver_chap,
            R.id.ver_book,
            R.id.ver_mark
    };

    /**
     * Handles color selection from the color picker sheet and applies it to the selected view.
     *
     * @param view The selected color view
     */
    public void onColorMenuClick(View view) {
        // Both values are written by showColorPicker before the sheet opens, because this method
        // receives only the tapped swatch view; the defaults "1" and 0 apply only if the picker
        // was never opened.
        String selectedVerseId = prefs.getString("ver_id_color", "1");
        int selectedPosition = prefs.getInt("ver_position_color", 0);

        // selectedPosition is the context menu position stored by showColorPicker, so it counts
        // the header row.
        final View selectedView = appHelper.getViewByPosition(selectedPosition, verseList);

        // The colour int chosen here is what setMark stores, and getView later parses it back from
        // the mark column to tint the marker.
        final int colorGray = getResources().getColor(R.color.colorMarkGray);
        final int colorYellow = getResources().getColor(R.color.colorMarkYellow);
        final int colorGreen = getResources().getColor(R.color.colorMarkGreen);
        final int colorSky = getResources().getColor(R.color.colorMarkSky);
        final int colorMarine = getResources().getColor(R.color.colorMarkMarine);
        final int colorPink = getResources().getColor(R.color.colorMarkPink);
        final int colorViolet = getResources().getColor(R.color.colorMarkViolet);
        final int colorOrange = getResources().getColor(R.color.colorMarkOrange);
        final int colorBlue = getResources().getColor(R.color.colorMarkBlue);
        final int colorBrown = getResources().getColor(R.color.colorMarkBrown);

        // On success the row fades from gray to the color, otherwise it fades back to gray
        switch (view.getId()) {
            // Each case passes the same colour to setMark and to the fade; adding a swatch needs a
            // new case whose id matches a view in sheet_colors.
            case R.id.gray:
                if (verseRepository.setMark(selectedVerseId, colorGray)) {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, darkGrayColor, colorGray, 300, 0);
                    appHelper.showSnackbar(MarkedActivity.this, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, colorGray, darkGrayColor, 300, 0);
                }
                break;

            case R.id.yellow:
                if (verseRepository.setMark(selectedVerseId, colorYellow)) {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, darkGrayColor, colorYellow, 300, 0);
                    appHelper.showSnackbar(MarkedActivity.this, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, colorYellow, darkGrayColor, 300, 0);
                }
                break;

            case R.id.green:
                if (verseRepository.setMark(selectedVerseId, colorGreen)) {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, darkGrayColor, colorGreen, 300, 0);
                    appHelper.showSnackbar(MarkedActivity.this, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, colorGreen, darkGrayColor, 300, 0);
                }
                break;

            case R.id.skyblue:
                if (verseRepository.setMark(selectedVerseId, colorSky)) {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, darkGrayColor, colorSky, 300, 0);
                    appHelper.showSnackbar(MarkedActivity.this, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, colorSky, darkGrayColor, 300, 0);
                }
                break;

            case R.id.marineblue:
                if (verseRepository.setMark(selectedVerseId, colorMarine)) {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, darkGrayColor, colorMarine, 300, 0);
                    appHelper.showSnackbar(MarkedActivity.this, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, colorMarine, darkGrayColor, 300, 0);
                }
                break;

            case R.id.pink:
                if (verseRepository.setMark(selectedVerseId, colorPink)) {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, darkGrayColor, colorPink, 300, 0);
                    appHelper.showSnackbar(MarkedActivity.this, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, colorPink, darkGrayColor, 300, 0);
                }
                break;

            case R.id.violet:
                if (verseRepository.setMark(selectedVerseId, colorViolet)) {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, darkGrayColor, colorViolet, 300, 0);
                    appHelper.showSnackbar(MarkedActivity.this, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, colorViolet, darkGrayColor, 300, 0);
                }
                break;

            case R.id.orange:
                if (verseRepository.setMark(selectedVerseId, colorOrange)) {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, darkGrayColor, colorOrange, 300, 0);
                    appHelper.showSnackbar(MarkedActivity.this, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, colorOrange, darkGrayColor, 300, 0);
                }
                break;

            case R.id.blue:
                if (verseRepository.setMark(selectedVerseId, colorBlue)) {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, darkGrayColor, colorBlue, 300, 0);
                    appHelper.showSnackbar(MarkedActivity.this, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, colorBlue, darkGrayColor, 300, 0);
                }
                break;

            case R.id.brown:
                if (verseRepository.setMark(selectedVerseId, colorBrown)) {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, darkGrayColor, colorBrown, 300, 0);
                    appHelper.showSnackbar(MarkedActivity.this, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(MarkedActivity.this, selectedView, colorBrown, darkGrayColor, 300, 0);
                }
                break;
        }

        // Marks the tapped swatch as the selected one.
        view.setSelected(true);
        // The reload after the write lets the row show its new marker and mark column, while the
        // fade runs on the current row view.
        LoaderManager.getInstance(loaderOwner).restartLoader(LOADER_ID, null, MarkedActivity.this);
        // colorSheet is null until the picker has been shown once.
        if (colorSheet != null) colorSheet.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The slide animation is requested before the default back handling finishes the activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    /**
     * Handles a long-press menu choice for one row, reading all values from that row's views.
     * Items that are handled return true; unknown items go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnVal = true;
        // The cast holds for menus on verseList, the view registered for context menus, including
        // ones opened through a row's menu icon.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Get the position based on the menu item clicked
        int listPosition = info.position;

        // targetView is the row root from item_marked_verse, which must be a RelativeLayout
        // holding all six views below.
        RelativeLayout relativeLayout = (RelativeLayout) info.targetView;
        TextView ver_id= relativeLayout.findViewById(R.id.ver_id);
        TextView num = relativeLayout.findViewById(R.id.ver_num);
        TextView verse_text = relativeLayout.findViewById(R.id.ver_texto);
        TextView chapt = relativeLayout.findViewById(R.id.ver_chap);
        TextView book_title = relativeLayout.findViewById(R.id.ver_book);
        TextView mark = relativeLayout.findViewById(R.id.ver_mark);

        /* Converting TextView contents to String */
        String idVer = String.valueOf(ver_id.getText());
        String num_ver = String.valueOf(num.getText());
        String chap_ver = String.valueOf(chapt.getText());
        String text_ver = String.valueOf(verse_text.getText());
        String title_ver = String.valueOf(book_title.getText());
        // These are the displayed texts, not raw columns: the title may carry the "█ " marker and
        // the chapter ends with ':', while mark_ver is the raw mark, "0" when unmarked.
        String mark_ver = String.valueOf(mark.getText());

        // chap_ver already ends with the ':' added in getView, so a row showing "█ Name", "3:" and
        // "16" is shared as "✝ Name 3:16" followed by the quoted text and app title. The marker
        // character is swapped so the shared text does not carry the highlight block.
        String exp_ver = title_ver.replace("█","✝")+" "+chap_ver+num_ver+"\n\n\""+text_ver+"\"\n\n"+getResources().getString(R.string.title)+"\n\nhttps://play.google.com/store/apps/details?id="+getPackageName();

        switch (item.getItemId()) {
            case R.id.fav:
                // A true result shows the added message and false the removed one, then the list
                // reloads either way.
                if (verseRepository.toggleFavorite(idVer)){
                    appHelper.showSnackbar(
                            MarkedActivity.this,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)),
                            "SHORT");
                }else{
                    appHelper.showSnackbar(
                            MarkedActivity.this,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)),
                            "SHORT");
                }

                LoaderManager.getInstance(loaderOwner).restartLoader(LOADER_ID, null, MarkedActivity.this);
                break;
            case R.id.share:
                // The system chooser lets the user pick any app that accepts plain text.
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                share.putExtra(Intent.EXTRA_TEXT, exp_ver);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                break;
            case R.id.copy:
                // This is the older android.text clipboard, whose setText replaces the current
                // clip; a null service skips both the copy and the message.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(exp_ver);
                    appHelper.showSnackbar(
                            MarkedActivity.this,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)),
                            "SHORT");
                }
                break;
            case R.id.whats:
                // Setting the package sends the text to that single app; onCreateContextMenu shows
                // this item only when isWhatsappInstalled reports it present.
                Intent whatsapp = new Intent();
                whatsapp.setAction(Intent.ACTION_SEND);
                whatsapp.setPackage("com.whatsapp");
                whatsapp.putExtra(Intent.EXTRA_TEXT, exp_ver);
                whatsapp.setType("text/plain");
                startActivity(whatsapp);
                break;
            case R.id.mark:
                // The cast requires the row background to be a ColorDrawable; any other drawable
                // throws ClassCastException.
                ColorDrawable colorDrawable = (ColorDrawable) relativeLayout.getBackground();
                // The current background is where the clearing fade starts.
                int intColor = colorDrawable.getColor();

                // An unmarked verse opens the color picker; a marked one is cleared by storing 0
                // and fading its row back to the dark gray background.
                if (mark_ver.equals("0")){
                    // The picker returns at once and the colour is written later by
                    // onColorMenuClick, so the restartLoader below runs before any colour is
                    // chosen.
                    showColorPicker(idVer, listPosition);
                } else {
                    // setMark's result is not checked here, so the fade and message run whether or
                    // not the write succeeded.
                    verseRepository.setMark(idVer,0);
                    appHelper.animateBackground(MarkedActivity.this,relativeLayout,intColor,darkGrayColor,300,0);
                    appHelper.showSnackbar(
                            MarkedActivity.this,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok_del)),
                            "SHORT");
                }
                LoaderManager.getInstance(loaderOwner).restartLoader(LOADER_ID, null, MarkedActivity.this);
                break;

            case R.id.note:
                // The verse id text must be a plain integer or parseInt throws.
                noteOpener.editNote(Integer.parseInt(idVer));
                break;

            default:
                returnVal = super.onContextItemSelected(item);
        }
        return returnVal;
    }

    /**
     * Sets up the custom action bar title, the loading overlay, the list header and the adapter.
     * It also opens the database that getView and the menus query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marked);
        // context and loaderOwner both point at this activity for use inside the anonymous
        // classes.
        context = this;
        loaderOwner = this;

        appHelper.setupWindow(this, this.getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.action_bar_title, null);

            toolbarTitle = customView.findViewById(R.id.toolbar_title);

            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        if (tracker != null) {
            tracker.logScreenView(MarkedActivity.this, "Highlighted");
        }

        toolbarTitle.setText(getResources().getString(R.string.highlighted));

        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        // The text format is read once and applied by formatText to every bound row.
        language = appHelper.getTextFormat(context);
        // 0 means no saved size; getView then keeps the layout's text sizes.
        fontSize = prefs.getInt("fontSize",0);

        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);

        darkGrayColor = getResources().getColor(R.color.colorDarkGray);
        markColor = getResources().getColor(R.color.colorMark);

        // Opened before the adapter is set because getView calls getBookName on every bind.
        verseRepository = new BibleDatabase(this);
        verseRepository.open();

        verseList = findViewById(R.id.versiculosList);

        // The overlay is added to android.R.id.content after the layout, so it is drawn over the
        // list until onLoadFinished hides it.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        ProgressBar progressBar = new ProgressBar(this,null, android.R.attr.progressBarStyleLarge);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
        // The same progress bar serves as the list's empty view and as the child of the loading
        // overlay, so a spinner shows while the list has no rows.
        verseList.setEmptyView(progressBar);

        // The spinner is a fixed 100 by 100 pixels, not dp, centered in the overlay.
        final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(100, 100);
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, params2);
        ((ViewGroup)findViewById(android.R.id.content)).addView(loadingLayout);

        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.highlighted));
        // setTextSize without a unit uses sp, so the header is 34 sp.
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        // 15 dp of padding on the start, top and bottom, with none at the end.
        header.setPadding(appHelper.dpToPx(context,15),appHelper.dpToPx(context,15),0,appHelper.dpToPx(context,15));
        header.setGravity(Gravity.START);
        // A freshly created TextView has no layout params, so the else branch normally runs; a
        // ListView header needs AbsListView.LayoutParams.
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) header.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        header.setLayoutParams(layoutParams);
        // Passing false makes the header unselectable, but it still takes list position 0, so row
        // positions start at 1.
        verseList.addHeaderView(header, null, false);

        // The adapter starts with a null cursor and flags 0; rows appear only after onLoadFinished
        // swaps in the loaded cursor.
        verseAdapter = new BookCursorAdapter(
                this,
                R.layout.item_marked_verse,
                null,
                cursorColumns,
                cursorViewIds,
                0
        ) {
            // Binds each row, then replaces the raw book id with the styled book name, formats the
            // mark marker and chapter, and attaches click handlers. The activity-level view fields
            // end up pointing at the last row bound.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                idView = view.findViewById(R.id.ver_id);
                verseTextView = view.findViewById(R.id.ver_texto);
                numberView = view.findViewById(R.id.ver_num);
                markView = view.findViewById(R.id.ver_mark);
                chapterView = view.findViewById(R.id.ver_chap);
                bookView = view.findViewById(R.id.ver_book);
                bookIdView = view.findViewById(R.id.book_id);
                ImageView verMenu = view.findViewById(R.id.ver_menu);

                // ver_book still holds the numeric "libro" column at this point; Integer.parseInt
                // throws if the column is not a plain integer.
                int book_id = Integer.parseInt(bookView.getText().toString());
                // One database lookup runs per bind to turn the book id into its name.
                String mTitle = verseRepository.getBookName(book_id);
                String chapter = chapterView.getText().toString();

                String abbr = appHelper.formatText(mTitle,language);
                // The verse text is formatted and then rendered as HTML by Html.fromHtml, so
                // markup in it shows as styling.
                String clean_text = appHelper.formatText(verseTextView.getText().toString(),language);

                // The raw mark column: "0" for unmarked, otherwise 1 or a stored colour int.
                String mark = String.valueOf(markView.getText());
                // The row's numeric book id is copied into book_id here because the next steps
                // overwrite ver_book with the book name; the click handler reads the id from
                // book_id, so this copy must run first.
                bookIdView.setText(bookView.getText().toString());
                verseTextView.setText(Html.fromHtml(clean_text));
                // A stored mark of 1 stands for the default mark color
                int color;
                // A stored mark of "0" means unmarked, "1" means the default mark color, and any
                // other value is used directly as a color int; a non-numeric mark makes parseInt
                // throw.
                if (Integer.parseInt(mark) == 1) {
                    color = markColor;
                } else {
                    // parseInt accepts a leading minus, which matters because an opaque colour int
                    // is negative, e.g. 0xFFFFFF00 is stored as -256.
                    color = Integer.parseInt(mark);
                }

                // The typeface is set on every bind because a recycled row keeps whatever was set
                // before.
                bookView.setTypeface(Typeface.DEFAULT);

                // The "█ " prefix is the visible highlight marker; the click handler strips it
                // again before opening the verse, and the share text swaps it for another symbol.
                if (!mark.equals("0")) {
                    // highlightText tints only the "█" marker with the row's colour, leaving the
                    // book name in its normal colour.
                    bookView.setText(appHelper.highlightText("█ " + abbr, "█", color));
                } else {
                    bookView.setText(abbr);
                }

                // The trailing ':' is part of the displayed chapter, so code reading this view
                // back, like the click handler and the share text, gets text ending in ':'.
                chapterView.setText(chapter + ":");

                // These fields are rewritten on every bind, so they hold the sizes, in sp, of the
                // last row bound. For example, 48 px at a scaledDensity of 3 gives 16 sp.
                verseTextSize = verseTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSize = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // A fontSize of 0, the default when none is saved, keeps the layout's own sizes;
                // otherwise book, chapter and number are drawn 2 sp larger than the verse text.
                if (fontSize>0) {
                    bookView.setTextSize(fontSize +2);
                    chapterView.setTextSize(fontSize +2);
                    numberView.setTextSize(fontSize +2);
                    verseTextView.setTextSize(fontSize);
                }

                // The listener reads every value from the clicked view v rather than the fields
                // above, which hold only the last bound row.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView numberText = v.findViewById(R.id.ver_num);
                        TextView bookText = v.findViewById(R.id.ver_book);
                        TextView chapterText = v.findViewById(R.id.ver_chap);
                        TextView bookIdText = v.findViewById(R.id.book_id);

                        String bookName = bookText.getText().toString();
                        // The chapter text still ends with the ':' added at bind time, and
                        // normalizeChapter's result must parse as an integer.
                        int chapterNumber = Integer.parseInt(appHelper.normalizeChapter(chapterText.getText().toString()));
                        int bookId = Integer.parseInt(bookIdText.getText().toString());
                        int verseNumber = Integer.parseInt(numberText.getText().toString());
                        // Removing "█ " passes the plain book name on, and the chapter count is
                        // looked up afresh on each click.
                        appHelper.openVerse(context, bookName.replace("█ ",""), chapterNumber, bookId,
                                verseNumber,verseRepository.getChapterCount(bookId),0);
                    }
                });

                verMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's menu icon opens the same per-row menu as a long press.
                        openContextMenu(v);
                    }
                });

                return view;
            }
        };

        verseList.setAdapter(verseAdapter);

        // Registering the list makes a long press on any row call onCreateContextMenu.
        registerForContextMenu(verseList);

        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RelativeLayout relativeLayout = view.findViewById(R.id.ver_holder);
                TextView ver_id= relativeLayout.findViewById(R.id.ver_id);
                view.setSelected(true);
                LoaderManager.getInstance(loaderOwner).restartLoader(LOADER_ID, null, MarkedActivity.this);
            }
        });
    }

    /**
     * Builds the per-row menu. The favorite and mark titles switch to their removal wording when
     * the verse is already a favorite or its row is colored.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt on every opening, so its titles always reflect the row's current
        // state.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();

        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        View relativeLayout = aInfo.targetView;

        inflater.inflate(R.menu.menu_verse, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        // The listen item is always hidden on this screen.
        MenuItem speech = menu.findItem(R.id.listen);
        MenuItem wapp = menu.findItem(R.id.whats);

        RelativeLayout relativeLayout2 = (RelativeLayout) aInfo.targetView;
        TextView idView = relativeLayout2.findViewById(R.id.ver_id);

        String idVer = String.valueOf(idView.getText());

        speech.setVisible(false);

        // The share-to-app item appears only when that app is installed.
        if (appHelper.isWhatsappInstalled(context)) {
            wapp.setVisible(true);
        } else {
            wapp.setVisible(false);
        }

        // Otherwise the favorite title from the menu resource is kept.
        if (verseRepository.isFavorite(idVer)){
            fav.setTitle(getResources().getText(R.string.fav_del));
        }
        ColorDrawable colorDrawable =
                (ColorDrawable) relativeLayout.getBackground();
        // For example, a row faded to yellow no longer equals darkGrayColor, so its menu offers
        // removal.
        int intColor = colorDrawable.getColor();
        // A row whose background equals darkGrayColor is treated as unmarked, so the menu offers
        // marking; any other color offers removal. The cast requires a ColorDrawable background.
        if (intColor == darkGrayColor) {
            mark.setTitle(getResources().getText(R.string.mark));
        }else{
            mark.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    @Override
    public void onDestroy() {
        // The database opened in onCreate is closed here, after which the list code can no longer
        // query it.
        verseRepository.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home finishes the activity, and the item still goes on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // "ExtraData" is cleared to an empty string each time this screen resumes.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ExtraData", "");
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overlay is hidden on every load result, including an empty one, which instead shows
        // a long message.
        loadingLayout.setVisibility(View.INVISIBLE);
        // swapCursor, unlike changeCursor, does not close the previous cursor; the loader owns the
        // cursors it delivers and closes them itself.
        verseAdapter.swapCursor(data);
        if (data.getCount() == 0){
            appHelper.showSnackbar(
                    context,
                    findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.highlighted_empty)),
                    "LONG");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The provider answers this URI with rows whose mark is not 0, ordered by _id, so a
        // cleared verse drops out on the next reload.
        Uri contentUri = BibleProvider.MARKED_URI;
        // A null projection returns every column, so the provider's cursor must include all six
        // names in cursorColumns, including "_id", for the adapter.
        return new CursorLoader(this, contentUri, null, null, null, null);
    }

    /**
     * Opens the color picker bottom sheet for marking a verse with a color.
     *
     * @param verseId Verse ID
     * @param listPosition Position of verse in list
     */
    public void showColorPicker(String verseId, int listPosition) {
        // Persisted so onColorMenuClick can find which verse and row the chosen color applies to.
        SharedPreferences.Editor editor = prefs.edit();
        // apply writes to disk in the background, but the in-memory values change at once, so a
        // swatch click right afterwards reads the new verse and position.
        editor.putString("ver_id_color", verseId);
        editor.putInt("ver_position_color", listPosition);
        editor.apply();

        View dialogLayout = getLayoutInflater().inflate(R.layout.sheet_colors, null);

        // A new sheet is built on each call; colorSheet keeps only the latest one so
        // onColorMenuClick can dismiss it.
        colorSheet = new BottomSheetDialog(this);
        colorSheet.setContentView(dialogLayout);
        colorSheet.show();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor when the loader resets.
        verseAdapter.swapCursor(null);
    }
}
