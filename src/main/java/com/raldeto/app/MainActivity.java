/*
 * Hosts the module app's pages in one container and switches between top-level pages from the
 * options menu. It tracks the visible fragment through back-stack changes. It installs a render
 * callback in XposedServiceHolder so that service bind events refresh the settings page on the UI
 * thread. The service listener is registered at most once per process behind a class lock. The
 * callback is replaced on every create and is withdrawn on destroy only if it is still this
 * instance's own.
 */
package com.raldeto.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.hook.AbTestFragment;
import app.hook.DefaultCallback;
import app.hook.DiagnosticsFragment;
import app.hook.ServiceBindListener;
import app.hook.SettingsFragment;
import app.hook.XposedServiceHolder;

import io.github.libxposed.service.XposedServiceHelper;
import io.github.yigenhuobah.raldeto.R;

import androidx.core.view.WindowInsetsCompat;

import androidx.fragment.app.FragmentActivity;
import ui.hooks.UiHookStage;

/**
 * 模块 app 的入口：在 settings_container 中显示顶层页面（NAMES 中的 Fragment 类名），
 * 首页为设置页；登记框架服务监听，服务绑定或断开后刷新设置页的状态。
 */
public class MainActivity extends FragmentActivity {

    /** 顶层页面，菜单按此顺序列出。 */
    public static String[] NAMES = {SettingsFragment.class.getName(), DiagnosticsFragment.class.getName(),
            AbTestFragment.class.getName(), app.hook.AboutFragment.class.getName()};

    /** 容器中当前显示的页面。 */
    public Fragment currentFragment;

    /** 服务变化后的重绘回调，页面销毁时撤下。 */
    private final Runnable render = () -> runOnUiThread(this::renderStatus);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Insets reaching the container are forwarded to HOME_TAB_HOOK and then returned as they
        // came, so the platform keeps dispatching them.
        findViewById(R.id.settings_container).setOnApplyWindowInsetsListener((view, insets) -> {
            UiHookStage.HOME_TAB_HOOK.onApplyWindowInsets(view, WindowInsetsCompat.toWindowInsetsCompat(insets));
            return insets;
        });
        // Keeps currentFragment in step when the back stack changes, because showPage is not the
        // only way the visible page changes.
        getFragmentManager().addOnBackStackChangedListener(
                () -> currentFragment = getFragmentManager().findFragmentById(R.id.settings_container));
        // The callback is set before the listener is registered, so a bind event that arrives at
        // once already finds this activity's callback.
        XposedServiceHolder.callback = render;
        // The connected flag is checked and set under the class lock, so a recreated activity, or
        // two creates racing, cannot register a second listener.
        synchronized (XposedServiceHolder.class) {
            if (!XposedServiceHolder.connected) {
                XposedServiceHolder.connected = true;
                XposedServiceHelper.registerListener(new ServiceBindListener());
            }
        }
        // On a fresh start page 0, the settings page, is shown. After recreation the fragment
        // manager has already restored the page, so only the reference is looked up.
        if (savedInstanceState == null) {
            showPage(0);
        } else {
            currentFragment = getFragmentManager().findFragmentById(R.id.settings_container);
        }
    }

    @Override
    protected void onDestroy() {
        // The callback is reset only if no newer instance has replaced it, so destroying an old
        // activity after recreation does not cut off the new one.
        if (XposedServiceHolder.callback == render) {
            XposedServiceHolder.callback = new DefaultCallback(1);
        }
        super.onDestroy();
    }

    /** 清空返回栈，显示第 index 个顶层页面。 */
    public void showPage(int index) {
        // Pops every back-stack entry first, so switching pages never leaves older pages to go
        // back to.
        getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment page = Fragment.instantiate(this, NAMES[index]);
        // Each page is tagged with its class name, and renderStatus relies on that tag to find the
        // settings page by NAMES[0].
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_container, page, NAMES[index])
                .commitNow();
        currentFragment = page;
    }

    /** 服务变化后重新载入设置页的状态（设置页在返回栈下面时也一样）。 */
    public void renderStatus() {
        Fragment settings = getFragmentManager().findFragmentByTag(NAMES[0]);
        if (settings instanceof SettingsFragment && settings.isAdded()) {
            ((SettingsFragment) settings).refreshStatus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // page_titles must list at least NAMES.length titles in the same order. Each menu item id
        // equals its page index.
        String[] titles = getResources().getStringArray(R.array.page_titles);
        for (int i = 0; i < NAMES.length; i++) {
            menu.add(Menu.NONE, i, i, titles[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids outside the page range fall through to the default handling.
        if (item.getItemId() >= 0 && item.getItemId() < NAMES.length) {
            showPage(item.getItemId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
