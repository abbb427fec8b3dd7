/*
 * Shows one verse over a background image, with buttons that share a captured image of it, reload
 * it, or go home. The verse comes from intent extras, then saved state, then the database default,
 * and onSaveInstanceState writes it back under the same keys. Unless ads are off, onCreate starts
 * a fallback chain: Facebook native, then AdMob native, then AdMob banner, and around again. Each
 * counted failure raises adAttempts, and once the count passes 6 a WebView banner loads. A posted
 * height check picks ad layouts by container height, and the lifecycle methods pause, resume and
 * release the ad views.
 */
package selsatec.audio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * The permission callbacks receive the request codes chosen in afterClick, and those codes carry
 * the share target through the permission round trip.
 */
public class VerseActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;
    /**
     * Set in onCreate as "book chapter:verse", for example "Genesis 1:3", and passed to saveImage
     * as the image's reference.
     */
    private String verseReference;
    private String verseText;
    private String bookName;
    /**
     * referrer comes from "ref" and decides where back goes. imageFileKey is built once in
     * onCreate and passed to saveImage.
     */
    private String referrer, imageFileKey;
    /**
     * chapterQuantity and the verse fields are passed on to openVerse and to the reload intent,
     * and backgroundImageId selects the background drawable.
     */
    private int verseNumber, chapterNumber, bookId, chapterQuantity, backgroundImageId;
    /**
     * Set to this activity at the start of onCreate, before any helper call that needs it.
     */
    private Context appContext;
    private WebView webView;
    /**
     * adAttempts starts at 1 and counts failed ad steps. The layout ids and text size get defaults
     * in onCreate and may be changed by the height check.
     */
    private int adAttempts = 1, nativeAdLayoutRes, facebookAdLayoutRes, verseTextSize;
    private UnifiedNativeAdView admobNativeAdView;
    private com.facebook.ads.MediaView facebookMediaView, facebookIconView;
    private AdView admobBannerView;
    /**
     * Set to null in onDestroy, which sends a late onAdLoaded down its null branch.
     */
    private NativeAd facebookNativeAd;
    private LinearLayout adContainer;
    private RelativeLayout verseImageLayout;
    private MediaView admobMediaView;
    private NativeAdLayout facebookAdLayout;
	/**
	 * Inflated in onAdLoaded and added to facebookAdLayout.
	 */
	private LinearLayout facebookAdView;
    /**
     * Stays false whenever extras or saved state supply the verse.
     */
    private boolean isDefaultVerse;
    private NativeAdListener facebookAdListener;
    /**
     * Kept in a field so that onPause and onDestroy can remove it from adContainer's queue before
     * it runs.
     */
    private Runnable heightCheckTask;

    /**
     * Dispatches on the clicked view's id. Ids not listed here do nothing.
     */
    public void afterClick(View view) {

        switch (view.getId()) {
            case R.id.imgVerse:
            case R.id.bibleName:
                // Opens HomeActivity without finishing this screen, using the slide-left
                // transition.
                Intent mainPage = new Intent(this, HomeActivity.class);
                startActivity(mainPage);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.btn_whats:
                // Sharing with the permission already held passes upload=true. Otherwise request
                // codes 12 to 15 carry the target through the permission round trip.
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    shareImage(verseImageLayout, true, "wp");
                else
                    EasyPermissions.requestPermissions(createRationaleDialog(14, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                break;
            // Same pattern as the "wp" button, with target "fb" and request code 13.
            case R.id.btn_face:
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    shareImage(verseImageLayout, true, "fb");
                else
                    EasyPermissions.requestPermissions(createRationaleDialog(13, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                break;
            // Target "ig", request code 15.
            case R.id.btn_ig:
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    shareImage(verseImageLayout, true, "ig");
                else
                    EasyPermissions.requestPermissions(createRationaleDialog(15, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                break;
            // Target "all", request code 12. No package is set for this target, so every share
            // handler is offered.
            case R.id.btn_share:
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    shareImage(verseImageLayout, true, "all");
                else
                    EasyPermissions.requestPermissions(createRationaleDialog(12, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                break;
            case R.id.btn_reload:
                // CLEAR_TOP plus finish() replaces this screen with a fresh copy. A non-default
                // verse is passed on with a newly picked background.
                Intent intent = new Intent(this, VerseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (!isDefaultVerse) {
                    intent.putExtra("ChapQuant", chapterQuantity);
                    intent.putExtra("v_text", verseText);
                    intent.putExtra("b_name", bookName);
                    intent.putExtra("v_number", verseNumber);
                    intent.putExtra("c_number", chapterNumber);
                    intent.putExtra("b_id", bookId);
                    // A fresh id is fetched from helper instead of passing backgroundImageId, so
                    // each reload can change the image while the verse stays the same.
                    intent.putExtra("imgBg", helper.getBackgroundImage(appContext));
                }
                startActivity(intent);
                finish();
                // Placed after startActivity and finish so that the fade applies to this switch.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation takes the same path as back, including the referrer check.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Without a referrer, back opens the main screen in a new task so the user is not dropped
        // out of the app. The activity always finishes.
        if (referrer == null || referrer.equals("")) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Assigned before the helper calls below, which all receive it as their Context.
        appContext = this;
        // Pre-Lollipop devices get a different layout; both must define every view id looked up
        // below.
        setContentView(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.activity_verse : R.layout.activity_verse_compat);

        // Fetched here and hidden further down. Layouts without an action bar return null.
        ActionBar actionBar = getSupportActionBar();
        helper.setupWindow(appContext, getWindow());
        // verseImageLayout is both the background holder and the view captured by shareImage.
        verseImageLayout = findViewById(R.id.verseImg);
        adContainer = findViewById(R.id.afterAds);
        VerseTitleView verseTitle = findViewById(R.id.verseTitle);
        TextView verseNumberView = findViewById(R.id.verseNumber);
        ((TextView) findViewById(R.id.pkgName)).setText(appContext.getPackageName());
        // Medium layouts are the defaults used when an ad loads before the height check has run.
        nativeAdLayoutRes = R.layout.ad_admob_native_medium;
        facebookAdLayoutRes = R.layout.ad_facebook_native_medium;
        // verseTextSize ends at 15 here. Only the title size set below uses it, and that runs
        // before the posted height check can change it.
        verseTextSize = 15;

        // actionBar.hide() is called only when the support action bar exists.
        if (actionBar != null)
            actionBar.hide();

        // analytics is a final field taken from INSTANCE, so this check only matters if INSTANCE
        // itself is null.
        if (analytics != null)
            analytics.logScreenView(this, "After");

        SharedPreferences mPrefs = helper.getPreferences(appContext);
        boolean isPurchased = mPrefs.getBoolean("isPurchased", false);
        // Either flag skips all ad loading, including the web banner.
        boolean noBanner = mPrefs.getBoolean("noBanner", false);
        // No ad is requested when offline, when "isPurchased" or "noBanner" is set, or when the ad
        // type is not 0 to 3.
        if (helper.isNetworkAvailable(appContext) && !noBanner && !isPurchased) {
            int AdType = helper.getAdType(this);
            switch (AdType) {
                // Only type 0 clears the container first; type 1 starts the same Facebook chain
                // without clearing.
                case 0:
                    if (adContainer != null)
                        adContainer.removeAllViews();
                    // Starts at Facebook native. On each failure it moves to AdMob native, then to
                    // the banner, and back around.
                    loadFacebookNative();
                    break;
                case 1:
                    loadFacebookNative();
                    break;
                case 2:
                    // Starts one step later in the same cycle, with the same limit of six counted
                    // failures.
                    loadAdmobNative();
                    break;
                case 3:
                    // Skips the fallback chain entirely and goes straight to the web banner.
                    loadWebBanner();
            }
        }

        // Intent extras win over saved state. A recreated activity keeps its intent, so saved
        // state is read only when it was launched with no extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            verseText = extras.getString("v_text");
            bookName = extras.getString("b_name");
            verseNumber = extras.getInt("v_number");
            chapterNumber = extras.getInt("c_number");
            bookId = extras.getInt("b_id");
            chapterQuantity = extras.getInt("ChapQuant");
            // Bundle.getInt returns 0 when a key is absent, so a launch without "imgBg" passes 0
            // as the background id.
            backgroundImageId = extras.getInt("imgBg");
            // Null when "ref" is absent, which makes back open HomeActivity.
            referrer = extras.getString("ref");
            extras.getString("from");
        } else if (savedInstanceState != null) {
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterQuantity = savedInstanceState.getInt("ChapQuant");
            backgroundImageId = savedInstanceState.getInt("imgBg");
            referrer = savedInstanceState.getString("ref");
        } else {
            // This flag decides whether the reload button passes the verse on. Without extras the
            // new instance picks the default verse again.
            isDefaultVerse = true;
            // Opened before and closed after both reads below.
            BibleDatabase mDatabase = new BibleDatabase(appContext);
            mDatabase.open();
            ArrayList<String> verseDetail = mDatabase.getDefaultVerse();
            // Row layout is 0 verse number, 1 book id, 2 chapter, 3 book name, 4 text. On an empty
            // list the fields keep their defaults, so the strings below show "null" and 0.
            if (verseDetail.size() > 0) {
                verseText = verseDetail.get(4);
                bookName = verseDetail.get(3);
                // Integer.parseInt throws NumberFormatException if a stored id field is not
                // numeric.
                verseNumber = Integer.parseInt(verseDetail.get(0));
                chapterNumber = Integer.parseInt(verseDetail.get(2));
                bookId = Integer.parseInt(verseDetail.get(1));
                // The default row carries no chapter count, so it is looked up by book id.
                chapterQuantity = mDatabase.getChapterCount(bookId);
                // Only the default verse picks a new background here. Extras and saved state carry
                // their own imgBg.
                backgroundImageId = helper.getBackgroundImage(appContext);
            }
            mDatabase.close();
        }

        String fullPageVerseText = bookName + " " + chapterNumber + ":" + verseNumber + " \"" + verseText + "\"";
        // There are no separators after the book id. Book 1, chapter 12, verse 3 gives
        // "<package>_1123".
        imageFileKey = (getPackageName() + "_" + bookId) + chapterNumber + verseNumber;

        verseImageLayout.setBackground(helper.getBackgroundDrawable(appContext, backgroundImageId));
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // The fade-in runs on every creation, including after a reload.
        verseImageLayout.startAnimation(fadeIn);

        String quotedVerseText = "\"" + verseText + "\"";
        // For book "Genesis", chapter 1, verse 3, this gives "Genesis 1:3", shown under the quoted
        // text.
        verseReference = bookName + " " + chapterNumber + ":" + verseNumber;
        // helper.getTextSize receives the base size 15 together with the quoted text.
        verseTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, helper.getTextSize(verseTextSize, quotedVerseText));
        verseTitle.setText(quotedVerseText);
        verseNumberView.setText(verseReference);

        verseTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title and the reference line both open the same verse, with the same final
                // argument 1.
                helper.openVerse(appContext, bookName, chapterNumber, bookId, verseNumber, chapterQuantity, 1);
            }

        });

        verseNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.openVerse(appContext, bookName,
                        chapterNumber, bookId, verseNumber, chapterQuantity, 1);
            }
        });

        // Pick ad layouts and verse text size to fit the ad container height
        adContainer.post(heightCheckTask = new Runnable() {
            @Override
            public void run() {
                // Posting defers this until after layout, when getHeight returns the measured
                // size. Run earlier, it would read 0 and always choose the small layouts.
                int containerHeightDp = helper.pxToDp(appContext, adContainer.getHeight());
                // Bands are up to 150, 151 to 190, 191 to 200, and above 200 dp.
                if (containerHeightDp <= 150) {
                    nativeAdLayoutRes = R.layout.ad_admob_native_small;
                    facebookAdLayoutRes = R.layout.ad_facebook_native_small;
                    verseTextSize = 9;
                } else if (containerHeightDp >= 151 && containerHeightDp <= 190) {
                    nativeAdLayoutRes = R.layout.ad_admob_native_medium;
                    facebookAdLayoutRes = R.layout.ad_facebook_native_medium;
                    verseTextSize = 12;
                } else if (containerHeightDp >= 191 && containerHeightDp <= 200) {
                    nativeAdLayoutRes = R.layout.ad_admob_native_large;
                    facebookAdLayoutRes = R.layout.ad_facebook_native_large;
                    verseTextSize = 13;
                } else {
                    verseTextSize = 17;
                    nativeAdLayoutRes = R.layout.ad_admob_native_xlarge;
                    facebookAdLayoutRes = R.layout.ad_facebook_native_xlarge;
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to EasyPermissions, which then calls onPermissionsGranted or onPermissionsDenied with the request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Writes the keys that onCreate reads from saved state. isDefaultVerse is not saved, so a
     * restored default verse is treated as non-default on reload.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterQuantity);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundImageId);
        outState.putString("ref", referrer);
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        analytics.logEvent(appContext, "Permission", "Write external", "Granted");
        switch (i) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        analytics.logEvent(appContext, "Permission", "Write external", "Denied");
        switch (i) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onPause() {

        // The WebView is paused only while online, which mirrors the check in onResume.
        if (helper.isNetworkAvailable(this) && webView != null)
            webView.onPause();
        if (admobBannerView != null) {
            admobBannerView.pause();
        }
        // Once removed here, the height check is never posted again, so a screen paused before
        // layout keeps the medium defaults.
        if(adContainer != null)
            adContainer.removeCallbacks(heightCheckTask);
        super.onPause();
    }

    @Override
    public void onResume() {

        // Each ad view is null-checked because only the chain steps that actually ran created it.
        if (admobBannerView != null) {
            admobBannerView.resume();
        }
        if (helper.isNetworkAvailable(this) && webView != null)
            webView.onResume();
        super.onResume();
    }

    /**
     * Does nothing when the image cannot be saved. If no matching app is found, no package is set
     * and the chooser lists every handler.
     */
    private void shareImage(View view, boolean upload, final String socialNetwork) {

        // Captures the view as it is drawn at call time, background included.
        Bitmap bitmap = helper.getBitmapFromView(view);
        // upload is true only when permission was already held. The reference, text and key
        // describe the saved image.
        Uri bmpUri = helper.saveImage(appContext, bitmap, upload, verseReference,
                verseText, imageFileKey, "", true);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        if (bmpUri != null) {
            share.putExtra(Intent.EXTRA_STREAM, bmpUri);
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));

            // Any other target, such as "all", matches no case and leaves the intent without a
            // package.
            switch (socialNetwork) {
                case "fb":
                    if (helper.isFacebookAvailable(appContext)) {
                        if (analytics != null)
                            analytics.logEvent(appContext, "After", "Share image", "Facebook");
                        // Packages are tried in this order and the first installed one is used.
                        if (helper.isPackageInstalled(appContext, "com.facebook.katana"))
                            share.setPackage("com.facebook.katana");
                        else if (helper.isPackageInstalled(appContext, "com.facebook.orca"))
                            share.setPackage("com.facebook.orca");
                        else if (helper.isPackageInstalled(appContext, "com.facebook.android"))
                            share.setPackage("com.facebook.android");
                        else if (helper.isPackageInstalled(appContext, "com.facebook.lite"))
                            share.setPackage("com.facebook.lite");
                    }
                    break;
                case "wp":
                    // The package is set only when helper reports the app installed. Otherwise the
                    // chooser is unrestricted.
                    if (helper.isWhatsappInstalled(appContext)) {
                        try {
                            if (analytics != null)
                                analytics.logEvent(appContext, "After", "Share image", "Whatsapp");
                            share.setPackage("com.whatsapp");
                        } catch (ActivityNotFoundException ex) {
                            // ignored
                        }
                    }
                    break;
                case "ig":
                    if (helper.isInstagramAvailable(appContext)) {
                        try {
                            if (analytics != null)
                                analytics.logEvent(appContext, "After", "Share image", "Instagram");
                            share.setPackage("com.instagram.android");
                        } catch (ActivityNotFoundException ex) {
                            // ignored
                        }
                    }
                    break;
            }
            // With a package set, the chooser lists only that app's matching activities.
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
        }
    }

    /**
     * The request code given here comes back unchanged in onPermissionsGranted or onPermissionsDenied.
     */
    private PermissionRequest createRationaleDialog(int requestCode, String permission) {
        // Rationale and button texts come from resources, and the theme styles the rationale
        // popup.
        PermissionRequest.Builder builder = new PermissionRequest.Builder(this, requestCode, permission);
        builder.setRationale(appContext.getString(R.string.no_permission));
        builder.setPositiveButtonText(appContext.getString(R.string.exit_yes));
        builder.setNegativeButtonText(appContext.getString(R.string.exit_no));
        builder.setTheme(R.style.popupRationaleStyle);
        return builder.build();
    }

    /**
     * Third step of the chain. On failure it goes back to Facebook native, and from the seventh
     * attempt on it falls through to the web banner.
     */
    private void loadAdmobBanner() {
        // Checked again here because a failure callback can arrive after other steps have already
        // raised the count.
        if (adAttempts <= 6) {
            if (BibleApplication.admobEnabled && adContainer != null) {
                // The banner is created with the application context and its size from getAdSize.
                admobBannerView = new AdView(getApplicationContext());
                admobBannerView.setAdSize(getAdSize());
                admobBannerView.setAdUnitId(appContext.getString(R.string.admob_banner));
                final AdRequest.Builder data = new AdRequest.Builder();
                // A location is added only when BibleApplication holds one.
                if (BibleApplication.currentLocation != null)
                    data.setLocation(BibleApplication.currentLocation);
                adContainer.setGravity(Gravity.CENTER);
                adContainer.addView(admobBannerView);
                // The listener is attached after loadAd, so only callbacks that fire after this
                // point reach it.
                admobBannerView.loadAd(data.build());

                admobBannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // This also runs for errors after a banner was shown, which removes the
                        // banner.
                        adContainer.removeView(admobBannerView);
                        analytics.logEvent(appContext, "Admob", "Banner", "Error: " + error.toString());
                        // The failure is counted first, so Facebook native sees the raised count
                        // when it checks the limit.
                        advanceAdAttempt();
                        loadFacebookNative();
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(appContext, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(appContext, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdLeftApplication() {

                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdLoaded() {
                    }

                });
            } else {
                // Reached when AdMob is disabled or there is no container. The attempt count is
                // not raised on this path.
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Second step of the chain. On error it moves to the AdMob banner. When getNativeAdSetting is
     * not 1, it goes straight to the banner without counting an attempt.
     */
    @SuppressLint({"InflateParams"})
    private void loadAdmobNative() {
        if (adAttempts <= 6) {
            if (BibleApplication.admobEnabled && adContainer != null) {
                if (helper.getNativeAdSetting(appContext) == 1) {
                    // The loader uses the application context and the native ad unit id from
                    // resources.
                    AdLoader adLoader = new AdLoader.Builder(getApplicationContext(), appContext.getString(R.string.admob_native)).
                            forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    // Inflated with the layout chosen at load time, which depends
                                    // on whether the height check has already run.
                                    admobNativeAdView = (UnifiedNativeAdView) getLayoutInflater().inflate(nativeAdLayoutRes, null);
                                    populateUnifiedNativeAd(unifiedNativeAd, admobNativeAdView);
                                    // Added to adContainer directly, unlike the Facebook view,
                                    // which goes into native_banner_ad_container.
                                    adContainer.addView(admobNativeAdView);
                                }
                            }).withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError error) {
                                    // admobNativeAdView can still be null here if no native ad has
                                    // loaded yet.
                                    adContainer.removeView(admobNativeAdView);
                                    analytics.logEvent(appContext, "Admob", "Native", "Error: " + error.toString());
                                    // The failure is counted before the banner step, which checks
                                    // the same limit.
                                    advanceAdAttempt();
                                    loadAdmobBanner();
                                }

                                @Override
                                public void onAdClosed() {
                                    analytics.logEvent(appContext, "Admob", "Native", "Closed");
                                }

                                @Override
                                public void onAdClicked() {
                                    analytics.logEvent(appContext, "Admob", "Native", "Click");
                                }
                            }).withNativeAdOptions(new NativeAdOptions.Builder()
                                    .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT).build())
                            .build();
                    final AdRequest.Builder data = new AdRequest.Builder();
                    if (BibleApplication.currentLocation != null)
                        data.setLocation(BibleApplication.currentLocation);
                    // The result arrives later through the loaded and failed listeners above.
                    adLoader.loadAd(data.build());
                } else {
                    // This path tries the banner without raising adAttempts.
                    loadAdmobBanner();
                }
            } else {
                // AdMob is disabled or there is no container, so this counts as one failed
                // attempt.
                advanceAdAttempt();
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Width in dp is pixels divided by density. For example, 1080 px at density 3.0 gives a 360 dp
     * adaptive banner.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The cast truncates. For example, 1080 px at density 2.625 is 411.4 and becomes 411 dp.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * adAttempts starts at 1 and each loader runs only while it is at most 6. Six counted failures
     * (Facebook, native, banner, twice) raise it to 7, and the next call loads the web banner.
     */
    private void advanceAdAttempt() {
        ++adAttempts;
    }

    /**
     * First step of the chain. On error it moves to AdMob native.
     */
    private void loadFacebookNative() {
        // Same limit as the other steps. At 7 or more, the chain ends in the web banner.
        if (adAttempts <= 6) {
            // All three conditions must hold. Otherwise the step counts as failed and AdMob native
            // runs at once.
            if (helper.isFacebookAvailable(this) && BibleApplication.facebookEnabled && adContainer != null) {
                // The placement id comes from R.string.fb_native.
                facebookNativeAd = new NativeAd(this, getString(R.string.fb_native));
                // Kept in a field so that onDestroy can drop it.
                facebookAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                        // Native ad finished downloading all assets
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        analytics.logEvent(appContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(facebookAdView);
                        // The failure is counted before moving on to AdMob native.
                        advanceAdAttempt();
                        loadAdmobNative();
                        // Ad error callback
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Native ad is loaded and ready to be displayed
                        if (facebookNativeAd != null) {
                            // Unregister last ad
                            facebookNativeAd.unregisterView();

                            // Add the Ad view into the ad container.
                            facebookAdLayout = findViewById(R.id.native_banner_ad_container);
                            // The container becomes visible only once an ad has loaded.
                            facebookAdLayout.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(VerseActivity.this);
                            // attachToRoot is false, so the view is added explicitly below only
                            // after the null check.
                            facebookAdView = (LinearLayout) inflater.inflate(facebookAdLayoutRes, facebookAdLayout, false);
                            if (facebookAdView != null && facebookAdLayout != null) {
                                facebookAdLayout.addView(facebookAdView);

                                facebookIconView = facebookAdView.findViewById(R.id.native_ad_icon);
                                TextView nativeAdTitle = facebookAdView.findViewById(R.id.native_ad_title);
                                TextView nativeAdBody = facebookAdView.findViewById(R.id.native_ad_body);
                                facebookMediaView = facebookAdView.findViewById(R.id.native_ad_media);
                                Button nativeAdCallToAction = facebookAdView.findViewById(R.id.native_ad_call_to_action);

                                // Setting the Text
                                nativeAdTitle.setText(facebookNativeAd.getAdvertiserName());
                                nativeAdBody.setText(facebookNativeAd.getAdBodyText());
                                nativeAdCallToAction.setText(facebookNativeAd.getAdCallToAction());

                                // Add adChoices icon
                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                // The options view is tied to this ad and to facebookAdLayout.
                                AdOptionsView adOptionsView = new AdOptionsView(VerseActivity.this, facebookNativeAd, facebookAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(appContext, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                // A single icon 15 dp in size, tinted with colorPrimary.
                                adOptionsView.setIconSizeDp(15);
                                // Emptied first so repeated loads leave a single choices icon at
                                // index 0.
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // Register the icon, title, body and CTA button to listen for clicks.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(facebookIconView);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                // Only the icon, title, body and call-to-action views respond to
                                // clicks; the media view is passed separately.
                                facebookNativeAd.registerViewForInteraction(facebookAdView, facebookMediaView, facebookIconView, clickableViews);
                            }
                        } else {
                            analytics.logEvent(appContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(facebookAdView);
                            // This path retries AdMob native without raising the attempt count.
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(appContext, "Facebook", "Native", "Click");
                        // Ad clicked callback
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback
                    }
                };

                // Loading is asynchronous, and every outcome arrives through facebookAdListener.
                facebookNativeAd.loadAd(
                        facebookNativeAd.buildLoadAdConfig()
                                .withAdListener(facebookAdListener)
                                .build());
            } else {
                // The step counts as a failure before AdMob native runs.
                advanceAdAttempt();
                loadAdmobNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Every asset view is bound and filled before setNativeAd, which is called last.
     */
    private void populateUnifiedNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        // Each asset view is looked up by id in the inflated layout, so every size variant must
        // define these ids or the casts and setters below fail.
        admobMediaView = adView.findViewById(R.id.admobnativead_media);
        adView.setMediaView(admobMediaView);
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // Without an icon, the first image is used. With neither, the icon view keeps its layout
        // content.
        if (nativeAd.getIcon() == null) {
            List<com.google.android.gms.ads.formats.NativeAd.Image> imageList = nativeAd.getImages();
            if (imageList.size() > 0)
                ((ImageView) adView.getIconView()).setImageDrawable(imageList.get(0).getDrawable());
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        if (nativeAd.getBody() == null) {
            // INVISIBLE rather than GONE, so the layout keeps its size when the body is missing.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        // Same INVISIBLE handling as the body, so the button keeps its space.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        admobMediaView.setMediaContent(nativeAd.getMediaContent());
        // FIT_CENTER scales the image to fit inside the media view without cropping.
        admobMediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        adView.setNativeAd(nativeAd);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        // Does nothing when offline or when the layout has no iframe_view. This is the end of the
        // chain, so nothing else loads after it.
        if (helper.isNetworkAvailable(this)) {
            // Stored in the field so that onPause, onResume and onDestroy can manage it.
            webView = findViewById(R.id.iframe_view);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // Hardware layer from KitKat on, software layer before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                else webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                WebSettings webSettings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // http, https and market links go to helper.openUrl. Returning true stops
                        // the WebView from loading them itself; any other scheme loads inside the
                        // WebView.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            helper.openUrl(appContext, url);
                            return true;
                        }
                        return false;
                    }
                });
                // Builds the URL from server_url, then "a/", the package name and ".banner.html".
                webView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (admobNativeAdView != null) {
            admobNativeAdView.destroy();
        }
        if (admobBannerView != null) {
            admobBannerView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (admobMediaView != null) {
            admobMediaView.removeAllViews();
        }
        if (adContainer != null) {
            // Removes a height check that has not run yet, so it does not touch views of a
            // destroyed activity.
            adContainer.removeCallbacks(heightCheckTask);
        }
        if (adContainer != null) {
            // Clears the container only after its pending callback has been removed.
            adContainer.removeAllViews();
        }

        if (facebookNativeAd != null) {
            // The ad is set to null after cleanup, so a later onAdLoaded takes its null branch.
            facebookNativeAd.destroy();
            // The ad is destroyed and unregistered before the field is cleared.
            facebookNativeAd.unregisterView();
            facebookNativeAd = null;
        }

        if (facebookAdLayout != null) {
            // The layout is emptied and its reference cleared, so the Facebook views are no longer
            // held by this activity.
            facebookAdLayout.removeAllViews();
            facebookAdLayout = null;
        }

        if (facebookAdListener != null) {
            facebookAdListener = null;
        }

        if (facebookIconView != null) {
            // The icon and media views from the last loaded Facebook ad are destroyed last.
            facebookIconView.destroy();
        }

        if (facebookMediaView != null) {
            facebookMediaView.destroy();
        }
    }
}
