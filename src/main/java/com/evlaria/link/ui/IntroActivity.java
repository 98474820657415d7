package com.evlaria.link.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evlaria.link.R;
import com.evlaria.link.adapters.ViewPagerAdapter;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.fragments.intro.ClickerFragment;
import com.evlaria.link.fragments.intro.LinkFragment;
import com.evlaria.link.fragments.intro.MusicFragment;
import com.evlaria.link.fragments.intro.SelfieFragment;
import com.evlaria.link.utils.ConfigUtils;
import com.evlaria.link.utils.DialogUtils;
import com.evlaria.link.utils.LoginUtils;

/**
 * The launcher and signed-out screen: the intro pages, sign-in with a third-party account and the
 * way on to e-mail sign-in. Started from SatelliteLauncherActivity it carries the satellite app's
 * id, which LoginUtils reads through getAppId(). From the launcher, a signed-in user goes straight
 * on to the list.
 */
public class IntroActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "IntroActivity";

    private int appId;
    private ViewPagerAdapter adapter;
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent start = getIntent();
        if (Intent.ACTION_MAIN.equals(start.getAction()) && start.hasCategory(Intent.CATEGORY_LAUNCHER)
                && !TextUtils.isEmpty(new ConfigDataSource(this).getConfigByKey(ConfigUtils.KEY_TOKEN))) {
            // Opened from the launcher and signed in already: straight on to the buttons. An
            // expired session (1103) keeps its token but opens this screen to sign in again.
            startActivity(new Intent(this, ListButtonActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login_link);
        appId = getIntent().getIntExtra(SatelliteLauncherActivity.EXTRA_APP_ID, 0);

        final ViewPager pager = (ViewPager) findViewById(R.id.activity_login_link_view_pager);
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new LinkFragment());
        adapter.addFragment(new MusicFragment());
        adapter.addFragment(new SelfieFragment());
        adapter.addFragment(new ClickerFragment());
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                animatePage(currentPage, false);
                currentPage = position;
                animatePage(position, true);
            }
        });
        pager.post(new Runnable() {
            @Override
            public void run() {
                animatePage(pager.getCurrentItem(), true);
            }
        });

        findViewById(R.id.activity_login_link_button_facebook).setOnClickListener(this);
        findViewById(R.id.activity_login_link_button_line).setOnClickListener(this);
        findViewById(R.id.activity_login_link_button_weibo).setOnClickListener(this);
        findViewById(R.id.activity_login_link_button_email).setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        appId = intent.getIntExtra(SatelliteLauncherActivity.EXTRA_APP_ID, 0);
    }

    public int getAppId() {
        return appId;
    }

    /** Plays a page's entry (in) or exit animation. */
    private void animatePage(int position, boolean in) {
        Fragment page = adapter.getItem(position);
        if (page instanceof LinkFragment) {
            if (in) ((LinkFragment) page).initFragment(this); else ((LinkFragment) page).desFragment(this);
        } else if (page instanceof MusicFragment) {
            if (in) ((MusicFragment) page).initFragment(this); else ((MusicFragment) page).desFragment(this);
        } else if (page instanceof SelfieFragment) {
            if (in) ((SelfieFragment) page).initFragment(this); else ((SelfieFragment) page).desFragment(this);
        } else if (page instanceof ClickerFragment) {
            if (in) ((ClickerFragment) page).initFragment(this); else ((ClickerFragment) page).desFragment(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activity_login_link_button_email) {
            Intent intent = new Intent(this, SignInActivity.class);
            intent.putExtra(SatelliteLauncherActivity.EXTRA_APP_ID, appId);
            startActivity(intent);
        } else if (id == R.id.activity_login_link_button_facebook) {
            signInWithAccount("facebook", "com.facebook.auth.login");
        } else if (id == R.id.activity_login_link_button_line) {
            signInWithAccount("line", "jp.naver.line.android");
        } else if (id == R.id.activity_login_link_button_weibo) {
            signInWithAccount("weibo", "com.sina.weibo.account");
        }
    }

    /**
     * The service's own sign-in SDK is not part of the app; its access token is asked of the
     * account that the service's app keeps on the phone, and handed to the server through
     * LoginUtils.
     */
    private void signInWithAccount(final String service, String accountType) {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length == 0) {
            DialogUtils.dialogUtilsNotHeader(this, R.string.intro_no_account);
            return;
        }
        final Account account = accounts[0];
        accountManager.getAuthToken(account, service, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    new LoginUtils(IntroActivity.this).loginWithThirdParty(IntroActivity.this, service, token,
                            account.name.contains("@") ? account.name : null);
                } catch (Exception e) {
                    Log.e(TAG, "no token from " + service, e);
                    DialogUtils.dialogUtilsNotHeader(IntroActivity.this, R.string.unknown_error);
                }
            }
        }, null);
    }
}
