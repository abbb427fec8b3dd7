/*
 * Marks the app as open, then either sends the user straight to HomeActivity when the
 * "neverPermissions" preference is true or shows six PermissionIntroFragment pages in a ViewPager.
 * The next button leaves at any page. openHome tags the intent with Ref "IntroActivity" and
 * finishes this activity, so back from the home screen does not return here.
 */
package selsatec.audio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The launcher: the permission intro slides, then the home screen. Once the last slide's opt-out
 * is stored it goes straight home.
 */
public class IntroActivity extends BaseActivity {

    private static final int SLIDES = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the preference check, so both paths mark the app as open.
        AppHelper.INSTANCE.setAppOpen(this, true);

        if (AppHelper.INSTANCE.getPreferences(this).getBoolean("neverPermissions", false)) {
            openHome();
            // Returning here skips setContentView, so no intro layout is ever shown on this path.
            return;
        }

        setContentView(R.layout.activity_intro);
        ViewPager pager = findViewById(R.id.introPager);
        // This behaviour calls setUserVisibleHint, which runs each slide's permission step.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                // Each page receives its own index, 0 to 5, together with the total count.
                return PermissionIntroFragment.newInstance(position, SLIDES);
            }

            @Override
            public int getCount() {
                return SLIDES;
            }
        });

        findViewById(R.id.introNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome();
            }
        });
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("Ref", "IntroActivity");
        startActivity(intent);
        finish();
    }
}
