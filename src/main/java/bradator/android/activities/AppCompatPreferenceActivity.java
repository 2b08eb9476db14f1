package bradator.android.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.d_2;

import app.eldanex.DbManager;

/**
 * Preference screen that sends content views, menus, the action bar and lifecycle events through a
 * single d_2 delegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {


    public d_2 delegate;

    /**
     * Created on first use and then reused, so every override below talks to the same delegate.
     */
    public final d_2 getDelegate() {
        if (delegate == null) {
            delegate = d_2.g(this, null);
        }
        return delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The delegate calls and DbManager setup run before super.onCreate.
        getDelegate().o();
        getDelegate().r(savedInstanceState);
        if (!DbManager.isInitialized())
            DbManager.init(this.getApplication());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().t(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().q(newConfig);
    }

    /**
     * Content views go only to the delegate; the base class setters are not called.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().B(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().C(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().D(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().d(view, params);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().u();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().G(title);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().n();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().m();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().x();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().s();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Menu invalidation is handed to the delegate instead of the base class.
        getDelegate().p();
    }
}
