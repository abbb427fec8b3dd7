/*
 * Shows a list of verse rows read from listUri (notes by default) through a CursorLoader with id
 * 112 that feeds a BookCursorAdapter. The adapter's getView turns each row's raw values into what
 * is shown: book name, formatted text, mark color, italics and font size. Tapping a row opens the
 * verse; a long press or the row's menu icon opens a context menu to mark, annotate, favorite,
 * copy or share it. Every change goes through the shared store, which stays open from onCreate to
 * onDestroy, then restarts loader 112 so the list redraws. Marking takes two steps:
 * showColorPicker saves the target in preferences, and onColorMenuClick reads it back once a color
 * is tapped.
 */
package selsatec.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

/**
 * Implementing the loader callbacks on the activity itself lets NoteEditor, which gets this
 * activity as its context, restart loader 112 here after a note is saved.
 */
public class NotesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    // ui.
    private com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;
    /**
     * Full-screen overlay placed over android.R.id.content in onCreate. It is only made invisible
     * by each finished load, not removed.
     */
    private RelativeLayout loadingLayout;
    private ListView verseList;
    /**
     * These row-view fields are reassigned on every getView call, so they point at whichever row
     * was built last. Click handlers therefore look views up in their own row instead of using
     * these fields.
     */
    private TextView verseText;
    private TextView verseNumber;
    private TextView verseMarkView;
    private TextView chapterName;
    private TextView bookName;
    private TextView toolbarTitle;
    private TextView verseId;
    private TextView bookIdView;
    private TextView bisView;

    // components.
    private SharedPreferences prefs;
    /**
     * Opened in onCreate and closed in onDestroy. getView, both context-menu methods and
     * onColorMenuClick all read or write through it in between.
     */
    private BibleDatabase store;
    private BookCursorAdapter adapter;
    /**
     * Same object as this. It is the owner passed to LoaderManager.getInstance for every restart
     * of loader 112.
     */
    private AppCompatActivity loaderOwner;
    /**
     * Created during field initialization, before onCreate runs. NoteEditor's constructor only
     * stores the context, so nothing is read from the activity at this point.
     */
    private NoteEditor noteEditor = new NoteEditor(this);

    // variables.
    String[] columnNames = {"_id", "texto", "numero", "capitulo", "libro", "mark", "bis", "notas", "date"};
    /**
     * Each entry pairs with the column at the same index in columnNames, so both arrays must keep
     * the same length and order. The book view receives the numeric "libro" value, which getView
     * later replaces with the book name.
     */
    int[] viewIds = new int[] {R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark, R.id.ver_bis, R.id.ver_nota, R.id.note_date};
    /**
     * Read once in onCreate, then passed to helper.formatText for both book names and verse text
     * in every row.
     */
    private String language;
    /**
     * Set to this activity in onCreate. The helper calls, snackbars and the row click handler all
     * use it.
     */
    public Context context;
    // The list's rows, title and empty message; FavoritesActivity reuses this screen with its own.
    protected Uri listUri = BibleProvider.NOTES_URI;
    /**
     * titleRes fills both the toolbar title and the list header; emptyRes is the message shown
     * when a load returns no rows.
     */
    protected int titleRes = R.string.notes, emptyRes = R.string.notes_empty;
    float verseTextSize, bookTextSize;
    /**
     * A fontSize of 0 (the default when unset) keeps the layout's own text sizes. backgroundColor
     * is also the unmarked value that row colors are compared against.
     */
    int fontSize, backgroundColor, markColor;

    // helpers.
    private final AppHelper helper = AppHelper.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or the list lookup would find
        // nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        context = NotesActivity.this;
        // Keeps the activity as the LoaderManager owner used by the click handlers and menu
        // actions.
        loaderOwner = this; 

        // Window setup is left to the shared helper so every screen styling is applied the same
        // way.
        helper.setupWindow(this, getWindow());

        // custom Toolbar setup.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Home-as-up shows the back arrow, and onOptionsItemSelected finishes the screen when
            // it is pressed.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            // The custom title view replaces the default title text, which is switched off above.
            // Its TextView is kept in toolbarTitle so it can be set after this block.
            View customView = inflater.inflate(R.layout.action_bar_title, null);
            toolbarTitle = customView.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // log screen default view.
        if (analytics != null) {
            // The screen is logged under the fixed name "Notes" whatever list listUri points to.
            analytics.logScreenView(this, "Notes");
        }

        // A screen that sets its own titleRes shows that title here and again in the list header.
        toolbarTitle.setText(getResources().getString(titleRes));

        // setup components.
        prefs = helper.getPreferences(context);
        language = helper.getTextFormat(context);
        // Read once per onCreate, so a font-size change made elsewhere only shows after this
        // screen is recreated.
        fontSize = prefs.getInt("fontSize", 0);
        // Id 112 must match every later call with 112 in this class, which the list refreshes
        // depend on.
        LoaderManager.getInstance(this).initLoader(112, null, this);
        final Resources resources = getResources();
        // Resolved once. Rows are painted with these exact ints, which lets onCreateContextMenu
        // tell a marked row by comparing its background with backgroundColor.
        backgroundColor = resources.getColor(R.color.colorWhite);
        // Stands in for a stored mark value of 1 when getView paints a row.
        markColor = (resources.getColor(R.color.colorMark));
        store = new BibleDatabase(this);
        // Opened here and left open until onDestroy, because getView reads book names and chapter
        // counts for every row as it scrolls into view.
        store.open();


        // setup ListView.
        verseList = findViewById(R.id.versiculosList);
        // This overlay covers the whole content area until the first cursor arrives; onLoadFinished hides it.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        // Large indeterminate spinner, shown both as the list's empty view and inside the
        // full-screen overlay below.
        ProgressBar loading = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        loading.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loading.setIndeterminate(true);
        // ListView shows this view whenever its adapter reports no rows, so the spinner can also
        // show after a load that returns nothing.
        verseList.setEmptyView(loading);
        // These sizes are raw pixels, not dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        // Centers the 100 by 100 pixel spinner inside the overlay that fills the content area.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(loading, params);
        ((ViewGroup) findViewById(android.R.id.content)).addView(loadingLayout);

        // ListView internal Header.
        TextView screenTitle = new TextView(this);
        screenTitle.setText(resources.getString(titleRes));
        // setTextSize with a plain float is in scaled pixels, so the header follows the user's
        // font-scale setting.
        screenTitle.setTextSize(34);
        screenTitle.setTextColor(resources.getColor(R.color.colorPrimary));
        // Padding of 15dp on the start, top and bottom, converted to pixels by the helper; the end
        // side has none.
        screenTitle.setPadding(helper.dpToPx(context, 15), helper.dpToPx(context, 15), 0, helper.dpToPx(context, 15));
        screenTitle.setGravity(Gravity.START);
        // A TextView created in code has no layout params yet, so the else branch is what normally
        // runs.
        ListView.LayoutParams lp = (ListView.LayoutParams) screenTitle.getLayoutParams();
        if (lp != null) {
            lp.width = ListView.LayoutParams.MATCH_PARENT;
            lp.height = ListView.LayoutParams.WRAP_CONTENT;
        } else {
            lp = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
                    ListView.LayoutParams.WRAP_CONTENT);
        }
        screenTitle.setLayoutParams(lp);
        // Because of this header, list positions and AdapterContextMenuInfo.position treat the
        // header as 0, so the first note is at 1. The false flag keeps the header from being
        // selectable.
        verseList.addHeaderView(screenTitle, null, false);

        // setup adapter for listView. 
        this.adapter = new BookCursorAdapter(this, R.layout.item_note, null,
                columnNames, viewIds, 0) {

            // individual element modification.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // getting view from layout.
                View view = super.getView(position, convertView, parent);

                // setting views from layout.
                verseId = view.findViewById(R.id.ver_id);
                bookIdView = view.findViewById(R.id.book_id);
                verseText = view.findViewById(R.id.ver_texto);
                verseNumber = view.findViewById(R.id.ver_num);
                verseMarkView = view.findViewById(R.id.ver_mark);
                chapterName = view.findViewById(R.id.ver_chap);
                bookName = view.findViewById(R.id.ver_book);
                final ImageView verseMenu = view.findViewById(R.id.ver_menu);
                bisView = view.findViewById(R.id.ver_bis);

                // various variables.
                int bookId = Integer.parseInt(bookName.getText().toString());
                String bookNameForId = store.getBookName(bookId);
                String chapterText = chapterName.getText().toString();

                // formatted data.
                String bookRealName = helper.formatText(bookNameForId, language);
                // Raw verse text may hold markup; helper.formatText prepares it, and Html.fromHtml
                // renders it below.
                String verseNoXML = verseText.getText().toString();
                String verseContent = helper.formatText(verseNoXML, language);
                String isItalic = String.valueOf(bisView.getText());
                String markValue = String.valueOf(verseMarkView.getText());

                // add modified data to views.
                bookIdView.setText(bookName.getText().toString());
                verseText.setText(Html.fromHtml(verseContent));
                bookName.setText(bookRealName);
                // With the trailing colon this text no longer parses as an int, so the click
                // handler passes it through helper.normalizeChapter first.
                chapterName.setText(chapterText + ":");

                // mark modify.
                int currentMark = Integer.parseInt(markValue);
                if (currentMark == 1)
                    currentMark = markColor;
                int viewColor = markValue.equals("0") ? backgroundColor : currentMark;
                view.setBackgroundColor(viewColor);
                // The dim flag is true for any mark value other than the string "0".
                helper.dimMark(view, !markValue.equals("0"));
                
                // modify text style (italic, normal).
                if (isItalic.equals("1")) {
                    verseText.setTypeface(null, Typeface.ITALIC);
                } else {
                    verseText.setTypeface(null, Typeface.NORMAL);
                }

                // get font sizes.
                verseTextSize = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSize = bookName.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // sets font size 
                if (fontSize > 0) {
                    bookName.setTextSize(fontSize + 2);
                    chapterName.setTextSize(fontSize + 2);
                    verseNumber.setTextSize(fontSize + 2);
                    verseText.setTextSize(fontSize + 0);
                }

                // Attached to the row view itself. The handler reads values from the tapped view
                // v, because the shared view fields may belong to another row by then.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // get verse data.
                        TextView number = v.findViewById(R.id.ver_num);
                        TextView book = v.findViewById(R.id.ver_book);
                        TextView chapter = v.findViewById(R.id.ver_chap);
                        TextView bookId = v.findViewById(R.id.book_id);

                        String vBook = book.getText().toString();

                        String vChapter = helper.normalizeChapter(chapter.getText().toString());
                        // parseInt only succeeds if normalizeChapter has left nothing but digits,
                        // for example turning the shown "3:" back into 3.
                        int vChapterNum = Integer.parseInt(vChapter);
                        // Reads the hidden book_id copy, because the visible book view now holds
                        // the name instead of the number.
                        int vBookId = Integer.parseInt(bookId.getText().toString());
                        int vCurrent = Integer.parseInt(number.getText().toString());
                        // openVerse needs the book's chapter total along with the position.
                        int vChapterTot = store.getChapterCount(vBookId);

                        // The verse is opened by book name, chapter, book id, verse number and
                        // chapter total. The final 0 is passed through unchanged.
                        helper.openVerse(context, vBook, vChapterNum, vBookId, vCurrent, vChapterTot, 0);
                    }

                });

                // onMenuClick implementation.
                verseMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routes the row's menu icon to the activity's context menu, the same menu
                        // a long press opens.
                        openContextMenu(v);
                    }
                });
                return view;
            }

        };

        // add adapter to ListView.
        verseList.setAdapter(adapter);
        // A long press on a row then supplies an AdapterContextMenuInfo. Both menu methods cast to
        // it and expect the row root to be a RelativeLayout.
        this.registerForContextMenu(verseList);

        // add Click listener to ListView
        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the row holder so the row can be marked selected before the reload.
                RelativeLayout v = view.findViewById(R.id.ver_holder);
                TextView verseId = v.findViewById(R.id.ver_id);
                view.setSelected(true);
                // Selecting a row only highlights it and makes the same id 112 call used after
                // edits.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, NotesActivity.this);
            }
        });

    }

    // ContextMenu setup.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Every item comes from the shared menu_verse resource; the code below only hides items or
        // renames their titles.
        inflater.inflate(R.menu.menu_verse, menu);
        MenuItem itemFav = menu.findItem(R.id.fav);
        MenuItem itemMark = menu.findItem(R.id.mark);
        MenuItem itemZap = menu.findItem(R.id.whats);
        // Kept final only so it can be hidden below; the verse menu defines it for other screens.
        final MenuItem itemListen = menu.findItem(R.id.listen);

        // The cast requires the menu to come from a list row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout holder = (RelativeLayout) info.targetView;
        TextView verseId = holder.findViewById(R.id.ver_id);
        // Kept as a String, because store.isFavorite takes the id in that form.
        final String id = String.valueOf(verseId.getText());

        // Listening is never offered on this screen.
        itemListen.setVisible(false);

        // check if has whatsapp.
        if (helper.isWhatsappInstalled(context)) {
            itemZap.setVisible(true);
        } else {
            itemZap.setVisible(false);
        }

        // Title of favorite option.
        if (store.isFavorite(id)) {
            // When the verse is not a favorite, the title from the menu resource stays.
            itemFav.setTitle(getResources().getText(R.string.fav_del));
        }

        // Title of mark option.
        int viewColor = ((ColorDrawable) holder.getBackground()).getColor();
        if (viewColor == backgroundColor) {
            itemMark.setTitle(getResources().getText(R.string.mark));
        } else {
            itemMark.setTitle(getResources().getText(R.string.mark_del));
        }

    }

    // ContextItemSelected implementation.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // This position counts the list header, so it can be saved as-is for onColorMenuClick to
        // find the same row.
        int pos = info.position;
        RelativeLayout v = (RelativeLayout) info.targetView;
        TextView verseId = v.findViewById(R.id.ver_id);
        TextView verseNumber = v.findViewById(R.id.ver_num);
        TextView verseBody = v.findViewById(R.id.ver_texto);
        TextView verseChapter = v.findViewById(R.id.ver_chap);
        TextView verseBook = v.findViewById(R.id.ver_book);
        TextView verseMark = v.findViewById(R.id.ver_mark);

        final String id = String.valueOf(verseId.getText());
        final String num = String.valueOf(verseNumber.getText());
        // The chapter text already ends in ":" from getView, so it is joined straight to the
        // number.
        final String chap = String.valueOf(verseChapter.getText());
        final String texto = String.valueOf(verseBody.getText());
        final String book = String.valueOf(verseBook.getText());
        // The mark is read as text from the row and compared with "0" below, the same test getView
        // uses for painting.
        String mark = String.valueOf(verseMark.getText());

        // sharing layout build.
        String shareData = "✝ " + book + " " + chap + num + "\n\n\"" + texto + "\"\n\n" + getResources().getString(R.string.title) + "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();

        switch (item.getItemId()) {
            case R.id.mark:
                // The row's current color is the start of the fade back to backgroundColor.
                int viewColor = ((ColorDrawable) v.getBackground()).getColor();
                // An unmarked verse opens the picker, and the color is stored later in
                // onColorMenuClick. A marked verse is cleared to 0 and fades back to the background.
                if (mark.equals("0")) {
                    showColorPicker(id, pos);
                } else {
                    // Clearing writes 0 at once. The fade goes from the current color to
                    // backgroundColor, with 300 and 0 passed to the helper.
                    store.setMark(id, 0);
                    helper.animateBackground(context, v, viewColor, backgroundColor, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                        String.valueOf(getResources().getText(R.string.mark_ok_del)),
                        "SHORT");
                }
                // The list refresh runs even when the picker has only just opened; onColorMenuClick
                // refreshes again after a color is chosen.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);

                return true;

            case R.id.note:
                 // The verse id must be numeric here or parseInt throws.
                 noteEditor.editNote(Integer.parseInt(id));
                return true;

            case R.id.fav:
                // A true result shows fav_ok and a false one shows fav_ok_del.
                if (store.toggleFavorite(id))
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)),
                            "SHORT");
                else
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)),
                            "SHORT");
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;

            case R.id.copy:
                // The android.text ClipboardManager takes plain text, so shareData is copied as
                // is.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // getSystemService may return null, in which case nothing is copied and no message
                // is shown.
                if (clipboard != null) {
                    clipboard.setText(shareData);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)),
                            "SHORT");
                }
                return true;

            case R.id.whats:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // setPackage sends the intent only to that one app, so no chooser appears.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareData);
                sendIntent.setType("text/plain");
                // This item is reachable only when onCreateContextMenu found the app installed.
                startActivity(sendIntent);
                return true;

            case R.id.share:
                Intent sendIntentNow = new Intent();
                sendIntentNow.setAction(Intent.ACTION_SEND);
                sendIntentNow.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntentNow.putExtra(Intent.EXTRA_TEXT, shareData);
                sendIntentNow.setType("text/plain");
                // The chooser lets the user pick any app that accepts plain text, with share_text
                // as the subject.
                startActivity(Intent.createChooser(sendIntentNow, getResources().getString(R.string.share)));
                return true;

            default:
                // Ids not handled above fall through to the base class, which returns its own
                // result.
                return super.onContextItemSelected(item);
        }
    }

    // ActionBar back button.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() ends the screen. The call still goes on to super, whose result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // component lifecycle.
    @Override
    public void onDestroy() {
        // Closes the store opened in onCreate, so no getView or menu action may touch it
        // afterward.
        store.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground resets "ExtraData" to an empty string.
        prefs.edit().putString("ExtraData", "").apply();
    }

    // Act lifecycle.
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Requests the slide transition, then lets super handle the back press.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    // colors picker.
    public void showColorPicker(String id, int position) {
        // The picker's click handler receives only the tapped view, so the verse id and the row
        // position are handed over through preferences. apply() updates the in-memory values at
        // once, so onColorMenuClick reads them back even before the disk write ends.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", id);
        editor.putInt("ver_position_color", position);
        editor.apply();
        View view = getLayoutInflater().inflate(R.layout.sheet_colors, null);
        // A new sheet is built on every call and kept in the field so onColorMenuClick can dismiss
        // it.
        bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        bottomSheet.setContentView(view);
        bottomSheet.show();

    }

    // color picked.
    public void onColorMenuClick(View view) {
        // Runs when a color in the sheet is tapped. The tapped view's id picks the color stored
        // for the verse saved by showColorPicker.
        Resources resources = getResources();
        // These defaults apply only if showColorPicker never ran. The position counts the list
        // header.
        String verse_id = prefs.getString("ver_id_color", "1");
        int position = prefs.getInt("ver_position_color", 0);
        // The helper turns the saved list position into the row view to animate.
        View viewAtPosition = helper.getViewByPosition(position, verseList);
        boolean okMark;
        // Each resolved color int is what store.setMark saves, and what getView later paints
        // directly because it is neither 0 nor 1.
        int gray = resources.getColor(R.color.colorMarkGray);
        int blue = resources.getColor(R.color.colorMarkBlue);
        int green = resources.getColor(R.color.colorMarkGreen);
        int skyblue = resources.getColor(R.color.colorMarkSky);
        int marineblue = resources.getColor(R.color.colorMarkMarine);
        int pink = resources.getColor(R.color.colorMarkPink);
        int yellow = resources.getColor(R.color.colorMarkYellow);
        int orange = resources.getColor(R.color.colorMarkOrange);
        int violet = resources.getColor(R.color.colorMarkViolet);
        int brown = resources.getColor(R.color.colorMarkBrown);

        // Example: tapping the view with id R.id.green stores the green int for verse_id. An id
        // not listed matches no case and writes nothing, but the code after the switch still runs,
        // so the list reloads and the sheet closes.
        switch (view.getId()) {
            case R.id.gray:
                // A false result animates from the color back to the background, and a true one
                // animates from the background to the color and confirms with a snackbar. The same
                // pattern repeats in each case below.
                okMark = store.setMark(verse_id, gray);
                if (!okMark)
                    helper.animateBackground(context, viewAtPosition, gray, backgroundColor, 300, 0);
                else {
                    helper.animateBackground(context, viewAtPosition, backgroundColor, gray, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),
                            "SHORT");
                }

                break;

            case R.id.blue:
                okMark = store.setMark(verse_id, blue);
                if (!okMark)
                    helper.animateBackground(context, viewAtPosition, blue, backgroundColor, 300, 0);
                else {
                    helper.animateBackground(context, viewAtPosition, backgroundColor, blue, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),
                            "SHORT");
                }

                break;

            case R.id.green:
                okMark = store.setMark(verse_id, green);
                if (!okMark)
                    helper.animateBackground(context, viewAtPosition, green, backgroundColor, 300, 0);
                else {
                    helper.animateBackground(context, viewAtPosition, backgroundColor, green, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),
                            "SHORT");
                }

                break;

            case R.id.skyblue:
                okMark = store.setMark(verse_id, skyblue);
                if (!okMark)
                    helper.animateBackground(context, viewAtPosition, skyblue, backgroundColor, 300, 0);
                else {
                    helper.animateBackground(context, viewAtPosition, backgroundColor, skyblue, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),
                            "SHORT");
                }

                break;

            case R.id.pink:
                okMark = store.setMark(verse_id, pink);
                if (!okMark)
                    helper.animateBackground(context, viewAtPosition, pink, backgroundColor, 300, 0);
                else {
                    helper.animateBackground(context, viewAtPosition, backgroundColor, pink, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),
                            "SHORT");
                }
                break;

            case R.id.yellow:
                okMark = store.setMark(verse_id, yellow);
                if (!okMark)
                    helper.animateBackground(context, viewAtPosition, yellow, backgroundColor, 300, 0);
                else {
                    helper.animateBackground(context, viewAtPosition, backgroundColor, yellow, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),
                            "SHORT");
                }
                break;

            case R.id.orange:
                okMark = store.setMark(verse_id, orange);
                if (!okMark) {
                    helper.animateBackground(context, viewAtPosition, orange, backgroundColor, 300, 0);
                } else {
                    helper.animateBackground(context, viewAtPosition, backgroundColor, orange, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),
                            "SHORT");
                }
                break;

            case R.id.violet:
                okMark = store.setMark(verse_id, violet);
                if (!okMark) {
                    helper.animateBackground(context, viewAtPosition, violet, backgroundColor, 300, 0);
                } else {
                    helper.animateBackground(context, viewAtPosition, backgroundColor, violet, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),
                            "SHORT");
                }
                break;

            case R.id.marineblue:
                okMark = store.setMark(verse_id, marineblue);
                if (!okMark) {
                    helper.animateBackground(context, viewAtPosition, marineblue, backgroundColor, 300, 0);
                } else {
                    helper.animateBackground(context, viewAtPosition, backgroundColor, marineblue, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)),
                            "SHORT");
                }
                break;

            // Being the last case, brown needs no break before the switch ends.
            case R.id.brown:
                okMark = store.setMark(verse_id, brown);
                if (!okMark) {
                    helper.animateBackground(context, viewAtPosition, brown, backgroundColor, 300, 0);
                } else {
                    helper.animateBackground(context, viewAtPosition, backgroundColor, brown, 300, 0);
                    helper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                }
        }
        // marks the clicked view as selected.
        view.setSelected(true);
        // updates listview.
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
        // closes sheet.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All note rows come from this URI with no other arguments. The cursor must carry every
        // column named in columnNames.
        Uri uri = listUri;
        // A null projection asks for every column, and null selection, arguments and sort order
        // leave filtering and ordering to the provider behind listUri.
        return new CursorLoader(this, uri, null, null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // loader.
        loadingLayout.setVisibility(View.INVISIBLE);
        // CursorLoader owns and closes the cursors it delivers, so the adapter swaps in the new
        // one instead of closing the old one itself.
        adapter.swapCursor(data);

        // Every load that returns zero rows shows the emptyRes message, reloads after an edit
        // included.
        if (data.getCount() == 0){
            helper.showSnackbar(context, findViewById(android.R.id.content),
            String.valueOf(getResources().getText(emptyRes)),
            "LONG");
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so the old cursor is no longer read.
        adapter.swapCursor(null);
    }


}
