/*
 * Shows one chapter of a book as a list of verses and lets the reader mark, favorite, annotate,
 * share, hear and move between chapters. The list cursor comes from a CursorLoader on
 * BibleProvider under loader id 112, and each mark or favorite change made here restarts that
 * loader so the rows rebind. The adapter's getView fetches headers, comments and notes per row
 * from BibleDatabase. Chapter moves start a fresh instance of this screen. The speech engine is
 * built in onResume and released on pause, stop, back and destroy, while the footer cycles through
 * ad formats until a failure counter runs out.
 */
package selsatec.audio;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One instance serves as both the search query listener and the loader callbacks, so
 * onCreateLoader, onLoadFinished and onLoaderReset all refer to loader 112, the only id this class
 * starts or restarts.
 */
public class ReaderActivity extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks< Cursor > {

  /**
   * Opened in onCreate and closed in onDestroy. Both getView and the menu handlers use it for book
   * data, headers, comments, notes, marks and favorites, so it must be open before the first rows
   * are bound.
   */
  private BibleDatabase verseStore;
  /**
   * Read in onCreate for the display toggles and book total, and used to pass the chosen verse
   * from showColorSheet to onColorMenuClick and to store the last chapter per book. onResume reads
   * its audio settings through a local variable of the same name, from the default shared
   * preferences.
   */
  private SharedPreferences prefs;
  /**
   * chapterVerseCount holds the "ChapQuant" extra. The code compares it with chapterNumber and
   * fills it from getChapterCount, so it works as the book's chapter count, which is also its last
   * chapter number.
   */
  private Integer bookId, chapterNumber, verseNumber, bookIndex, chapterVerseCount, dailyFlag;
  /**
   * textFormat is applied by formatText to book names fetched for neighboring books. ttsLanguage
   * and ttsVoices are filled on every resume and applied once the speech engine initializes.
   */
  private String bookName, textFormat, ttsLanguage, ttsVoices;
  /**
   * Set to this activity in onCreate. The anonymous listeners use it for analytics, snackbars and
   * intents.
   */
  private Context context;
  /**
   * The colors are cached once in onCreate and compared against row backgrounds. whiteColor in
   * particular decides whether the context menu offers marking or removal. backgroundStyle is
   * forwarded unchanged to VerseActivity as "imgBg", and bookTotal is the upper bound for forward
   * navigation.
   */
  private int whiteColor, blackColor, markColor, yellowColor, primaryColor, backgroundStyle, fontSize, bookTotal;
  /**
   * ttsReady turns true only in the engine's init callback. searching is true while the search
   * action view is open or after a submit, and both speak methods stay silent while either
   * condition blocks them.
   */
  private boolean ttsReady, searching, showNumbers, showComments, showNotes;

  // Listener progreso voz
  private TextToSpeech tts;
  /**
   * Derived in onResume from stored tenths and applied to the engine in onInit.
   */
  private double speechRate, speechPitch;
  /**
   * Kept so releaseTts can drop it along with the engine. A new one is attached on every resume.
   */
  private SpeechProgressListener speechListener;
  // Fin voz
  private ListView versesList;
  /**
   * Its cursor is swapped in by onLoadFinished and cleared by onLoaderReset. Its filter provider
   * can also replace the cursor with search results until the loader is restarted.
   */
  private BookCursorAdapter versesAdapter;
  /**
   * Holds this activity so inner listeners can pass it to LoaderManager.getInstance when
   * restarting loader 112.
   */
  private AppCompatActivity loaderOwner;
  /**
   * soundButton's tint doubles as the speech state: black while queued speech plays, gray while
   * search is open, primary otherwise.
   */
  private ImageView soundButton, commentsButton, notesButton, numbersToggle;
  // Ads
  private WebView bannerWebView;
  /**
   * Inflated from the Facebook native layout when that ad loads, and removed from the container
   * when the ad errors.
   */
  private LinearLayout fbNativeAdView;
  /**
   * Taken from the AdMob native layout in bindNativeAd. onDestroy empties it.
   */
  private MediaView nativeMediaView;
  /**
   * Created on each Facebook attempt. onAdLoaded checks it for null before binding, and onDestroy
   * destroys whichever instance is current.
   */
  private NativeBannerAd fbBannerAd;
  /**
   * Replaced on each AdMob native load and destroyed in onDestroy.
   */
  private UnifiedNativeAdView nativeAdView;
  /**
   * A container in the activity layout that is made visible and receives the Facebook native view.
   */
  private NativeAdLayout fbAdLayout;
  /**
   * Created per AdMob banner attempt. It is paused, resumed and destroyed along with the activity.
   */
  private AdView adView;
  /**
   * topMenu is shown or hidden by the list's touch gestures. adContainer is the footer slot that
   * the AdMob views are added to and removed from.
   */
  private LinearLayout topMenu, adContainer;
  /**
   * Covers the whole content area with a white background and a spinner until the first cursor
   * arrives.
   */
  private RelativeLayout loadingOverlay;
  /**
   * Shows "book chapter" in the custom action bar view. Tapping it opens the chapter picker.
   */
  private TextView toolbarTitle;
  /**
   * Holds the most recent color sheet so onColorMenuClick can dismiss it. Each showColorSheet call
   * replaces it.
   */
  private BottomSheetDialog colorSheet;

  /**
   * This counter bounds the ad fallback cycle, in which Facebook native leads to AdMob native,
   * which leads to the AdMob banner, which leads back to Facebook native. It starts at 1, and
   * every loader runs only while it is 6 or less. After six increments it reaches 7, and the next
   * loader call shows the server web banner instead.
   */
  private int adFailCount = 1;

  // Clase de dialogos, va a tener mas funcionalidades
  private final VerseDialogHelper textSizeDialog = new VerseDialogHelper(this);
  /**
   * Built at field initialization with this activity. It opens the chapter picker from the header,
   * the title and the menu.
   */
  private final ChapterDialog chapterDialog = new ChapterDialog(this);
  /**
   * Opens the note editor for a verse id, from a note row, the context menu or the color sheet.
   */
  private final NoteEditor noteDialog = new NoteEditor(this);
  // Log
  private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
  /**
   * Shared helper used for preferences, formatting, snackbars, animations and ad settings.
   */
  private final AppHelper appHelper = AppHelper.INSTANCE;

  /**
   * This can run more than once. The null check turns later calls into no-ops. The engine is
   * stopped before shutdown so any queued speech ends.
   */
  private void releaseTts() {
    // stop comes before shutdown so that queued utterances end. Nulling the field lets the next
    // onResume build a new engine.
    if (tts != null) {
      tts.stop();
      tts.shutdown();
      tts = null;
    }
    if (speechListener != null) {
      speechListener = null;
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void showBannerWeb() {
    // This is the last stage of the ad cycle, reached when the counter passes 6 or when the launch
    // ad type is 3. It still does nothing when ads are disabled.
    if (appHelper.isAdsEnabled(this)) {
      // Muestro banner en iframe desde el server
      bannerWebView = findViewById(R.id.iframe_banner);
      // The layout may lack this view, in which case nothing is shown and no error is raised.
      if (bannerWebView != null) {
        bannerWebView.setVisibility(View.VISIBLE);
        // KitKat and newer use a hardware layer. Older versions use a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          bannerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
          bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // JavaScript, DOM storage, popups and third-party cookies are all enabled so the server
        // page can render and open its own windows.
        WebSettings webSettings = bannerWebView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          CookieManager.getInstance().setAcceptThirdPartyCookies(bannerWebView, true);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(true);

        // Link taps inside the banner are routed through openUrl instead of navigating the small
        // banner view.
        bannerWebView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only http, https and market links are handed to openUrl and consumed. Any other
            // scheme returns false, so the WebView loads it itself.
            if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
              appHelper.openUrl(context, url);
              return true;
            } else {
              return false;
            }
          }
        });

        // The address is the server URL, then "a/", then the application id, then ".banner.html".
        bannerWebView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
      }
    }
  }

  /**
   * Runs only while the fail counter is 6 or less. When AdMob is off or there is no container, it
   * passes straight to the Facebook native format without counting a failure, unlike the native
   * loaders.
   */
  private void loadAdmobBanner() {
    if (adFailCount <= 6) {

      if (BibleApplication.admobEnabled && adContainer != null) {
        // The application context keeps the ad view from holding this activity.
        adView = new AdView(context.getApplicationContext());
        // The width comes from getBannerAdSize, so the banner fills the screen width in the
        // current orientation.
        adView.setAdSize(getBannerAdSize());
        adView.setAdUnitId(getString(R.string.admob_banner));
        adContainer.setGravity(Gravity.CENTER);

        AdRequest.Builder builder = new AdRequest.Builder();
        // The last known location is added to the request only when the application has one.
        if (BibleApplication.currentLocation != null) {
          builder.setLocation(BibleApplication.currentLocation);
        }
        AdRequest request = builder.build();

        // The view is placed in the container before loading starts, so a failure must remove it
        // again, which onAdFailedToLoad does.
        adContainer.addView(adView);

        adView.loadAd(request);


        adView.setAdListener(new AdListener() {
          @Override
          public void onAdFailedToLoad(LoadAdError errorCode) {
            // The failed view is removed so the next format does not leave an empty slot in the
            // container.
            adContainer.removeView(adView);
            // The error's string form is logged before moving on, so each failed format leaves its
            // own analytics event.
            analytics.logEvent(context, "Admob", "Banner", "Error: " + errorCode.toString());
            increaseAdFailCount();
            // Pruebo con el siguiente formato de anuncio
            loadFbNativeBanner();
          }

          @Override
          public void onAdLoaded() {
          }

          @Override
          public void onAdClosed() {
            // Code to be executed when the user is about to return
            // to the app after tapping on an ad.
            analytics.logEvent(context, "Admob", "Banner", "Closed");
          }

          @Override
          public void onAdClicked() {
            // Code to be executed when the user has clicked on an ad.
            analytics.logEvent(context, "Admob", "Banner", "Click");
          }

          @Override
          public void onAdLeftApplication() {
          }

          @Override
          public void onAdOpened() {
          }
        });
      } else {
        loadFbNativeBanner();
      }

    } else {
      // Muestro banner en iframe desde el server porque no hay anuncios
      showBannerWeb();
    }
  }

  @SuppressLint("InflateParams")
  private void loadAdmobNative() {
    // Native AdMob ads are the second stage of the cycle. A failed load counts a failure and falls
    // to the AdMob banner, and AdMob being off counts a failure and goes back to the Facebook
    // native format.
    if (adFailCount <= 6) {
      if (BibleApplication.admobEnabled && adContainer != null) {

        // Native ads are requested only in mode 1. Any other mode goes straight to the banner
        // without counting a failure.
        if (appHelper.getNativeAdSetting(context) == 1) {

          // The loader is built with the application context and the native unit id. The listener
          // below inflates the layout only once an ad actually arrives.
          AdLoader adLoader = new AdLoader.Builder(context.getApplicationContext(), getString(R.string.admob_native))
              .forUnifiedNativeAd(
                  new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                      // The layout is inflated with no parent. The view is attached to adContainer
                      // only after bindNativeAd has filled it.
                      nativeAdView = (UnifiedNativeAdView) getLayoutInflater()
                          .inflate(R.layout.ad_admob_native, null);
                      bindNativeAd(unifiedNativeAd, nativeAdView);

                      // The filled view is added to the same footer container the banner uses.
                      adContainer.addView(nativeAdView);
                    }
                  })
              .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                  // The failed view is removed before the retry so the container holds at most the
                  // next attempt.
                  adContainer.removeView(nativeAdView);
                  // Logged with the error's string form, like the banner path, then the counter
                  // advances before the banner is tried.
                  analytics.logEvent(context, "Admob", "Native", "Error: " + errorCode.toString());
                  // Pruebo de nuevo con otro formato
                  increaseAdFailCount();
                  loadAdmobBanner();
                }

                @Override
                public void onAdClicked() {
                  // Code to be executed when the user has clicked on an ad.
                  analytics.logEvent(context, "Admob", "Native", "Click");
                }

                @Override
                public void onAdClosed() {
                  // Code to be executed when the user is about to return
                  // to the app after tapping on an ad.
                  analytics.logEvent(context, "Admob", "Native", "Closed");
                }
              })
              .withNativeAdOptions(new NativeAdOptions.Builder()
                  .setImageOrientation(1)
                  .build())
              .build();

          AdRequest.Builder builder = new AdRequest.Builder();
          if (BibleApplication.currentLocation != null) {
            builder.setLocation(BibleApplication.currentLocation);
          }
          // The request carries the location when known, matching the banner request.
          adLoader.loadAd(builder.build());
        } else {
          loadAdmobBanner();
        }

      } else {
        // With AdMob off, this still counts as a failure so that the cycle through the other
        // formats reaches the limit.
        increaseAdFailCount();
        loadFbNativeBanner();
      }
    } else {
      showBannerWeb();
    }
  }

  /**
   * This is the only place the counter changes, and nothing resets it, so once this instance
   * passes 6 every loader shows the web banner. A recreated or new screen starts again at 1.
   */
  private void increaseAdFailCount() {
    adFailCount = adFailCount + 1;
  }

  /**
   * Computes the adaptive banner width in dp. A 1080 px screen at density 2.625 gives 411 dp, and
   * the cast truncates any fraction.
   */
  private AdSize getBannerAdSize() {
    // Determine the screen width (less decorations) to use for the ad width.
    Display display = getWindowManager().getDefaultDisplay();
    // The default display's metrics give the raw pixel width and density used below.
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;

    int adWidth = (int) (widthPixels / density);

    // Get adaptive ad size and return for setting on the ad view.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

  }

  /**
   * Registers each asset view with the native ad view, fills them from the ad, and attaches the ad
   * only at the end. The layout must contain ImageView, TextView and Button views under these ids,
   * because the casts below fail otherwise.
   */
  private void bindNativeAd(UnifiedNativeAd ad, UnifiedNativeAdView nativeAdView) {

    // The media view is stored in a field as well, so onDestroy can empty it.
    nativeMediaView = nativeAdView.findViewById(R.id.admobnativead_media);
    nativeAdView.setMediaView(nativeMediaView);

    // Seteo las vistas
    nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.appinstall_headline));
    nativeAdView.setBodyView(nativeAdView.findViewById(R.id.appinstall_body));
    nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.appinstall_call_to_action));
    nativeAdView.setIconView(nativeAdView.findViewById(R.id.appinstall_app_icon));

    // When the ad has no icon, the first image stands in for it. If there are no images either,
    // the icon view is left as it was.
    if (ad.getIcon() == null) {
      // With no icon, only the first image is used. An empty list leaves whatever the layout's
      // icon view already shows.
      List< NativeAd.Image > images = ad.getImages();
      if (images.size() > 0) {
        ((ImageView) nativeAdView.getIconView()).setImageDrawable(images.get(0).getDrawable());
      }
    } else {
      ((ImageView) nativeAdView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
    }

    ((TextView) nativeAdView.getHeadlineView()).setText(ad.getHeadline());

    // A missing body hides the text view. A present one is made visible again, since the view may
    // have been hidden before.
    if (ad.getBody() == null) {
      // INVISIBLE rather than GONE keeps the row's layout the same whether or not the field is
      // present.
      nativeAdView.getBodyView().setVisibility(View.INVISIBLE);
    } else {
      nativeAdView.getBodyView().setVisibility(View.VISIBLE);
      ((TextView) nativeAdView.getBodyView()).setText(ad.getBody());
    }

    // The same hide-or-show rule applies to the call-to-action button.
    if (ad.getCallToAction() == null) {
      nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
    } else {
      nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
      ((Button) nativeAdView.getCallToActionView()).setText(ad.getCallToAction());
    }

    // The ad is attached last, after every asset view has been registered and filled.
    nativeAdView.setNativeAd(ad);
  }

  @SuppressLint("InflateParams")
  private void loadFbNativeBanner() {
    // Facebook native is the first stage of the cycle. It needs the SDK available, Facebook
    // enabled in the application and a container. Failing any of these counts a failure and moves
    // to AdMob native.
    if (adFailCount <= 6) {

      if (appHelper.isFacebookAvailable(this) && BibleApplication.facebookEnabled && adContainer != null) {

        // Load a native banner ad from Facebook Audience Network
        fbBannerAd = new NativeBannerAd(context.getApplicationContext(), getString(R.string.fb_native));

        // Set a listener to get notified on changes or when the user interact with the ad.
        NativeAdListener adListener = new NativeAdListener() {
          @Override
          public void onMediaDownloaded(Ad ad) {
            // Native ad finished downloading all assets.
          }

          @Override
          public void onError(Ad ad, AdError adError) {
            // Logs the SDK's message, removes any previous Facebook view from the container,
            // counts a failure and tries AdMob native.
            analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
            adContainer.removeView(fbNativeAdView);
            increaseAdFailCount();
            // Pruebo con el siguiente formato de anuncio
            loadAdmobNative();
          }

          @Override
          public void onAdLoaded(Ad ad) {
            // The previous ad's views are unregistered before the new layout is bound.
            if (fbBannerAd != null) {
              // Unregister last ad
              fbBannerAd.unregisterView();

              // The ad is shown in its own layout container, which is made visible here, not in
              // adContainer.
              fbAdLayout = findViewById(R.id.native_banner_ad_container);
              fbAdLayout.setVisibility(View.VISIBLE);

              // Add the Ad view into the ad container.
              LayoutInflater inflater = LayoutInflater.from(ReaderActivity.this);

              // This inflates without attaching, then adds the view explicitly once it is known to
              // be non-null.
              fbNativeAdView = (LinearLayout) inflater.inflate(R.layout.ad_facebook_native, fbAdLayout, false);

              if (fbNativeAdView != null && fbAdLayout != null) {

                fbAdLayout.addView(fbNativeAdView);

                // Create native UI using the ad metadata.
                com.facebook.ads.MediaView nativeAdIcon = fbNativeAdView.findViewById(R.id.native_ad_icon);
                // These ids must exist in the Facebook native layout, because the setters below
                // run without null checks.
                TextView nativeAdTitle = fbNativeAdView.findViewById(R.id.native_ad_title);
                TextView nativeAdBody = fbNativeAdView.findViewById(R.id.native_ad_body);
                Button nativeAdCallToAction = fbNativeAdView.findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                nativeAdTitle.setText(fbBannerAd.getAdvertiserName());
                nativeAdBody.setText(fbBannerAd.getAdBodyText());
                nativeAdCallToAction.setText(fbBannerAd.getAdCallToAction());

                // Create a AdOptionsView
                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);

                // The options icon is tinted with the primary color at 14 dp. It replaces anything
                // already in the choices container, so repeated loads do not stack icons.
                AdOptionsView adOptionsView = new AdOptionsView(ReaderActivity.this, fbBannerAd, fbAdLayout);
                adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                adOptionsView.setSingleIcon(true);
                adOptionsView.setIconSizeDp(14);
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adOptionsView, 0);

                // Register the Title and CTA button to listen for clicks.
                List< View > clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdIcon);
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdBody);
                clickableViews.add(nativeAdCallToAction);

                // The icon, title, body and call-to-action all respond to clicks. The icon view
                // also serves as the media view.
                fbBannerAd.registerViewForInteraction(fbNativeAdView, nativeAdIcon, clickableViews);
              }

            } else {
              // This branch logs and moves on to AdMob native without counting a failure.
              analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
              adContainer.removeView(fbNativeAdView);
              loadAdmobNative();
            }
          }

          @Override
          public void onAdClicked(Ad ad) {
            analytics.logEvent(context, "Facebook", "Native", "Click");
          }

          @Override
          public void onLoggingImpression(Ad ad) {
          }
        };

        // Load ad into Native Banner Ad
        fbBannerAd.loadAd(fbBannerAd.buildLoadAdConfig()
            .withAdListener(adListener)
            .build());

      } else {
        // Counting here keeps a cycle where Facebook is unavailable moving toward the web banner.
        increaseAdFailCount();
        // No corresponde al flujo el siguiente formato es el de admob
        loadAdmobNative();
      }
    } else {
      showBannerWeb();
    }
  }

  /**
   * Back navigation, including up navigation through onSupportNavigateUp, releases speech before
   * the screen closes.
   */
  @Override
  public void onBackPressed() {

    // The exit animation is set before the screen finishes, and speech is released before leaving.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    releaseTts();
    super.onBackPressed();
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  protected void onCreate(Bundle savedInstanceState) {

    // The content view is set before any findViewById call below, since all of them rely on it.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_reader);

    // context and loaderOwner both hold this activity and are used from inner listeners.
    context = this;
    loaderOwner = this;

    ActionBar actionBar = getSupportActionBar();
    appHelper.setupWindow(context, getWindow());

    topMenu = findViewById(R.id.menuTop);
    adContainer = findViewById(R.id.adLayout);
    appHelper.setupScreen(this);
    // Read once here and passed to VerseActivity when a verse is shared as an image.
    backgroundStyle = appHelper.getBackgroundImage(context);

    // When there is an action bar, its title is replaced by a custom view whose TextView becomes
    // toolbarTitle. Later code calls toolbarTitle without a null check.
    if (actionBar != null) {

      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);

      LayoutInflater inflater = LayoutInflater.from(this);
      @SuppressLint("InflateParams") View abView = inflater.inflate(R.layout.action_bar_title, null);

      toolbarTitle = abView.findViewById(R.id.toolbar_title);

      actionBar.setCustomView(abView);
      actionBar.setDisplayShowCustomEnabled(true);
    }

    // All display toggles default to on, and bookTotal defaults to 0 when it was never stored.
    prefs = appHelper.getPreferences(context);
    textFormat = appHelper.getTextFormat(context);
    // A fontSize of 0 keeps the layout's default sizes. Any other value sets sizes relative to it.
    // For 18, the header is 31, verse numbers 20, verse text 18, headings 21, and comments and
    // notes 14.
    fontSize = prefs.getInt("fontSize", 0);
    bookTotal = prefs.getInt("bookTotal", 0);
    showComments = prefs.getBoolean("showComments", true);
    showNotes = prefs.getBoolean("showNotes", true);
    showNumbers = prefs.getBoolean("showNumbers", true);
    // Either of these flags suppresses ads entirely and hides the footer below.
    final boolean noBanner = prefs.getBoolean("noBanner", false);
    final int modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
    final boolean isPurchased = prefs.getBoolean("isPurchased", false);
    // The key is read exactly as spelled. Changing the spelling would lose the stored value.
    final int shortcutInstalled = prefs.getInt("ShorcutInstalled", 0);

    // The static session count grows with every creation of this screen. The shortcut is offered
    // from the second one on, and only when the stored shortcut version differs from the current
    // one.
    BibleApplication.sessionCount = BibleApplication.sessionCount + 1;

    if (BibleApplication.sessionCount >= 2 && shortcutInstalled != appHelper.getShortcutVersion(context) && appHelper.canInstallShortcut(context)) {
      appHelper.installShortcut(context, analytics);
    }

    // Logs the screen view as "Verses" on each creation, including every recreate from the
    // toggles.
    if (analytics != null) {
      analytics.logScreenView(this, "Verses");
    }

    // Tomo el footer
    LinearLayout footer = findViewById(R.id.footer);
    // The content area's padding is cleared whenever the footer is hidden, so the list uses the
    // freed space.
    LinearLayout contenido = findViewById(R.id.contenido);

    // Ads
    if (appHelper.isAdsEnabled(context) && !noBanner && !isPurchased) {

      // The ad type picks the entry point of the fallback cycle. Type 0 also hides the footer and
      // clears the container before trying Facebook. Type 1 starts at Facebook native, 2 at AdMob
      // native and 3 at the web banner. Any other value loads no ad.
      switch (appHelper.getAdType(this)) {
        case 0:
          if (adContainer != null) {
            adContainer.removeAllViews();
            footer.setVisibility(View.GONE);
            contenido.setPadding(0, 0, 0, 0);
          }
          loadFbNativeBanner();
          break;
        case 1:
          loadFbNativeBanner();
          break;
        case 2:
          loadAdmobNative();
          break;
        case 3:
          showBannerWeb();
          break;
      }
    }
    // The footer is hidden for ad-free users regardless of the network order.
    if (noBanner || isPurchased) {
      footer.setVisibility(View.GONE);
      contenido.setPadding(0, 0, 0, 0);
    }


    // The colors are read once here. The row code and the context menu compare live backgrounds
    // against these exact values.
    whiteColor = getResources().getColor(R.color.colorWhite);
    blackColor = getResources().getColor(R.color.colorBlack);
    markColor = getResources().getColor(R.color.colorMark);
    primaryColor = getResources().getColor(R.color.colorPrimary);
    yellowColor = getResources().getColor(R.color.colorYellow);

    // Applies the stored night mode setting. It defaults to MODE_NIGHT_NO when nothing is stored.
    AppCompatDelegate.setDefaultNightMode(modType);

    Bundle extras = getIntent().getExtras();
    // Everything below needs the launch extras Book, Chap, Ver, ChapQuant, BookName and Daily. A
    // missing int extra reads as 0. Ver 0 skips the initial scroll, and Daily 0 is a normal,
    // non-notification launch.
    if (extras != null) {
      // Each extra is unboxed into an Integer field. Later comparisons use both == and equals on
      // these fields.
      bookId = extras.getInt("Book");
      chapterNumber = extras.getInt("Chap");
      verseNumber = extras.getInt("Ver");
      chapterVerseCount = extras.getInt("ChapQuant");
      bookName = extras.getString("BookName");
      // Any nonzero Daily value also makes chapter navigation finish this screen before starting
      // the next one.
      dailyFlag = extras.getInt("Daily");

      // A launch with Daily 1 stores this chapter as the last one read for the book, so the book
      // reopens here. With bookName "Mark" and chapter 4, this stores "lastMark" = "4". It also
      // clears notification 3010.
      if (dailyFlag == 1) {
        // Guardo este capitulo para que reinicie en este caso
        prefs.edit()
            .putString("last" + bookName, String.valueOf(chapterNumber))
            .putInt("lastBook", bookId)
            .apply();
        // Quito la notificacion de capitulo
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
          notificationManager.cancel(3010);
        }
      }

      // Inicializo la lista
      versesList = findViewById(android.R.id.list);
      versesList.setTextFilterEnabled(true);

      // Creo el overlay de carga
      loadingOverlay = new RelativeLayout(this);
      loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));

      // Creo el spinner
      ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
      progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      progressBar.setIndeterminate(true);
      versesList.setEmptyView(progressBar);

      // Adiciono el spinner al layout
      RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(100, 100);
      loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      loadingOverlay.addView(progressBar, loadingParams);

      // Adiciono a la vista
      ((ViewGroup) findViewById(android.R.id.content)).addView(loadingOverlay);
      // Indico clase o loader lista versiculos

      LoaderManager.getInstance(this).initLoader(112, null, this);

      // Creo la base de datos de la app
      this.verseStore = new BibleDatabase(this);
      // Creo o actualizo la base de datos versiculos
      this.verseStore.open();

      // For example, bookName "Mark" and chapter 4 give "Mark 4".
      toolbarTitle.setText(bookName + " " + chapterNumber);

      // Traigo el indice del libro
      bookIndex = verseStore.getBookIndex(bookId);
      // Adiciono head al listview con el nombre del libro y el capitulo
      LinearLayout chapterRow = new LinearLayout(this);
      chapterRow.setOrientation(LinearLayout.VERTICAL);

      // With fontSize 18 the header is 31. With the default 0 it is 34.
      TextView header = new TextView(this);
      header.setText(bookName + " " + chapterNumber);
      // With the default fontSize of 0, the chapter header uses a fixed size of 34.
      header.setTextSize(fontSize > 0 ? fontSize + 13 : 34);
      header.setTextColor(getResources().getColor(R.color.colorPrimary));
      header.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
      header.setGravity(Gravity.START);

      // A fresh LinearLayout has no layout params yet, so the else branch is the one that runs.
      // The list needs AbsListView.LayoutParams on its header views.
      AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) chapterRow.getLayoutParams();
      if (layoutParams != null) {
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      } else {
        layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }

      chapterRow.setPadding(0, appHelper.dpToPx(context, 10), 0, 0);
      chapterRow.setLayoutParams(layoutParams);
      chapterRow.addView(header);

      // The header takes list position 0 and cannot be selected, so verse rows start at position
      // 1. A verseNumber of 5 therefore selects position 5, the fifth verse row.
      versesList.addHeaderView(chapterRow, null, false);

      // Tapping the header opens the chapter picker for this book with its chapter count.
      header.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          chapterDialog.showChapters(bookId, chapterVerseCount, bookName);
        }
      });

      // Link columnas de la vista para rellenar la lista
      String[] from = {"_id", "numero", "texto", "mark", "bis"};
      int[] to = {R.id.ver_id, R.id.ver_numero, R.id.ver_texto, R.id.ver_mark, R.id.ver_bis};


      // Each row gets its bound values from the base adapter, then the override adds the lookups,
      // colors, sizes and listeners. Views are reused, so every branch below sets visibility and
      // colors both ways.
      versesAdapter = new BookCursorAdapter(this, R.layout.item_verse, null, from, to, 0) {
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

          // Obtengo la vista
          final View view = super.getView(position, convertView, parent);

          // ver_com, ver_nota and ver_head are not in the bound column list. They are filled here
          // from the database.
          final TextView idVerse = view.findViewById(R.id.ver_id);
          final TextView txtVerse = view.findViewById(R.id.ver_texto);
          final TextView numVerse = view.findViewById(R.id.ver_numero);
          final TextView markVerse = view.findViewById(R.id.ver_mark);
          final TextView bisVerse = view.findViewById(R.id.ver_bis);
          final TextView comVerse = view.findViewById(R.id.ver_com);
          final TextView notVerse = view.findViewById(R.id.ver_nota);
          final TextView nomVerse = view.findViewById(R.id.ver_head);
          final ImageView capVerse = view.findViewById(R.id.ver_menu);
          final ImageView fbVerse = view.findViewById(R.id.share_fb);

          // txtfix keeps the raw markup from the cursor. The view shows the HTML rendering, while
          // the share text is built from the raw string.
          final String txtfix = String.valueOf(txtVerse.getText());
          // The text is rendered as HTML, so tags in the stored verse become styling.
          txtVerse.setText(Html.fromHtml(txtfix));

          capVerse.setColorFilter(getResources().getColor(R.color.colorPrimary));
          fbVerse.setColorFilter(getResources().getColor(R.color.colorFB));

          // mark holds "0" for no mark, "1" for the default mark color, or a stored ARGB color
          // int. bis is "1" for italic text.
          final String mark = String.valueOf(markVerse.getText());
          final String bis = String.valueOf(bisVerse.getText());
          // The bound numero and _id columns must hold plain integers, because any other text
          // throws here.
          final int verse = Integer.parseInt(numVerse.getText().toString());
          final int verseId = Integer.parseInt(idVerse.getText().toString());
          // Built once per row from the raw text, so the Facebook quote keeps the text as stored.
          final String share = appHelper.formatVerse(context, "FB", bookName, String.valueOf(chapterNumber), String.valueOf(verse), txtfix);


          // Encabezados
          String nomFix = getResources().getString(R.string.headers);
          if (nomFix.equals("1")) {

            // A null result means this verse has no heading, and the view is hidden.
            String nomVer = verseStore.getHeader(bookIndex, chapterNumber, verse);

            if (nomVer != null) {
              nomVerse.setVisibility(View.VISIBLE);
              nomVerse.setText(nomVer);
              if (fontSize > 0) {
                nomVerse.setTextSize(fontSize + 3);
              }
            } else {
              nomVerse.setVisibility(View.GONE);
            }
          } else {
            nomVerse.setVisibility(View.GONE);
          }

          // Comentarios
          String comFix = getResources().getString(R.string.commentaries);
          if (comFix.equals("1")) {
            // The custom movement method is installed before the text is set, so links in the
            // comment HTML respond to taps.
            comVerse.setMovementMethod(VerseLinkMovementMethod.getInstance());
            // The lookup runs even when comments are hidden, and the showComments check then hides
            // the view.
            String commentText = verseStore.getComment(bookIndex, chapterNumber, verse);
            if (commentText != null && showComments) {
              comVerse.setVisibility(View.VISIBLE);
              comVerse.setText(Html.fromHtml(commentText));
              if (fontSize > 0) {
                comVerse.setTextSize(fontSize - 4);
              }
            } else {
              comVerse.setVisibility(View.GONE);
            }
          } else {
            comVerse.setVisibility(View.GONE);
          }

          // Notas
          String noteFix = getResources().getString(R.string.notes_enabled);
          if (noteFix.equals("1")) {
            // Notes use the same rule, governed by showNotes.
            String notaVer = verseStore.getNote(bookIndex, chapterNumber, verse);
            if (notaVer != null && showNotes) {
              notVerse.setVisibility(View.VISIBLE);
              // Notes are stored with "|" separators and only the part before the first one is
              // shown. "abc|x" shows "abc". split takes a regex, so the pipe has to be escaped.
              String[] textnote = notaVer.split("\\|");
              notVerse.setText(textnote[0]);
              if (fontSize > 0) {
                notVerse.setTextSize(fontSize - 4);
              }
            } else {
              notVerse.setVisibility(View.GONE);
            }
          } else {
            notVerse.setVisibility(View.GONE);
          }

          // The daily highlight applies only to the requested verse and only when it carries no
          // mark, so a saved mark color wins over it.
          if (dailyFlag == 1 && verse == verseNumber && mark.equals("0")) {
            view.setBackgroundColor(primaryColor);
            txtVerse.setTextColor(whiteColor);
            numVerse.setTextColor(yellowColor);
            capVerse.setColorFilter(yellowColor);
            fbVerse.setColorFilter(getResources().getColor(R.color.colorSoft));
          } else {
            view.setBackgroundColor(whiteColor);
            txtVerse.setTextColor(blackColor);
            numVerse.setTextColor(primaryColor);
            capVerse.setColorFilter(primaryColor);
            fbVerse.setColorFilter(getResources().getColor(R.color.colorFB));
            // El valor 1 es la marca por defecto, cualquier otro es el color guardado
            int markValue = Integer.parseInt(mark);
            // For example, mark "1" paints markColor, mark "0" paints white through the check
            // below, and any other number is used as the color itself.
            int markBg = markValue == 1 ? markColor : markValue;
            view.setBackgroundColor(mark.equals("0") ? whiteColor : markBg);
          }
          // dimMark receives whether the verse carries any mark.
          appHelper.dimMark(view, !mark.equals("0"));

          // Italic is set and cleared explicitly because recycled rows keep their previous
          // typeface.
          if (bis.equals("1")) {
            txtVerse.setTypeface(null, Typeface.ITALIC);
          } else {
            txtVerse.setTypeface(null, Typeface.NORMAL);
          }

          // Tamanyo texto
          if (fontSize > 0) {
            numVerse.setTextSize(fontSize + 2);
            txtVerse.setTextSize(fontSize);
          }

          // Hiding numbers overwrites the bound text with "0". The context menu and the item click
          // read this view, so they then see "0" as the verse number.
          if (!showNumbers) {
            numVerse.setText("0");
            numVerse.setVisibility(View.INVISIBLE);
          }

          // Tapping a note opens the editor for the verse id parsed above.
          notVerse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              noteDialog.editNote(verseId);
            }
          });

          // The row's menu icon opens the same context menu as a long press. This works because
          // the list is registered for context menus below.
          capVerse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              ReaderActivity.this.openContextMenu(view);
            }
          });

          fbVerse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

              if (analytics != null) {
                analytics.logEvent(context, "Verse", "Menu", "Facebook");
              }

              // The share dialog gets the formatted verse as its quote and the app's store listing
              // as the link.
              ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
              builder.setQuote(share);
              // The referrer is URL-encoded, with %3D for "=" and %26 for "&". It decodes to
              // utm_source=app&utm_medium=fb&utm_term= followed by the package name.
              builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()));

              ShareLinkContent content = builder.build();

              ShareDialog shareDialog = new ShareDialog(ReaderActivity.this);
              shareDialog.show(content);
            }
          });

          return view;
        }
      };

      // The adapter starts with no cursor. The spinner set as the empty view shows until the
      // loader delivers one.
      versesList.setAdapter(versesAdapter);

      // Ver 0 means no scroll target. Because the header occupies position 0, setSelection with
      // the verse number lands on that verse's row.
      if (verseNumber != 0) {
        // This is posted so the selection is applied after the adapter is attached and the list
        // has had a layout pass.
        versesList.post(new Runnable() {
          @Override
          public void run() {
            versesList.setSelection(verseNumber);
          }
        });
      }

      // Home starts HomeActivity without finishing this screen.
      ImageView home = findViewById(R.id.home);
      home.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent i = new Intent(ReaderActivity.this, HomeActivity.class);
          startActivity(i);
        }
      });


      // The arrows only change tint at the ends. navigateChapter itself does the boundary checks.
      ImageView prev = findViewById(R.id.prev);
      ImageView next = findViewById(R.id.next);

      // Prev is grayed only at book 1, chapter 1. Next is grayed only at the last chapter of book
      // bookTotal.
      prev.setColorFilter(bookId == 1 && chapterNumber.equals(1) ? getResources().getColor(R.color.colorGray) : getResources().getColor(R.color.colorPrimary));
      next.setColorFilter(bookId == bookTotal && chapterNumber.equals(chapterVerseCount) ? getResources().getColor(R.color.colorGray) : getResources().getColor(R.color.colorPrimary));

      // Both arrows and the swipe gestures go through navigateChapter, so they share the same
      // boundary rules.
      prev.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          navigateChapter("prev");
        }
      });

      next.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          navigateChapter("next");
        }
      });

      // Voz
      soundButton = findViewById(R.id.sound);
      soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));

      soundButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The adapter's current cursor is read. After a search that is the filtered result set,
          // which is then what gets read aloud.
          speakChapter(versesAdapter.getCursor());
        }
      });

      // With commentaries disabled in resources the button is hidden and has no listener.
      // Otherwise its tint shows the current toggle.
      commentsButton = findViewById(R.id.comments);

      if (getResources().getString(R.string.commentaries).equals("0")) {
        commentsButton.setVisibility(View.GONE);
      } else {
        commentsButton.setColorFilter(showComments ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorBlack));
        commentsButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            toggleComments();
          }
        });
      }

      // Notes follow the same resource switch and tint rule as comments.
      notesButton = findViewById(R.id.notes);

      if (getResources().getString(R.string.notes_enabled).equals("0")) {
        notesButton.setVisibility(View.GONE);
      } else {
        notesButton.setColorFilter(showNotes ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorBlack));
        notesButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            toggleNotes();
          }
        });
      }

      // The numbers toggle has no resource switch and is always shown.
      numbersToggle = findViewById(R.id.numbers);

      numbersToggle.setColorFilter(showNumbers ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorBlack));
      numbersToggle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          toggleNumbers();
        }
      });

      // Font
      ImageView toText = findViewById(R.id.text);
      toText.setColorFilter(getResources().getColor(R.color.colorPrimary));

      toText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (analytics != null) {
            analytics.logEvent(context, "Chapter", "Click", "Font");
          }
          textSizeDialog.showVerseDialog(verseNumber, bookId, chapterNumber, chapterVerseCount, bookName, dailyFlag);
        }

      });

      // Registration makes long presses on rows, and openContextMenu from the row icon, reach
      // onCreateContextMenu.
      registerForContextMenu(versesList);

      // Marcar o desmarcar el verso al pulsarlo
      versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {

          // Obtengo el layout del item de la vista
          View viewV = view.findViewById(R.id.ver_holder);
          final String verid, mark, text, number;
          final int colorBg;

          verid = String.valueOf(((TextView) viewV.findViewById(R.id.ver_id)).getText());
          mark = String.valueOf(((TextView) viewV.findViewById(R.id.ver_mark)).getText());
          text = String.valueOf(((TextView) viewV.findViewById(R.id.ver_texto)).getText());
          number = String.valueOf(((TextView) viewV.findViewById(R.id.ver_numero)).getText());
          // getView always sets a plain color background on the row, and this cast depends on
          // that.
          colorBg = ((ColorDrawable) view.getBackground()).getColor();

          // An unmarked verse opens the color picker. A marked one has its mark cleared to 0 and
          // fades back to white. Either way the chapter query is reloaded afterwards so the rows
          // pick up the new mark.
          if (mark.equals("0")) {
            // The current background is passed so the sheet can animate from it to the chosen
            // color.
            showColorSheet(verid, position, colorBg, number, text);
          } else {
            // The mark is cleared to 0 and the row fades back to white over 300 ms.
            verseStore.setMark(verid, 0);
            appHelper.animateBackground(context, viewV, colorBg, whiteColor, 300, dailyFlag);

            appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");

          }
          view.setSelected(true);
          // The restart runs for both branches, even while the color sheet is still open.
          LoaderManager.getInstance(loaderOwner).restartLoader(112, null, ReaderActivity.this);
        }
      });
    }

    // Filtro
    versesAdapter.setFilterQueryProvider(new FilterQueryProvider() {

      @Override
      public Cursor runQuery(CharSequence constraint) {
        // An empty query returns the current cursor. A single character reloads the whole chapter,
        // and two or more characters search within it. "a" lists every verse, while "ab" filters
        // them.
        if (constraint == null || constraint.length() == 0) {
          return versesAdapter.getCursor();
        } else if (constraint.length() > 1) {
          // Both queries are scoped to the current book and chapter. The result replaces the
          // adapter cursor until the loader is restarted.
          return verseStore.searchVerses(bookId, chapterNumber, constraint.toString());
        } else
          return verseStore.getVerses(bookId, chapterNumber);
      }
    });

    // The title opens the same chapter picker as the header.
    toolbarTitle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        chapterDialog.showChapters(bookId, chapterVerseCount, bookName);
      }
    });

    // Initializing a new TouchListener to detect swipes
    versesList.setOnTouchListener(new GestureTouchListener(this) {
      @Override
      public void onStartClick() {
        // application specific actions
        topMenu.setVisibility(View.VISIBLE);
      }

      @Override
      public void onTap() {
        topMenu.setVisibility(View.GONE);
      }

      @Override
      public void onSwipeLeft() {
        navigateChapter("next");
      }

      @Override
      public void onSwipeRight() {
        navigateChapter("prev");
      }
    });

  }

  /**
   * The new value is saved and the screen is recreated, and onCreate then reads it back. The color
   * change before that lasts only until the recreate.
   */
  public void toggleNumbers() {
    // Turning numbers off greys the icon briefly. Turning them on changes nothing before the
    // recreate, which redraws every row and menu title from the saved value.
    final boolean newValue = !showNumbers;

    if (showNumbers) {
      numbersToggle.setColorFilter(getResources().getColor(R.color.colorBlack));
    }

    prefs.edit().putBoolean("showNumbers", newValue).apply();
    recreate();
  }

  /**
   * This works like toggleNumbers, with the showNotes preference.
   */
  public void toggleNotes() {
    final boolean newValue = !showNotes;

    if (showNotes) {
      notesButton.setColorFilter(getResources().getColor(R.color.colorBlack));
    }

    prefs.edit().putBoolean("showNotes", newValue).apply();
    recreate();
  }

  /**
   * This works like toggleNumbers, with the showComments preference.
   */
  public void toggleComments() {
    final boolean newValue = !showComments;

    if (showComments) {
      commentsButton.setColorFilter(getResources().getColor(R.color.colorBlack));
    }

    prefs.edit().putBoolean("showComments", newValue).apply();
    recreate();
  }

  /**
   * Up navigation goes through onBackPressed, so speech is released and the slide transition runs.
   */
  @Override
  public boolean onSupportNavigateUp() {
    // Returning true marks the up action as handled.
    onBackPressed();
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view,
                                  ContextMenu.ContextMenuInfo contextMenuInfo) {
    // The verse menu is inflated fresh for each press, so titles and visibility set below apply to
    // this press only.
    super.onCreateContextMenu(menu, view, contextMenuInfo);

    getMenuInflater().inflate(R.menu.menu_verse, menu);

    MenuItem cfav = menu.findItem(R.id.fav);
    MenuItem cmark = menu.findItem(R.id.mark);
    // Share
    MenuItem cwhats = menu.findItem(R.id.whats);
    MenuItem cnote = menu.findItem(R.id.note);

    // targetView is the pressed row. The casts assume the row root is a RelativeLayout with a
    // ColorDrawable background, which getView always sets.
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;

    // Obtengo el layout del item
    RelativeLayout row = (RelativeLayout) menuInfo.targetView;

    // Obtengo campo favoritos
    String verid = String.valueOf(((TextView) row.findViewById(R.id.ver_id)).getText());

    // The note item is hidden when notes are disabled in resources. The share item is shown only
    // when the messaging app is installed.
    if (getResources().getString(R.string.notes_enabled).equals("0")) {
      cnote.setVisible(false);
    }

    if (appHelper.isWhatsappInstalled(context)) {
      cwhats.setVisible(true);
    } else {
      cwhats.setVisible(false);
    }

    // A verse already in favorites gets the removal title instead of the add title.
    if (verseStore.isFavorite(verid)) {
      cfav.setTitle(getResources().getText(R.string.fav_del));
    }

    // The menu offers "mark" only when the row background is exactly white. Any other background
    // color offers removal.
    int color = ((ColorDrawable) row.getBackground()).getColor();

    // A row tinted by the daily highlight is not white, so it is offered removal even though its
    // mark is "0".
    cmark.setTitle((color == whiteColor ? getResources().getText(R.string.mark) : getResources().getText(R.string.mark_del)));

  }

  /**
   * TTS progress callbacks arrive off the UI thread, so the button reset is posted to it.
   */
  public class SpeechProgressListener extends UtteranceProgressListener {

    @Override
    public void onDone(final String utteranceId) {
      // The button tint is reset on the UI thread when an utterance with an id finishes.
      runOnUiThread(new Runnable() {
        public void run() {
          soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }
      });
    }

    /**
     * Errors and starts are ignored, so a failed utterance leaves the button tinted black.
     */
    @Override
    public void onError(final String utteranceId) {
    }

    @Override
    public void onStart(final String utteranceId) {
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // position counts the header, so the first verse row is position 1. This is the same indexing
    // that getViewByPosition later uses.
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    final int position = menuInfo.position;

    // Obtengo el layout del item
    RelativeLayout row = (RelativeLayout) menuInfo.targetView;
    // Obtengo campos
    final TextView idVerse = row.findViewById(R.id.ver_id);
    TextView numVerse = row.findViewById(R.id.ver_numero);
    TextView txtVerse = row.findViewById(R.id.ver_texto);
    TextView markVerse = row.findViewById(R.id.ver_mark);
    TextView bisVerse = row.findViewById(R.id.ver_bis);

    // The row's visible text is the HTML-rendered string, so the share texts carry the rendered
    // text rather than the raw markup.
    String mark = String.valueOf(markVerse.getText());
    String verid = String.valueOf(idVerse.getText());
    String number = String.valueOf(numVerse.getText());
    String verse = String.valueOf(txtVerse.getText());

    // Three variants of the same verse are built for the targets: "FB" for the Facebook quote,
    // "WA" for the messaging app, and "Other" for copy and the generic share.
    String fbtxt = appHelper.formatVerse(context, "FB", bookName, String.valueOf(chapterNumber), number, verse);
    String othertxt = appHelper.formatVerse(context, "Other", bookName, String.valueOf(chapterNumber), number, verse);
    String watxt = appHelper.formatVerse(context, "WA", bookName, String.valueOf(chapterNumber), number, verse);


    switch (item.getItemId()) {
      case R.id.listen:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Listen");
        }
        // Reads this verse alone, prefixed by its reference.
        speakVerse(verse, number);
        return true;
      case R.id.copy:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Copy");
        }
        // The clipboard gets the "Other" format. A missing service skips both the copy and the
        // snackbar.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
          clipboard.setText(othertxt);
          appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
        }
        return true;

      // The send intent is limited to one package. If no activity handles it, the exception is
      // swallowed and the item still reports handled.
      case R.id.whats:
        if (appHelper.isWhatsappInstalled(context)) {
          try {
            if (analytics != null) {
              analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Limito que aparezca a esta app en particular
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, watxt);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
          } catch (ActivityNotFoundException anf) {
          }
        }
        return true;
      case R.id.face:
        // Envio a Facebook
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Facebook");
        }

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setQuote(fbtxt);
        builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()));

        ShareLinkContent content = builder.build();

        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.show(content);
        return true;
      // The image screen receives the chapter context plus the verse text and number. The current
      // time in milliseconds is set as the intent action.
      case R.id.share_as_img:
        // Mando a creacion de flyer despues de pulsar en el menu
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Share with img");
        }

        Intent createImg = new Intent(context, VerseActivity.class);
        createImg.putExtra("ChapQuant", chapterVerseCount);
        createImg.putExtra("v_text", verse);
        createImg.putExtra("b_name", bookName);
        // The number string is parsed here, so a non-numeric value would throw.
        createImg.putExtra("v_number", Integer.parseInt(number));
        createImg.putExtra("c_number", chapterNumber);
        createImg.putExtra("b_id", bookId);
        createImg.putExtra("imgBg", backgroundStyle);
        createImg.putExtra("ref", "Verses");
        createImg.putExtra("from", "verse");
        createImg.setAction(Long.toString(System.currentTimeMillis()));
        startActivity(createImg);

        return true;
      case R.id.share:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Share");
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
        sendIntent.putExtra(Intent.EXTRA_TEXT, othertxt);
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));

        return true;
      // Same toggle as a row tap, but the fade passes 0 in place of dailyFlag.
      case R.id.mark:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Mark");
        }
        int color = ((ColorDrawable) row.getBackground()).getColor();
        if (mark.equals("0")) {
          showColorSheet(verid, position, color, number, verse);
        } else {
          verseStore.setMark(verid, 0);
          appHelper.animateBackground(context, row, color, whiteColor, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");

        }
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
        return true;
      case R.id.fav:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Favorites");
        }
        // toggleFavorite returns true when the verse was added, which picks the confirmation
        // message.
        if (verseStore.toggleFavorite(verid)) {
          appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
        } else {
          appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
        }
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
        return true;
      // The verse id string is parsed to an int for the note editor.
      case R.id.note:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Notes");
        }
        noteDialog.editNote(Integer.parseInt(verid));
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * The chosen verse is saved to preferences because onColorMenuClick receives only the tapped
   * button and reads these values back from there.
   */
  public void showColorSheet(String verse_id, int position, int priorColor, String verse_number, String verse_text) {

    // All five values are written before the sheet appears, since the sheet's buttons can only
    // reach them through prefs. apply writes asynchronously but updates the in-memory values at
    // once.
    SharedPreferences.Editor prefeditor = prefs.edit();
    prefeditor.putString("ver_id_color", verse_id);
    prefeditor.putInt("ver_position_color", position);
    prefeditor.putInt("ver_prior_color", priorColor);
    prefeditor.putString("ver_number", verse_number);
    prefeditor.putString("ver_text", verse_text);
    prefeditor.apply();

    //Get the layout for Botton Sheet
    int layout = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.layout.sheet_colors : R.layout.sheet_colors_compat;
    View bsView = getLayoutInflater().inflate(layout, null);

    // A new dialog is made per call, and the field tracks it for dismissal.
    colorSheet = new BottomSheetDialog(this);
    colorSheet.setContentView(bsView);
    colorSheet.show();
  }

  /**
   * This handles every button in the color sheet. Color buttons set newcolor; the other buttons
   * leave it null, so no background animation runs. A failed mark animates from the new color back
   * to the prior one. The list is reloaded and the sheet dismissed in every case.
   */
  public void onColorMenuClick(View e) {
    // The defaults, id "1", number "1", empty text, position 0 and prior white, apply only if
    // nothing was stored.
    String colorSelect = prefs.getString("ver_id_color", "1");
    String colorNumber = prefs.getString("ver_number", "1");
    String colorTxtClip = prefs.getString("ver_text", "");
    int position = prefs.getInt("ver_position_color", 0);
    int priorColor = prefs.getInt("ver_prior_color", whiteColor);
    // The row is looked up by its list position, so the animation targets the view on screen at
    // that position.
    View viewV = appHelper.getViewByPosition(position, versesList);

    // Color elegido; null si el boton no es de color
    Integer newcolor = null;
    boolean success = false;

    // Only the share button uses this formatted text. Copy uses the raw stored text.
    String colorTxt = appHelper.formatVerse(context, "Other", bookName, String.valueOf(chapterNumber), colorNumber, colorTxtClip);

    int gray = getResources().getColor(R.color.colorMarkGray);
    int blue = getResources().getColor(R.color.colorMarkBlue);
    int green = getResources().getColor(R.color.colorMarkGreen);
    int skyblue = getResources().getColor(R.color.colorMarkSky);
    int marineblue = getResources().getColor(R.color.colorMarkMarine);
    int pink = getResources().getColor(R.color.colorMarkPink);
    int yellow = getResources().getColor(R.color.colorMarkYellow);
    int orange = getResources().getColor(R.color.colorMarkOrange);
    int violet = getResources().getColor(R.color.colorMarkViolet);
    int brown = getResources().getColor(R.color.colorMarkBrown);

    // The ten color buttons store their color as the verse mark and record it in newcolor. The
    // other buttons act on the same stored verse without touching its mark.
    switch (e.getId()) {
      case R.id.yellow:
        // setMark's result decides below whether the row animates to the new color or back to the
        // old one.
        success = verseStore.setMark(colorSelect, yellow);
        newcolor = yellow;
        break;
      case R.id.orange:
        success = verseStore.setMark(colorSelect, orange);
        newcolor = orange;
        break;
      case R.id.brown:
        success = verseStore.setMark(colorSelect, brown);
        newcolor = brown;
        break;
      case R.id.green:
        success = verseStore.setMark(colorSelect, green);
        newcolor = green;
        break;
      case R.id.blue:
        success = verseStore.setMark(colorSelect, blue);
        newcolor = blue;
        break;
      case R.id.skyblue:
        success = verseStore.setMark(colorSelect, skyblue);
        newcolor = skyblue;
        break;
      case R.id.marineblue:
        success = verseStore.setMark(colorSelect, marineblue);
        newcolor = marineblue;
        break;
      case R.id.violet:
        success = verseStore.setMark(colorSelect, violet);
        newcolor = violet;
        break;
      case R.id.gray:
        success = verseStore.setMark(colorSelect, gray);
        newcolor = gray;
        break;
      case R.id.pink:
        success = verseStore.setMark(colorSelect, pink);
        newcolor = pink;
        break;
      case R.id.btn_favorites:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
        }
        if (verseStore.toggleFavorite(colorSelect)) {
          appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
        } else {
          appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
        }
        break;
      case R.id.btn_note:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
        }
        // The stored id string is parsed for the note editor.
        noteDialog.editNote(Integer.parseInt(colorSelect));
        break;
      case R.id.btn_copy:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Copy");
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
          // Unlike the context menu copy, the plain verse text is copied without the reference
          // format.
          clipboard.setText(colorTxtClip);
          appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
        }
        break;
      case R.id.btn_img:
        // Mando a creacion de flyer despues de pulsar en el menu
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Share as img");
        }

        // The image screen receives the same extras as the context menu path, but taken from the
        // stored sheet values.
        Intent createImg = new Intent(context, VerseActivity.class);
        createImg.putExtra("ChapQuant", chapterVerseCount);
        createImg.putExtra("v_text", colorTxtClip);
        createImg.putExtra("b_name", bookName);
        createImg.putExtra("v_number", Integer.parseInt(colorNumber));
        createImg.putExtra("c_number", chapterNumber);
        createImg.putExtra("b_id", bookId);
        createImg.putExtra("imgBg", backgroundStyle);
        createImg.putExtra("ref", "Verses");
        createImg.putExtra("from", "verse");
        createImg.setAction(Long.toString(System.currentTimeMillis()));
        startActivity(createImg);
        break;
      case R.id.btn_share:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Menu", "Share");
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
        sendIntent.putExtra(Intent.EXTRA_TEXT, colorTxt);
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
        break;
      default:
        break;
    }

    if (newcolor != null) {
      // For example, choosing yellow on a white row fades white to yellow over 300 ms. A failed
      // write fades yellow back to white.
      if (success) {
        appHelper.animateBackground(context, viewV, priorColor, newcolor, 300, dailyFlag);

        appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
      } else {
        appHelper.animateBackground(context, viewV, newcolor, priorColor, 300, dailyFlag);
      }
    }

    // The button is marked selected, then the list reloads so the mark shows in the bound data.
    e.setSelected(true);

    LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
    if (colorSheet != null)
      colorSheet.dismiss();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Speech is released when the screen is no longer visible, which also covers leaving for another
   * app.
   */
  @Override
  protected void onStop() {

    releaseTts();

    super.onStop();
  }

  // Creo el menu y el control del searchview
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Group dividers are enabled before inflation. The search menu is inflated first, so its item
    // comes before the reader items.
    MenuCompat.setGroupDividerEnabled(menu, true);

    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.menu_reader_search, menu);

    inflater.inflate(R.menu.menu_reader, menu);

    // The search view is cast from the action view of the search item, so the menu must declare a
    // SearchView action view.
    SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);

    final MenuItem myActionMenuItem = menu.findItem(R.id.search);
    SearchView searchView = (SearchView) myActionMenuItem.getActionView();
    // For example "<search hint> Mark 4..." for book Mark, chapter 4.
    String hint = getResources().getString(R.string.search_verse) + " " + bookName + " " + chapterNumber + "...";


    searchView.setQueryHint(hint);

    // The query listener is attached only when the search service is available. Without it,
    // submits do nothing here.
    if (searchManager != null) {

      searchView.setSearchableInfo(
          searchManager.getSearchableInfo(this.getComponentName()));
      searchView.setSubmitButtonEnabled(true);
      searchView.setOnQueryTextListener(this);
    }

    // The menu ids notes, comen, note and numbers must exist in these menus, since their titles
    // are set without null checks.
    MenuItem cnotes, ccomen, cnota, cNumbers;

    cnotes = menu.findItem(R.id.notes);
    ccomen = menu.findItem(R.id.comen);
    cnota = menu.findItem(R.id.note);
    cNumbers = menu.findItem(R.id.numbers);

    // Each toggle item keeps its show title from the menu resource and switches to the hide title
    // while the feature is on.
    if (showComments) {
      ccomen.setTitle(getResources().getString(R.string.menu_hide_com));
    }

    if (showNotes) {
      cnota.setTitle(getResources().getString(R.string.menu_hide_note));
    }

    if (showNumbers) {
      cNumbers.setTitle(getString(R.string.hide_num));
    }

    // Opening search greys out the sound button and blocks speech. Closing it reloads the full
    // chapter in place of the filtered cursor.
    MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        searching = false;
        soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, ReaderActivity.this);

        return true; // Return true to collapse action view
      }

      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Click", "Search");
        }
        searching = true;
        soundButton.setColorFilter(getResources().getColor(R.color.colorGray));

        return true; // Return true to expand action view
      }
    });

    return true;
  }

  @Override
  public void onDestroy() {
    // Speech is released first, then every ad object that was created, then the container views,
    // and the database is closed last.
    releaseTts();

    // The ads and the banner WebView are destroyed before the views are detached from their
    // containers.
    if (fbBannerAd != null) {
      fbBannerAd.destroy();
    }
    // Destroy the native ad to prevent memory leaks.
    if (nativeAdView != null) {
      nativeAdView.destroy();
    }

    // Destroy the AdView.
    if (adView != null) {
      adView.destroy();
    }

    if (bannerWebView != null) {
      bannerWebView.destroy();
    }

    if (adContainer != null) {
      adContainer.removeAllViews();
    }

    if (nativeMediaView != null) {
      nativeMediaView.removeAllViews();
    }

    // Closing the database here is the counterpart of the open in onCreate.
    if (verseStore != null) {
      verseStore.close();
    }

    super.onDestroy();
  }

  /**
   * Manejo de accion para cada icono de menu
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem aItem) {
    Intent intent;
    // Top menu actions log an analytics event and then open a screen, show a dialog, or reuse the
    // same toggle and speech methods as the buttons.
    switch (aItem.getItemId()) {
      case R.id.init:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Home");
        }
        intent = new Intent(context, HomeActivity.class);
        startActivity(intent);
        return true;
      case R.id.favorites:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Favorites");
        }
        intent = new Intent(context, FavoritesActivity.class);
        startActivity(intent);
        return true;
      case R.id.notes:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Notes");
        }
        intent = new Intent(context, NotesActivity.class);
        startActivity(intent);
        return true;
      case R.id.highlighted:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Highlighted");
        }
        intent = new Intent(context, MarkedActivity.class);
        startActivity(intent);
        return true;
      case R.id.chapters:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Chap modal");
        }
        chapterDialog.showChapters(bookId, chapterVerseCount, bookName);

        return true;
      case R.id.text_size:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Text size");
        }
        textSizeDialog.showVerseDialog(verseNumber, bookId, chapterNumber, chapterVerseCount, bookName, dailyFlag);

        return true;
      case R.id.comen:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Show comments");
        }
        toggleComments();
        return true;
      case R.id.note:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Show notes");
        }
        toggleNotes();

        return true;
      case R.id.numbers:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Show numbers");
        }
        toggleNumbers();
        return true;
      case R.id.menu_settings:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Settings");
        }
        intent = new Intent(context, SettingsActivity.class);
        startActivity(intent);

        return true;
      case R.id.listen:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Listen");
        }
        // This uses the adapter's current cursor, the same as the sound button.
        speakChapter(versesAdapter.getCursor());
        return true;
      case R.id.menu_ads:
        if (analytics != null) {
          analytics.logEvent(context, "Chapter", "Top Menu", "Remove ads");
        }

        intent = new Intent(this, RemoveAdsActivity.class);
        startActivity(intent);
        return true;
      default:
        break;
    }
    return super.onOptionsItemSelected(aItem);
  }

  @Override
  public void onPause() {
    // Speech is released when the screen pauses. onResume creates a fresh engine.
    releaseTts();

    // The web banner is paused only while ads are enabled, matching the check in onResume.
    if (appHelper.isAdsEnabled(this)) {
      if (bannerWebView != null) bannerWebView.onPause();
    }

    // The AdMob banner is paused after the web banner, and is resumed in reverse order in
    // onResume.
    if (adView != null) adView.pause();

    super.onPause();

  }

  @Override
  public void onResume() {

    // The AdMob banner is resumed whenever it exists, while the web banner is resumed only when
    // ads are enabled.
    super.onResume();

    // Resume the AdView.
    if (adView != null) {
      adView.resume();
    }
    if (appHelper.isAdsEnabled(this)) {
      if (bannerWebView != null) bannerWebView.onResume();
    }

    // Creo el motor TTS con las preferencias de audio
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // The language defaults to the tts_lang resource. With no stored voice, the voice setup below
    // is skipped.
    ttsLanguage = prefs.getString("pref_audio_lang", getString(R.string.tts_lang));
    ttsVoices = prefs.getString("pref_audio_voices", null);
    speechRate = prefs.getInt("pref_audio_speed", 0);
    speechPitch = prefs.getInt("pref_audio_voice", 0);

    // Speed and pitch are stored as whole tenths, and 0 means unset. A stored 15 gives rate 1.5.
    // Unset values fall back to 1.1 for rate and 0.8 for pitch.
    speechRate = speechRate == 0 ? 1.1 : (float) (speechRate / 10.0f);
    speechPitch = speechPitch == 0 ? 0.8 : (float) (speechPitch / 10.0f);

    // The engine starts asynchronously, and ttsReady is set only when it reports success. A new
    // engine is built on every resume because pause, stop and back all release it.
    tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
      @Override
      public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
          ttsReady = true;
          // The TTS engine has successfully started
          try {
            // The Locale is built from the stored language string alone, before pitch and voice
            // are applied.
            tts.setLanguage(new Locale(ttsLanguage));
            tts.setPitch((float) speechPitch);
            // The stored voice string has six ";" fields: name, locale as language_COUNTRY,
            // quality, latency, a network flag, and bracketed comma-separated features. A string
            // without ";" keeps the engine's default voice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ttsVoices != null && ttsVoices.contains(";")) {
              // Rearmo la voz a partir de sus datos serializados
              String[] voiceParts = ttsVoices.split(";");
              // For example, a locale field of "es_ES" gives Locale("es", "ES").
              String[] localeParts = voiceParts[1].split("_");
              // This strips the first and last character of field 5, the brackets, before
              // splitting on commas, so "[a,b]" gives "a" and "b".
              String[] featData = voiceParts[5].substring(1, voiceParts[5].length() - 1).split(",");
              Set< String > features = new HashSet<>(Arrays.asList(featData));
              if (voiceParts[0].contains("male")) {
                features.add("male");
              } else if (voiceParts[0].contains("female")) {
                features.add("female");
              }

              // Quality and latency must be integer strings, because parseInt throws on anything
              // else.
              Voice newVoice = new Voice(
                  voiceParts[0],
                  new Locale(localeParts[0], localeParts[1]),
                  Integer.parseInt(voiceParts[2]),
                  Integer.parseInt(voiceParts[3]),
                  Boolean.parseBoolean(voiceParts[4]),
                  features
              );
              tts.setVoice(newVoice);
            }
            // The speech rate is applied last. If a NullPointerException is thrown earlier, it is
            // skipped along with everything after the failing call.
            tts.setSpeechRate((float) speechRate);

          } catch (NullPointerException e) {
            // Tts no responde
          }
        }
      }
    }, "com.google.android.tts");
    // The listener is attached right away, before initialization finishes, so it is in place
    // before any speech can be queued.
    speechListener = new SpeechProgressListener();
    tts.setOnUtteranceProgressListener(speechListener);
  }

  /**
   * Reads one verse aloud, or stops speech if something is already playing.
   */
  public void speakVerse(String verse_text, String verse_number) {

    // A low volume only triggers a warning, and speech still proceeds.
    if (appHelper.isVolumeLow(context)) {
      appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
    }

    // A tap while speaking only stops the speech. Otherwise it queues the reference, one second of
    // silence, and then the verse. Nothing is spoken before the engine reports ready, or while
    // search is open.
    if (ttsReady && !searching) {
      // Only the verse text carries this utterance id, so the progress listener resets the button
      // after the verse rather than after the reference.
      HashMap< String, String > map = new HashMap< String, String >();
      map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
      // If we're in the process of speaking text, stop.
      if (tts != null && tts.isSpeaking()) {
        tts.stop();

        soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
      } else {
        if (tts != null) {
          // This is the spoken reference, for example "Mark 4 12".
          String text = bookName + " " + chapterNumber + " " + verse_number;

          // Each part is queued with QUEUE_ADD so the reference, the pause and the verse play in
          // order.
          tts.speak(text, TextToSpeech.QUEUE_ADD, null);
          // Una pausa
          tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
          // arrancar la reproduccion
          tts.speak(verse_text, TextToSpeech.QUEUE_ADD, map);
          soundButton.setColorFilter(getResources().getColor(R.color.colorBlack));
          tts.speak(null, TextToSpeech.QUEUE_FLUSH, map);
        }
      }
    }
  }

  /**
   * Reads the whole chapter or, if already speaking, stops. It queues the reference, a one-second
   * pause, then every row of the given cursor.
   */
  public void speakChapter(Cursor chapter) {
    // Disparo la accion
    if (analytics != null) {
      // The event label is the chapter reference, for example "Mark 4".
      analytics.logEvent(context, "Chapter", "TTS", bookName + " " + chapterNumber);
    }

    if (appHelper.isVolumeLow(context)) {
      appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
    }

    if (ttsReady && !searching) {

      HashMap< String, String > map = new HashMap< String, String >();
      map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
      // If we're in the process of speaking text, stop.
      if (tts != null && tts.isSpeaking()) {
        tts.stop();
        soundButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
      } else {
        soundButton.setColorFilter(getResources().getColor(R.color.colorBlack));

        // Only the book and chapter are announced before the verses.
        String text = bookName + " " + chapterNumber;

        tts.speak(text, TextToSpeech.QUEUE_ADD, null);

        // Una pausa
        tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);

        // The cursor must still be open. Each row's "texto" column is queued, with 800 ms of
        // silence between verses. Only the verse utterances carry the id, so onDone follows those.
        if (chapter != null && !chapter.isClosed()) {
          String verse_text;
          if (chapter.moveToFirst()) {
            do {
              // The column is looked up by name on each row. The cursor must contain "texto",
              // which the adapter also binds.
              verse_text = chapter.getString(chapter.getColumnIndex("texto"));
              tts.speak(verse_text, TextToSpeech.QUEUE_ADD, map);
              // Silencio entre los versos
              tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);

            } while (chapter.moveToNext());
          }
          tts.speak(null, TextToSpeech.QUEUE_FLUSH, map);
        }
      }
    }
  }

  /**
   * Submitting sets searching, which keeps speech off until the search closes.
   */
  @Override
  public boolean onQueryTextSubmit(String query) {

    // Speech is locked until the search view collapses, which clears this flag and reloads the
    // chapter.
    searching = true;

    // The filter runs runQuery with the submitted text. One character reloads the chapter, two or
    // more search it.
    versesAdapter.getFilter().filter(query);
    return true;
  }

  /**
   * The projection and selection args are null. The chapter number is passed in the selection
   * argument and the book id in the sort order argument, both as strings.
   */
  @Override
  public Loader< Cursor > onCreateLoader(int id, Bundle args) {

    // Now create and return a CursorLoader that will take care of
    // creating a Cursor for the data being displayed.
    return new CursorLoader(this, BibleProvider.CONTENT_URI, null, String.valueOf(chapterNumber), null, String.valueOf(bookId));
  }

  @Override
  public void onLoadFinished(Loader< Cursor > loader, Cursor data) {

    // The loading overlay is hidden once the first data arrives.
    loadingOverlay.setVisibility(View.INVISIBLE);
    // Swap the new cursor in.  (The framework will take care of closing the
    // old cursor once we return.)

    versesAdapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader< Cursor > loader) {

    // This is called when the last Cursor provided to onLoadFinished()
    // above is about to be closed.  We need to make sure we are no
    // longer using it.
    versesAdapter.swapCursor(null);
  }

  /**
   * Returning false lets the search view handle typing itself. Filtering runs only on submit.
   */
  @Override
  public boolean onQueryTextChange(String v) {

    return false;
  }

  /**
   * Moves one chapter back or forward, crossing book boundaries. Any speech stops first. The
   * target chapter is saved as the book's last read chapter before the new screen starts.
   */
  public void navigateChapter(String direction) {

    // Any direction other than "prev" or "next" does nothing.
    switch (direction) {

      case "prev":
        // Speech is stopped before leaving, since the new screen starts its own engine.
        if (tts != null && tts.isSpeaking()) {
          tts.stop();
        }

        // Going back from chapter 1 opens the last chapter of the previous book. With bookId 3,
        // and book 2 having 40 chapters, it opens book 2 chapter 40. Book 1 chapter 1 stays put.
        if (chapterNumber == 1) {
          // Only the "last"+name key is saved on navigation. "lastBook" is written only by a Daily
          // launch.
          int newBook = bookId - 1;

          if (newBook == 0) {
            return;
          }

          // The neighbor's name is formatted with textFormat, so the saved key matches the name
          // this screen receives as BookName.
          String newBookName = appHelper.formatText(verseStore.getBookName(newBook), textFormat);
          // getChapterCount returns the previous book's chapter count, which is also its last
          // chapter number.
          int newChapter = verseStore.getChapterCount(newBook);

          // Guardo este capitulo para que reinicie en este caso
          prefs.edit()
              .putString("last" + newBookName, String.valueOf(newChapter))
              .apply();

          // No Daily extra is passed, so the new screen starts as a normal launch and closes
          // nothing itself.
          Intent move = new Intent(this, ReaderActivity.class);
          move.putExtra("Book", newBook);
          move.putExtra("Chap", newChapter);
          // For the previous book, its last chapter number equals its chapter count, so the same
          // value fills both extras.
          move.putExtra("ChapQuant", newChapter);
          move.putExtra("BookName", newBookName);

          // abro esta actividad y cierro la otra si es notificacion
          if (dailyFlag != 0) { // if is notification close after started
            finish();
          }

          startActivity(move);
        } else {
          // Tomo el capitulo anterior
          // Guardo este capitulo para que reinicie en este caso
          prefs.edit()
              .putString("last" + bookName, String.valueOf(chapterNumber - 1))
              .apply();

          // The same book is reopened one chapter earlier. Chapter 4 becomes 3 and keeps this
          // book's chapter count.
          Intent move = new Intent(this, ReaderActivity.class);
          move.putExtra("Book", bookId);
          move.putExtra("Chap", chapterNumber - 1);
          move.putExtra("ChapQuant", chapterVerseCount);
          move.putExtra("BookName", bookName);

          // abro esta actividad y cierro la otra si es notificacion
          if (dailyFlag != 0) { // if is notification close after started
            finish();
          }

          startActivity(move);
        }

        // The transition is set after startActivity so it applies to this switch. Going back
        // slides in from the left, and going forward slides in from the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        break;
      case "next":
        if (tts != null && tts.isSpeaking()) {
          tts.stop();
        }

        // Going forward from the last chapter opens chapter 1 of the next book. If bookTotal was
        // never stored it is 0, and this branch always returns without moving.
        if (chapterNumber.equals(chapterVerseCount)) {
          // For example, leaving chapter 16 of book 41 with bookTotal 66 opens book 42, chapter 1.
          int newBook = bookId + 1;
          if (newBook > bookTotal) {
            return;
          }

          // The next book's name is formatted like the previous-book case, so its "last" key
          // matches.
          String newBookName = appHelper.formatText(verseStore.getBookName(newBook), textFormat);
          int newChapter = 1;

          // Guardo este capitulo para que reinicie en este caso
          prefs.edit()
              .putString("last" + newBookName, String.valueOf(newChapter))
              .apply();

          Intent move = new Intent(this, ReaderActivity.class);
          move.putExtra("Book", newBook);
          move.putExtra("Chap", newChapter);
          // The next book's chapter count is fetched separately, because its first chapter number
          // does not tell it.
          move.putExtra("ChapQuant", verseStore.getChapterCount(newBook));
          move.putExtra("BookName", newBookName);

          // abro esta actividad y cierro la otra si es notificacion
          if (dailyFlag != 0) { // if is notification close after started
            finish();
          }

          startActivity(move);
        } else {
          // Tomo el capitulo siguiente
          // Guardo este capitulo para que reinicie en este caso
          prefs.edit()
              .putString("last" + bookName, String.valueOf(chapterNumber + 1))
              .apply();

          Intent move = new Intent(this, ReaderActivity.class);
          move.putExtra("Book", bookId);
          // Chapter 4 becomes 5 in the same book, with the same chapter count.
          move.putExtra("Chap", chapterNumber + 1);
          move.putExtra("ChapQuant", chapterVerseCount);
          move.putExtra("BookName", bookName);

          // abro esta actividad y cierro la otra si es notificacion
          if (dailyFlag != 0) { // if is notification close after started
            finish();
          }

          startActivity(move);
        }

        // The transition runs after startActivity, as in the prev case, but with the mirrored
        // animations.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        break;
      default:
        break;
    }
  }
}
