/*
 * Shows one slide of the permission intro pager. The position argument selects the title,
 * description, icon and background from four parallel arrays, and the title resource id then
 * decides what the slide asks for: location, phone state, overlay, autostart, or nothing for the
 * first and last slides. Tapping the icon or allow button requests that slide's permission. Each
 * time a later slide becomes visible, the step that the application recorded before this fragment
 * was created is handled again, and then the slide's own title is stored as the new step. Runtime
 * permission results go through EasyPermissions with request code 25 for location and 35 for phone
 * state; onDestroy resets the stored step to 0.
 */
package selsatec.audio;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionIntroFragment extends Fragment implements EasyPermissions.PermissionCallbacks, LocationHelper.Callback {

	private Context context;
	private int position;
	private SharedPreferences sharedPrefs;
	/**
	 * Holds the title resource id of the step recorded in BibleApplication, or 0 when no step is
	 * pending; it is read once in onCreate.
	 */
	private int appStep = 0;
	private Runnable pendingRunnable;
	private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
	private final AppHelper utils = AppHelper.INSTANCE;
	private LocationHelper locationHelper;
	private final WeakHandler handler = new WeakHandler(this);

	// xml resources for the main components of the slide layout
	private static final int[] titleResIds = { R.string.permissions_subtitle, R.string.location_title, R.string.phone_state_title, R.string.overlay_title, R.string.autostart_title, R.string.finish_title};
	/**
	 * Index i of each array describes slide i, so all four arrays must keep the same order and
	 * length. position must stay within 0 to 5, or the lookups throw.
	 */
	private static final int[] descResIds = { R.string.permissions_desc, R.string.location_desc, R.string.phone_state_desc, R.string.overlay_desc, R.string.autostart_desc, R.string.finish_desc};
	private static final int[] iconResIds = { R.drawable.ic_list, R.drawable.ic_location, R.drawable.ic_phone_state, R.drawable.ic_overlay, R.drawable.ic_start, R.drawable.ic_checked};
	private static final int[] backgroundResIds = { R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg, R.drawable.gradient_bg};

	public PermissionIntroFragment() {
		// Required empty public constructor
	}

	public static PermissionIntroFragment newInstance(int position, int quantity) {
		PermissionIntroFragment fragment = new PermissionIntroFragment();
		Bundle args = new Bundle();
		args.putInt("slider-position", position);
		args.putInt("slider-quantity", quantity);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getContext();
		if (context != null) {
			sharedPrefs = utils.getPreferences(context);
		}

		// The step is taken from the application, not from the saved state, so it carries over
		// between fragment instances until onDestroy clears it.
		appStep = ((BibleApplication)requireActivity().getApplication()).getPermissionStep();

		if (getArguments() != null) {
			position = getArguments().getInt("slider-position");
			int quantity = getArguments().getInt("slider-quantity");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_permission_intro, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.setBackground(requireActivity().getDrawable(backgroundResIds[position]));
		TextView subTitle = view.findViewById(R.id.subTitle);
		TextView description = view.findViewById(R.id.description);
		ImageView logoIcon = view.findViewById(R.id.logoIcon);

		subTitle.setText(titleResIds[position]);
		description.setText(descResIds[position]);
		logoIcon.setImageResource(iconResIds[position]);

		final TextView allowButton = view.findViewById(R.id.allowButton);
		if (allowButton != null) {
			// The first slide has no allow button. The finish slide relabels it, and the click
			// handler below tells the two actions apart only by that label text.
			if (titleResIds[position] == R.string.permissions_subtitle) {
				allowButton.setVisibility(View.GONE);
			}
			else if (titleResIds[position] == R.string.finish_title) {
				allowButton.setText(getString(R.string.never_permission));
			}
		}

		if (allowButton != null) {
			allowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (allowButton.getText().toString().equals(
							context.getString(R.string.never_permission))) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								context, R.style.popupRationaleStyle);
						builder.setTitle(context.getString(R.string.are_you_sure));
						builder.setMessage(context.getString(R.string.never_permission_body));
						builder.setCancelable(false);
						builder.setPositiveButton(context.getString(R.string.exit_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// The neverPermissions flag is written only after the user
										// confirms; the negative button has no listener and just
										// closes the dialog.
										if (sharedPrefs != null) {
											sharedPrefs.edit().putBoolean(
													"neverPermissions", true).apply();
										}
										analytics.logEvent(context, "Intro",
												"Click", "Never permissions");
									}
								});
						builder.setNegativeButton(context.getString(R.string.exit_no), null);
						builder.show();
					}
					else {
						// Reached for every slide except the finish slide; for the first slide the
						// button is already hidden.
						requestStepPermission(position);
					}
				}
			});
		}

		logoIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon is clickable on every slide, but the switch in requestStepPermission
				// has no case for the first or finish titles, so those taps do nothing.
				requestStepPermission(position);
			}
		});
	}

	/**
	 * The slide is chosen by its title resource id rather than its index, so reordering the arrays
	 * keeps each permission with its own slide.
	 */
	public void requestStepPermission(int position) {

		handler.removeCallbacks(pendingRunnable);

		switch (titleResIds[position]) {
			case R.string.location_title:
				requestLocationPermission();
				break;
			case R.string.phone_state_title:
				requestPhoneStatePermission();
				break;
			case R.string.overlay_title:
				// The Granted event is logged only when the helper reports true; any other outcome
				// is handled through onActivityResult.
				if (utils.checkOverlayPermission(this.context, this)) {
					analytics.logEvent(this.context, "Permission", "Overlay", "Granted");
				}
				break;
			case R.string.autostart_title:
				// Only the first autostart intent that resolves to an activity is started, and
				// both preference flags are written only then. If no intent resolves, nothing is
				// stored.
				for (Intent intent : utils.autostartIntents) {
					if (context.getPackageManager().resolveActivity(
							intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
						startActivity(intent);
						if (sharedPrefs != null)
							sharedPrefs.edit().putInt("chinesePermission", 1).apply();
						PreferenceManager.getDefaultSharedPreferences(
								context).edit().putBoolean(
								"pref_perm_autostart", true).apply();
						break;
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions turns the raw result into calls to onPermissionsGranted or
		// onPermissionsDenied with the same request code.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> list) {
		String category = null;
		// Request codes 25 and 35 match those passed in requestLocationPermission and
		// requestPhoneStatePermission. Any other code still shows the toast but logs no event.
		switch (requestCode) {
			case 25:
				category = "Location";
				break;
			case 35:
				category = "State";
				break;
		}
		if (category != null) {
			analytics.logEvent(context, "Permission", category, "Denied");
		}
		Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {
		String category = "Location";
		switch (requestCode) {
			case 25:
				// Calling the request again now finds the permission held, so this branch starts
				// location updates right after the grant.
				requestLocationPermission();
				category = "Location";
				break;
			case 35:
				category = "State";
				break;
			// Codes other than 25 and 35 return before any event is logged.
			default:
				return;
		}
		analytics.logEvent(context, "Permission", category, "Granted");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The check runs for every activity result. Before API 23 (M), overlay drawing needs no
		// runtime grant, so no toast is shown.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(
				context.getApplicationContext())){
			Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void requestLocationPermission() {
		if (EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			locationHelper = LocationHelper.getInstance();
			// Updates are delivered to onLocationResult and stopped in onStop.
			locationHelper.startLocationUpdates(context, this);
		}
		else {
			EasyPermissions.requestPermissions(utils.buildPermissionRequest(
					context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
		}
	}

	private void requestPhoneStatePermission() {
		if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
			EasyPermissions.requestPermissions(utils.buildPermissionRequest(
					context, this, 35, Manifest.permission.READ_PHONE_STATE));
		}
	}
	
	@Override
	public void onLocationResult(LocationResult locationResult) {
		if (locationResult != null) {
			// The latest fix is stored in a static field on the application, so it outlives this
			// fragment.
			BibleApplication.currentLocation = locationResult.getLastLocation();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (position > 0) {
				// The recorded step is handled before the new one is stored, so the permission
				// from the step saved before this fragment was created is requested again.
				handlePermissionStep(appStep);
				switch (titleResIds[position]) {
					case R.string.autostart_title:
						((BibleApplication) requireActivity().getApplication()).setPermissionStep(R.string.autostart_title);
						break;
					case R.string.location_title:
						((BibleApplication) requireActivity().getApplication()).setPermissionStep(R.string.location_title);
						break;
					case R.string.overlay_title:
						((BibleApplication) requireActivity().getApplication()).setPermissionStep(R.string.overlay_title);
						break;
					case R.string.phone_state_title:
						((BibleApplication) requireActivity().getApplication()).setPermissionStep(R.string.phone_state_title);
						break;
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(pendingRunnable);
	}

	@Override
	public void onStop() {
		super.onStop();

		if (locationHelper != null) {
			// Updates run only while the fragment is started; locationHelper stays null until
			// location was requested with the permission granted.
			locationHelper.stopLocationUpdates();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(pendingRunnable);
		// Clearing the step in the application keeps a later intro from replaying a request left
		// over from this one.
		appStep = 0;
		((BibleApplication) requireActivity().getApplication()).setPermissionStep(0);
	}

	/**
	 * Performs the same per-step actions as requestStepPermission, keyed by a stored step instead
	 * of a slide index, but it logs no overlay grant and leaves the handler untouched. The two
	 * switches should stay in step.
	 */
	private void handlePermissionStep(int appStep) {

		switch (appStep) {
			case R.string.phone_state_title:
				requestPhoneStatePermission();
				break;
			case R.string.location_title:
				requestLocationPermission();
				break;
			case R.string.overlay_title:
				utils.checkOverlayPermission(this.context, this);
				break;
			case R.string.autostart_title:
				for (Intent intent : utils.autostartIntents) {
					if (context.getPackageManager().resolveActivity(
							intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
						startActivity(intent);
						if (sharedPrefs != null)
							sharedPrefs.edit().putInt("chinesePermission", 1).apply();
						PreferenceManager.getDefaultSharedPreferences(
								context).edit().putBoolean(
								"pref_perm_autostart", true).apply();
						break;
					}
				}
				break;
		}
	}

	/**
	 * référence faible pour PermissionIntroFragment
	 */
	private static class WeakHandler extends Handler {
		public WeakHandler(PermissionIntroFragment reference) {
			WeakReference<PermissionIntroFragment> mReference = new WeakReference<>(reference);
		}
	}
}
