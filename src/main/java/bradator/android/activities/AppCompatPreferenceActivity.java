/*
 * Adapts the framework preference screen to AppCompat by routing content views, menus, titles, the
 * support action bar and lifecycle events to one AppCompatDelegate, created on first use. onCreate
 * also initializes the database manager if no earlier screen has done so.
 */
package bradator.android.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import app.eldanex.DbManager;

/**
 * Preference screen that sends content views, menus, the action bar and lifecycle events through a
 * single AppCompatDelegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {


    public AppCompatDelegate delegate;

    /**
     * Created on the first call and reused afterward, so every forwarding method talks to the same
     * delegate. The null argument means no AppCompatCallback is registered.
     */
    public final AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view factory is installed and the delegate created before super.onCreate, because
        // AppCompat needs its factory in place before any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        if (!DbManager.isInitialized())
            DbManager.init(this.getApplication());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * Content-view calls bypass the superclass entirely, so views are placed inside the delegate's
     * own decor.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    /**
     * Titles are mirrored to the delegate so the support action bar shows them.
     */
    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Invalidation goes only to the delegate, which rebuilds the menu of the support action bar.
     */
    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }
}
